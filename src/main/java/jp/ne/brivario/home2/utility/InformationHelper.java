/*
 * Groups small app utilities: reading the version name, showing a toast, keeping a
 * recent-applications history in SharedPreferences, and converting a Drawable to a Bitmap and a
 * Bitmap to PNG bytes. The history is a list of numbered name and title slots. The newest entry
 * goes into slot 0, and older entries shift down without duplicates.
 */
package jp.ne.brivario.home2.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class InformationHelper
{
	public static String getVersionName(Context context)
	{
		// Stays "" when the package lookup fails.
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return versionName;
	}

	public static void showToast(Context context, String displayText)
	{
		Toast.makeText(context, displayText, Toast.LENGTH_SHORT).show();
	}

	public static void saveApplicationHistory(Context context, String name, String title)
	{
        // Names the package helper ignores leave the history unchanged.
        if (PackageHelper.isIgnoreApplication(context, name))
        {
        	return;
        }

        SharedPreferences preferences = AppPrefs.getSharedPreferences(context);

        // LinkedHashMap keeps insertion order and unique keys. For example, with a maximum of 3
        // and stored slots A, B, C, saving B builds B, A, C, because the stored B is skipped.
        LinkedHashMap<String, String> applicationMap = new LinkedHashMap<String, String>();
        applicationMap.put(name, title); // 保存対象のアプリケージョンは必ず1件目

        for (int i = 0; i < AppPrefs.APPLICATION_HISTORY_MAX_NUMBER; i++)
        {
        	String applicationname = preferences.getString(i + AppPrefs.USE_APPLICATION_NAME_SUFFIX, "");
        	// This skip also merges repeated blank slots into one "" entry, so the map can end up
        	// with fewer entries than there are slots.
        	if (applicationMap.containsKey(applicationname))
        	{
        		continue;
        	}
        	String applicationtitle = preferences.getString(i + AppPrefs.USE_APPLICATION_TITLE_SUFFIX, "");
        	applicationMap.put(applicationname, applicationtitle);
        }

        int index = 0;

        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : applicationMap.entrySet())
        {
        	editor.putString(index + AppPrefs.USE_APPLICATION_NAME_SUFFIX, entry.getKey());
        	editor.putString(index + AppPrefs.USE_APPLICATION_TITLE_SUFFIX, entry.getValue());
        	index++;
        	// Stops at the slot limit, so the oldest entry is dropped when a new name pushes the
        	// list past the maximum.
        	if (index >= AppPrefs.APPLICATION_HISTORY_MAX_NUMBER)
        	{
        		break;
        	}
        }

        // Blanks the remaining slots so that entries left from earlier writes do not survive after
        // the list has shrunk.
        while (index < AppPrefs.APPLICATION_HISTORY_MAX_NUMBER)
        {
        	editor.putString(index + AppPrefs.USE_APPLICATION_NAME_SUFFIX, "");
        	editor.putString(index + AppPrefs.USE_APPLICATION_TITLE_SUFFIX, "");
        	index++;
        }

        // commit writes synchronously before the method returns.
        editor.commit();
	}

	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable)
		{
			// A BitmapDrawable already holds a bitmap, so it is returned directly without
			// redrawing.
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		}
		else
		{
		    // The drawable needs a positive intrinsic width and height, because createBitmap is
		    // given exactly these values.
		    int width = drawable.getIntrinsicWidth();
		    int height =  drawable.getIntrinsicHeight();
		    // A non-opaque drawable gets ARGB_4444, which keeps alpha; an opaque one gets RGB_565,
		    // which has no alpha channel.
		    bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
		    Canvas canvas = new Canvas(bitmap);
		    drawable.setBounds(0, 0, width, height);
		    drawable.draw(canvas);
		}
		return bitmap;
	}

	public static byte[] bitmapToByte(Bitmap bitmap)
	{
		// Sets the initial buffer to the uncompressed size at 4 bytes per pixel, so a 48x48 bitmap
		// starts with 9216 bytes; the stream grows if it needs more room.
		final int byteSize = bitmap.getWidth() * bitmap.getHeight() * 4;
		ByteArrayOutputStream out = null;
		byte[] b = null;
		try
		{
			out = new ByteArrayOutputStream(byteSize);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			b = out.toByteArray();
		} catch (IOException e) {
		} finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				} catch (IOException e)
				{
				}
			}
		}
		// Returns null if an IOException was thrown before toByteArray ran.
		return b;
	}
}
