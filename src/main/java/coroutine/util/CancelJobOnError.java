package coroutine.util;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Job;

public final class CancelJobOnError implements Function1 {
    final Job $this_cancelOnError;

    public CancelJobOnError(Job job) {
        this.$this_cancelOnError = job;
    }

    public final void invoke(Throwable th) {
        // A null cause means normal completion, so the job is left running.
        if (th == null) {
            return;
        }
        // Only the message is carried over; the original throwable is not attached as the cause.
        this.$this_cancelOnError.cancel(new CancellationException(th.getMessage()));
    }

    @Override
    public Object invoke(Object o) {
        invoke((Throwable) o);
        return Unit.INSTANCE;
    }
}
