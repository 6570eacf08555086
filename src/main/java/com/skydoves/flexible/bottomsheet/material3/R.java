package com.skydoves.flexible.bottomsheet.material3;

public final class R {
  private R() {
  }
}
