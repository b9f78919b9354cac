/*
 * Shows a message with a positive and a negative button and forwards each tap to one optional
 * listener. The texts are set through the setters or setDialogText before the dialog is shown.
 * onCreateView reads them once and calls the base class first, so that a non-empty title appears
 * in the title bar.
 */
package jp.ne.brivario.home2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.ne.brivario.home2.R;

public class TwoButtonDialogFragment extends BaseDialogFragment {
    public static interface OnClickListener {
        public abstract void onClickPositive();

        public abstract void onClickNegative();
    }

    private String mMessage = "";
    private String mPositiveButtonTitle = "";
    private String mNegativeButtonTitle = "";
    private OnClickListener mClickListener = null;

    /**
     * The framework needs this public no-argument constructor to re-create the fragment. A
     * re-created instance starts with empty texts and no listener, because none of them are saved
     * in the fragment's state.
     */
    public TwoButtonDialogFragment() {
    }

    public void setMessage(String pMessage) {
        mMessage = pMessage;
    }

    public void setPositiveButtonTitle(String pTitle) {
        mPositiveButtonTitle = pTitle;
    }

    public void setNegativeButtonTitle(String pTitle) {
        mNegativeButtonTitle = pTitle;
    }

    public void setClickListener(OnClickListener pListener) {
        mClickListener = pListener;
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pViewGroup, Bundle pSavedInstanceState) {
        super.onCreateView(pInflater, pViewGroup, pSavedInstanceState);

        View view = pInflater.inflate(R.layout.two_button_dialog_fragment, null);

        TextView textView = (TextView) view.findViewById(R.id.two_button_dialog_message);
        textView.setText(mMessage);

        // Both buttons are always shown, even with empty labels. Neither calls dismiss here; a tap
        // only reaches the listener.
        final Button okButton = (Button) view.findViewById(R.id.positive_button);
        okButton.setText(mPositiveButtonTitle);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, so it may be set after the view has been
                // built.
                if (mClickListener != null) {
                    mClickListener.onClickPositive();
                }
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.negative_button);
        cancelButton.setText(mNegativeButtonTitle);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onClickNegative();
                }
            }
        });

        return view;
    }

    /**
     * The order of these assignments does not matter, since all four values are read only when the
     * view is created.
     */
    public void setDialogText(String pTitle, String pMessage, String pPositive, String pNegative) {
        setTitle(pTitle);
        mMessage = pMessage;
        mPositiveButtonTitle = pPositive;
        mNegativeButtonTitle = pNegative;
    }
}
