/*
 * Unlike PdfRenderer, nothing here tracks state, so a page may be opened while another is still
 * open or after close, where the device's renderer throws IllegalStateException.
 */
package jp.ne.brivario.home2.stub;

/*
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which
 * does not exist under Robolectric. It reads the page count and each page's size (its /MediaBox,
 * else the one inherited from /Pages) from the file's text, refuses a file that is no PDF with an
 * IOException as the device's renderer does, and draws nothing. Registered in
 * src/test/resources/robolectric.properties.
 */

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern OBJECT = Pattern.compile("obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer mRealRenderer;
    private final List<int[]> mPageSizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        InputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher inherited = MEDIA_BOX.matcher(text);
        int[] defaultSize = inherited.find() ? size(inherited) : new int[]{612, 792};
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            if (PAGE.matcher(body).find()) {
                Matcher box = MEDIA_BOX.matcher(body);
                mPageSizes.add(box.find() ? size(box) : defaultSize);
            }
        }
    }

    private static int[] size(Matcher box) {
        return new int[]{
                (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))};
    }

    @Implementation
    protected int getPageCount() {
        return mPageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= mPageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        try {
            java.lang.reflect.Constructor<PdfRenderer.Page> constructor = PdfRenderer.Page.class
                    .getDeclaredConstructor(PdfRenderer.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(mRealRenderer, index);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int mWidth;
        private int mHeight;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            int[] size = ((ShadowPdfRenderer) Shadow.extract(renderer)).mPageSizes.get(index);
            mWidth = size[0];
            mHeight = size[1];
        }

        @Implementation
        protected int getWidth() {
            return mWidth;
        }

        @Implementation
        protected int getHeight() {
            return mHeight;
        }

        /**
         * Leaves the bitmap untouched and checks nothing, whereas PdfRenderer.Page throws
         * IllegalArgumentException for a bitmap that is not ARGB_8888 or for an unknown render
         * mode.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
