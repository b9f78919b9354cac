/*
 * Shows a message with a single button and passes the button tap to an optional listener. The
 * title, message and button label must be set before the view is created, because onCreateView
 * reads them only once.
 */
package jp.ne.brivario.home2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.ne.brivario.home2.R;

public class OneButtonDialogFragment extends BaseDialogFragment {
    public static interface OnClickListener {
        public abstract void onClick();
    }

    private String mMessage = "";
    private String mButtonTitle = "";
    private OnClickListener mClickListener = null;

    public void setMessage(String pMessage) {
        mMessage = pMessage;
    }

    public void setButtonTitle(String pTitle) {
        mButtonTitle = pTitle;
    }

    public void setClickListener(OnClickListener pListener) {
        mClickListener = pListener;
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pViewGroup, Bundle pSavedInstanceState) {
        // Called only for its title bar side effect; this fragment supplies its own layout as the
        // content.
        super.onCreateView(pInflater, pViewGroup, pSavedInstanceState);

        View view = pInflater.inflate(R.layout.one_button_dialog_fragment, null);

        TextView textView = (TextView) view.findViewById(R.id.one_button_dialog_message);
        textView.setText(mMessage);

        final Button button = (Button) view.findViewById(R.id.confirm_button);
        // The button is shown even when its label is empty. Nothing here dismisses the dialog; the
        // tap only reaches the listener.
        button.setText(mButtonTitle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onClick();
                }
            }
        });

        return view;
    }

    /**
     * Same effect as calling setTitle, setMessage and setButtonTitle.
     */
    public void setDialogText(String pTitle, String pMessage, String pConfirm) {
        mMessage = pMessage;
        mButtonTitle = pConfirm;
        setTitle(pTitle);
    }
}
