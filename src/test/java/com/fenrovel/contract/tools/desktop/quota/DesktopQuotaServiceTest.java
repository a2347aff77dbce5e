package com.fenrovel.contract.tools.desktop.quota;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fenrovel.contract.tools.desktop.config.DesktopCoreProperties;
import com.fenrovel.contract.tools.desktop.provider.MinerUQuotaStatusService;
import com.fenrovel.contract.tools.desktop.provider.MinerUTokenHealthService;
import com.fenrovel.contract.tools.desktop.security.BundledMinerUTokenProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = {"zx.desktop.data-directory=${java.io.tmpdir}/desktop-core-test-${random.uuid}",
    "zx.desktop.bundled-token=test-token", "zx.desktop.bundled-limit=3"})
class DesktopQuotaServiceTest {
    private static final Clock DAY_ONE = Clock.fixed(Instant.parse("2026-03-01T10:00:00Z"), ZoneOffset.UTC);
    private static final Clock DAY_TWO = Clock.fixed(Instant.parse("2026-03-02T10:00:00Z"), ZoneOffset.UTC);

    @Autowired
    private DesktopQuotaService quota;
    @Autowired
    private DesktopCoreProperties properties;
    @Autowired
    private BundledMinerUTokenProvider tokenProvider;
    @Autowired
    private MinerUTokenHealthService tokenHealth;
    @Autowired
    private MinerUQuotaStatusService quotaStatus;
    @TempDir
    Path directory;

    @Test
    void committedUseIsPersistedAndReleasedUseIsFreed() {
        int before = quota.snapshot().getRemaining();
        quota.commit(quota.reserve());
        assertThat(quota.snapshot().getRemaining()).isEqualTo(before - 1);
        DesktopQuotaService reloaded = new DesktopQuotaService(properties, tokenProvider, tokenHealth, quotaStatus);
        reloaded.initialize();
        assertThat(reloaded.snapshot().getRemaining()).isEqualTo(before - 1);

        DesktopQuotaService.Reservation pending = quota.reserve();
        assertThat(quota.snapshot().getRemaining()).isEqualTo(before - 2);
        quota.release(pending);
        assertThat(quota.snapshot().getRemaining()).isEqualTo(before - 1);
    }

    @Test
    void lastUseReachesTheDailyLimitAndReserveThrows() {
        DesktopQuotaService service = service("test-token", DAY_ONE);
        service.commit(service.reserve());
        service.reserve();
        DesktopQuotaService.QuotaSnapshot snapshot = service.snapshot();
        assertThat(snapshot.isAvailable()).isFalse();
        assertThat(snapshot.getReasonCode()).isEqualTo("DEFAULT_DAILY_LIMIT_REACHED");
        assertThatThrownBy(service::reserve).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void newDayStartsAFreshCountWhileEditedStateOrClockSetBackIsInvalid() throws Exception {
        service("test-token", DAY_ONE).commit(service("test-token", DAY_ONE).reserve());
        DesktopQuotaService nextDay = service("test-token", DAY_TWO);
        assertThat(nextDay.snapshot().getRemaining()).isEqualTo(2);
        assertThat(nextDay.snapshot().getUsageDate()).isEqualTo("2026-03-02");
        assertThat(service("test-token", DAY_ONE).snapshot().getReasonCode()).isEqualTo("QUOTA_STATE_INVALID");

        nextDay.commit(nextDay.reserve());
        Path state = directory.resolve("bundled-quota.properties");
        String edited = new String(Files.readAllBytes(state), StandardCharsets.UTF_8)
            .replace("successfulUses=1", "successfulUses=0");
        Files.write(state, edited.getBytes(StandardCharsets.UTF_8));
        DesktopQuotaService.QuotaSnapshot snapshot = service("test-token", DAY_TWO).snapshot();
        assertThat(snapshot.getReasonCode()).isEqualTo("QUOTA_STATE_INVALID");
        assertThat(snapshot.getRemaining()).isNull();
    }

    @Test
    void missingOrExhaustedTokenMakesTheDefaultChannelUnavailable() {
        assertThat(service("", DAY_ONE).snapshot().getReasonCode()).isEqualTo("DEFAULT_TOKEN_NOT_CONFIGURED");
        quotaStatus.markDailyQuotaExhausted("exhausted-token");
        DesktopQuotaService exhausted = service("exhausted-token", Clock.systemDefaultZone());
        assertThat(exhausted.snapshot().getReasonCode()).isEqualTo("DEFAULT_TOKEN_DAILY_QUOTA_EXHAUSTED");
        assertThatThrownBy(exhausted::reserve).isInstanceOf(IllegalStateException.class);
    }

    private DesktopQuotaService service(String token, Clock clock) {
        DesktopCoreProperties settings = new DesktopCoreProperties();
        settings.setDataDirectory(directory.toString());
        settings.setBundledLimit(2);
        DesktopQuotaService service = new DesktopQuotaService(settings, new BundledMinerUTokenProvider(token),
            tokenHealth, quotaStatus, clock);
        service.initialize();
        return service;
    }
}
