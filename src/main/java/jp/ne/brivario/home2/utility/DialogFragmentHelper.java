/*
 * Builds AlertDialog builders whose message is a padded TextView and whose button or cancel
 * handlers clear MainActivity.isApplicationStart, and shows them through one shared static dialog.
 * Callers first get a builder from a create method, may add more to it, then pass it to
 * showDialog. showDialog closes any dialog it is still showing before it creates and shows the new
 * one, and it resizes the positive and negative button text once the dialog appears. dismissDialog
 * closes whatever dialog the static field holds.
 */
package jp.ne.brivario.home2.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.activity.MainActivity;

public class DialogFragmentHelper extends DialogFragment
 {
	/**
	 * Holds the dialog last created by showDialog and is shared by every caller, so this helper
	 * tracks only one dialog at a time.
	 */
	public static Dialog dialog;

    /**
     * Pressing the positive button and cancelling with back or an outside touch both clear the
     * start flag.
     */
    public static AlertDialog.Builder createMessageDialog(Context context, String message, String buttonText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(DialogFragmentHelper.createDialogTextView(context, message));
		builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener()
		{
		    @Override
			public void onClick(DialogInterface dlg, int which)
			{
				MainActivity.isApplicationStart = false;
		    }
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
		    @Override
			public void onCancel(DialogInterface dlg)
			{
				MainActivity.isApplicationStart = false;
		    }
		});
		return builder;
	}

	/**
	 * In this variant the button is the negative one, and the cancel listener is attached only
	 * when buttonText is non-empty; with null or "" a cancel does not clear the flag.
	 */
	public static AlertDialog.Builder createBaseDialog(Context context, String message, String buttonText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(DialogFragmentHelper.createDialogTextView(context, message));
		builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener()
		{
		    @Override
			public void onClick(DialogInterface dlg, int which)
			{
				MainActivity.isApplicationStart = false;
				dlg.cancel();
		    }
		});

		if (!TextUtils.isEmpty(buttonText))
		{
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        	{
    		    @Override
        		public void onCancel(DialogInterface dlg)
        		{
        			MainActivity.isApplicationStart = false;
        			dlg.cancel();
        	    }
    		});
		}

		return builder;
	}

	/**
	 * With no button, the flag is cleared only when the dialog is cancelled.
	 */
	public static AlertDialog.Builder createBaseDialog(Context context, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(DialogFragmentHelper.createDialogTextView(context, message));
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener()
    	{
		    @Override
    		public void onCancel(DialogInterface dlg)
    		{
    			MainActivity.isApplicationStart = false;
    			dlg.cancel();
    	    }
		});
		return builder;
	}

	/**
	 * Sets only a title and the cancel handler, so the caller must add the list items to the
	 * returned builder.
	 */
	public static AlertDialog.Builder createListDialog(Context context, int titleId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setTitle(titleId);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
		    @Override
        	public void onCancel(DialogInterface dialog)
        	{
			    MainActivity.isApplicationStart = false;
        	}
		});
		return builder;
	}

	/**
	 * Padding and text size come from integer resources; setPadding treats the values as pixels,
	 * and the text size is in sp. The size resource is the same one showDialog uses for the
	 * buttons.
	 */
	public static TextView createDialogTextView(Context context, String message)
	{
		TextView textView = new TextView(context);
		textView.setPadding(ApplicationHelper.getIntegerById(context, R.integer.dialog_padding_left),
						    ApplicationHelper.getIntegerById(context, R.integer.dialog_padding_top),
						    ApplicationHelper.getIntegerById(context, R.integer.dialog_padding_right),
						    ApplicationHelper.getIntegerById(context, R.integer.dialog_padding_bottom));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ApplicationHelper.getIntegerById(context, R.integer.dialog_button_text_size));
		textView.setText(message);
		return textView;
	}

	public static void showDialog(Context context, AlertDialog.Builder builder)
	{
		// Closing the previous dialog first keeps the static field from dropping a reference to a
		// dialog that is still on screen.
		DialogFragmentHelper.dismissDialog();

		dialog = builder.create();
		// The size is read here, into a final local, so that the anonymous listener can capture
		// it.
		final float textSize = ApplicationHelper.getIntegerById(context, R.integer.dialog_button_text_size);

		// Dialog buttons exist only after the dialog is shown, so styling happens in onShow.
		// getButton returns null for a button the builder never set, which the null checks handle.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dlg)
			{
				AlertDialog alertDialog = (AlertDialog) dlg;

				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (button != null)
				{
					button.setSingleLine();
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				}

				button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (button != null)
				{
					button.setSingleLine();
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				}
			}
		});

		dialog.show();
	}

	public static void dismissDialog()
	{
		// Does nothing when no dialog has been created yet or when it is already hidden.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
}
