/*
 * Hosts implement this callback to receive dialog button clicks, identified by dialog id.
 */
package jp.ne.brivario.lib.android.dialog;

import android.content.DialogInterface;

public interface DialogListener
{
    // which: 処理の振り分け用引数
    public void onClick(int dialogId, DialogInterface dialog, int which);
}
