/*
 * Exposes the kotlinx IO dispatcher through a static Java getter that returns Dispatchers.getIO.
 */
package coroutine.util;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public abstract class IoDispatchers {
    public static final CoroutineDispatcher getIoDispatcher() {
        return Dispatchers.getIO();
    }
}
