/*
 * Tests the completion handlers CancelJobOnError and DisposeOnCancel on parentless jobs made by
 * JobKt.Job(null), which are completed or cancelled by hand.
 */
package coroutine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.JobKt;

import org.junit.Test;

public class CompletionHandlersTest {

    @Test
    public void failingJobCancelsTheOtherWithItsMessage() {
        CompletableJob failing = JobKt.Job(null);
        CompletableJob other = JobKt.Job(null);
        // The failure passed to completeExceptionally becomes the other job's cancellation,
        // message included.
        failing.invokeOnCompletion(new CancelJobOnError(other));

        failing.completeExceptionally(new IllegalStateException("wheel jammed"));

        assertTrue(other.isCancelled());
        assertEquals("wheel jammed", other.getCancellationException().getMessage());
    }

    @Test
    public void normalCompletionLeavesTheOtherRunning() {
        CompletableJob finishing = JobKt.Job(null);
        CompletableJob other = JobKt.Job(null);
        finishing.invokeOnCompletion(new CancelJobOnError(other));

        // Completing without a cause must not touch the other job.
        finishing.complete();

        assertTrue(other.isActive());
    }

    @Test
    public void completionDisposesTheHandle() {
        CompletableJob watched = JobKt.Job(null);
        AtomicInteger calls = new AtomicInteger();
        DisposableHandle handle = watched.invokeOnCompletion(cause -> {
            calls.incrementAndGet();
            return Unit.INSTANCE;
        });
        CompletableJob job = JobKt.Job(null);
        // DisposeOnCancel holds the registration on watched, not watched itself.
        job.invokeOnCompletion(new DisposeOnCancel(handle));

        // Cancelling the job disposes the handle first, so completing the watched job afterwards
        // never runs its lambda and calls stays 0.
        job.cancel(null);
        watched.complete();

        assertFalse(job.isActive());
        assertEquals(0, calls.get());
    }
}
