package com.elvarix;

public final class Manifest {
  /**
   * Permission names start with the application id, com.elvarix.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.elvarix.permission.C2D_MESSAGE";
    public static final String JPUSH_MESSAGE="com.elvarix.permission.JPUSH_MESSAGE";
  }
}
