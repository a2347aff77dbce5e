package com.fenrovel.contract.tools.desktop.quota;

import com.fenrovel.contract.tools.desktop.config.DesktopCoreProperties;
import com.fenrovel.contract.tools.desktop.provider.MinerUQuotaStatusService;
import com.fenrovel.contract.tools.desktop.provider.MinerUTokenHealthService;
import com.fenrovel.contract.tools.desktop.security.BundledMinerUTokenProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 默认通道的本地每日配额；使用随机 installation ID 对状态签名，不采集硬件指纹。
 */
@Service
public class DesktopQuotaService {
    private final DesktopCoreProperties properties;
    private final BundledMinerUTokenProvider tokenProvider;
    private final MinerUTokenHealthService tokenHealth;
    private final MinerUQuotaStatusService minerUQuotaStatus;
    private final Clock clock;
    private int successfulUses;
    private int pendingUses;
    private LocalDate usageDate;
    private String installationId;
    private boolean tampered;
    private Path stateFile;

    @Autowired
    public DesktopQuotaService(DesktopCoreProperties properties, BundledMinerUTokenProvider tokenProvider,
                               MinerUTokenHealthService tokenHealth, MinerUQuotaStatusService minerUQuotaStatus) {
        this(properties, tokenProvider, tokenHealth, minerUQuotaStatus, Clock.systemDefaultZone());
    }

    DesktopQuotaService(DesktopCoreProperties properties, BundledMinerUTokenProvider tokenProvider,
                        MinerUTokenHealthService tokenHealth, MinerUQuotaStatusService minerUQuotaStatus, Clock clock) {
        this.properties = properties;
        this.tokenProvider = tokenProvider;
        this.tokenHealth = tokenHealth;
        this.minerUQuotaStatus = minerUQuotaStatus;
        this.clock = clock;
    }

    @PostConstruct
    public synchronized void initialize() {
        stateFile = resolveDataDirectory().resolve("bundled-quota.properties");
        if (!tokenProvider.isAvailable()) return;
        loadOrCreate();
    }

    public synchronized QuotaSnapshot snapshot() {
        if (tokenProvider.isAvailable() && !tampered) {
            rolloverIfNeeded();
        }
        boolean localAvailable = tokenProvider.isAvailable() && !tampered;
        Integer remaining = localAvailable
            ? Math.max(0, properties.getBundledLimit() - successfulUses - pendingUses) : null;
        String message;
        String reasonCode = null;
        String action = null;
        boolean retryable = false;
        boolean available = false;
        if (!tokenProvider.isAvailable()) {
            message = "默认体验服务暂时未配置，请使用个人 MinerU Token";
            reasonCode = "DEFAULT_TOKEN_NOT_CONFIGURED";
            action = "configure-own-token";
        } else if (tampered) {
            message = "本地每日额度状态或系统日期校验失败，请使用个人 MinerU Token";
            reasonCode = "QUOTA_STATE_INVALID";
            action = "configure-own-token";
        } else if (minerUQuotaStatus.isDailyQuotaExhausted(tokenProvider.value())) {
            message = "官方共享 Token 今日免费解析额度已用完，请免费注册 MinerU 账号并配置个人 "
                    + "Token，或明日再试";
            reasonCode = "DEFAULT_TOKEN_DAILY_QUOTA_EXHAUSTED";
            action = "configure-own-token";
        } else if (remaining != null && remaining == 0) {
            message = "今日 " + properties.getBundledLimit() + " 次默认识别额度已用完，请配置个人 MinerU Token 或明日再试";
            reasonCode = "DEFAULT_DAILY_LIMIT_REACHED";
            action = "configure-own-token";
        } else {
            available = true;
            message = "今日默认识别额度可用";
        }
        return new QuotaSnapshot(available, remaining, properties.getBundledLimit(), message,
            reasonCode, action, retryable, usageDate == null ? null : usageDate.toString(), true);
    }

    public synchronized Reservation reserve() {
        QuotaSnapshot current = snapshot();
        if (!current.isAvailable()) throw new IllegalStateException(current.getMessage());
        if (current.getRemaining() == null || current.getRemaining() <= 0) {
            throw new IllegalStateException("SPONSORED_QUOTA_EXHAUSTED: 赠送额度已使用完");
        }
        pendingUses++;
        return new Reservation(UUID.randomUUID().toString(), usageDate);
    }

    public synchronized void commit(Reservation reservation) {
        if (!reservation.finish()) return;
        rolloverIfNeeded();
        if (tampered || !reservation.usageDate.equals(usageDate)) return;
        pendingUses = Math.max(0, pendingUses - 1);
        successfulUses++;
        persist();
    }

    public synchronized void release(Reservation reservation) {
        if (!reservation.finish()) return;
        rolloverIfNeeded();
        if (tampered || !reservation.usageDate.equals(usageDate)) return;
        pendingUses = Math.max(0, pendingUses - 1);
    }

