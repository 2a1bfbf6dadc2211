// Stand-in for Google Play services' CurrentLocationRequest and its builder, under the names the app
// gives them (the served client needs the Play services app): see README, stubs/.
package v3;

public final class f_2 {
  private final int priority;
  private final long maxUpdateAgeMillis;

  private f_2(int priority, long maxUpdateAgeMillis) {
    this.priority = priority;
    this.maxUpdateAgeMillis = maxUpdateAgeMillis;
  }

  public int getPriority() {
    return priority;
  }

  public long getMaxUpdateAgeMillis() {
    return maxUpdateAgeMillis;
  }

  /** The builder; by default balanced priority (102) and a cached fix up to a minute old. */
  public static final class a_2 {
    private int priority = 102;
    private long maxUpdateAgeMillis = 60_000L;

    /** Sets the priority, such as 100 for high accuracy. */
    public a_2 c(int priority) {
      this.priority = priority;
      return this;
    }

    /** Sets the oldest cached fix, in milliseconds, that may be returned. */
    public a_2 b(long maxUpdateAgeMillis) {
      this.maxUpdateAgeMillis = maxUpdateAgeMillis;
      return this;
    }

    public f_2 a() {
      return new f_2(priority, maxUpdateAgeMillis);
    }
  }
}
