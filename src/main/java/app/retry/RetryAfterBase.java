/*
 * A wait in milliseconds before the next request; of wraps a given count in a RetryAfterValue.
 */
package app.retry;

/** How long to wait before the next request. */
public abstract class RetryAfterBase {
    public abstract long getWaitMillis();

    public static RetryAfterBase of(long waitMillis) {
        return new RetryAfterValue(waitMillis);
    }
}
