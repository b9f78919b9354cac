/*
 * Opens the web page screen the way the home screen's my page entry does, then checks its toolbar
 * and link handling. The activity's WebViewClient is taken from the shadow and fed fake requests
 * built by request(). The client takes over the links it handles itself and returns false for
 * ordinary pages so the WebView loads them.
 */
package jp.ne.brivario.home2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.utility.ApplicationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web page screen, opened by the my page entry. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * A dynamic proxy answers getUrl and returns null for every other method, so it serves only
     * code that reads the URL alone.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void loadsThePageSendsPdfToTheReaderAndCouponsOut() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Launching the my page entry from a bare activity starts WebViewActivity, and that intent
        // is used to build it; the page loaded is the configured my page URL.
        ApplicationHelper.startAllApplication(home, "マイページ",
                home.getString(R.string.default_application_brivario_mypage_name));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(activity.getString(R.string.default_application_brivario_mypage_url),
                shadowOf(web).getLastLoadedUrl());

        // Toolbar: refresh reloads; previous goes back once the page knows its history.
        activity.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).setCanGoBack(true);
        // The page-finished callbacks let the activity pick up canGoBack, which is set just
        // before.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        activity.findViewById(R.id.previous).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        WebViewClient client = shadowOf(web).getWebViewClient();
        String pdf = "https://www.example.jp/docs/guide.PDF";
        // A link ending in PDF, upper case here, goes to PdfReaderActivity with the URL as an
        // extra instead of being loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, request(pdf)));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(pdf, reader.getStringExtra(PdfReaderActivity.PDF_URL_EXTRA));

        String coupon = "https://otoku.lunch-passport.com/cpapi/coupon?id=7";
        // The coupon link leaves the app through ACTION_VIEW with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request(coupon)));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(coupon, out.getDataString());

        // Any other page returns false, so the WebView loads it in place.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.example.jp/next.html")));
    }
}
