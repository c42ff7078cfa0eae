/*
 * Stand-in for the service locator of the app's libraries, which is not served here: it hands out
 * the clock, whose time is the system time.
 */
package u2;

public final class ServiceLocator {
    public interface Clock {
        long currentTimeMillis();
    }

    private static final Clock CLOCK = System::currentTimeMillis;

    private ServiceLocator() {
    }

    public static Clock getClock() {
        return CLOCK;
    }
}
