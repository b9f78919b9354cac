/*
 * Shows a list of applications and, depending on the "mode" intent extra, either launches the
 * tapped one or asks the user to register it. In email mode, onResume rebuilds the list from
 * installed email activities behind a header row, skipping names already added. In main and
 * setting modes it shows the shared LauncherModel list itself. Registration writes the chosen name
 * and title to shared preferences, keyed by fixed email keys or by mFrameLayoutNumber, then
 * finishes. MainActivity.isApplicationStart guards against a second tap while a launch or dialog
 * is under way, and the activity finishes whenever it stops.
 */
package jp.ne.brivario.home2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.ne.brivario.home2.HomeApplication;
import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.model.ApplicationListData;
import jp.ne.brivario.home2.model.Bookmark;
import jp.ne.brivario.home2.model.LauncherModel;
import jp.ne.brivario.home2.utility.AppPrefs;
import jp.ne.brivario.home2.utility.ApplicationHelper;
import jp.ne.brivario.home2.utility.DialogFragmentHelper;
import jp.ne.brivario.home2.utility.PackageHelper;

public class AppListActivity extends BaseActivity {

  private ApplicationListAdapter mApplicationListAdapter;
  private static HomeApplication mHomeApplication;
  private int mActionMode;
  /**
   * Starts empty in onCreate. In main and setting modes it is replaced by the LauncherModel list
   * object itself, so removals from one show in the other.
   */
  private List<ApplicationListData> mApplicationList;
  private SharedPreferences mSharedPrefs;
  /**
   * Names already placed in the email list. It is created fresh only by addEmailApplicationList,
   * so isRegisteredApplication must not run before that.
   */
  private HashSet<String> mRegisterApplicationNameList;
  /**
   * Passed as the divider flag for ordinary rows, so isRegisteredApplication applies its duplicate
   * check to them.
   */
  private final Boolean DIVIDE_OFF = false;

