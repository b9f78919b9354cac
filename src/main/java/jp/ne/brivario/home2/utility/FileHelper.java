/*
 * Gets a file name from a URL by taking the last path segment from Uri parsing, or the text after
 * the last slash when parsing gives nothing.
 */
package jp.ne.brivario.home2.utility;

import android.net.Uri;

public class FileHelper
{
	public static String getPdfFileName(String url)
	{
		String name = null;

    	try
    	{
    		Uri uri = Uri.parse(url);
   			name = uri.getLastPathSegment();
   			if (name == null)
   			{
   				name = getLastPathSegment(url);
   			}
    	}
    	catch (NullPointerException ne)
    	{
    		name = getLastPathSegment(url);
    	}

		return name;
	}

    public static String getLastPathSegment(String uriStr)
	{
        if (uriStr == null || uriStr.length() <= 0)
        {
            return null;
        }

        int pos = uriStr.lastIndexOf('/');
        // A missing or trailing slash gives null, so "a/b/" yields null and "a/b.pdf" yields
        // "b.pdf".
        if (pos == -1 || pos >= uriStr.length() - 1)
        {
            return null;
        }

        return uriStr.substring(pos + 1);
	}
}
