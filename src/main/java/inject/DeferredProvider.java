/*
 * delegate starts as the shared unset object, which differs from null, alongside a handler that
 * accepts a ValueProvider.
 */
package inject;

import provider.ValueProvider;

public class DeferredProvider {
    public static final Object unset = new Object();
    public Object delegate = unset;
    public Handler pendingHandler;

    public DeferredProvider(Handler pendingHandler) {
        this.pendingHandler = pendingHandler;
    }

    public interface Handler {
        void handle(ValueProvider<?> provider);
    }
}
