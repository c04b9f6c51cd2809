// Stands in for the integration platform: an amount of time in a unit.
package emds.util;

public class Duration {

    private final long amount;
    private final TimeUnit unit;

    public Duration(long amount, TimeUnit unit) {
        this.amount = amount;
        this.unit = unit;
    }

    public Duration(Duration other) {
        this(other.amount, other.unit);
    }

    public long getMillis() {
        return amount * unit.millis;
    }
}
