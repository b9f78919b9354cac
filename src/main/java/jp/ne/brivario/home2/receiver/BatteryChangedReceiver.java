/*
 * Shows the battery level on one ImageView by reacting to ACTION_BATTERY_CHANGED broadcasts.
 * onReceive reads level, scale and status from the intent, turns level and scale into a whole
 * percentage, and picks either the charging or the normal icon set. setIcon then chooses one of
 * the three images in that set by comparing the percentage with LESS and MORE.
 */
package jp.ne.brivario.home2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ImageView;

import jp.ne.brivario.home2.R;

/**
 * バッテリー状況を表示するレシーバです。
 */
public class BatteryChangedReceiver extends BroadcastReceiver {

    /**
     * アイコン
     */
    private ImageView icon = null;
    /**
     * スタート地点
     */
    private static final int LESS = 33;
    /**
     * エンド地点
     */
    private static final int MORE = 66;

    /**
     * @param icon 残量を表示するアイコン
     */
    public BatteryChangedReceiver(final ImageView icon) {
        this.icon = icon;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored, so only battery-changed broadcasts can
        // change the icon.
        if (action != null && !action.isEmpty() && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            // Integer division drops the fraction: level 2 with scale 3 gives 66, which already
            // shows the full icon.
            int percent = level * 100 / scale;

            // A receiver built with a null ImageView still reads the extras but changes nothing on
            // screen.
            if (icon != null) {
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    // 充電時のアイコンを設定
                    setIcon(
                            icon,
                            percent,
                            R.drawable.icon_battery_charging_full,
                            R.drawable.icon_battery_charging_66,
                            R.drawable.icon_battery_charging_33
                    );
                } else {
                    // 非充電時のアイコンを設定
                    setIcon(
                            icon,
                            percent,
                            R.drawable.icon_battery_full,
                            R.drawable.icon_battery_66,
                            R.drawable.icon_battery_33
                    );
                }
            }

        }
    }

    /**
     * バッテリー残量に応じたアイコンを設定します。
     * @param bFullIconId バッテリーが満タンの場合のアイコンID
     * @param b2_3IconId バッテリーが66%～33%の場合のアイコンID
     * @param b1_3IconId バッテリーが33%以下の場合のアイコンID
     */
    private void setIcon(final ImageView icon, final int level, final int bFullIconId, final int b2_3IconId, final int b1_3IconId) {
        // The three ranges cover every int, so exactly one image is set: 66 and above shows the
        // full icon, 34 to 65 the middle one, and 33 and below the low one.
        if (MORE <= level) {
            icon.setImageResource(bFullIconId);
        } else if (LESS < level && level < MORE){
            icon.setImageResource(b2_3IconId);
        } else if (level <= LESS){
            icon.setImageResource(b1_3IconId);
        }
    }
}
