/*
 * Holds network settings: a coroutine dispatcher and a proxy, each with a getter, plus maxRetries,
 * which defaults to 4.
 */
package coroutine.util;

import java.net.Proxy;

import kotlinx.coroutines.CoroutineDispatcher;

public abstract class NetworkConfig {

    private CoroutineDispatcher dispatcher;

    private int maxRetries = 4;

    private Proxy proxy;

    public final CoroutineDispatcher getDispatcher() {
        return this.dispatcher;
    }

    public final Proxy getProxy() {
        return this.proxy;
    }
}
