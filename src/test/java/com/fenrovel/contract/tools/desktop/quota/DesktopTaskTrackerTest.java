package com.fenrovel.contract.tools.desktop.quota;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.fenrovel.contract.tools.comparePRO.model.CompareTask;
import com.fenrovel.contract.tools.desktop.provider.DesktopProviderService;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(properties = {"zx.desktop.data-directory=${java.io.tmpdir}/desktop-core-test-${random.uuid}",
    "zx.desktop.bundled-token=test-token", "zx.desktop.bundled-limit=3"})
class DesktopTaskTrackerTest {

    @Autowired
    private DesktopTaskTracker tracker;
    @Autowired
    private DesktopQuotaService quota;
    @SpyBean
    private DesktopProviderService providerService;

    @Test
    void completedTaskCommitsItsReservationAndEndsItsProviderTaskOnce() {
        int before = quota.snapshot().getRemaining();
        tracker.track("task-completed", taskId -> task(CompareTask.Status.COMPLETED), quota.reserve());
        verify(providerService, after(5_000).times(1)).endTask();
        assertThat(quota.snapshot().getRemaining()).isEqualTo(before - 1);
    }

    @Test
    void failedTaskAndFailedSubmissionReleaseTheirReservations() {
        int before = quota.snapshot().getRemaining();
        tracker.track("task-failed", taskId -> task(CompareTask.Status.FAILED), quota.reserve());
        verify(providerService, after(5_000).times(1)).endTask();
        assertThat(quota.snapshot().getRemaining()).isEqualTo(before);

        tracker.submissionFailed(quota.reserve());
        verify(providerService, times(2)).endTask();
        assertThat(quota.snapshot().getRemaining()).isEqualTo(before);
    }

    @Test
    void taskWhoseStatusLookupKeepsFailingIsReleasedAtTheTimeLimit() {
        int before = quota.snapshot().getRemaining();
        tracker.track("task-lookup-fails", taskId -> { throw new IllegalStateException("compare service down"); },
            quota.reserve());
        // Started three hours ago, past the two-hour tracking limit.
        Object entry = ((Map<?, ?>) ReflectionTestUtils.getField(tracker, "tracked")).get("task-lookup-fails");
        ReflectionTestUtils.setField(entry, "startedAt", Instant.now().minus(Duration.ofHours(3)));
        verify(providerService, after(5_000).times(1)).endTask();
        assertThat(quota.snapshot().getRemaining()).isEqualTo(before);
    }

    private static CompareTask task(CompareTask.Status status) {
        CompareTask task = new CompareTask();
        task.setStatus(status);
        return task;
    }
}
