/*
 * Plain mutable holder for one row of the app list. Each setter fills one field on its own, and
 * each getter returns the stored reference unchanged, with no checks and no copying.
 */
package jp.ne.brivario.home2.model;

import android.graphics.drawable.Drawable;

/**
 * アプリ一覧の1行分のデータ。
 * A divider row is a section header (or a bookmark row); a non-empty price marks a store entry.
 */
public class ApplicationListData {

    private String mPackageTitle;
    private String mPackageName;
    /**
     * A primitive, so a row whose divider flag was never set reads false rather than null.
     */
    private boolean mDivider;
    private Drawable mImageData;
    private String mInstall;
    private String mPrice;

    public String getPackageTitle() {
        return mPackageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        mPackageTitle = packageTitle;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public boolean isDivider() {
        return mDivider;
    }

    /**
     * null is treated as false.
     */
    public void setDivider(Boolean divider) {
        // Comparing with Boolean.TRUE avoids unboxing, which would throw NullPointerException on a
        // null argument. For example, setDivider(null) leaves isDivider() false and does not
        // throw.
        mDivider = Boolean.TRUE.equals(divider);
    }

    public Drawable getImageData() {
        return mImageData;
    }

    public void setImageData(Drawable imageData) {
        mImageData = imageData;
    }

    /**
     * インストール状態ラベルを設定する.
     */
    public void setInstall(String install) {
        mInstall = install;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        mPrice = price;
    }
}
