/*
 * Renders single pages of a PDF file into white-backed ARGB bitmaps, sized from the page's point
 * size times the display density and capped in width. The constructor opens the file read-only for
 * a PdfRenderer. renderPage closes the previous page before it opens the next one. closeRenderer
 * releases the page, the descriptor and the renderer, after which no other method should be
 * called.
 */
package jp.ne.brivario.home2.utility;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;

/**
 * PdfRender
 */

public class PdfRendererHelper {

    private final PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    private final ParcelFileDescriptor mDescriptor;
    private final DisplayMetrics mDisplayMetrics;

    /**
     * コンストラクタ
     * @param pdfFile PDFファイル
     * @param displayMetrics 端末情報
     * @throws IOException ファイルが無い場合
     */
    public PdfRendererHelper(File pdfFile, DisplayMetrics displayMetrics) throws IOException {
        mDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        mPdfRenderer = new PdfRenderer(mDescriptor);
        mDisplayMetrics = displayMetrics;
    }

    /**
     * ページ数取得
     * @return ページ数
     */
    public int getPageCount() {
        return mPdfRenderer.getPageCount();
    }

    /**
     * 指定ページをレンダリング
     * @param index ページ番号
     * @return 描写後のBitmap
     */
    public Bitmap renderPage(int index) {

        // 既にレンダリング済のものは一旦閉じる
        if (mCurrentPage != null){
            // PdfRenderer lets only one page be open at a time, so openPage would fail while the
            // previous page is still open.
            mCurrentPage.close();
        }

        mCurrentPage = mPdfRenderer.openPage(index);

        // Page size is in points, and multiplying by density gives truncated pixels. E.g. density
        // 3.0 and widthPixels 1080 give a displayWidth of 3240, capped at 2048. An 842-point-wide
        // page is then 2526 px, so it is scaled to 2048 wide and its height by the same factor.
        int width = (int)(mCurrentPage.getWidth() * mDisplayMetrics.density);
        int height = (int)(mCurrentPage.getHeight() * mDisplayMetrics.density);
        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        // 表示幅
        int displayWidth = (int)(mDisplayMetrics.widthPixels * mDisplayMetrics.density);
        // 最大サイズを制限
        displayWidth = Math.min(2048, displayWidth);
        // 拡大縮小するかどうか
        if (width > displayWidth) {
            // 強制リサイズ
            bitmap = scaleToFitWidth(bitmap, displayWidth);
        }

        // With no clip and no transform, render fits the page to the whole bitmap, so a
        // scaled-down bitmap still gets the full page at lower resolution.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        return bitmap;
    }

    private Bitmap scaleToFitWidth(Bitmap b, int width) {
        float factor = width / (float) b.getWidth();
        return Bitmap.createScaledBitmap(b, width, (int) (b.getHeight() * factor), true);
    }
    /**
     * リソースを閉じる
     */
    public void closeRenderer() {
        if (mCurrentPage != null) {
            mCurrentPage.close();
        }
        try {
            // A failing descriptor close is ignored, so the renderer below is still closed.
            mDescriptor.close();
        } catch (IOException e) {
        }
        mPdfRenderer.close();
    }

}
