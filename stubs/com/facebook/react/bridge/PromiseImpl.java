/* Stand-in for React Native (the host of the native modules; its AAR cannot run on the JVM). */
package com.facebook.react.bridge;

/**
 * Settles a promise once, through the resolve callback with the value or the reject callback with
 * code and message; later calls are ignored.
 */
public class PromiseImpl implements Promise {
    private Callback resolve;
    private Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override public synchronized void resolve(Object value) {
        if (resolve != null) resolve.invoke(value);
        resolve = reject = null;
    }

    @Override public void reject(String message) { reject("EUNSPECIFIED", message); }

    @Override public void reject(String code, Throwable throwable) { reject(code, throwable.getMessage()); }

    @Override public synchronized void reject(String code, String message) {
        // Reject gets code and message as two arguments, whereas React Native passes one error
        // map.
        if (reject != null) reject.invoke(code, message);
        resolve = reject = null;
    }
}
