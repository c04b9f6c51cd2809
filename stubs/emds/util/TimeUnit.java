// Stands in for the integration platform: the unit of a Duration.
package emds.util;

public enum TimeUnit {
    SECOND(1000);

    final long millis;

    TimeUnit(long millis) {
        this.millis = millis;
    }
}
