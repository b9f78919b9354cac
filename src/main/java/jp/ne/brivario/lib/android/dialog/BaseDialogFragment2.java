/*
 * Requires the hosting Context to implement DialogListener and stores it on attach, so that
 * subclasses can report clicks. Any other host fails with IllegalStateException.
 */
package jp.ne.brivario.lib.android.dialog;

import android.app.DialogFragment;
import android.content.Context;

import androidx.annotation.NonNull;

public class BaseDialogFragment2 extends DialogFragment
{
    /**
     * This stays null until onAttach runs.
     */
    protected DialogListener _dialogListener;

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        if (!(context instanceof DialogListener))
        {
            throw new IllegalStateException(
                    context.toString() + " must implement DialogListener");
        }

        _dialogListener = (DialogListener) context;
    }
}
