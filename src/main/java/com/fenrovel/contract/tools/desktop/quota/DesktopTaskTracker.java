/*
 * Polls each submitted compare task on the Spring scheduler every two seconds until it reaches a
 * terminal status or the two-hour limit, then settles it. track registers the task in a concurrent
 * map keyed by task ID and schedules the first poll; each poll then either finishes the task or
 * schedules the next one. finish removes the map entry before anything else, so a later finish for
 * the same entry returns early. On success it commits the quota reservation, otherwise it releases
 * it; in both cases it ends the provider task and reports the outcome with the elapsed time.
 */
package com.fenrovel.contract.tools.desktop.quota;

import com.fenrovel.contract.tools.comparePRO.model.CompareTask;
import com.fenrovel.contract.tools.comparePRO.service.CompareService;
import com.fenrovel.contract.tools.desktop.control.DesktopControlClient;
import com.fenrovel.contract.tools.desktop.provider.DesktopProviderService;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * 轮询比较任务状态；这里统一收敛配额提交/释放、资源释放和 control-service 上报。
 */
@Component
public class DesktopTaskTracker {
    private static final Duration POLL_INTERVAL = Duration.ofSeconds(2);
    private static final Duration MAX_TRACKING_TIME = Duration.ofHours(2);
    private final TaskScheduler scheduler;
    private final DesktopQuotaService quotaService;
    private final DesktopProviderService providerService;
    /**
     * Tasks still being polled; an ID's presence here keeps its poll chain going, and removal in
     * finish ends it.
     */
    private final Map<String, TrackedTask> tracked = new ConcurrentHashMap<>();
    private final DesktopControlClient controlClient;

    public DesktopTaskTracker(TaskScheduler scheduler, DesktopQuotaService quotaService,
                              DesktopProviderService providerService, DesktopControlClient controlClient) {
        this.scheduler = scheduler;
        this.quotaService = quotaService;
        this.providerService = providerService;
        this.controlClient = controlClient;
    }

    public void track(String taskId, CompareService compareService, DesktopQuotaService.Reservation reservation) {
        TrackedTask task = new TrackedTask(taskId, compareService, reservation, Instant.now());
        tracked.put(taskId, task);
        schedule(task);
    }

    /**
     * For a task that never started tracking: a null reservation skips the quota step, the
     * provider task is still ended, and nothing is reported to the control client.
     */
    public void submissionFailed(DesktopQuotaService.Reservation reservation) {
        if (reservation != null) quotaService.release(reservation);
        providerService.endTask();
    }

    private void schedule(TrackedTask task) {
        scheduler.schedule(() -> inspect(task), Instant.now().plus(POLL_INTERVAL));
    }

    private void inspect(TrackedTask trackedTask) {
        // The scheduled future is not kept, so this check is what stops a poll chain whose task
        // was already finished.
        if (!tracked.containsKey(trackedTask.taskId)) return;
        CompareTask task = null;
        try {
            task = trackedTask.compareService.getTaskStatus(trackedTask.taskId);
            // A null task or any status other than these four falls through to the time-limit
            // check.
            if (task != null && task.getStatus() == CompareTask.Status.COMPLETED) {
                finish(trackedTask, task, "SUCCESS"); return;
            }
            if (task != null && task.getStatus() == CompareTask.Status.FAILED) {
                finish(trackedTask, task, "FAILED"); return;
            }
            if (task != null && task.getStatus() == CompareTask.Status.TIMEOUT) {
                finish(trackedTask, task, "TIMEOUT"); return;
            }
            if (task != null && task.getStatus() == CompareTask.Status.CANCELLED) {
                finish(trackedTask, task, "CANCELLED"); return;
            }
        } catch (Exception ignored) {
            // Status lookup failed; keep polling until the time limit below.
        }
        // After two hours the task is reported as TIMEOUT, even if its status is still
        // unknown or its lookup fails.
        if (Duration.between(trackedTask.startedAt, Instant.now()).compareTo(MAX_TRACKING_TIME) > 0) {
            // task here is the last status read, or null if the lookup threw or returned nothing.
            finish(trackedTask, task, "TIMEOUT"); return;
        }
        // The next poll is scheduled only after this one ends, so polls of one task never overlap.
        // A failed lookup also retries until the time limit.
        schedule(trackedTask);
    }

    private void finish(TrackedTask task, CompareTask snapshot, String outcome) {
        // Removing first makes the quota, provider and report steps run once per tracked entry.
        if (tracked.remove(task.taskId) == null) return;
        boolean success = "SUCCESS".equals(outcome);
        if (task.reservation != null) {
            // commit counts one successful use and persists it; release only frees the pending
            // slot taken by reserve.
            if (success) quotaService.commit(task.reservation); else quotaService.release(task.reservation);
        }
        providerService.endTask();
        // A null snapshot reaches here only from the time-limit path, giving
        // TASK_TRACKING_TIMEOUT; a time-out with a known but unfinished status reports that task's
        // own error code and message.
        String errorCode = snapshot == null
            ? ("TIMEOUT".equals(outcome) ? "TASK_TRACKING_TIMEOUT" : "") : snapshot.getErrorCode();
        String errorSummary = snapshot == null ? "任务跟踪超过最大时限" : snapshot.getErrorMessage();
        // Duration runs from track, not submission; a task completing at the third poll reports
        // about 6000 ms.
        controlClient.reportCompare(task.taskId, outcome, errorCode, errorSummary,
            Duration.between(task.startedAt, Instant.now()).toMillis());
    }

    private static final class TrackedTask {
        private final String taskId;
        private final CompareService compareService;
        private final DesktopQuotaService.Reservation reservation;
        private final Instant startedAt;

        private TrackedTask(String taskId, CompareService compareService,
                            DesktopQuotaService.Reservation reservation, Instant startedAt) {
            this.taskId = taskId;
            this.compareService = compareService;
            this.reservation = reservation;
            this.startedAt = startedAt;
        }
    }
}
