package com.teldalix.reemanclient;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
