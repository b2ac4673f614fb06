/*
 * Mutable pair of a millisecond timestamp and a count, both settable after construction.
 */
package app.state;

public class TimedCounter {

    private long timeMillis;
    private int count;

    public TimedCounter(long timeMillis, int count) {
        this.timeMillis = timeMillis;
        this.count = count;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public int getCount() {
        return count;
    }
}
