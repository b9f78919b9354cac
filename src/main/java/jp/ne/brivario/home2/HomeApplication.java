/*
 * Loads three typefaces from the app's assets once, when the process's Application object is
 * created, and keeps them in static fields that any class can read. It also holds static Integer
 * positions and a network flag that this class never sets, and on low memory it asks the runtime
 * to collect garbage.
 */
package jp.ne.brivario.home2;

import android.app.Application;
import android.graphics.Typeface;

public class HomeApplication extends Application {

  public static Typeface mRobotoMedium;
  public static Typeface mRobotoLight;
  public static Typeface mMTLmr3;

  /**
   * These positions stay null until other code assigns them.
   */
  public static Integer mTelHistoryPosition;
  public static Integer mTelHistoryPositionY;

  public static Integer mTelMissedCallHistoryPosition;
  public static Integer mTelMissedCallHistoryPositionY;

  public static boolean isNetworkEnable = false;

  @Override
  public void onCreate() {
    super.onCreate();
    mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
    mRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    mMTLmr3 = Typeface.createFromAsset(getAssets(), "fonts/MTLmr3m.ttf");
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    System.gc();
  }

}
