package com.jalrolix.LocalAuth;

/**
 * Result codes reported to JS. JS compares against these exact numbers, so changing a value breaks
 * it. They run consecutively from 100 to 106.
 */
public final class FingerprintAuthConstants {
  /**
   * Notify JS that FingerprintAuth is supported
   */
  public static final int IS_SUPPORTED = 100;

  /**
   * Notify JS that FingerprintAuth is not supported on this device
   */
  public static final int NOT_SUPPORTED = 101;

  /**
   * Notify JS that FingerprintAuth is not present on this device
   */
  public static final int NOT_PRESENT = 102;

  /**
   * Notify JS that FingerprintAuth is currently not available on this device
   */
  public static final int NOT_AVAILABLE = 103;

  /**
   * Notify JS that FingerprintAuth is currently not enrolled in the device
   */
  public static final int NOT_ENROLLED = 104;

  /**
   * Notify JS that FingerprintAuth authentication failed
   */
  public static final int AUTHENTICATION_FAILED = 105;

  /**
   * Notify JS that FingerprintAuth was canceled
   */
  public static final int AUTHENTICATION_CANCELED = 106;

  /**
   * Holds only constants, so it is never instantiated.
   */
  private FingerprintAuthConstants() {

  }
}