  /**
   * Left empty, so contacts passed to this hook have no effect on this screen.
   */
  @Override
  protected void showDialogFromContacts(String[] contacts) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_app_list);
    edgeToEdgeSinceSDK35(R.id.ll_activity_app_list);
    mApplicationList = new ArrayList<ApplicationListData>();
    mSharedPrefs = AppPrefs.getSharedPreferences(this);
    // The mode is read once, so the "mode" extra fixes the behaviour for this instance's whole
    // life.
    mActionMode = getActiveMode();
    // Clears the tap guard so that a true value left by an earlier screen does not block taps
    // here.
    MainActivity.isApplicationStart = false;
    mHomeApplication = (HomeApplication) getApplication();
  }


  @Override
  protected void onResume() {
    super.onResume();

    // 2: メールアプリ設定モード
    if (mActionMode == EMAIL_MODE) {
      // The email rows are added before the list view is built, so the adapter wraps the filled
      // list.
      addEmailApplicationList(this);
      setClickAction(setListViewFromApplicationList());
    } else {
      // Does the same binding as the email branch, without building any rows first.
      addApplicationList();
    }

  }

  /**
   * Chooses the rows to show, wraps them in a new adapter, binds it to the list view and returns
   * that view so the caller can attach the click handler.
   */
  private ListView setListViewFromApplicationList() {
    if (isDisplayAllLauncherApplicationList()) {
      if (mActionMode == MAIN_MODE) {
        // ブザーアプリの削除
        for (ApplicationListData applicationListData : LauncherModel.getApplicationList()) {
          if (applicationListData.getPackageName().equals(getString(R.string.default_application_buzzer_name))) {
            LauncherModel.getApplicationList().remove(applicationListData);
            break;
          }
        }
      }

      mApplicationList = LauncherModel.getApplicationList();
    }

    mApplicationListAdapter = new ApplicationListAdapter(this, mApplicationList);
    ListView listView = (ListView) findViewById(R.id.applist);
    listView.setAdapter(mApplicationListAdapter);

    return listView;
  }

  private boolean isDisplayAllLauncherApplicationList() {
    if (mActionMode == MAIN_MODE || mActionMode == SETTING_MODE) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Rows with an empty package name, such as a header whose name resource is blank, are ignored.
   */
  private void setClickAction(ListView listView) {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        final ApplicationListData selectItem = (ApplicationListData) adapter.getItemAtPosition(position);
        if (!TextUtils.isEmpty(selectItem.getPackageName())) {
          // If the guard is already set, the tap is dropped, so a quick second tap cannot launch
          // twice or open a second dialog.
          if (!MainActivity.isApplicationStart) {
            MainActivity.isApplicationStart = true;
            // アプリ選択モード
            if (mActionMode == MAIN_MODE) {
              PackageHelper.startApplication(
                  AppListActivity.this,
                  selectItem.getPackageTitle(),
                  selectItem.getPackageName());
              // After a launch the guard is released at once. For registration the dialog's
              // buttons and its cancelling release it.
              MainActivity.isApplicationStart = false;
            } else {
              showSetApplicationDialog(selectItem);
            }
          }
        }
      }
    });
  }

  /**
   * Builds a confirm dialog titled with the app's name, whose register button stores the choice
   * and closes the screen.
   */
  @SuppressWarnings("deprecation")
  private void showSetApplicationDialog(final ApplicationListData selectItem) {

    AlertDialog.Builder alertDialogBuilder = DialogFragmentHelper.createBaseDialog(
        AppListActivity.this,
        String.format(getString(R.string.application_list_message), selectItem.getPackageTitle()),
        getString(R.string.cancel));
    alertDialogBuilder.setPositiveButton(
        getString(R.string.register),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            // Email mode stores the choice under fixed email keys. Other modes build each key from
            // mFrameLayoutNumber and a suffix, so slot 3 writes keys starting with "3".
            if (mActionMode == EMAIL_MODE) {
              SharedPreferences.Editor editor = mSharedPrefs.edit();
              editor.putString(AppPrefs.EMAIL_APPLICATION_NAME, selectItem.getPackageName());
              editor.putString(AppPrefs.EMAIL_APPLICATION_TITLE, selectItem.getPackageTitle());
              // commit writes synchronously, so the values are stored before finish returns
              // control to the previous screen.
              editor.commit();
            } else {
              SharedPreferences.Editor editor = mSharedPrefs.edit();
              editor.putString(mFrameLayoutNumber + AppPrefs.APPLICATION_NAME_SUFFIX, selectItem.getPackageName());
              editor.putString(mFrameLayoutNumber + AppPrefs.APPLICATION_TITLE_SUFFIX, selectItem.getPackageTitle());
              // Only slot 3 also raises IS_CHANGE_APP.
              if (mFrameLayoutNumber == 3) {
                editor.putBoolean(AppPrefs.IS_CHANGE_APP, true);
              }
              editor.commit();
            }
            isApplicationStart = false;
            finish();
          }
        });

    DialogFragmentHelper.showDialog(AppListActivity.this, alertDialogBuilder);
  }

  /**
   * A missing "mode" extra falls back to MAIN_MODE.
   */
  private int getActiveMode() {
    return getIntent().getIntExtra("mode", MAIN_MODE);
  }

  /**
   * Replaces the shared LauncherModel list with an empty one and resets the name set. It then adds
   * one header row and each installed email activity not already listed.
   */
  private void addEmailApplicationList(Context context) {
    LauncherModel.setApplicationList(new ArrayList<ApplicationListData>());
    mRegisterApplicationNameList = new HashSet<String>();

    // 送信アプリセクション ------------------------------------------------------------------
    addEmailTitleDividerToList(
        context,
        R.string.email_list_header_title,
        R.string.email_list_header_name,
        true);

		/* インストール済のメールアプリ 追加 */
    List<ResolveInfo> resolveList =
        PackageHelper.getInstance(context).getEmailApplicationList(context);
    for (ResolveInfo resolveInfo : resolveList) {
      // Each row name joins the package and the activity class with the divider string. Two
      // activities of one package therefore get distinct names.
      String packageName =
          resolveInfo.activityInfo.packageName + getString(R.string.application_divider) + resolveInfo.activityInfo.name;
      if (!isRegisteredApplication(context, packageName, DIVIDE_OFF)) {
        addEmailApplicationToList(
            context,
            (String) resolveInfo.activityInfo.loadLabel(getPackageManager()),
            packageName,
            resolveInfo.loadIcon(getPackageManager()));
      }
    }
  }

  private void addApplicationList() {
    setClickAction(setListViewFromApplicationList());
  }

  /**
   * Adds a header row whose icon is looked up from the name resource. A blank name skips the row
   * only when it is not a divider, so the call above with true always adds it.
   */
  private void addEmailTitleDividerToList(
      Context context,
      final int titleId,
      final int nameId,
      Boolean isDivider) {

    if (TextUtils.isEmpty(getString(nameId))) {
      //特殊なアプリケーションセットがブランクの場合は表示しない
      if (!isDivider) {
        return;
      }
    }

    addEmailApplicationData(
        context,
        getString(titleId),
        getString(nameId),
        ApplicationHelper.getIcon(context, getString(nameId)),
        isDivider,
        "",
        "");
  }

  private void addEmailApplicationToList(
      Context context,
      String title,
      String name,
      Drawable icon) {
    addEmailApplicationData(
        context,
        title,
        name,
        icon,
        DIVIDE_OFF,
        "",
        "");
  }

  /**
   * Appends one row and records its name. A row is skipped only when it is already registered and
   * has no price; every caller here passes "", so the duplicate check alone decides.
   */
  private void addEmailApplicationData(
      Context context,
      String title,
      String name,
      Drawable icon,
      Boolean divide,
      String statusLabel,
      String price
  ) {

    if (isRegisteredApplication(context, name, divide) && TextUtils.isEmpty(price)) {
      return;
    }

    ApplicationListData data = new ApplicationListData();
    data.setPackageTitle(title);
    data.setPackageName(name);
    data.setDivider(divide);
    data.setImageData(icon);
    data.setInstall(statusLabel);
    data.setPrice(price);

    mApplicationList.add(data);
    mRegisterApplicationNameList.add(name);
  }

  /**
   * Dividers never count as registered, so header rows are always added. Other rows count as
   * registered if either the given name or the name PackageHelper.getPackageName derives from it
   * is in the set.
   */
  private Boolean isRegisteredApplication(Context context, String name, Boolean isDivider) {

    if (!isDivider) {
      String addName = PackageHelper.getPackageName(context, name);
      if (mRegisterApplicationNameList.contains(addName) || mRegisterApplicationNameList.contains(name)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Asks before deleting a bookmark row. On confirm it removes the stored bookmark by name, then
   * removes the row at pos from the shared list and rebinds.
   */
  @SuppressWarnings("deprecation")
  public void showDialogDeleteBookmark(final String title, final String name, final Integer pos) {
    String message = String.format(getString(R.string.bookmark_delete_message), title);
    AlertDialog.Builder alertDialogBuilder = DialogFragmentHelper.createBaseDialog(
        AppListActivity.this,
        message,
        getString(R.string.cancel));
    alertDialogBuilder.setView(DialogFragmentHelper.createDialogTextView(
        AppListActivity.this,
        message));
    alertDialogBuilder.setPositiveButton(
        getString(R.string.delete),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            //削除
            Bookmark.delete(AppListActivity.this, name);

            deleteItem(pos);
            isApplicationStart = false;
          }
        }
    );

    DialogFragmentHelper.showDialog(AppListActivity.this, alertDialogBuilder);
  }

  /**
   * The cast makes remove take the index overload rather than remove(Object). A fresh adapter is
   * bound to the shared LauncherModel list after the removal.
   */
  private void deleteItem(Integer pos) {
    LauncherModel.getApplicationList().remove((int) pos);
    mApplicationListAdapter = new ApplicationListAdapter(this, LauncherModel.getApplicationList());
    ListView listView = (ListView) findViewById(R.id.applist);
    listView.setAdapter(mApplicationListAdapter);
    mApplicationListAdapter.notifyDataSetChanged();
  }


  /**
   * Finishing on every stop means a later visit creates a new instance, which reruns onCreate and
   * rereads the mode.
   */
  @Override
  protected void onStop() {
    super.onStop();
    this.finish();
  }

  /**
   * Renders each row as a plain app entry, a section header, a bookmark entry with a delete
   * button, or a priced entry with install status.
   */
  public class ApplicationListAdapter extends ArrayAdapter<ApplicationListData> {
    private LayoutInflater layoutInflater;

    public ApplicationListAdapter(Context c, List<ApplicationListData> lst) {
      super(c, 0, lst);
      layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ListView へ項目を追加する際に呼び出される。
    // v には前に表示された項目が入っている。nullならば新たに生成する。
    @Override
    public View getView(final int position, View v, ViewGroup parent) {

      // A new row is inflated only when no recycled view is given; otherwise the ViewHolder stored
      // in its tag supplies the cached child views.
      ViewHolder holder;

      if (null == v) {
        v = layoutInflater.inflate(R.layout.app_list_field, null);
        v.setBackgroundResource(R.color.black);
        holder = new ViewHolder();
        Typeface tf = Typeface.DEFAULT_BOLD;

        ((TextView) v.findViewById(R.id.text)).setTypeface(tf);
        holder.packageTitle = (TextView) v.findViewById(R.id.text);
        holder.icon = (ImageView) v.findViewById(R.id.image);
        holder.statusLabelView = (TextView) v.findViewById(R.id.installLabel);
        holder.priceText = (TextView) v.findViewById(R.id.free);
        holder.linearLayout = (LinearLayout) v.findViewById(R.id.linear);
        holder.deleteLayout = (FrameLayout) v.findViewById(R.id.delete);
        holder.priceLayout = (FrameLayout) v.findViewById(R.id.priceLayout);
        v.setTag(holder);
      } else {
        holder = (ViewHolder) v.getTag();
      }

      final ApplicationListData item = getItem(position);

      // Every field is reset to the plain-row look first, because a recycled view keeps whatever
      // the previous row set.
      holder.icon.setVisibility(View.VISIBLE);
      holder.icon.setImageDrawable(item.getImageData());
      holder.linearLayout.setGravity(Gravity.START);
      holder.linearLayout.setClickable(false);
      holder.linearLayout.setBackgroundColor(getContext().getResources().getColor(R.color.black));
      holder.packageTitle.setText(item.getPackageTitle());
      // Paddings are in dp converted to pixels. At density 2.0, 12 gives 24 px and 8 gives 16 px.
      final float density = getContext().getResources().getDisplayMetrics().density;
      holder.packageTitle.setPadding((int) (12 * density), (int) (8 * density), 0, (int) (8 * density));
      holder.packageTitle.setTextColor(getContext().getResources().getColor(R.color.white));

      holder.deleteLayout.setVisibility(View.GONE);
      holder.priceLayout.setVisibility(View.GONE);
      holder.statusLabelView.setVisibility(View.GONE);

      // Divider rows whose name contains the bookmark prefix keep their icon and show a delete
      // button. Other dividers are styled as centred headers without an icon.
      if (item.isDivider()) {

        if (item.getPackageName().contains(getContext().getResources()
            .getString(R.string.bookmark_prefix))) {
          holder.deleteLayout.setVisibility(View.VISIBLE);
          holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              AppListActivity.this.showDialogDeleteBookmark(item.getPackageTitle(), item.getPackageName(), position);
            }
          });
        } else {
          holder.icon.setVisibility(View.GONE);
          holder.linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
          holder.linearLayout.setBackgroundColor(getContext().getResources().getColor(R.color.applist_divide_background));
          holder.linearLayout.setClickable(true);
          holder.packageTitle.setPadding(0, 0, 0, 0);
          holder.packageTitle.setTextColor(getContext().getResources().getColor(R.color.applist_divide_text));
        }

      } else {
        // Only rows with a price show install status. Email rows pass an empty price and skip this
        // block.
        if (!TextUtils.isEmpty(item.getPrice())) {
          holder.statusLabelView.setVisibility(View.VISIBLE);
          // An installed package hides the label and price and shows its real icon. Otherwise an
          // install label and the price are shown.
          if (PackageHelper.getInstance(AppListActivity.this).isInstalledApplication(AppListActivity.this, item.getPackageName())) {
            holder.statusLabelView.setVisibility(View.GONE);
            holder.priceLayout.setVisibility(View.GONE);
            holder.icon.setImageDrawable(ApplicationHelper.getIcon(AppListActivity.this, item.getPackageName()));
          } else {
            holder.statusLabelView.setBackgroundResource(R.drawable.install_label);
            holder.statusLabelView.setText(getString(R.string.install));
            holder.priceLayout.setVisibility(View.VISIBLE);
            holder.priceText.setText(item.getPrice());
          }
        }
      }
      return v;
    }

    /**
     * Holds the child views found once per inflated row, so recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
      LinearLayout linearLayout;
      ImageView icon;
      TextView statusLabelView;
      TextView priceText;
      TextView packageTitle;
      FrameLayout deleteLayout;
      FrameLayout priceLayout;
    }
  }
}
