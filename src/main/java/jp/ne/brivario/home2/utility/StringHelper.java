/*
 * Decides whether a string is an email address by matching the whole string against Android's
 * Patterns.EMAIL_ADDRESS.
 */
package jp.ne.brivario.home2.utility;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * 文字列判定ヘルパークラス
 */
public class StringHelper {

    /**
     * メールアドレスかどうかを判定する.
     *
     * @param text 判定する文字列
     * @return メールアドレスの場合true、名前・null・空文字の場合false
     */
    public static boolean isMailAddress(String text) {
        // Null and empty are rejected first, because matcher(null) would throw.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
