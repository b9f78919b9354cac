/*
 * Inserts hyphens into phone numbers for display, and adds or strips a default dialing prefix read
 * from string resources. Formatting picks split positions from the leading characters and
 * string-array resources, then hands them to formatTelNumberSub. plusPrefix first cleans the
 * number down to digits, '*', '#' and a leading '+'. It then walks an ordered chain of rules in
 * which the first match decides, and most rules return the caller's original string untouched. The
 * removal methods clean the number the same way and strip repeated leading prefixes, and
 * removePrefixNumberAuto keeps a 184/186 head.
 */
package jp.ne.brivario.home2.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.brivario.home2.R;

public class PhoneNumberHelper {

    /**
     * Compared with Build.MODEL in plusPrefix to enable the model-specific rule for numbers
     * starting with "08".
     */
    public static final String VAIO = "JCI VA-10J";

    /**
     * 電話番号に必要に応じてハイフンを付ける。
     * @param context
     * @param number 区切り文字を各位置に付け加えたい電話番号
     * @param isOneLine trueの場合、11桁を超える番号は「…」+下11桁で表す
     * @return 区切り文字が付加された電話番号
     */
    public static String formatTelNumber(Context context, String number, boolean isOneLine) {

        // Null or empty input gives an empty string, never null.
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        
        // One- or two-character numbers are returned as is, which also keeps substring(2, 3) below
        // in range.
        if (number.length() < 3) {
            return number;
        }

        if (number.length() > 2 && number.startsWith(context.getString(R.string.fusion_number0))) {
            String thirdDigit = number.substring(2, 3);
            // 3桁目
            if (thirdDigit.startsWith(context.getString(R.string.fusion_number0))) {
                // When the third character is also fusion_number0, the groups are 3, 4 and the
                // rest, so an 11-digit number becomes 3-4-4.
                return formatTelNumberSub(3, 4, number, isOneLine);
            }
            else if (number.length() > 3 && number.startsWith(context.getString(R.string.fusion_prefix))) {
                if (!number.substring(4, number.length()).contains(context.getString(R.string.fusion_number0))) {
                    return number;
                }
                // This is the index, in the whole number, of the first fusion_number0 at or after
                // position 4; the hyphen goes right before it.
                int i = number.substring(4, number.length()).indexOf(context.getString(R.string.fusion_number0)) + 4;
                // With a head length of 0, formatTelNumberSub yields "-" + head + "-" + tail, and
                // removing the first hyphen leaves head-tail. E.g. a match at index 6 of a
                // 10-digit number gives 6 digits, a hyphen, then 4 digits.
                String retVal = formatTelNumberSub(0, i, number, isOneLine);
                retVal = retVal.replaceFirst("-", "");
                return retVal;
            }
        }

        // フリーダイヤル・ナビダイヤル
        TypedArray tollNumbers = context.getResources().obtainTypedArray(R.array.toll_number);
        for (int i = 4; i >= 0; --i) {
            int resId = tollNumbers.getResourceId(i, 0);
            String telNumberStrArray[] = context.getResources().getStringArray(resId);
            for (String prefix : telNumberStrArray) {
                if (number.length() >= prefix.length() && number.startsWith(prefix)) { // 070<050....だと間違うので、大きいものの桁数から調べる
                    // The TypedArray is recycled on both the match path and after the loop, since
                    // it must go back to the pool once read.
                    tollNumbers.recycle();
                    // The groups are the prefix, then 6 minus the prefix length, then the rest.
                    // E.g. a 4-character prefix on a 10-digit number gives 4-2-4, and a
                    // 3-character prefix gives 3-3-4.
                    return formatTelNumberSub(prefix.length(), 6 - prefix.length(), number, isOneLine);
                }
            }
        }
        tollNumbers.recycle();
        if (number.length() > 5 && number.startsWith(context.getString(R.string.fusion_sharp))) {
            // The second length covers all the rest, so the result is the five leading characters,
            // a hyphen, then everything after them.
            return formatTelNumberSub(5, number.length() - 5, number, isOneLine);
        }
        // In this fallback the number comes back unchanged once the leading hyphen is removed. A
        // one-line number longer than 11 instead becomes "…" plus its last 11 digits.
        String retVal = formatTelNumberSub(0, number.length(), number, isOneLine);
        retVal = retVal.replaceFirst("-", "");
        return retVal;
    }

