package net.sf.ehcache.util.counter.sampled;

import java.io.Serializable;

/**
 * Time stamped counter value, which holds a counter value with an associated timestamp.
 */
public class TimeStampedCounterValue implements Serializable {

    /**
     * Both fields are final and no setter exists, so the pair stays fixed once built; neither the
     * timestamp nor the value is checked on construction.
     */
    private final long timestamp;
    private final long counterValue;

    /**
     * Counter value and timestamp pair
     *
     * @param timestamp a timestamp (ms since epoch)
     * @param value a value
     */
    public TimeStampedCounterValue(final long timestamp, final long value) {
        this.timestamp = timestamp;
        this.counterValue = value;
    }

    /**
     * Return the value of this time stamped counter value.
     *
     * @return counter value
     */
    public long getCounterValue() {
        return counterValue;
    }

    /**
     * The timestamp associated with this counter value, i.e. ms since epoch.
     *
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "value: " + counterValue + ", timestamp: " + timestamp;
    }
}
