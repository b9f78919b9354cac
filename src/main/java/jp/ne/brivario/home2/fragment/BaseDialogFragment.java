/*
 * Base dialog fragment that shows or removes the window's title bar depending on whether a title
 * string is set, and holds shared tag name constants. onCreateDialog runs before onCreateView, so
 * the title must be set before the dialog is shown. A null or empty title removes the title
 * feature; otherwise onCreateView writes the title into the platform title view.
 */
package jp.ne.brivario.home2.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class BaseDialogFragment extends DialogFragment {
    protected String mTitle = "";

    public final static String CHECK_SUBMIT_TAG = "check_submit_tag";
    public final static String SIGN_OUT_TAG = "sign_out_tag";

    public final static String CONFIRM_TAG = "confirm_tag";     //一般的確認ダイアログ

    public final static String SUCCESS_AUTH_TAG = "success_auth_tag";
    public final static String FAILURE_AUTH_ERROR_TAG = "failure_auth_error_tag";

    public final static String CONNECT_ERROR_TAG = "connect_error_tag";

    public final static String PERMISSION_ERROR_TAG = "permission_error_tag";

    public final static String LOCATION_OFF_TAG = "location_off_tag";

    public final static String ERROR_AUTH_TAG = "error_auth_tag";


    public final static String SELECT_BACKGROUND_IMAGE_TAG = "select_background_image_tag";
    public final static String SETTING_ADDRESS_TAG = "setting_address_tag";
    public final static String SETTING_TEMPLATE_TAG = "setting_template_tag";
    public final static String WEATHER_SELECTION_TAG = "weather_selection_tag";

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both null and "" count as no title. requestWindowFeature has to be called before the
        // dialog's content is set, which is why it is done right after creation.
        if (mTitle == null || mTitle.equals("")) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the same non-empty test as onCreateDialog, so the title view is only looked up when
        // the title feature was kept.
        if (mTitle != null && !mTitle.equals("")) {

            // getDialog is null when the fragment is embedded as a plain fragment instead of shown
            // as a dialog.
            Dialog dialog = getDialog();

            if (dialog != null) {
                //タイトルの表示色を変更
                TextView textView = (TextView) dialog.findViewById(android.R.id.title);
                textView.setText(mTitle);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextColor(Color.WHITE);
            }
        }

        // The base result is null, so subclasses call this only for the title side effect and
        // inflate their own content.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
