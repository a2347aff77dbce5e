package com.fenrovel.contract.tools.desktop.control;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrovel.contract.tools.comparePRO.model.CompareTask;
import com.fenrovel.contract.tools.desktop.config.DesktopCoreProperties;
import com.fenrovel.contract.tools.desktop.quota.DesktopTaskTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The local control endpoints of the running program, against the control service stand-in from
 * stubs/, whose printed requests show what reached the control service.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"zx.desktop.data-directory=${java.io.tmpdir}/desktop-core-test-${random.uuid}",
        "zx.desktop.app-version=1.0.0"})
class DesktopControlControllerTest {
    private static final String LOCAL = "/api/desktop/control";
    private static final List<String> received = new CopyOnWriteArrayList<>();
    private static Process stub;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private DesktopCoreProperties properties;
    @Autowired
    private TaskScheduler scheduler;
    @Autowired
    private DesktopControlClient client;
    @Autowired
    private DesktopTaskTracker tracker;

    @DynamicPropertySource
    static void startControlServiceStub(DynamicPropertyRegistry registry) throws Exception {
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/ControlServiceStub.java", "0", "1.2.0").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String first = output.readLine();
        String url = first.replaceFirst(".*(http://\\S+).*", "$1");
        Thread reader = new Thread(() -> output.lines().forEach(received::add));
        reader.setDaemon(true);
        reader.start();
        registry.add("zx.desktop.control-base-url", () -> url + "/");
    }

    @AfterAll
    static void stopControlServiceStub() {
        stub.destroy();
    }

    @Test
    void statusKeepsTheClientIdAcrossRestarts() throws Exception {
        Map<String, Object> status = get();
        String stored = new String(Files.readAllBytes(Paths.get(properties.getDataDirectory(), "desktop-client-id")),
            StandardCharsets.UTF_8);
        assertThat(status.get("clientId")).isEqualTo(stored);
        assertThat(new DesktopControlClient(properties, scheduler).status().get("clientId")).isEqualTo(stored);
    }

    @Test
    void checkUpdateStoresTheAnswerOrReportsAnUnreachableService() {
        Map<String, Object> status = post("/check-update", Collections.emptyMap()).getBody();
        assertThat((Map<String, Object>) status.get("update"))
            .containsEntry("latestVersion", "1.2.0").containsEntry("updateAvailable", true);
        assertThat(status.get("lastError")).isEqualTo("");

        String url = properties.getControlBaseUrl();
        properties.setControlBaseUrl("http://127.0.0.1:1");
        try {
            ResponseEntity<Map> failed = post("/check-update", Collections.emptyMap());
            assertThat(failed.getStatusCodeValue()).isEqualTo(500);
            assertThat(failed.getBody().get("message")).isEqualTo("暂时无法连接版本服务，请检查网络后重试");
            assertThat(get().get("lastError")).isEqualTo("暂时无法连接版本服务");
        } finally {
            properties.setControlBaseUrl(url);
        }
    }

    @Test
    void telemetrySwitchSendsAHeartbeatWhoseUpdateLandsInTheStatus() throws Exception {
        properties.setReleaseChannel("beta");
        try {
            Map<String, Object> status = telemetry(Collections.singletonMap("enabled", true));
            assertThat(status.get("telemetryEnabled")).isEqualTo(true);
            assertThat(await("/telemetry/heartbeat", "\"channel\":\"beta\"")).containsEntry("channel", "beta");
            for (int i = 0; i < 50 && !"beta".equals(((Map<?, ?>) get().get("update")).get("channel")); i++) {
                Thread.sleep(100);
            }
            assertThat((Map<String, Object>) get().get("update")).containsEntry("channel", "beta");
        } finally {
            properties.setReleaseChannel("stable");
        }
        assertThat(telemetry(Collections.singletonMap("enabled", "true")).get("telemetryEnabled")).isEqualTo(false);
        assertThat(telemetry(Collections.singletonMap("other", true)).get("telemetryEnabled")).isEqualTo(false);
    }

