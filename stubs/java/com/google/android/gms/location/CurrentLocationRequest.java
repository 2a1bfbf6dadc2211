// Stand-in for Google Play services' CurrentLocationRequest and its builder (the served client
// needs the Play services app): see README, stubs/.
package com.google.android.gms.location;

public final class CurrentLocationRequest {
  private final int priority;
  private final long maxUpdateAgeMillis;

  private CurrentLocationRequest(int priority, long maxUpdateAgeMillis) {
    this.priority = priority;
    this.maxUpdateAgeMillis = maxUpdateAgeMillis;
  }

  public int getPriority() {
    return priority;
  }

  public long getMaxUpdateAgeMillis() {
    return maxUpdateAgeMillis;
  }

  /** By default balanced priority and a cached fix up to a minute old. */
  public static final class Builder {
    private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    private long maxUpdateAgeMillis = 60_000L;

    /** Sets the priority, such as Priority.PRIORITY_HIGH_ACCURACY. */
    public Builder setPriority(int priority) {
      this.priority = priority;
      return this;
    }

    /** Sets the oldest cached fix, in milliseconds, that may be returned. */
    public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
      this.maxUpdateAgeMillis = maxUpdateAgeMillis;
      return this;
    }

    public CurrentLocationRequest build() {
      return new CurrentLocationRequest(priority, maxUpdateAgeMillis);
    }
  }
}
