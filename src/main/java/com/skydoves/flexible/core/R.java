package com.skydoves.flexible.core;

public final class R {
  private R() {
  }
}
