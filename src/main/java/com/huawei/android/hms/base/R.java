package com.huawei.android.hms.base;

public final class R {
  private R() {
  }

  public static final class color {
    public static int emui_color_gray_1 = 0x7f06003a;
    public static int emui_color_gray_10 = 0x7f06003b;
    public static int emui_color_gray_7 = 0x7f06003c;

    private color() {
    }
  }

  public static final class id {
    public static int enable_service_text = 0x7f090066;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_endisable_service = 0x7f0c001c;

    private layout() {
    }
  }

  public static final class string {
    public static int hms_apk_not_installed_hints = 0x7f1100ff;
    public static int hms_bindfaildlg_message = 0x7f110100;
    public static int hms_bindfaildlg_title = 0x7f110101;
    public static int hms_confirm = 0x7f110102;
    public static int hms_is_spoof = 0x7f110103;
    public static int hms_spoof_hints = 0x7f110104;

    private string() {
    }
  }

  public static final class style {
    public static int Base_Translucent = 0x7f1200a1;

    private style() {
    }
  }
}