    /**
     * formatTelNumberの下請け
     */
    private static String formatTelNumberSub(Integer prefixLength, Integer prefixLengthMax, String number, Boolean isOneLine) {
        String resultStr = number;
        
        // 番号の長さが prefixLength以下の場合は処理をスキップ出来る
        if (number.length() <= prefixLength) {
            // A number too short to split gets no hyphen, and the one-line ellipsis form is not
            // applied either.
            return number;
        }

        // 電話番号を省略するかどうか
        if (number.length() > 11 && isOneLine) {
            // 1行表示の場合は「…」+電話番号下11桁にする
            resultStr = "…" + number.substring(number.length() - 11, number.length());
            
        } else {
            resultStr = number.substring(0, prefixLength) + "-";
            if (number.length() <= prefixLength + prefixLengthMax) {
                // 残りが短い場合は残り全部を付ける
                resultStr += number.substring(prefixLength, number.length());
            } else {
                // 残りを2つに分けてハイフンで区切る
                resultStr += number.substring(prefixLength, prefixLength+prefixLengthMax) + "-" + number.substring(prefixLength + prefixLengthMax, number.length());
            }
        }
        // In one-line mode a number over 11 characters loses all grouping; e.g. 13 digits give "…"
        // plus the last 11 with no hyphen.
        return resultStr;
    }

    /**
     * 必要に応じて電話番号にデフォルトのプレフィックスを付加する
     *
     * @param context 文脈
     * @param number プレフィックスを付加したい電話番号
     * @param IIContract 契約の有無
     * @return プレフィックスを付け加えられた電話番号
     */
    public static String plusPrefix(Context context, String number,  boolean IIContract) {
        // Delegates with the default_prefix string resource as the prefix to insert.
        return plusPrefix(context, context.getString(R.string.default_prefix), number, IIContract);
    }

    private static String removeFirstPlus(String number) {
        // Removes every '+', not only the first; null or empty input gives "".
        if (!TextUtils.isEmpty(number) && number.length() > 0) {
            Pattern pattern = Pattern.compile("\\+");
            Matcher matcher = pattern.matcher(number);
            return matcher.replaceAll("");
        }
        return "";
    }

    private static String removeNonTopPlus(String number) {
        // Inputs shorter than two characters, including null, are returned unchanged.
        if (!TextUtils.isEmpty(number) && number.length() > 1) {
            Pattern pattern = Pattern.compile("\\+");
            Matcher matcher = pattern.matcher(number.substring(1));
            String numberWithoutPlus = matcher.replaceAll("");
            // Keeps a '+' only in first position, e.g. "+81+3" becomes "+813".
            number = number.substring(0, 1) + numberWithoutPlus;
        }
        return number;
    }

