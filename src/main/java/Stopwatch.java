/**
 * Measures wall-clock time since start(); calling start and then waitRemaining(n) makes a loop
 * pass take at least n ms, and interrupts during the sleep are ignored.
 */
public final class Stopwatch {
  private long startTime;

  public final void start() {
    startTime = System.currentTimeMillis();
  }

  public final long elapsed() {
    return System.currentTimeMillis() - startTime;
  }

  public final void waitRemaining(long msTarget) {
    long remaining;
    if ((remaining = msTarget - elapsed()) > 0L) {
      sleep(remaining);
    }
  }

  public static final void sleep(long msTarget) {
    try {
      Thread.sleep(msTarget);
    } catch (Exception e) {}
  }
}
