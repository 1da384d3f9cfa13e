package com.tallarix.gear.uitools;

/**
 * <code>CountingTimer</code> is an object for specifying a particular countdown or count up timer
 *
 */
public class CountingTimer {

  // If true the timer will count up to some maximum
  private boolean countUp;

  // Starting value in seconds
  private long startTime;

  // Seconds per minute
  // The intention of this field is to provide other time units with a new timer definition.
  private int secondsPerMinute;

  // Stopping value in seconds
  private long stopTime;

  // If true the operator will be allowed the option of reseting the timer
  private boolean allowReset;

  /**
   * Constructor
   */
  public CountingTimer(boolean countUp, long startTime, int secondsPerMinute, long stopTime, boolean allowReset) {
    // Values are stored unchecked. Nothing ties the order of startTime and stopTime to countUp,
    // and secondsPerMinute may be any value, including zero.
    this.countUp = countUp;
    this.startTime = startTime;
    this.secondsPerMinute = secondsPerMinute;
    this.stopTime = stopTime;
    this.allowReset = allowReset;
  }

  /**
   * Every field can be changed after construction, so all holders of a shared instance see the
   * change.
   */
  public boolean isCountUp() {
    return countUp;
  }

  public void setCountUp(boolean countUp) {
    this.countUp = countUp;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public int getSecondsPerMinute() {
    return secondsPerMinute;
  }

  public void setSecondsPerMinute(int secondsPerMinute) {
    this.secondsPerMinute = secondsPerMinute;
  }

  public long getStopTime() {
    return stopTime;
  }

  public void setStopTime(long stopTime) {
    this.stopTime = stopTime;
  }

  public boolean isAllowReset() {
    return allowReset;
  }

  public void setAllowReset(boolean allowReset) {
    this.allowReset = allowReset;
  }
}
