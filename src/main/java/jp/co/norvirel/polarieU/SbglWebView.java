/*
 * Shows a web page in a full-screen WebView, taking the address from the "URL" intent extra and
 * the title from the "Title" extra. Before loading, it checks for an active connection, but
 * "file:" addresses load even when offline. The WebViewClient callbacks and onDestroy share the
 * loadingDialog field: one dialog opens per page start and closes on finish, on error or on
 * destroy. A load error swaps in a bundled error page in English or Japanese. The menu either
 * returns to TimeLapsePro or steps back through the page history.
 */
package jp.co.norvirel.polarieU;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

import jp.co.norvirel.polarie_u.R;

public class SbglWebView extends Activity {

	// 読み込み中ダイアログ
	private Dialog loadingDialog;
	private WebView webView = null;
	/**
	 * Decides which bundled error page onReceivedError loads; set once in onCreate.
	 */
	private boolean isEnglishLocale = false ;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sbgl_webview);
		
		loadingDialog = null ;
		
		Intent it = getIntent();
		String url = it.getStringExtra("URL");
		String title = it.getStringExtra("Title");
		
		// Only an exact match with Locale.JAPAN (ja_JP) selects Japanese; en_US, and also a bare
		// "ja" locale with no country, both stay English.
		isEnglishLocale = true ;
		if(Locale.getDefault().equals(Locale.JAPAN) == true){
			isEnglishLocale = false ;
		}
		
		// タイトルの表示
		setTitle(title);

		// WebViewのインスタンスを取得
        webView = (WebView) findViewById(R.id.webview);
        
        // WebViewの設定変更
        WebSettings settings = webView.getSettings();
        
        // JavaScriptを有効にする
		settings.setJavaScriptEnabled(true);

		// DOM Storegeを有効にする
		settings.setDomStorageEnabled(true);
		
		// Locationを有効にする
		settings.setGeolocationEnabled(true);
		settings.setBuiltInZoomControls(true);
		// Together with the wide viewport, this zooms the page out so its full width fits the
		// screen.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

        // 新しいWebViewClientを作成
        WebViewClient webViewClient = new WebViewClient() {
        	// ページを読み込み始めたときに呼び出される
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Closes a dialog left open by an earlier start, such as during a redirect chain,
                // so at most one loading dialog exists.
                dismissLoadingDialog();
                loadingDialog = new Dialog(view.getContext());
                loadingDialog.setTitle("Now Loading...");
                loadingDialog.show();
            }

        	// ページを読み込み終わったときに呼び出される
            public void onPageFinished(WebView view, String url) {
                dismissLoadingDialog();
            }
            
         	// ロードしたコンテンツがエラーの場合に呼び出される
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (loadingDialog != null) {
					dismissLoadingDialog();
				}
				// エラー時はエラーページに遷移する
				view.loadUrl(isEnglishLocale ? "file:///android_asset/internet_connection_error_en.html" : "file:///android_asset/internet_connection_error_jp.html" );
			}
            
            // WebViewでのリンククリック時の処理
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Returning false keeps link navigation inside this WebView instead of handing it
            	// to another app.
            	return false;
            }

            // Dialogの表示を終了する
            private void dismissLoadingDialog() {
                if (loadingDialog != null) {
                	loadingDialog.dismiss();
                }
                // Clearing the field stops onDestroy and later callbacks from dismissing the same
                // dialog again.
                loadingDialog = null;
            }
        };
        // WebViewClientを登録する
        webView.setWebViewClient(webViewClient);

        // 新しいWebChromeClientを作成
        WebChromeClient webChromeClient = new WebChromeClient() {
            // プログレスバーの状態が変化したときに呼び出される
        	public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The window progress bar runs from 0 to 10000 while WebView reports 0 to 100, so
                // 45 becomes 4500.
                setProgress(newProgress * 100);
            }
        	// 位置情報の利用は許可しない
        	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){
        		super.onGeolocationPermissionsShowPrompt(origin, callback);
        		
        		// Denies the origin and keeps no decision (retain = false), so the same prompt
        		// repeats on the next request.
        		callback.invoke(origin, false, false);
        	}	
        };
        // WebChromeClientを登録する
        webView.setWebChromeClient(webChromeClient);
 

		// Stays false if the connectivity lookup throws, and a toast explains the failure.
		boolean isEnabledNetwork = false ;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			isEnabledNetwork = false;
			if (ni != null) {
				if (ni.isConnected()) {
					isEnabledNetwork = true;
				}
			}
		} catch(Exception e){
			Toast.makeText(this, R.string.network_state_error, Toast.LENGTH_LONG).show();
		}

		if(isEnabledNetwork==false && url.indexOf("file:") == 0){
			isEnabledNetwork = true ;
		}
		
		if(isEnabledNetwork){
			// Webページを開く
			webView.loadUrl(url);
		}else{
			Toast.makeText(this, R.string.network_connect_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// 読み込み中に閉じたときも読み込み中ダイアログを閉じる
		if (loadingDialog != null) {
			// Dismisses a dialog still showing when the activity closes mid-load.
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.starbookgl_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home :
			// ホームアクティビティのインテントを生成し、Activity を開放する。
			Intent intent = new Intent(this,TimeLapsePro.class);
			// With CLEAR_TOP, if TimeLapsePro is already in the task, every activity above it,
			// including this one, is finished.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	        startActivity(intent); 

			return true;
		case R.id.action_close:
			// Close steps back one page while history remains and finishes the activity only when
			// none is left.
			if (webView.canGoBack() == true) {
				webView.goBack();
			} else {
				this.finish();
			}
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
