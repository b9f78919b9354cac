/*
 * Builds a single-choice list dialog with an AlertDialog builder from a title, an item list, a
 * preselected index and optional buttons. Each choice and button tap is reported to one listener.
 * The class keeps its own title instead of extending the base dialog. All settings are read only
 * when onCreateDialog runs, so they must be set before the dialog is shown, and the item list must
 * be non-null by then.
 */
package jp.ne.brivario.home2.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class SingleChoiceDialogFragment extends DialogFragment {
    /**
     * onClickItem receives the position of the tapped row. The choice is not stored here, so a
     * caller that needs it when OK is pressed must keep it from this callback.
     */
    public static interface OnClickListener {
        public abstract void onClickPositive();

        public abstract void onClickNegative();

        public abstract void onClickItem(int position);
    }

    private String mPositiveButtonTitle = "";
    private String mNegativeButtonTitle = "";
    private List<String> mItemList = null;
    private OnClickListener mClickListener = null;
    private ArrayAdapter<String> mAdapter = null;
    /**
     * Index checked when the dialog opens; the default 0 selects the first item, and AlertDialog
     * treats -1 as no item checked.
     */
    private int mDefaultIndex = 0;
    private String mTitle = "";

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
    public void setPositiveButtonTitle(String pTitle) {
        mPositiveButtonTitle = pTitle;
    }

    public void setNegativeButtonTitle(String pTitle) {
        mNegativeButtonTitle = pTitle;
    }

    public void setItemList(List<String> pItemList) {
        mItemList = pItemList;
    }

    public void setClickListener(OnClickListener pListener) {
        mClickListener = pListener;
    }

    public void setDefaultIndex(int index) {
        mDefaultIndex = index;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // アラートダイアログのビルダーを生成
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mTitle);

        // 選択肢を設定
        builder.setSingleChoiceItems(mItemList.toArray(new String[0]), mDefaultIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mClickListener != null) {
                    mClickListener.onClickItem(which);
                }
            }
        });

        //キャンセルボタン
        if ( mNegativeButtonTitle != null && !mNegativeButtonTitle.equals("") ) {
            // Reached only for a non-null, non-empty label, so with no label the dialog has no
            // cancel button. AlertDialog dismisses the dialog after this listener returns.
            builder.setNegativeButton(mNegativeButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mClickListener != null) {
                        mClickListener.onClickNegative();
                    }
                }
            });
        }

        //OKボタン
        if ( mPositiveButtonTitle != null && !mPositiveButtonTitle.equals("") ) {
            // Same rule as the cancel button: the OK button is added only for a non-empty label,
            // and a tap dismisses the dialog after the listener runs.
            builder.setPositiveButton(mPositiveButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mClickListener != null) {
                        mClickListener.onClickPositive();
                    }
                }
            });
        }
        // ダイアログを生成
        return builder.create();
    }


    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pViewGroup, Bundle pSavedInstanceState) {
        // Defers to the base class. The content comes entirely from the AlertDialog built in
        // onCreateDialog.
        return super.onCreateView(pInflater, pViewGroup, pSavedInstanceState);
    }

    /**
     * Same effect as setTitle.
     */
    public void setDialogTitle(String pTitle) {
        mTitle = pTitle;
    }
}
