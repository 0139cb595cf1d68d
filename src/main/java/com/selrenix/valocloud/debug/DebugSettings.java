/*
 * Holds a fixed device IMEI, server host, login and password as public string constants.
 */
package com.selrenix.valocloud.debug;

public class DebugSettings {
  public static final String IMEI = "1234567890";
  public static final String HOST = "dev.example";
  public static final String LOGIN = "tester@mail.example";
  public static final String PASSWORD = "PASSWORD_PLACEHOLDER";
}
