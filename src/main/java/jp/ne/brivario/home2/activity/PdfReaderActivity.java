/*
 * Downloads a PDF from the URL in the launching Intent into one cache file on a single-thread
 * executor, then shows its pages in a ViewPager2 with a page-number indicator that hides itself
 * after a short delay. The cache file is the shared state: display, printing and saving to a
 * user-chosen document all read it, so they depend on a finished download. Failures switch to an
 * error panel that can show retry and open-in-browser buttons. Saving reports its result through a
 * custom snack bar that hides after 3.5 seconds. Background work hands view changes back to the
 * main thread with runOnUiThread.
 */
package jp.ne.brivario.home2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.security.NetworkSecurityPolicy;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ne.brivario.home2.R;
import jp.ne.brivario.home2.utility.FileHelper;
import jp.ne.brivario.home2.utility.InformationHelper;
import jp.ne.brivario.home2.utility.PdfPrintDocumentAdapter;
import jp.ne.brivario.home2.utility.PdfRendererHelper;
import jp.ne.brivario.home2.view.PdfPagerAdapter;

public class PdfReaderActivity extends BaseActivity {

	/**
	 * Key of the Intent extra that holds the PDF URL string; callers must use this exact constant
	 * as the key.
	 */
	public static final String PDF_URL_EXTRA = " URL_EXTRA";

	/**
	 * Used only for the indicator auto-hide, so that removeCallbacks in showPageIndicator can
	 * cancel a hide that is still pending.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private ProgressBar mProgressBar;
	private View mSnackBar;
	private View mActionLayout;
	private ViewPager2 mViewPager;
	private LinearLayout mIndicatorContainer;
	private TextView mIndicator;

	private View mErrorContainer;
	private TextView mErrorTextView;
	private Button mRetryButton;
	private Button mGoToBrowserButton;

	/**
	 * Posted with a 1000 ms delay and removed each time the indicator is shown again.
	 */
	private Runnable mHideIndicatorRunnable;
	private ViewPager2.OnPageChangeCallback mOnPageChangeCallback;

	/**
	 * Stays null until displayPdf succeeds, which is why onDestroy checks it before closing the
	 * renderer.
	 */
	private PdfPagerAdapter mViewPagerAdapter;

	/**
	 * Matched in onActivityResult to pick out the result of the save-location picker.
	 */
	private static final int DOWNLOAD_REQUEST_CODE = 1000;

	/**
	 * Name of the single file in getCacheDir() that each download overwrites; display, print and
	 * save all read it.
	 */
	private static final String PDF_CACHE_NAME = "cache.pdf";

	/**
	 * Document URI of the last save. The snack bar action also uses it to open the saved location.
	 */
	private Uri mSaveFileUri;

	/**
	 * Single-threaded, so a save queued during a download (or a retry) runs only after the earlier
	 * task ends and never writes the cache file at the same time.
	 */
	private ExecutorService executor;

