package com.fenrovel.contract.tools.desktop.provider;

import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Remembers, per token and day, that MinerU answered that the token's free daily parsing quota is
 * used up. A mark from an earlier day no longer counts.
 */
@Service
public class MinerUQuotaStatusService {
    private final Map<String, LocalDate> exhaustedOn = new ConcurrentHashMap<>();

    public void markDailyQuotaExhausted(String token) {
        exhaustedOn.put(token, LocalDate.now());
    }

    public boolean isDailyQuotaExhausted(String token) {
        return LocalDate.now().equals(exhaustedOn.get(token));
    }
}
