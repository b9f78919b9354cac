/*
 * Shows each page of a PDF as a zoomable image in a RecyclerView. The page count comes from the
 * helper. On each bind the helper renders that position to a bitmap, and the bitmap is dropped
 * from the view when its holder is recycled. All calls share one helper, so it must stay open
 * while the adapter is in use, and closeRenderer closes it.
 */
package jp.ne.brivario.home2.view;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.utility.PdfRendererHelper;

public class PdfPagerAdapter extends RecyclerView.Adapter<PdfPagerAdapter.PdfPageViewHolder>{

    private final PdfRendererHelper mPdfRendererHelper;

    public PdfPagerAdapter(@NonNull PdfRendererHelper pdfRendererHelper) {
        this.mPdfRendererHelper = pdfRendererHelper;
    }

    @NonNull
    @Override
    public PdfPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_pdf_page, parent, false);
        return new PdfPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PdfPagerAdapter.PdfPageViewHolder holder, int position) {
        // A new bitmap is rendered on every bind, with no cache. The result may be null, which
        // leaves the image empty.
        @Nullable Bitmap bitmap = mPdfRendererHelper.renderPage(position);
        holder.pdfImageView.setImageBitmap(bitmap);
        // 拡大の最大倍率
        holder.pdfImageView.setMaximumScale(5);
    }

    @Override
    public int getItemCount() {
        return mPdfRendererHelper.getPageCount();
    }

    @Override
    public void onViewRecycled(@NonNull PdfPagerAdapter.PdfPageViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the view's reference to the old page bitmap so that a recycled holder does not
        // keep showing or holding it.
        holder.pdfImageView.setImageBitmap(null);
    }

    public void closeRenderer() {
        mPdfRendererHelper.closeRenderer();
    }

    /**
     * The holder looks up the PhotoView once when the item is inflated, so each bind can reuse it.
     */
    static class PdfPageViewHolder extends RecyclerView.ViewHolder {
        PhotoView pdfImageView;

        PdfPageViewHolder(@NonNull View itemView) {
            super(itemView);
            pdfImageView = itemView.findViewById(R.id.pdf_image_view);
        }
    }
}
