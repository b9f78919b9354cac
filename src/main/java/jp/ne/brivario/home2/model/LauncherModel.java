/*
 * Holds the launcher's shared app-list data and its fixed settings. The application list is a
 * static ArrayList. setAppList builds one ApplicationListData from its arguments and appends it,
 * getApplicationList hands out that same list object, and setApplicationList swaps in another one,
 * so every caller sees one shared list. Each LauncherModel keeps its LauncherAppState and a weak
 * reference to its Callbacks, which initialize sets while holding mLock.
 */
package jp.ne.brivario.home2.model;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LauncherModel {

    final LauncherAppState mApp;
    /**
     * Held weakly, so registering callbacks does not keep them reachable; initialize writes it
     * while holding mLock.
     */
    WeakReference<Callbacks> mCallbacks;
    
    //あんしんバージョントップ画面用定数
    public static final int	ADDRESS_SETTING_COUNT 		= 3;	//あんしんバージョンの通報メール設定総数
    public static final int CHANGE_APP_PLACE			= 3;	//アプリの移動開始地点
	public static final String AGE_PHONE_PACKAGE 		= "com.ageet.AGEphone";
    //あんしんトップ画面用定数
    public static final String MAIL_SERVER_ADDRESS 		= "sender@mail.example";	//SMTPログインID
    public static final String MAIL_SERVER_PASSWORD 	= "YOUR_SMTP_PASSWORD";				//SMTPパスワード
    public static final String MAIL_SERVER_HOST 		= "mail.securemx.jp";	//SMTPサーバー
    public static final String MAIL_SERVER_PORT			= "587";				//SMTPポート
    public static final int REASSURANCE_MAIL_TEMPLATE_COUNT = 5;				//安否メール数
	
    //ストア関連
    public static final String STORE_PACKAGE 			= "jp.ne.brivario.appstore";
    
    //SMARTALK関連
	public static final String SMARTALK_ACTIVITY 		= "cz.acrobits.softphone.ui.SmartalkMainTabActivity";	//smartalk
	
    final Object mLock = new Object();
    
    /**
     * インテントを投げて履歴をとるかどうか。
     */
    public final static Boolean APPLICATION_HISTORY_ON = true;
    public final static Boolean APPLICATION_HISTORY_OFF = false;

    /**
     * Static and shared by every instance; unlike mCallbacks, it is read and written without
     * mLock.
     */
    static ArrayList<ApplicationListData> sApplicationList = new ArrayList<>();
	

    LauncherModel(LauncherAppState app) {
        mApp = app;
    }

    public static ArrayList<ApplicationListData> getApplicationList() {
        // Returns the live list, so any change the caller makes shows up for every other reader.
        return sApplicationList;
    }

    public static void setApplicationList(ArrayList<ApplicationListData> applicationList) {
        sApplicationList = applicationList;
    }
    
    public interface Callbacks {
    }

    public void initialize(Callbacks callbacks) {
        synchronized (mLock) {
            mCallbacks = new WeakReference<Callbacks>(callbacks);
        }
    }
    
    //アプリ一覧データを追加する
    public void setAppList(String packageTitle, String packageName, Drawable imageData, Boolean divider, String install, String price) {
      ApplicationListData applicationListData = new ApplicationListData();
      applicationListData.setPackageTitle(packageTitle);
      applicationListData.setPackageName(packageName);
      applicationListData.setDivider(divider);
      applicationListData.setImageData(imageData);
      applicationListData.setInstall(install);
      applicationListData.setPrice(price);
      // Appends without checking for an entry with the same package name, so calling this twice
      // adds two rows.
      sApplicationList.add(applicationListData);
    }
}
