/*
 * Two public integer constants, inlined at compile time wherever referenced.
 */
package jp.ne.brivario.home2;

public class Config {
  public static final int DELETE_APPLICATION_COUNT = 2;
  public static final int MAX_DEFAULT_APPLICATION_COUNT = 6;
}
