/*
 * Passes an existing file to the Android print framework without converting it: onLayout reports a
 * document named mFileName with an unknown page count, and onWrite copies the bytes at mPath into
 * the print destination. The pages argument is ignored, and a finished write always reports all
 * pages.
 */
package jp.ne.brivario.home2.utility;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfPrintDocumentAdapter extends PrintDocumentAdapter {

    private final String mPath;
    private final String mFileName;

    public PdfPrintDocumentAdapter(String path, String fileName) {
        this.mPath = path;
        this.mFileName = fileName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {
        // A cancelled layout must be reported through the callback, and then nothing more is done.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // 印刷ドキュメント名を表す PrintDocumentInfo オブジェクト
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(mFileName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        // 上で作ったドキュメント情報を渡して印刷システムに通知する
        callback.onLayoutFinished(info, !oldAttributes.equals(newAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

        FileInputStream input = null;
        FileOutputStream output = null;

        try {

            File filePath = new File(mPath);
            input = new FileInputStream(filePath);
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[16384];
            int size;

            // The loop ends at end of file, when read returns -1, or as soon as cancellation is
            // seen, which leaves a partial copy.
            while ((size = input.read(buf)) >= 0
                    && !cancellationSignal.isCanceled()) {
                output.write(buf, 0, size);
            }

            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
            } else {
                // ALL_PAGES is reported whatever range was requested, because the whole file was
                // copied.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }

        } catch (Exception e) {
            // Any failure, including a missing file, is reported; getMessage may be null.
            callback.onWriteFailed(e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
