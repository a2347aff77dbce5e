/*
 * Talks to a remote control service by posting JSON. Heartbeats, compare reports and runtime-event
 * reports are sent only while telemetry is on. Update checks and feedback are sent on demand. Each
 * request body starts from base(), which carries a client id kept in a file under the data
 * directory. post() unwraps the reply's result/msg/data envelope. Outcomes record a timestamp and
 * an error text, which status() returns together with the latest update payload.
 */
package com.fenrovel.contract.tools.desktop.control;

import com.fenrovel.contract.tools.desktop.config.DesktopCoreProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class DesktopControlClient {
  private static final Logger LOG = LoggerFactory.getLogger(DesktopControlClient.class);
  private final DesktopCoreProperties properties;
  private final TaskScheduler scheduler;
  private final RestTemplate http = new RestTemplate();
  private final String clientId;
  /**
   * Replaced as a whole rather than mutated, so readers of the volatile reference always see one
   * complete map.
   */
  private volatile Map<String,Object> update = Collections.emptyMap();
  private volatile String lastError = "";
  /**
   * Null until the first request finishes, successfully or not.
   */
  private volatile Instant lastCheckedAt;

  public DesktopControlClient(DesktopCoreProperties properties, TaskScheduler scheduler) {
    this.properties = properties;
    this.scheduler = scheduler;
    // Resolved once when the bean is built, so the id stays fixed for the life of the process.
    this.clientId = loadClientId(properties.getDataDirectory());
  }

  /**
   * Runs 10 s after startup, then 5 minutes after each previous run finishes.
   */
  @Scheduled(initialDelay = 10_000L, fixedDelay = 300_000L)
  public void heartbeat() {
    if (!properties.isTelemetryEnabled()) return;
    try {
      Map<String,Object> data = post("/api/desktop/v1/telemetry/heartbeat", base());
      Object candidate = data.get("update");
      // A reply without an "update" map keeps the previous update payload.
      if (candidate instanceof Map) update = new LinkedHashMap<String,Object>((Map<String,Object>) candidate);
      success();
    } catch (Exception e) { failure(e); }
  }

  public void reportCompare(String taskId, String outcome, String errorCode, String errorSummary, long durationMs) {
    if (!properties.isTelemetryEnabled()) return;
    // Scheduled for now, so the caller returns at once. Any error is only recorded through
    // failure() and is never thrown to the caller.
    scheduler.schedule(() -> {
      try {
        Map<String,Object> b = base();
        // The same taskId always yields the same 64-hex id. A null taskId makes sha256 throw, and
        // the report ends in failure().
        b.put("eventId", sha256(taskId));
        // Compares the raw outcome exactly, before the trimming and upper-casing that safeToken
        // applies to the next field.
        b.put("success", "SUCCESS".equals(outcome));
        b.put("outcome", safeToken(outcome, "FAILED", 16));
        b.put("source", "COMPARE_CORE");
        b.put("errorCode", safeToken(errorCode, "", 80));
        b.put("errorSummary", redact(errorSummary, 500));
        // Clamped to 0..86,400,000 ms (one day). For example, -5 becomes 0 and 90,000,000 becomes
        // 86,400,000.
        b.put("durationMs", Math.max(0L, Math.min(durationMs, 86_400_000L)));
        b.put("documentCount", 2);
        post("/api/desktop/v1/telemetry/compare", b);
        success();
      } catch (Exception e) { failure(e); }
    }, Instant.now());
  }

  public void reportRuntimeEvent(Map<String,Object> input) {
    if (!properties.isTelemetryEnabled()) return;
    scheduler.schedule(() -> {
      try {
        Map<String,Object> b = base();
        // A caller-supplied 64-hex id is kept in lower case; anything else is replaced by the hash
        // of a random UUID.
        b.put("eventId", safeHash(input.get("eventId")));
        b.put("eventType", safeToken(input.get("eventType"), "EXCEPTION", 24));
        b.put("outcome", safeToken(input.get("outcome"), "FAILED", 16));
        b.put("severity", safeToken(input.get("severity"), "ERROR", 16));
        b.put("source", safeToken(input.get("source"), "DESKTOP_MAIN", 32));
        b.put("errorCode", safeToken(input.get("errorCode"), "UNEXPECTED_ERROR", 80));
        b.put("errorSummary", redact(String.valueOf(input.getOrDefault("errorSummary", "")), 500));
        post("/api/desktop/v1/telemetry/runtime-event", b);
        success();
      } catch (Exception e) { failure(e); }
    }, Instant.now());
  }

  /**
   * Synchronized so that concurrent checks do not interleave. On success, the whole data map
   * becomes the update payload. On failure, the error is recorded first and then rethrown with a
   * user-facing message.
   */
  public synchronized Map<String,Object> checkUpdate() {
    try { update = post("/api/desktop/v1/releases/check", base()); success(); return status(); }
    catch (Exception e) { failure(e); throw new IllegalStateException("暂时无法连接版本服务，请检查网络后重试", e); }
  }

  /**
   * Runs on the caller's thread regardless of the telemetry flag. It does not touch lastError or
   * lastCheckedAt, and errors from post() reach the caller. Missing input keys are sent as null.
   */
  public Map<String,Object> submitFeedback(Map<String,Object> input) {
    Map<String,Object> b = base();
    b.put("category", input.get("category")); b.put("content", input.get("content"));
    b.put("email", input.get("email"));
    return post("/api/desktop/v1/feedback", b);
  }

  /**
   * Builds a new map on each call; the update entry is the current shared map itself.
   */
  public Map<String,Object> status() {
    Map<String,Object> r = new LinkedHashMap<String,Object>();
    r.put("clientId", clientId);
    r.put("telemetryEnabled", properties.isTelemetryEnabled());
    r.put("currentVersion", properties.getAppVersion());
    r.put("channel", properties.getReleaseChannel());
    r.put("lastCheckedAt", lastCheckedAt == null ? null : lastCheckedAt.toString());
    r.put("lastError", lastError);
    r.put("update", update);
    return r;
  }

  public void setTelemetryEnabled(boolean enabled) {
    properties.setTelemetryEnabled(enabled);
    // Enabling also sends a heartbeat at once instead of waiting for the next tick. Disabling only
    // stops later sends.
    if (enabled) scheduler.schedule(this::heartbeat, Instant.now());
  }

  /**
   * Returns a new mutable map each time, so callers can add their own fields.
   */
  private Map<String,Object> base() {
    Map<String,Object> b = new LinkedHashMap<String,Object>();
    b.put("clientId", clientId); b.put("appVersion", properties.getAppVersion());
    b.put("osName", properties.getOsName()); b.put("architecture", properties.getArchitecture());
    b.put("channel", properties.getReleaseChannel());
    return b;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private Map<String,Object> post(String path, Map<String,Object> body) {
    HttpHeaders h = new HttpHeaders(); h.setContentType(MediaType.APPLICATION_JSON);
    h.set("User-Agent", "DesktopContractCompare/" + properties.getAppVersion());
    ResponseEntity<Map> res = http.exchange(stripTrailingSlashes(properties.getControlBaseUrl()) + path, HttpMethod.POST, new HttpEntity<Map<String,Object>>(body, h), Map.class);
    Map envelope = res.getBody();
    // A missing body, or a result that is exactly false, throws with the envelope's msg. A missing
    // result counts as success.
    if (envelope == null || Boolean.FALSE.equals(envelope.get("result"))) throw new IllegalStateException(envelope == null ? "服务未返回数据" : String.valueOf(envelope.get("msg")));
    // A data value that is not a map yields an empty map.
    Object d = envelope.get("data"); return d instanceof Map ? new LinkedHashMap<String,Object>((Map) d) : new LinkedHashMap<String,Object>();
  }

  private void success() { lastCheckedAt = Instant.now(); lastError = ""; }
  /**
   * Any error is shown with the same fixed text; the detail is logged only at debug level.
   */
  private void failure(Exception e) { lastCheckedAt = Instant.now(); lastError = "暂时无法连接版本服务"; LOG.debug("桌面控制服务暂时不可用: {}", e.getMessage()); }
  /**
   * A blank directory becomes "./data". A stored id is reused if it has 16–64 letters, digits, '_'
   * or '-'. Otherwise a new 32-hex id is written. If any I/O fails, a random id is returned
   * without being saved, so the id changes on each start.
   */
  private static String loadClientId(String directory) {
    try { Path root = Paths.get(directory == null || directory.trim().isEmpty() ? "./data" : directory); Path file = root.resolve("desktop-client-id"); Files.createDirectories(root);
      if (Files.exists(file)) { String id = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim(); if (id.matches("[A-Za-z0-9_-]{16,64}")) return id; }
      String id = UUID.randomUUID().toString().replace("-", ""); Files.write(file, id.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING); return id;
    } catch (Exception e) { return UUID.randomUUID().toString().replace("-", ""); }
  }
  private static String safeHash(Object value) { String text = value == null ? "" : String.valueOf(value).trim(); return text.matches("[a-fA-F0-9]{64}") ? text.toLowerCase(Locale.ROOT) : sha256(UUID.randomUUID().toString()); }
  /**
   * A null value returns the fallback directly. Otherwise the trimmed, upper-cased text must match
   * 1..max of A-Z, 0-9, '_' or '-'. For example, " timeout " becomes "TIMEOUT", while "bad code"
   * falls back.
   */
  private static String safeToken(Object value, String fallback, int max) { String text = value == null ? fallback : String.valueOf(value).trim().toUpperCase(Locale.ROOT); if (!text.matches("[A-Z0-9_-]{1," + max + "}")) return fallback; return text; }
  /**
   * The order of steps matters. Bearer tokens, sk- keys, token/authorization/x-zx-session pairs,
   * Windows drive paths and URLs are masked first. Drive paths are masked before line breaks are
   * collapsed, so each match runs only to the end of its own line. Then whitespace runs become
   * single spaces and the text is trimmed.
   */
  private static String redact(String value, int max) {
    String text = value == null ? "" : value
      .replaceAll("(?i)Bearer\\s+\\S+", "Bearer [REDACTED]").replaceAll("\\bsk-[A-Za-z0-9._-]{6,}", "sk-[REDACTED]")
      .replaceAll("(?i)(token|authorization|x-zx-session)\\s*[:=]\\s*[^\\s,;]+", "$1=[REDACTED]")
      .replaceAll("[A-Za-z]:\\\\[^\\r\\n]+", "[LOCAL_PATH]").replaceAll("(?i)(file|https?)://[^\\s]+", "[URL]")
      .replaceAll("[\\r\\n\\t]+", " ").trim();
    // Cuts to max UTF-16 chars after redaction, so the masks count toward the limit.
    return text.length() > max ? text.substring(0, max) : text;
  }
  /**
   * Returns 64 lower-case hex chars; the "& 255" stops negative bytes from printing sign-extended.
   */
  private static String sha256(String value) { try { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder b = new StringBuilder(); for (byte x : bytes) b.append(String.format("%02x", x & 255)); return b.toString(); } catch (Exception e) { throw new IllegalStateException(e); } }
  private static String stripTrailingSlashes(String v) { return v == null ? "" : v.replaceFirst("/+$", ""); }
}
