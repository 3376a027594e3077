package com.Callalin.DnFSwordR;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