    private Path resolveDataDirectory() {
        String configured = properties.getDataDirectory();
        if (configured == null || configured.trim().isEmpty()) {
            return Paths.get(System.getProperty("user.home"), ".zhaoxin-contract-compare")
                .toAbsolutePath().normalize();
        }
        return Paths.get(configured).toAbsolutePath().normalize();
    }

    private void loadOrCreate() {
        try {
            if (!Files.exists(stateFile)) {
                installationId = UUID.randomUUID().toString();
                usageDate = LocalDate.now(clock);
                successfulUses = 0;
                persist();
                return;
            }
            Properties stored = new Properties();
            try (InputStream input = Files.newInputStream(stateFile)) { stored.load(input); }
            installationId = stored.getProperty("installationId", "");
            successfulUses = Integer.parseInt(stored.getProperty("successfulUses", "0"));
            String actual = stored.getProperty("signature", "");
            String storedDate = stored.getProperty("usageDate", "").trim();
            if (storedDate.isEmpty()) {
                // Legacy state without a date: verify the old signature, then start today's count afresh.
                String legacyExpected = legacySignature(installationId, successfulUses);
                tampered = installationId.isEmpty() || successfulUses < 0
                    || !secureEquals(legacyExpected, actual);
                if (!tampered) {
                    usageDate = LocalDate.now(clock);
                    successfulUses = 0;
                    persist();
                }
                return;
            }
            usageDate = LocalDate.parse(storedDate);
            String expected = signature(installationId, usageDate, successfulUses);
            tampered = installationId.isEmpty() || successfulUses < 0
                || !secureEquals(expected, actual);
            if (!tampered) {
                rolloverIfNeeded();
            }
        } catch (Exception e) {
            tampered = true;
        }
    }

    private void persist() {
        try {
            Files.createDirectories(stateFile.getParent());
            Properties stored = new Properties();
            stored.setProperty("installationId", installationId);
            stored.setProperty("usageDate", usageDate.toString());
            stored.setProperty("successfulUses", Integer.toString(successfulUses));
            stored.setProperty("signature", signature(installationId, usageDate, successfulUses));
            Path temporary = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary)) {
                stored.store(output, "Zhaoxin bundled quota state - do not edit");
            }
            try {
                Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary, stateFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IllegalStateException("无法保存本地赠送额度状态", e);
        }
    }

    private void rolloverIfNeeded() {
        LocalDate today = LocalDate.now(clock);
        if (usageDate == null) {
            usageDate = today;
            successfulUses = 0;
            pendingUses = 0;
            persist();
        } else if (today.isAfter(usageDate)) {
            usageDate = today;
            successfulUses = 0;
            pendingUses = 0;
            persist();
        } else if (today.isBefore(usageDate)) {
            tampered = true;
        }
    }

    private boolean secureEquals(String expected, String actual) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
            actual.getBytes(StandardCharsets.UTF_8));
    }

    private String signature(String id, LocalDate date, int count) throws Exception {
        return sign(id + ":" + date + ":" + count);
    }

    private String legacySignature(String id, int count) throws Exception {
        return sign(id + ":" + count);
    }

    private String sign(String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokenProvider.quotaSigningKey(), "HmacSHA256"));
        byte[] value = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(value);
    }

    public static final class Reservation {
        private final String id;
        private final LocalDate usageDate;
        private boolean finished;

        private Reservation(String id, LocalDate usageDate) {
            this.id = id;
            this.usageDate = usageDate;
        }

        public String getId() { return id; }

        private boolean finish() {
            if (finished) return false;
            finished = true;
            return true;
        }
    }

    public static final class QuotaSnapshot {
        private final boolean available;
        private final Integer remaining;
        private final int total;
        private final String message;
        private final String reasonCode;
        private final String action;
        private final boolean retryable;
        private final String usageDate;
        private final boolean resetsDaily;

        public QuotaSnapshot(boolean available, Integer remaining, int total, String message,
                             String reasonCode, String action, boolean retryable,
                             String usageDate, boolean resetsDaily) {
            this.available = available;
            this.remaining = remaining;
            this.total = total;
            this.message = message;
            this.reasonCode = reasonCode;
            this.action = action;
            this.retryable = retryable;
            this.usageDate = usageDate;
            this.resetsDaily = resetsDaily;
        }

        public boolean isAvailable() { return available; }
        public Integer getRemaining() { return remaining; }
        public int getTotal() { return total; }
        public String getMessage() { return message; }
        public String getReasonCode() { return reasonCode; }
        public String getAction() { return action; }
        public boolean isRetryable() { return retryable; }
        public String getUsageDate() { return usageDate; }
        public boolean isResetsDaily() { return resetsDaily; }
    }
}