	private String mPdfUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pdf_reader);

		edgeToEdgeSinceSDK35(R.id.pdf_reader_container);

		executor = Executors.newSingleThreadExecutor();

		// May be null. It is read before the button setup below, which builds the suggested file
		// name and the browser intent from it.
		mPdfUrl = getIntent().getStringExtra(PDF_URL_EXTRA);

		mProgressBar = findViewById(R.id.progress_bar);
		// スナックバー
		mSnackBar = findViewById(R.id.snack_bar);

		// ダウンロード, 印刷ボタンの親
		mActionLayout = findViewById(R.id.pdf_actions);

		// ViewPager2
		mViewPager = findViewById(R.id.pdf_view_pager);

		// 現在表示しているページ番号表示の親
		mIndicatorContainer = findViewById(R.id.view_pager_indicator_container);

		// エラー表示の親
		mErrorContainer = findViewById(R.id.pdf_error_container);
		// エラー表示のテキスト
		mErrorTextView = findViewById(R.id.pdf_reader_error);
		// 再読み込みボタン
		mRetryButton = findViewById(R.id.pdf_reader_retry);
		// ブラウザ起動ボタン
		mGoToBrowserButton = findViewById(R.id.pdf_reader_browser);

		// 現在表示しているページ番号表示
		mIndicator = findViewById(R.id.view_pager_indicator);
		mHideIndicatorRunnable = () -> {
			mIndicatorContainer.setVisibility(View.GONE);
		};
		mOnPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);

				// The indicator stays up while the user drags. Idle or settling states schedule a
				// hide: DRAGGING gives shouldHide false, SETTLING gives true.
				boolean shouldHide = state != ViewPager2.SCROLL_STATE_DRAGGING;

				showPageIndicator(shouldHide);
			}
		};

		setupReturnButton();
		setupSnackBar(); // スナックバーのセットアップ

		setupDownloadButton(); // ダウンロードボタンのセットアップ
		setupPrintButton(); // 印刷ボタンのセットアップ

		// Hides the error panel and wires its buttons before the URL check below can show an
		// error.
		setupErrorPanel();
		// A missing or malformed URL shows the format error with both the retry and browser
		// buttons hidden.
		if (mPdfUrl == null) {
			showError(R.string.pdf_format_error, false, false);
		} else {
			try {
				startDownloadIntoCache(new URL(mPdfUrl)); // PDFを一時保存
			} catch (MalformedURLException e) {
				showError(R.string.pdf_format_error, false, false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered only while resumed and paired with the unregister in onPause, so the callback
		// is never added twice.
		mViewPager.registerOnPageChangeCallback(mOnPageChangeCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with a non-null data URI starts a save; a cancelled picker changes
		// nothing.
		if (requestCode == DOWNLOAD_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					mSaveFileUri = data.getData();
					if (mSaveFileUri != null) {
						savePdfIntoDestination(mSaveFileUri); // PDFの保存を開始する
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page Change監視を一時停止
		mViewPager.unregisterOnPageChangeCallback(mOnPageChangeCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mViewPagerAdapter != null) {
			mViewPagerAdapter.closeRenderer();
		}

		if (executor != null) {
			// Interrupts the worker thread. startDownloadIntoCache checks that flag before posting
			// the display step.
			executor.shutdownNow();
		}
	}

	/***
	 * 戻るボタンのセットアップ
	 */
	private void setupReturnButton() {
		View button = findViewById(R.id.back);
		button.setOnClickListener(view -> {
			finish();
		});
	}


	/***
	 * ダウンロードボタンのセットアップ
	 */
	private void setupDownloadButton() {
		// The intent is built once, using the file name derived from the URL read in onCreate. The
		// chosen URI comes back through onActivityResult.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_TITLE, FileHelper.getPdfFileName(mPdfUrl));
		intent.setType("application/pdf");

		findViewById(R.id.download).setOnClickListener(
				(View view) -> startActivityForResult(intent, DOWNLOAD_REQUEST_CODE) // ファイル選択ダイアログを開く
		);
	}

	/***
	 * 印刷ボタンのセットアップ
	 */
	private void setupPrintButton() {
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// Resolved once at setup. The adapter reads the file by path only when printing starts, so
		// it prints whatever the last download wrote.
		File src = new File(getCacheDir(), PDF_CACHE_NAME);

		findViewById(R.id.print).setOnClickListener(view -> {
			printManager.print(
					FileHelper.getPdfFileName(mPdfUrl)
					, new PdfPrintDocumentAdapter(
							src.getPath()
							, FileHelper.getPdfFileName(mPdfUrl)
					), null
			);
		});
	}

	private void setupSnackBar() {
		Button actionButton = (Button)mSnackBar.findViewById(R.id.snack_bar_action);
		actionButton.setOnClickListener(view -> {
			// Does nothing before the first save. Opens the saved URI with a directory MIME type
			// and shows a toast when no app can handle it.
			if (mSaveFileUri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(mSaveFileUri, "vnd.android.document/directory");
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					InformationHelper.showToast(this, getString(R.string.application_start_err));
				}
			}

		});
	}

	private void showSnackBar(String messageText, String actionText) {
		TextView messageView = (TextView)mSnackBar.findViewById(R.id.snack_bar_message);
		Button actionButton = (Button)mSnackBar.findViewById(R.id.snack_bar_action);

		messageView.setText(messageText);

		// A null actionText hides the button with INVISIBLE, which keeps its layout space, and
		// disables it.
		if (actionText != null) {
			actionButton.setText(actionText);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setEnabled(true);
		} else {
			actionButton.setVisibility(View.INVISIBLE);
			actionButton.setEnabled(false);
		}
			
		Handler handler = new Handler(Looper.getMainLooper());

		mSnackBar.setVisibility(View.VISIBLE);
		handler.postDelayed(() -> {
			mSnackBar.setVisibility(View.GONE);
		}, 3500);
	}

	/***
	 * PDFを指定したフォルダに保存する
	 *
	 * @param dstUri 保存先フォルダ
	 */
	private void savePdfIntoDestination(Uri dstUri) {
		// Copies the cache file to the chosen document in 1024-byte chunks. Both failures to open
		// and failures to copy end in the failure snack bar.
		executor.execute(() -> {
			try {
				File src = new File(getCacheDir(), PDF_CACHE_NAME);

				// Both streams are closed on every path; a null output stream is skipped.
				try (InputStream inputStream = new FileInputStream(src);
					 OutputStream outputStream = getContentResolver().openOutputStream(dstUri)) {
					if (outputStream != null) {
						final byte[] buffer = new byte[1024];
						int length;

						while ((length = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, length);
						}
					}
				}

				// The snack bar is a view, so the result is posted to the main thread.
				runOnUiThread(() -> {
					showSnackBar("ダウンロード完了", "フォルダーへ");
				});
			} catch (IOException e) {
				e.printStackTrace();
				runOnUiThread(() -> {
					showSnackBar("ダウンロード失敗", null);
				});
			}
		});

	}

	/**
	 * Text is "current/total" with a 1-based page: on the second of 10 pages, getCurrentItem is 1,
	 * so the values passed are 2 and 10.
	 */
	private void showPageIndicator(boolean shouldHide) {
		// Update indicator
		mIndicator.setText(getString(R.string.view_pager_indicator_format
				, mViewPager.getCurrentItem() + 1
				, mViewPagerAdapter.getItemCount()));

		// Remove any previous auto hide
		mHandler.removeCallbacks(mHideIndicatorRunnable);

		// Add a new auto hide if required
		if (shouldHide) {
			mHandler.postDelayed(mHideIndicatorRunnable, 1000);
		}

		// Show indicator
		mIndicatorContainer.setVisibility(View.VISIBLE);
	}

	/***
	 * ViewPagerに表示
	 */
	private void displayPdf() {
		// Creates a new renderer and adapter on every call, replacing any earlier adapter after a
		// retry. An IOException from opening the file shows the format error with retry and
		// browser buttons.
		try {
			File pdf = new File(getCacheDir(), PDF_CACHE_NAME);
			PdfRendererHelper rendererHelper = new PdfRendererHelper(
					pdf
					, getResources().getDisplayMetrics()
			);
			mViewPagerAdapter = new PdfPagerAdapter(
					rendererHelper
			);

			mViewPager.setAdapter(mViewPagerAdapter);
			mViewPager.setVisibility(View.VISIBLE);

			mActionLayout.setVisibility(View.VISIBLE);
		} catch (IOException e) {
			e.printStackTrace();
			showError(R.string.pdf_format_error, true, true);
		}
	}

	/***
	 * PDFファイルを一時ファイルとして保存
	 *
	 * @param url PDF URL
	 */
	private void startDownloadIntoCache(URL url) {

		// Order: show progress, download, on API levels below 28 check the file header, then
		// display or show the network error. On those older levels a file without a valid header
		// shows the format error before the download result is looked at.
		executor.execute(() -> {
			try {
				runOnUiThread(() -> {
					mProgressBar.setVisibility(View.VISIBLE);
				});

				boolean isDownloaded = downloadPdfIntoCache(url); // PDFをキャッシュにダウンロード

				boolean needsRendererCheckForOldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
						&& !isValidPdf(new File(getCacheDir(), PDF_CACHE_NAME).getPath());

				if (needsRendererCheckForOldAndroid) {
					runOnUiThread(() -> {
						showError(R.string.pdf_format_error, true, true);
						mProgressBar.setVisibility(View.GONE);
					});

					return;
				}

				// Set by shutdownNow in onDestroy. Returning here avoids touching views of a
				// destroyed activity.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}

				runOnUiThread(() -> {
					if (isDownloaded) {
						displayPdf();
					} else {
						showError(R.string.pdf_network_error, true, true);
					}
					mProgressBar.setVisibility(View.GONE);
				});
			} catch (Exception e) {
				// Any other exception is only logged, and no view change is posted.
				e.printStackTrace();
			}
		});
	}

	/**
	 * Returns true only when the whole body was copied. An InterruptedIOException during the copy
	 * closes everything and returns false. Other throwables close everything and are rethrown: an
	 * IOException then reaches the outer catch and gives false, and a RuntimeException propagates
	 * to the caller's catch.
	 */
	private boolean downloadPdfIntoCache(URL url) {
		try {
			NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(url.toString());

			// 一時ファイルにダウンロード
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream input = con.getInputStream();
			FileOutputStream output = null;
			try {
				File tempFile = new File(getCacheDir(), PDF_CACHE_NAME);
				output = new FileOutputStream(tempFile);

				byte[] tmp = new byte[4096];
				int len;

				while ((len = input.read(tmp)) != -1) {
					output.write(tmp, 0, len);
				}
			} catch (InterruptedIOException e) {
				// ダウンロードが中断された場合は接続を閉じて false を返す
				if (output != null) {
					output.close();
				}
				input.close();
				con.disconnect();
				return false;
			} catch (Throwable e) {
				if (output != null) {
					output.close();
				}
				input.close();
				con.disconnect();
				throw e;
			}

			output.close();
			input.close();
			con.disconnect();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fewer than four readable bytes, or a missing file (which opens with an IOException), gives
	 * false.
	 */
	private boolean isValidPdf(String path) {
		// ファイル先頭が "%PDF" か確認する
		try (FileInputStream pdfStream = new FileInputStream(path)) {
			byte[] header = new byte[4];
			if (pdfStream.read(header, 0, header.length) != header.length) {
				return false;
			}

			// 0x25 0x50 0x44 0x46 (%PDFのASCIIコード)
			return header[0] == 37 && header[1] == 80 && header[2] == 68 && header[3] == 70;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The retry button parses mPdfUrl again on each click. The browser button is wired only for a
	 * non-null URL, and only paths that already parsed the URL pass true for it.
	 */
	private void setupErrorPanel() {
		hideError();

		mRetryButton.setOnClickListener(view -> {
			try {
				URL url = new URL(mPdfUrl);
				hideError();
				startDownloadIntoCache(url); // PDFを一時保存
			} catch (MalformedURLException e) {
				showError(R.string.pdf_format_error, false, false);
			}
		});

		if (mPdfUrl != null) {
			Uri uri = Uri.parse(mPdfUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mGoToBrowserButton.setOnClickListener(view -> {
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Each flag controls one button, so every call resets both buttons' visibility.
	 */
	private void showError(int messageId, boolean showRetryButton, boolean showBrowserButton) {
		mErrorTextView.setText(messageId);
		mErrorContainer.setVisibility(View.VISIBLE);

		if (showRetryButton) {
			mRetryButton.setVisibility(View.VISIBLE);
		} else {
			mRetryButton.setVisibility(View.GONE);
		}

		if (showBrowserButton) {
			mGoToBrowserButton.setVisibility(View.VISIBLE);
		} else {
			mGoToBrowserButton.setVisibility(View.GONE);
		}
	}

	private void hideError() {
		mErrorContainer.setVisibility(View.GONE);
	}

	/**
	 * Left empty; this screen does not use contact results.
	 */
	@Override
	protected void showDialogFromContacts(String[] msgs) {
	}
}
