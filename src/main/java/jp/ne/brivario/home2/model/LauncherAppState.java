/*
 * Process-wide holder built from two parts: a lazily created singleton that owns the single
 * LauncherModel, and a static context field set on its own. Because sContext is static, getContext
 * answers from any instance, but it stays null until setApplicationContext runs. setLauncher
 * creates the model on its first call and passes each caller's callbacks to
 * LauncherModel.initialize, so a launcher that comes back replaces the earlier registration on the
 * same model.
 */
package jp.ne.brivario.home2.model;

import android.content.Context;

/**
 * アプリ全体で共有する状態を保持するクラス。
 * One instance per process; it holds the application context and the one LauncherModel.
 */
public class LauncherAppState {

    private static LauncherAppState INSTANCE;

    /**
     * Replaced on every setApplicationContext call, so the newest application context wins.
     */
    private static Context sContext;

    private LauncherModel mModel;

    private LauncherAppState() {
    }

    /**
     * アプリケーションコンテキストを設定する.
     * MainActivity calls this first in onCreate, before getInstance().setLauncher.
     */
    public static void setApplicationContext(Context context) {
        // Stores the application context rather than the caller's context, so an Activity passed
        // in is not held after it is destroyed.
        sContext = context.getApplicationContext();
    }

    public static LauncherAppState getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LauncherAppState();
        }
        return INSTANCE;
    }

    /**
     * アプリケーションコンテキストを取得する.
     * @return null until setApplicationContext has been called
     */
    public Context getContext() {
        return sContext;
    }

    /**
     * ランチャーを登録し、LauncherModelを返す.
     * The model is created on the first call and reused; each call re-registers the callbacks.
     */
    public LauncherModel setLauncher(LauncherModel.Callbacks callbacks) {
        if (mModel == null) {
            mModel = new LauncherModel(this);
        }
        mModel.initialize(callbacks);
        return mModel;
    }
}
