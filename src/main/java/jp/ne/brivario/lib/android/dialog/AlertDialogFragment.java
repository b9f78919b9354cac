/*
 * Shows a one-button alert whose title, message and button text are string resource ids. A click
 * on the button is passed, tagged with the caller's dialog id, to the listener the base class
 * takes from the host. The four-argument constructor supplies the ids, onSaveInstanceState saves
 * them, and onCreateDialog reads them back when the system recreates the fragment through the
 * no-argument constructor.
 */
package jp.ne.brivario.lib.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends BaseDialogFragment2
{
    private int _dialogId;
    private int _titleId;
    private int _messageId;
    private int _buttonTextId;

    /**
     * The framework uses this constructor to recreate the fragment. The ids stay 0 until
     * onCreateDialog restores them from the saved bundle.
     */
    public AlertDialogFragment()
    {
    }

    public AlertDialogFragment(int dlgId, int titleId, int messageId, int btnTextId)
    {
        _dialogId = dlgId;
        _titleId = titleId;
        _messageId = messageId;
        _buttonTextId = btnTextId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This runs only on recreation; on first show the constructor values stand. The keys must
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            _dialogId = savedInstanceState.getInt("dlg_id");
            _titleId = savedInstanceState.getInt("title");
            _messageId = savedInstanceState.getInt("msg");
            _buttonTextId = savedInstanceState.getInt("btn_txt");
        }

        AlertDialog.Builder builder_alertDialog
                = new AlertDialog.Builder(getContext());
        builder_alertDialog.setTitle(_titleId);
        builder_alertDialog.setMessage(_messageId);
        DialogInterface.OnClickListener dialogListener
                = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // If no listener has been set, the click is ignored.
                if (_dialogListener == null)
                {
                    return;
                }

                _dialogListener.onClick(_dialogId, dialog, which);
            }
        };
        // Because this is the only button, which is DialogInterface.BUTTON_POSITIVE.
        builder_alertDialog.setPositiveButton(_buttonTextId, dialogListener);

        return builder_alertDialog.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("dlg_id", _dialogId);
        outState.putInt("title", _titleId);
        outState.putInt("msg", _messageId);
        outState.putInt("btn_txt", _buttonTextId);
    }
}
