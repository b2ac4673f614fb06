/*
 * Immutable wait time in milliseconds that compares equal to any RetryAfterBase with the same wait
 * time.
 */
package app.retry;

final class RetryAfterValue extends RetryAfterBase {

    private final long waitMillis;

    RetryAfterValue(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    @Override
    public long getWaitMillis() {
        return waitMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RetryAfterBase)) return false;
        return this.waitMillis == ((RetryAfterBase) o).getWaitMillis();
    }

    @Override
    public int hashCode() {
        // Folds the long's high 32 bits into the low 32 bits, then XORs the result with a fixed
        // constant.
        return (int) (waitMillis ^ (waitMillis >>> 32)) ^ 1000003;
    }

    @Override
    public String toString() {
        return "LogResponse{nextRequestWaitMillis=" + waitMillis + '}';
    }
}
