/*
 * Checks the PDF reader against a local HTTP server started for each test on a free port: one path
 * serves a small two-page PDF, another serves HTML, and any other path gets the server's 404.
 * open() starts the reader with a URL extra and polls until either the page pager or the error
 * container becomes visible. A PrintManager shadow keeps the print adapter so that the test can
 * call onWrite itself, and the file-name helpers are tested directly.
 */
package jp.ne.brivario.home2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.ne.brivario.home2.Host;
import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.utility.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The PDF reader, fed by a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfReaderActivityTest.CapturingPrintManager.class)
public class PdfReaderActivityTest {

    /** The print framework's side: keeps the adapter handed to print. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        /**
         * Static because Robolectric creates the shadow instance itself; print returns null since
         * no print job is needed for the test.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    /**
     * Page 3 inherits the 612 x 792 MediaBox from the page tree, while page 4 has its own 842 x
     * 595 box; ISO-8859-1 turns each character into one byte, and saved and printed output are
     * compared with these exact bytes.
     */
    static final byte[] PDF = ("%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);

    private ActivityController<PdfReaderActivity> reader;
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below; a backlog of 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            // The exact body length is declared so that the client reads the whole document and
            // the saved copy can match it byte for byte.
            exchange.sendResponseHeaders(200, PDF.length);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            byte[] html = "<html><body>no pdf</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        server.start();
        // The base is built from the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens the reader as WebViewActivity does and waits until the pager or the error shows. */
    private PdfReaderActivity open(String url) throws InterruptedException {
        // The URL travels under WebViewActivity.URL_EXTRA, which is the key the reader reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfReaderActivity.class)
                .putExtra(WebViewActivity.URL_EXTRA, url);
        reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        PdfReaderActivity activity = reader.get();
        // Download and rendering run off the main thread; await returns false on timeout, which
        // fails this assert.
        assertTrue(Host.await(() -> activity.findViewById(R.id.pdf_view_pager).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.pdf_error_container).getVisibility() == View.VISIBLE));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsShowsPagesSavesAndPrints() throws Exception {
        PdfReaderActivity activity = open(base + "/doc.pdf");
        ViewPager2 pager = activity.findViewById(R.id.pdf_view_pager);
        // The two pages give an adapter count of 2.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdf_actions).getVisibility());
        // The first page (612 x 792 points) is drawn fitted to the 320-pixel-wide screen.
        ImageView page = ((ViewGroup) pager.getChildAt(0)).getChildAt(0).findViewById(R.id.pdf_image_view);
        // Fitting the 612-point width to 320 pixels scales the 792-point height to 792 × 320 / 612
        // ≈ 414.1, which is checked as 414.
        assertEquals(414, page.getDrawable().getIntrinsicHeight());
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager_indicator_container).getVisibility());
        // After moving to index 1, the indicator reads the second of two pages.
        assertEquals("2 / 2", text(activity, R.id.view_pager_indicator));

        // Save: the picker's document receives the cached copy.
        activity.findViewById(R.id.download).performClick();
        // Save asks for a document through CREATE_DOCUMENT, titled with the name taken from the
        // URL path.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("doc.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://picked/doc.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the picked URI land in saved, so the copied bytes can be compared with PDF.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // The copy finishes asynchronously, so the test waits for the snack bar before checking
        // the bytes.
        assertTrue(Host.await(() -> activity.findViewById(R.id.snack_bar).getVisibility() == View.VISIBLE));
        assertEquals("ダウンロード完了", text(activity, R.id.snack_bar_message));
        assertArrayEquals(PDF, saved.toByteArray());
        // The snack bar's button opens the saved place in a files app.
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        folders.addDataType("vnd.android.document/directory");
        Host.addActivity(activity, new ComponentName("com.example.files", "com.example.files.Browse"), folders);
        activity.findViewById(R.id.snack_bar_action).performClick();
        assertEquals(document, shadowOf(activity).getNextStartedActivity().getData());

        // Print: the adapter writes the same bytes to the print framework's file.
        activity.findViewById(R.id.print).performClick();
        File printed = File.createTempFile("printed", ".pdf");
        boolean[] finished = {false};
        // The adapter closes the descriptor's file itself.
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        CapturingPrintManager.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination,
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        finished[0] = true;
                    }
                });
        // onWriteFinished must be called before onWrite returns for this flag to be set here.
        assertTrue(finished[0]);
        assertArrayEquals(PDF, Files.readAllBytes(printed.toPath()));

        // Back leaves the reader, which closes its renderer.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        // Runs the rest of the lifecycle so onDestroy, and with it the renderer's closing,
        // actually runs.
        reader.pause().stop().destroy();
    }

    @Test
    public void errorsShowTheirMessageWithRetryAndBrowser() throws Exception {
        // A 404 shows the network error with both retry and browser offered.
        PdfReaderActivity missing = open(base + "/missing.pdf");
        assertEquals(missing.getString(R.string.pdf_network_error), text(missing, R.id.pdf_reader_error));
        assertEquals(View.VISIBLE, missing.findViewById(R.id.pdf_reader_retry).getVisibility());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.pdf_reader_browser).getVisibility());

        PdfReaderActivity notPdf = open(base + "/page.html");
        // A 200 response with HTML instead of a PDF gives the format error, still with retry.
        assertEquals(notPdf.getString(R.string.pdf_format_error), text(notPdf, R.id.pdf_reader_error));
        assertEquals(View.VISIBLE, notPdf.findViewById(R.id.pdf_reader_retry).getVisibility());

        // A URL that is none: the format error, with neither retry nor a browser to go to.
        PdfReaderActivity badUrl = open("not a url");
        assertEquals(badUrl.getString(R.string.pdf_format_error), text(badUrl, R.id.pdf_reader_error));
        assertEquals(View.GONE, badUrl.findViewById(R.id.pdf_reader_retry).getVisibility());
        assertEquals(View.GONE, badUrl.findViewById(R.id.pdf_reader_browser).getVisibility());
    }

    @Test
    public void pdfFileNameRules() {
        // getPdfFileName keeps the last path segment without its query and only when it ends in
        // .pdf, else null, with null input giving null; getLastPathSegment keeps the query and
        // returns null when there is no slash, the path ends in a slash, or the input is empty.
        assertEquals("guide.pdf", FileHelper.getPdfFileName("https://www.example.jp/docs/guide.pdf?x=1"));
        assertEquals("guide.pdf", FileHelper.getPdfFileName("data:text/guide.pdf"));
        assertNull(FileHelper.getPdfFileName("https://www.example.jp/"));
        assertNull(FileHelper.getPdfFileName(null));
        assertEquals("doc.pdf?x=1", FileHelper.getLastPathSegment("a/doc.pdf?x=1"));
        assertNull(FileHelper.getLastPathSegment("a/"));
        assertNull(FileHelper.getLastPathSegment("doc.pdf"));
        assertNull(FileHelper.getLastPathSegment(""));
    }
}
