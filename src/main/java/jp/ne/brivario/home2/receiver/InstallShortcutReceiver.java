/*
 * Turns an install-shortcut broadcast into a stored bookmark. onReceive takes the URL from the
 * data of the shortcut intent. It shows a toast and stops when that URL is empty, is rejected by
 * SettingActivity.isValidateUrl, or is already stored according to Bookmark.isDuplicated.
 * Otherwise it collects the title, the shortcut intent as a URI string and an icon. The icon comes
 * from a Bitmap extra first, else from a named resource in the sending app, else stays null. The
 * result goes to Bookmark.insert, and a failed insert is reported with a toast.
 */
package jp.ne.brivario.home2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.text.TextUtils;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.activity.SettingActivity;
import jp.ne.brivario.home2.model.Bookmark;
import jp.ne.brivario.home2.utility.InformationHelper;

/**
 * ブックマークを生成するクラスです。
 */
public class InstallShortcutReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String url = null;
	Intent shortcutIntent = null;
        if (intent.hasExtra(Intent.EXTRA_SHORTCUT_INTENT)) {
            shortcutIntent = (Intent) intent.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
        }
	if (null != shortcutIntent) {
            try {
                // When the shortcut intent has no data, getData returns null; the
                // NullPointerException is caught below and the call ends without a toast.
                url = shortcutIntent.getData().toString();
                if (TextUtils.isEmpty(url) || !SettingActivity.isValidateUrl(url)) {
                    // URLがなければ対象がないので処理を抜けます。
                    String msg = context.getResources().getString(R.string.bookmark_validation_error);
                    InformationHelper.showToast(context, msg);
                    return;
                }
            } catch (NullPointerException e) {
                return;
            }
        } else {
            // Without a shortcut intent there is nothing to store.
            return;
        }

        if (Bookmark.isDuplicated(context, url)) {
            String msg = context.getResources().getString(R.string.bookmark_duplicate_error);
            InformationHelper.showToast(context, msg);
            return;
        }

        // ブックマークの登録
        // TITLE
	String title = "";
        // The title stays the empty string when the sender gives no name.
        if(intent.hasExtra(Intent.EXTRA_SHORTCUT_NAME)){
            title = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        }
        // INTENT
        Intent actionIntent = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // toUri(0) turns the shortcut intent into one string so it can be stored in the intent
        // column.
        String intentString = actionIntent.toUri(0);
        // ICON
        Bitmap icon;
        Parcelable p = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (p != null && p instanceof Bitmap) {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), (Bitmap) p);
            icon = InformationHelper.drawableToBitmap(drawable);

        } else {
            p = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if(null != p && p instanceof Intent.ShortcutIconResource) {
                Intent.ShortcutIconResource r = (Intent.ShortcutIconResource) p;
                Resources res = null;
                try {
                    res = context.getPackageManager().getResourcesForApplication(r.packageName);
                    if (null != res) {
                        // resourceName holds the full resource name, so no type or package is
                        // passed. An unknown name gives id 0, and getDrawable then throws
                        // NotFoundException, which is caught below.
                        int i = res.getIdentifier(r.resourceName, null, null);
                        icon = InformationHelper.drawableToBitmap(res.getDrawable(i));
                    } else {
                        icon = null;
                    }
                } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                    icon = null;
                }
            } else {
                icon = null;
            }
        }

        // The icon column takes no null, so a shortcut without an icon is not written. A result of
        // -1 means the row was not written.
        long result = Bookmark.insert(context, title, intentString, icon == null ? null : InformationHelper.bitmapToByte(icon), url);
        if (result == -1) {
            final String msg = context.getString(R.string.failure_add_bookmark);
            InformationHelper.showToast(context, msg);
        }
    }

}
