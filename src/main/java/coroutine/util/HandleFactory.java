/*
 * Defines one operation: subscribing a Function1 callback and getting back a Subscription.
 */
package coroutine.util;

import kotlin.jvm.functions.Function1;

public interface HandleFactory {
    Subscription subscribe(Function1 function1);
}
