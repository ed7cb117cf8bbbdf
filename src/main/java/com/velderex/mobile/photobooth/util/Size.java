/*
 * Holds a width/height pair that travels through a Parcel and can be compared by aspect ratio.
 * minimize divides both sides by their greatest common divisor. matchRatio reduces two sizes that
 * way before calling match, which also accepts the pair swapped, so portrait and landscape of one
 * ratio count as equal.
 */
package com.velderex.mobile.photobooth.util;

import android.hardware.Camera;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

public class Size implements Parcelable {
  public int w = 0;
  public int h = 0;
  private boolean rotated = false;

  public Size(int w, int h) {
    this.w = w;
    this.h = h;
  }

  /**
   * Reads in the same order writeToParcel writes: width, then height.
   */
  public Size(Parcel in) {
    w = in.readInt();
    h = in.readInt();
  }

  public static Size from(Camera.Size s) {
    return new Size(s.width, s.height);
  }

  /**
   * Equal either as given or with width and height swapped, so 16x9 matches 9x16.
   */
  public boolean match(Size o) {
    return (this.w == o.w && this.h == o.h) || (this.w == o.h && o.w == this.h);
  }

  /**
   * Example: 1920x1080 has a GCD of 120 and becomes 16x9. A zero side reduces the other side to 1,
   * and 0x0 makes divide throw ArithmeticException.
   */
  public void minimize() {
    final BigInteger A = BigInteger.valueOf(w);
    final BigInteger B = BigInteger.valueOf(h);
    final BigInteger gcd = A.gcd(B);

    w = A.divide(gcd).intValue();
    h = B.divide(gcd).intValue();
  }

  public static Size minimize(int w, int h) {
    Size s = new Size(w, h);
    s.minimize();

    return s;
  }

  public static Size minimize(Camera.Size o) {
    Size s = Size.from(o);
    s.minimize();

    return s;
  }

  public static boolean matchRatio(int w1, int h1, int w2, int h2) {
    Size s1 = Size.minimize(w1, h1);
    Size s2 = Size.minimize(w2, h2);

    return s1.match(s2);
  }

  public static boolean matchRatio(Size s1, Size s2) {
    return matchRatio(s1.w, s1.h, s2.w, s2.h);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(w);
    out.writeInt(h);
  }

  public String toString() {
    return "[" + w + ", " + h + "]";
  }

  public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
    public Size createFromParcel(Parcel in) {
      return new Size(in);
    }

    public Size[] newArray(int size) {
      return new Size[size];
    }
  };
}
