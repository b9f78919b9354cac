/*
 * Checks PhoneNumberHelper's formatting, prefixing and prefix removal, and the confirm dialog text
 * built on them, against the app's dialling data from the Robolectric context. f() and p() fix the
 * last argument to false, while formatTelNumber's one-line mode is called directly. The prefix
 * added and removed throughout is 003768. plusPrefix and removePrefixNumberAuto are expected to
 * undo each other for numbers led by 184 or 186.
 */
package jp.ne.brivario.home2.utility;

import static jp.ne.brivario.home2.utility.PhoneNumberHelper.formatTelNumber;
import static jp.ne.brivario.home2.utility.PhoneNumberHelper.plusPrefix;
import static jp.ne.brivario.home2.utility.PhoneNumberHelper.removePrefixNumber;
import static jp.ne.brivario.home2.utility.PhoneNumberHelper.removePrefixNumberAuto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialling rules the dialer, history and speed dial rest on, with the app's dialling data. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberHelperTest {

    private final Context c = RuntimeEnvironment.getApplication();

    private String f(String number) {
        return formatTelNumber(c, number, false);
    }

    private String p(String number) {
        return plusPrefix(c, number, false);
    }

    @Test
    public void formatMobileAreaCodeTollAndOneLine() {
        // Empty and short numbers come back unchanged.
        assertEquals("", f(""));
        assertEquals("11", f("11"));
        assertEquals("110", f("110"));
        // mobile and 0X0: 3-4-4
        assertEquals("090-1234-5678", f("09012345678"));
        assertEquals("050-1234-5678", f("05012345678"));
        // area codes: 2, 3, 4 and 5 digits, the area code and the next group making 6
        assertEquals("03-1234-5678", f("0312345678"));
        assertEquals("045-234-5678", f("0452345678"));
        assertEquals("0892-12-3456", f("0892123456"));
        assertEquals("01267-1-2345", f("0126712345"));
        // toll free and navi dial
        assertEquals("0120-12-3456", f("0120123456"));
        assertEquals("0570-12-3456", f("0570123456"));
        // a number still holding the default prefix splits after it
        assertEquals("003768-0312345678", f("0037680312345678"));
        // A number led by # splits after its fourth digit, and a seven-digit number without a
        // leading 0 is not split.
        assertEquals("#1234-567", f("#1234567"));
        assertEquals("1234567", f("1234567"));
        // one line: over 11 characters shows "…" and the last 11
        assertEquals("…80312345678", formatTelNumber(c, "0037680312345678", true));
        // substring(10) leaves "89012345678901", 14 characters, so its last 11 follow "…".
        assertEquals("…12345678901", formatTelNumber(c, "090123456789012345678901".substring(10), true));
        // The limit counts the number's 10 digits, not the 12 characters after formatting, so this
        // one is shown whole.
        assertEquals("03-1234-5678", formatTelNumber(c, "0312345678", true));
    }

    @Test
    public void plusPrefixKeepsOrPrefixes() {
        // prefixed: numbers starting with 0, separators kept
        assertEquals("00376809012345678", p("09012345678"));
        assertEquals("003768" + "03-1234-5678", p("03-1234-5678"));
        assertEquals("0037680452345678", p("0452345678"));
        // kept: free dial, navi dial and the other 0XX0 numbers listed, 0[123460]0, carrier codes, 00XY
        for (String kept : new String[]{"0120123456", "0570123456", "08001234567", "0990123456", "0180123456",
                "0101234567", "00376809012345678", "0033123456", "0081312345678", "#8000", "110", "119", "1410",
                "045117", "03*1234", "+81312345678", "81312345678", "+12125551234"}) {
            // The number itself is the assertion message, so a failure names the case.
            assertEquals(kept, kept, p(kept));
        }
        // 184/186: the prefix goes after them, once
        assertEquals("1840037680312345678", p("1840312345678"));
        assertEquals("186003768-09012345678", p("186-09012345678"));
        // A number that already has the prefix after 184 is left as it is.
        assertEquals("1840037680312345678", p("1840037680312345678"));
        // international numbers of the enabled countries: '+' dropped, prefix added
        assertEquals("003768821012345678", p("+82-10-1234-5678"));
        assertEquals("00376886123456789", p("+86123456789"));
        assertEquals("003768886912345678", p("+886912345678"));
        // This country code without '+' is prefixed too.
        assertEquals("00376863912345678", p("63912345678"));
    }

    @Test
    public void removePrefix() {
        assertEquals("0312345678", removePrefixNumber(c, "003768-03-1234-5678"));
        // A doubled prefix is stripped both times, and hyphens are removed as well.
        assertEquals("0312345678", removePrefixNumber(c, "0037680037680312345678"));
        assertEquals("0312345678", removePrefixNumber(c, "0312345678"));
        // Only the leading '+' survives; the inner one is dropped.
        assertEquals("+813", removePrefixNumber(c, "+81+3"));
        // Plain removal leaves a number led by 184 untouched.
        assertEquals("1840037680312345678", removePrefixNumber(c, "1840037680312345678"));
        // Auto keeps 184/186 in front
        assertEquals("1840312345678", removePrefixNumberAuto(c, "1840037680312345678"));
        assertEquals("1860312345678", removePrefixNumberAuto(c, "186003768003768-0312345678"));
        assertEquals("09012345678", removePrefixNumberAuto(c, "003768090-1234-5678"));
        // With no prefix after 184, the number comes back as it is.
        assertEquals("1841234", removePrefixNumberAuto(c, "1841234"));
        // round trip: what the confirm dialog strips, the outgoing call puts back
        assertEquals("1840037680312345678", p(removePrefixNumberAuto(c, "1840037680312345678")));
    }

    @Test
    public void confirmDialogText() {
        // The first two entries are the number without prefix or hyphens, and the third is the
        // question with the name and the formatted number.
        assertArrayEquals(new String[]{"0312345678", "0312345678", "山田太郎さん\n03-1234-5678\nに電話をかけますか？"},
                ApplicationHelper.createConfirmDialogText(c, "003768-03-1234-5678", "山田太郎", true));
        assertEquals("090-1234-5678\nに電話をかけますか？",
                ApplicationHelper.createConfirmDialogText(c, "09012345678", "", true)[2]);
        // A name equal to the number is left out, just as an empty one is.
        assertEquals("090-1234-5678\nに電話をかけますか？",
                ApplicationHelper.createConfirmDialogText(c, "00376809012345678", "09012345678", true)[2]);
        // The first entry keeps 184 and drops only the prefix.
        assertEquals("1840312345678", ApplicationHelper.createConfirmDialogText(c, "1840037680312345678", "", true)[0]);
    }
}
