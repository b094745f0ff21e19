package com.ixmeno.diary;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
