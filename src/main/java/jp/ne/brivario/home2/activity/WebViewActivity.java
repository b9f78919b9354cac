/*
 * Shows a URL passed in the launching intent in a web view, with its own toolbar for back,
 * forward, reload and closing. The nested client keeps the back and forward buttons in step with
 * history after each page load. It also diverts two kinds of links: PDF addresses go to
 * PdfReaderActivity, and a fixed coupon prefix goes to an outside app through ACTION_VIEW. The
 * back key walks web history before it closes the screen.
 */
package jp.ne.brivario.home2.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import jp.ne.brivario.home2.R;

public class WebViewActivity extends BaseActivity {

    /**
     * Key for the URL extra. It is used both to read this screen's target and to pass a PDF
     * address to PdfReaderActivity.
     */
    public static final String URL_EXTRA = " URL_EXTRA";
    private String mUrl;
    private WebView mWebView;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        edgeToEdgeSinceSDK35(R.id.ll_activity_webview);

        mUrl = getIntent().getStringExtra(URL_EXTRA);
        setupReturnButton();
        initializeWebView();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class KantanWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            refreshPreviousAndNextButtons(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView from loading the link itself. The PDF check runs
            // before the coupon check, and every other link falls to super, so the WebView loads
            // it normally.
            if (request != null && isPdfUri(request.getUrl())) {
                Intent pdfIntent = new Intent(getApplicationContext(), PdfReaderActivity.class);
                pdfIntent.putExtra(URL_EXTRA, request.getUrl().toString());
                startActivity(pdfIntent);
                return true;
            }

            if (request != null && isCouponUri(request.getUrl())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                view.getContext().startActivity(intent);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        private boolean isPdfUri(Uri uri) {
            if (uri == null) {
                return false;
            }

            // Case-insensitive suffix test on the whole address, so a name ending ".PDF" matches
            // but a PDF address followed by a query string does not.
            return uri.toString().toLowerCase().endsWith(".pdf");
        }

        private boolean isCouponUri(Uri uri) {
            if (uri == null) {
                return false;
            }

            return uri.toString().startsWith("https://otoku.lunch-passport.com/cpapi");
        }
    }

    private void initializeWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        // The buttons are found here, before the client is set and the page loads, so
        // onPageFinished can update them.
        initializeWebViewToolbarButtons();
        mWebView.setWebViewClient(new KantanWebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        mWebView.loadUrl(mUrl);
    }

    private void setupReturnButton() {
        findViewById(R.id.back).setOnClickListener(view -> finish());
    }

    private void initializeWebViewToolbarButtons() {
        mPreviousButton = findViewById(R.id.previous);
        mNextButton = findViewById(R.id.next);
        ImageButton refreshButton = findViewById(R.id.refresh);
        // Both start disabled because there is no history until the first page finishes loading.
        mPreviousButton.setEnabled(false);
        mNextButton.setEnabled(false);

        mPreviousButton.setOnClickListener(view -> {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        });

        mNextButton.setOnClickListener(view -> {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        });

        refreshButton.setOnClickListener(view -> mWebView.reload());
    }

    private void refreshPreviousAndNextButtons(WebView view) {
        mPreviousButton.setEnabled(view.canGoBack());
        mNextButton.setEnabled(view.canGoForward());
    }

    @Override
    protected void showDialogFromContacts(String[] checkPointNumbers) {
        // no default implement
    }
}