    private static String plusPrefix(Context context, String prefix, String number, boolean IIContract) {

        // The rules test the cleaned number, but most of them return this input with its
        // separators, or the prefix plus this input.
        String originalNumber = number;

        Pattern pattern = Pattern.compile("[^0-9\\*#\\+]");
        Matcher matcher = pattern.matcher(number);
        // Strips everything but digits, '*', '#' and '+'.
        number = matcher.replaceAll("");
        // From here each check returns on its first hit, so moving a check changes which rule
        // decides a number that matches several.
        number = removeNonTopPlus(number);

        // #で始まる番号にはプレフィックスをつけない
        if (number.startsWith("#")) {
            return originalNumber;
        }

        // 184/186付きの場合
        if (number.matches("^1\\d{2}.*")) {
            // 184か186が付いている状態
            if (number.matches("^(1840|1860).*")) {
                // The prefix goes after the first three characters of the original string; other
                // 1xx numbers fall through to the checks below. An existing prefix is looked for
                // in the cleaned number, where no separator stands before it.
                if (number.startsWith(context.getString(R.string.default_prefix), 3)) {
                    // 既にプレフィックスがある場合はそのまま
                    return originalNumber;
                } else {
                    // 184/186の後ろにプレフィックスを挿入する
                    return originalNumber.substring(0, 3) + prefix + originalNumber.substring(3, originalNumber.length());
                }
            }
        }

        // 0[123460]0で始まる番号はそのまま
        if (number.matches("^0[123460]0.*")) {
            return originalNumber;
        }

        // 付加しない番号の一覧に該当する場合はそのまま
        if (number.matches("^0\\d{2}0.*")) {
            // disable_number is consulted only for numbers shaped 0, two digits, 0. A code matches
            // when the number begins with it.
            String [] codeList = context.getResources().getStringArray(R.array.disable_number);
            for(String code : codeList) {
                if (number.length() >= code.length() && number.substring(0, code.length()).contains(code)) {
                    return originalNumber;
                }
            }
        }

        // 14XXのボイスオプション番号はそのまま
        if (number.matches("^1[4]\\d{2}")) {
            // The pattern has no trailing ".*", so only numbers of exactly four characters, 14
            // followed by two digits, reach the voice_option list.
            String [] codeList = context.getResources().getStringArray(R.array.voice_option);
            for(String code : codeList) {
                if (number.length() >= code.length() && number.substring(0, code.length()).contains(code)) {
                    return originalNumber;
                }
            }
        }

        // 付加しない国際番号はそのまま
        if (number.length() > 3) {
            // Only numbers longer than three characters are checked. Codes are compared with every
            // '+' removed, so a code matches whether or not the number has a leading '+'.
            String [] codeList = context.getResources().getStringArray(R.array.disable_international_number);
            for(String code : codeList) {
                String numberWithoutPlus = removeFirstPlus(number);
                if (numberWithoutPlus.length() >= code.length() && numberWithoutPlus.substring(0, code.length()).contains(code)) {
                    return originalNumber;
                }
            }
        }

        // プレフィックスを付ける国際番号は+を除いてプレフィックスを付ける
        String [] enableCodeList = context.getResources().getStringArray(R.array.enable_international_number);
        for(String code : enableCodeList) {
            String numberWithoutPlus = removeFirstPlus(number);
            if (numberWithoutPlus.length() >= code.length() && numberWithoutPlus.substring(0, code.length()).contains(code)) {
                // Unlike most rules, this returns a rebuilt string: the prefix plus the cleaned
                // number without '+', so separators in the input are dropped.
                return prefix + numberWithoutPlus;
            }
        }

        // enable_00XYに該当する番号はそのまま返す
        String [] codeList00XY = context.getResources().getStringArray(R.array.enable_00XY);
        for(String code : codeList00XY) {
            if (number.length() >= code.length() && number.substring(0, code.length()).contains(code)) {
                return originalNumber;
            }
        }

        // 00XYで始まる番号はそのまま
        if (number.matches("^00\\d{2}.*")) {
            return originalNumber;
        }

        // 末尾が117の短い番号はそのまま
        if (     number.matches(".*117")
                && number.length() >= 5
                && number.length() <= 8 ) {
            // Only cleaned numbers of 5 to 8 characters qualify; a bare 117 or a longer number
            // ending in 117 goes on to the later checks.
            return originalNumber;
        }

        // VA-10Jでは08で始まる番号は契約に応じてプレフィックスを付ける
        if (Build.MODEL.equals(VAIO)) {
            // This rule tests the original string rather than the cleaned one. An "08" number here
            // gets the prefix only when IIContract is true, and either way it skips the '*' and
            // leading-0 rules below.
            if (originalNumber.startsWith("08")) {
                if (IIContract) {
                    return prefix + originalNumber;
                } else {
                    return originalNumber;
                }
            }
        }

        // *を含む番号には付けない
        if (number.contains("*")) {
            // This check runs before the leading-0 rule, so a number starting with 0 that contains
            // '*' stays unprefixed.
            return originalNumber;
        }

        // 0で始まる番号にはプレフィックスを付ける
        if (number.startsWith("0")) {
            // The prefix goes in front of the original string, separators included.
            return prefix + originalNumber;
        }

        return originalNumber;
    }

