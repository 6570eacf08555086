package com.calretor.easycrop;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int flip_hor = 0x7f08008a;
    public static int flip_ver = 0x7f08008b;
    public static int resize = 0x7f0800c3;
    public static int restore = 0x7f0800c4;
    public static int rot_left = 0x7f0800c5;
    public static int rot_right = 0x7f0800c6;

    private drawable() {
    }
  }
}
