/*
 * Measures wall-clock milliseconds since the last capture. The constructor captures, so timing
 * starts at creation, and reset clears the value so haveCaptured returns false.
 */
package com.velderex.mobile.photobooth.util;

public class Timer {
  private long capturedTime = 0;

  public Timer() {
    capture();
  }

  public boolean haveCaptured() {
    return capturedTime > 0;
  }

  public void capture() {
    capturedTime = System.currentTimeMillis();
  }

  public long elapsed() {
    return System.currentTimeMillis() - capturedTime;
  }

  public boolean havePassed(long dur) {
    return elapsed() > dur;
  }

  public void reset() {
    capturedTime = 0;
  }
}
