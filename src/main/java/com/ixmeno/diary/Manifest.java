package com.ixmeno.diary;

/**
 * Permission names declared by this application, as string constants.
 */
public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.ixmeno.diary.permission.MAPS_RECEIVE";
  }
}