    /**
     * 電話番号からデフォルトのプレフィックスを取り除く
     * @param context
     * @param number プレフィックスを取り除きたい電話番号
     * @return プレフィックスが取り去られた電話番号
     */
    public static String removePrefixNumber(Context context, String number) {
        String prefix = context.getString(R.string.default_prefix);
        return removePrefixNumberCore(prefix, number);
    }

    /**
     * プレフィックス除去のコア処理
     * @param prefix 取り除くプレフィックス
     * @param number 電話番号
     * @return プレフィックスを取り除いた番号
     */
    public static String removePrefixNumberCore(String prefix, String number) {
        Pattern pattern = Pattern.compile("[^0-9\\*#\\+]");
        Matcher matcher = pattern.matcher(number);
        number = matcher.replaceAll("");
        number = removeNonTopPlus(number);

        // The prefix is used as a regular expression anchored at the start, and each pass removes
        // one match.
        pattern = Pattern.compile("^" + prefix);
        matcher = pattern.matcher(number);
        number = matcher.replaceFirst("");

        // Recursion strips every repeated leading prefix, so a number carrying it twice loses both
        // copies. The result is always the cleaned number, so separators are gone even when no
        // prefix was present.
        if (number.startsWith(prefix)) {
            // プレフィックスが重複している場合は繰り返し取り除く
            return removePrefixNumberCore(prefix, number);
        }

        return number;
    }

    /**
     * 電話番号にデフォルトのプレフィックスが付いているか判定
     * @param context 環境
     * @param number 電話番号
     * @return プレフィックスが付いている場合はtrue，違う場合はfalse
     */
    public static boolean hasDefaultPrefix(Context context, String number) {
         //184か186が付いている場合も判定する
        return number.matches("^(184|186|)" + context.getString(R.string.default_prefix) + ".*");
    }

    /**
     * 184/186を残したままデフォルトのプレフィックスを取り除く
     * @param context 環境
     * @param number プレフィックスを取り除きたい電話番号
     * @return プレフィックスを取り除いた電話番号
     */
    public static String removePrefixNumberAuto(Context context, String number) {
        String prefix = context.getString(R.string.default_prefix);
        Pattern pattern = Pattern.compile("[^0-9\\*#\\+]");
        Matcher matcher = pattern.matcher(number);
        number = matcher.replaceAll("");
        number = removeNonTopPlus(number);

        //184や186の後に0が続く場合は先頭3桁を分けておく
        String callerIdPrefix = "";
        // Only 1840 or 1860 heads are split off. The 0 stays in the remainder, so the prefix is
        // looked for right after 184/186.
        if (number.matches("^1\\d{2}.*") && number.matches("^(1840|1860).*")) {
            callerIdPrefix = number.substring(0,3);
            number = number.substring(3, number.length());
        }

        pattern = Pattern.compile("^" + prefix);
        matcher = pattern.matcher(number);
        number = matcher.replaceFirst("");

        // callerIdPrefix is passed back in, so 184/186 is split off again and kept on the recursive call.
        if (number.startsWith(prefix)) {
            // プレフィックスが重複している場合は繰り返し取り除く
            return removePrefixNumberAuto(context, callerIdPrefix + number);
        }

        // The split-off head is rejoined in front, so only the prefix between it and the rest is
        // removed, and the result is the cleaned number.
        return callerIdPrefix + number;
    }

}
