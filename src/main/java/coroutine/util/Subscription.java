package coroutine.util;

import kotlinx.coroutines.DisposableHandle;

/**
 * The handle that HandleFactory.subscribe returns: a DisposableHandle under this package's name.
 */
public interface Subscription extends DisposableHandle {
}
