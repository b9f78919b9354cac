/*
 * Launches the home screen and finishes at once. If that throws IllegalStateException, the same
 * launch and finish is tried a second time.
 */
package jp.ne.brivario.home2.activity;

import android.app.Activity;
import android.os.Bundle;

import jp.ne.brivario.home2.utility.ApplicationHelper;

/**
 * スタートアップ処理を行うActivity<br>
 * ホーム画面を起動して自身は終了する
 */
public class StarterActivity extends Activity {

    /**
     * {@inheritDoc}
     * ホーム画面を起動して終了する
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            ApplicationHelper.startSelfHomeActivity(this);
            this.finish();
        } catch(IllegalStateException e) {
            ApplicationHelper.startSelfHomeActivity(this);
            this.finish();
        }
    }
}
