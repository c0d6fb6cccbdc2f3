/*
 * Callback that disposes its DisposableHandle on every call, whatever the cause is, including
 * null.
 */
package coroutine.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.DisposableHandle;

public final class DisposeOnCancel implements Function1 {
    final DisposableHandle handle;

    public DisposeOnCancel(DisposableHandle disposableHandle) {
        this.handle = disposableHandle;
    }

    public final void invoke(Throwable cause) {
        this.handle.dispose();
    }

    /**
     * Function1 entry point: the argument must be a Throwable or null, and the result is always
     * Unit.
     */
    @Override
    public Object invoke(Object o) {
        invoke((Throwable) o);
        return Unit.INSTANCE;
    }
}
