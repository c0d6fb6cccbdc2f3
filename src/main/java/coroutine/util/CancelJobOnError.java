/*
 * Completion callback that cancels a Job. A non-null cause cancels the job with a
 * CancellationException carrying the cause's message, and a null cause does nothing.
 */
package coroutine.util;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Job;

public final class CancelJobOnError implements Function1 {
    final Job job;

    public CancelJobOnError(Job job) {
        this.job = job;
    }

    public final void invoke(Throwable cause) {
        if (cause == null) {
            return;
        }
        this.job.cancel(new CancellationException(cause.getMessage()));
    }

    /**
     * Generic Function1 entry point: casts the argument to Throwable, runs the typed invoke and
     * returns Unit.
     */
    @Override
    public Object invoke(Object o) {
        invoke((Throwable) o);
        return Unit.INSTANCE;
    }
}