    @Test
    void runtimeEventIsMaskedAndSentOnlyWhileTelemetryIsOn() throws Exception {
        telemetry(Collections.singletonMap("enabled", false));
        assertThat(post("/runtime-event", Collections.singletonMap("errorSummary", "sent while off")).getBody())
            .containsEntry("accepted", true);
        telemetry(Collections.singletonMap("enabled", true));
        Map<String, Object> event = new HashMap<>();
        event.put("eventType", "not a token!");
        event.put("severity", "warn");
        event.put("errorSummary", "sent while on: token=abc Bearer xyz see https://host/x at C:\\Users\\me\\a.docx");
        post("/runtime-event", event);
        Map<String, Object> sent = await("/telemetry/runtime-event", "sent while on");
        telemetry(Collections.singletonMap("enabled", false));
        assertThat(sent).containsEntry("eventType", "EXCEPTION").containsEntry("severity", "WARN")
            .containsEntry("errorCode", "UNEXPECTED_ERROR").containsEntry("errorSummary",
                "sent while on: token=[REDACTED] Bearer [REDACTED] see [URL] at [LOCAL_PATH]");
        assertThat((String) sent.get("eventId")).matches("[0-9a-f]{64}");
        assertThat(received).noneMatch(line -> line.contains("sent while off"));
    }

    @Test
    void feedbackReachesTheControlServiceAndARefusalReachesTheCaller() throws Exception {
        Map<String, Object> feedback = new HashMap<>();
        feedback.put("category", "bug");
        feedback.put("content", "the diff misses a clause");
        feedback.put("email", "user@example.com");
        assertThat((String) post("/feedback", feedback).getBody().get("feedbackId")).startsWith("feedback-");
        assertThat(await("/feedback", "the diff misses a clause")).containsEntry("category", "bug")
            .containsEntry("email", "user@example.com").containsEntry("clientId", get().get("clientId"))
            .containsEntry("appVersion", "1.0.0");

        feedback.put("content", "  ");
        ResponseEntity<Map> refused = post("/feedback", feedback);
        assertThat(refused.getStatusCodeValue()).isEqualTo(500);
        assertThat(refused.getBody().get("message")).isEqualTo("feedback content must not be blank");
    }

    @Test
    void finishedCompareTaskIsReportedWithItsOutcomeAndDurationIsClamped() throws Exception {
        telemetry(Collections.singletonMap("enabled", true));
        CompareTask failed = new CompareTask();
        failed.setStatus(CompareTask.Status.FAILED);
        failed.setErrorCode("ocr_failed");
        failed.setErrorMessage("parse failed for Bearer abc");
        tracker.track("compare-task-1", taskId -> failed, null);
        Map<String, Object> report = await("/telemetry/compare", "OCR_FAILED");
        assertThat(report).containsEntry("outcome", "FAILED").containsEntry("success", false)
            .containsEntry("errorSummary", "parse failed for Bearer [REDACTED]");

        client.reportCompare("compare-task-2", "SUCCESS", "", "", -5);
        assertThat(await("/telemetry/compare", "\"outcome\":\"SUCCESS\"")).containsEntry("durationMs", 0);
        client.reportCompare("compare-task-3", "TIMEOUT", "", "", 90_000_000L);
        assertThat(await("/telemetry/compare", "\"outcome\":\"TIMEOUT\"")).containsEntry("durationMs", 86_400_000);
        telemetry(Collections.singletonMap("enabled", false));
    }

    private Map<String, Object> get() {
        return rest.getForObject(LOCAL, Map.class);
    }

    private ResponseEntity<Map> post(String path, Map<String, Object> body) {
        return rest.postForEntity(LOCAL + path, body, Map.class);
    }

    private Map<String, Object> telemetry(Map<String, Object> body) {
        return rest.exchange(LOCAL + "/telemetry", HttpMethod.PUT, new HttpEntity<>(body), Map.class).getBody();
    }

    /** Waits for the stub to print a request to the path whose body holds the text, and parses the body. */
    private static Map<String, Object> await(String path, String text) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            for (String line : received) {
                if (line.startsWith("/api/desktop/v1" + path + " ") && line.contains(text)) {
                    return new ObjectMapper().readValue(line.substring(line.indexOf(' ') + 1), Map.class);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the control service received no " + path + " with " + text + ": " + received);
    }
}
