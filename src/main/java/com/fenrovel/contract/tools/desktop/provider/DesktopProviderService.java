package com.fenrovel.contract.tools.desktop.provider;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

/**
 * Counts the provider tasks in flight: beginTask when a compare task is handed to the provider,
 * endTask once when it ends. The count never falls below zero.
 */
@Service
public class DesktopProviderService {
    private final AtomicInteger activeTasks = new AtomicInteger();

    public void beginTask() {
        activeTasks.incrementAndGet();
    }

    public void endTask() {
        activeTasks.updateAndGet(count -> Math.max(0, count - 1));
    }
}
