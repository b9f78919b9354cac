package jp.ne.brivario.home2.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import jp.ne.brivario.home2.R;

/**
 * Progress dialog whose title and message come from the mode given to setMode. Set the mode before
 * the dialog is shown.
 */
public class ProgressDialogFragment extends DialogFragment {
    public static final int MAIL = 1;
    public static final int AUTH_ALSOK = 2;
    private ProgressDialog progressDialog;
    private int mMode = 0;
    private int titleResource;
    private int messageResource;

    public void setMode( int pMode ) {
        this.mMode = pMode;
        // The instance, and with it the mode, is kept when the activity is re-created.
        setRetainInstance( true );
    }


    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
//        ダイアログの内容
        switch ( mMode ) {
            case MAIL:
                titleResource = R.string.sending;
                messageResource = R.string.send_mail;
                break;
            case AUTH_ALSOK:
                titleResource = R.string.alsok_auth_progress;
                messageResource = R.string.alsok_auth_progress_send;
                break;
        }
        // A dialog left from an earlier onCreateDialog call on this instance is dismissed before
        // it is replaced.
        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }

        // getActivity() supplies both the context and the strings, so this must only run while the
        // fragment is attached.
        progressDialog = new ProgressDialog( getActivity() );
        progressDialog.setTitle( getActivity().getString( titleResource ) );
        progressDialog.setMessage( getActivity().getString( messageResource) );
        progressDialog.setCancelable( false );
        progressDialog.setCanceledOnTouchOutside( false );
        return progressDialog;
    }
}
