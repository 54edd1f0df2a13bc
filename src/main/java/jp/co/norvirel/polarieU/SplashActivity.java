/*
 * Runs a one-second splash screen and then opens PolarieU. onCreate stores a true "ProLog" flag in
 * the "StarBookGLStartUp" preferences, locks the screen to portrait and records the tablet and
 * orientation checks. It also posts the delayed launch task. onWindowFocusChanged later reads
 * those two flags to pick one of three launch images, letterboxes it onto a black bitmap the size
 * of the layout, and shows it. The launch task skips the start if the splash is already finishing.
 */
package jp.co.norvirel.polarieU;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.norvirel.polarie_u.R;

public class SplashActivity extends Activity {
	
	private boolean isTablet ;
	private boolean isPortrait ;
	
	private void saveProLogFlag(){

		SharedPreferences sp = getSharedPreferences("StarBookGLStartUp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// ProLogフラグをセット
		editor.putBoolean("ProLog", true);

		// commit writes synchronously, so the flag is stored before the splash goes on.
		editor.commit();
	}

	/**
	 * Returns true when the layout size is at least LARGE and the diagonal exceeds 6.5 inches, or
	 * when it is XLARGE with one of the listed densities. For example, 1200x1920 px at 320 dpi
	 * gives 3.75 x 6.0 in and a diagonal of about 7.08 in.
	 */
	private boolean isTabletDevice() {
		// 画面の大きさを取得
		Display disp = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();

		disp.getMetrics(metrics);

		// 測定値(px)
		float widthPx = metrics.widthPixels;
		float heigthPx = metrics.heightPixels;

		// 画面密度DPIを取得
		float widthDpi = (float)metrics.densityDpi;
		// Both axes use the same densityDpi, so width and height are converted with one value.
		float heightDpi = (float)metrics.densityDpi;

		// 画面の幅・高さ（インチ）
		float widthInch = widthPx / widthDpi;
		float heightInch = heigthPx / heightDpi;

		// 画面の高さの２乗＋幅の２乗
		heightInch = widthInch * widthInch + heightInch * heightInch;
		// 対角線の長さ（インチ）
		heightInch = (float) Math.sqrt(heightInch);

		// サイズから、タブレットか携帯電話かを判定
		Context con = this.getApplicationContext();
		int screenSize = con.getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK ;
		if(screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE &&
				heightInch > 6.5f){
			return true ;
		}
		boolean isXLargeScreen = (con.getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) == 
				Configuration.SCREENLAYOUT_SIZE_XLARGE;
		if (isXLargeScreen) {
			int density = con.getResources().getDisplayMetrics().densityDpi;
			if (density==DisplayMetrics.DENSITY_DEFAULT
					|| density==DisplayMetrics.DENSITY_HIGH
					|| density==DisplayMetrics.DENSITY_MEDIUM
					|| density==DisplayMetrics.DENSITY_TV
					|| density==DisplayMetrics.DENSITY_XHIGH) {
				return true ;
			}
		}


		return false ;
	}



	/**
	 * Scales the source so its width (portrait target) or height (landscape target) spans 70% of
	 * the target, then centres it on black. For a 1080x1920 target and a 537x300 source, s ≈
	 * 1.408, which gives 756x422 and offsets dx = 162, dy ≈ 749.
	 */
	private Bitmap createLetterboxedBitmap(Bitmap srcBitmap, int bitmapWidth, int bitmapHeight){

		Bitmap dstBitmap = Bitmap.createBitmap( bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

		// Bitmapインスタンスをひとまずブラックで塗りつぶす
		dstBitmap.eraseColor(Color.argb(0xFF, 0x00, 0x00, 0x00));

		// Bitmapに書き込むCanvasインスタンスを構築
		Canvas canvas = new Canvas(dstBitmap);
		// コンテンツ描画用のPaintインスタンス構築
		Paint paint = new Paint();

		// マトリクスの初期化
		Matrix txMatrix = new Matrix();
		float s = 0.7f ;
		if(bitmapWidth < bitmapHeight){
			// 縦向き
			s = (bitmapWidth * 0.7f / (float)srcBitmap.getWidth());
		}else{
			// 横向き
			s = (bitmapHeight * 0.7f / (float)srcBitmap.getHeight());						
		}
		float dx = ((float)bitmapWidth - ((float)srcBitmap.getWidth() * s)) / 2f; 
		float dy = ((float)bitmapHeight - ((float)srcBitmap.getHeight() * s)) / 2f; 

		// Scaling before translating means dx and dy move the already scaled image in target
		// pixels.
		txMatrix.postScale(s, s);
		txMatrix.postTranslate(dx, dy);

		canvas.drawBitmap(srcBitmap, txMatrix, paint);
		return dstBitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// タイトルバーを非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		isTablet = isTabletDevice();
		
		// 縦固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 画面の向きの取得のため
		Configuration config = getResources().getConfiguration();
		// Captured once here and read later in onWindowFocusChanged to choose the image-size side.
		isPortrait = false ;
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true ;
		}		
		setContentView(R.layout.splash);
		

		// ProLogフラグを保存
		saveProLogFlag();

		// 指定時間で簡易ロード画面を解除する
		Handler handler = new Handler();
		// LaunchMainTask runs on the main thread after 1000 ms.
		handler.postDelayed(new LaunchMainTask(), 1000);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// Runs on every focus change, so the letterboxed bitmap is rebuilt each time.
		super.onWindowFocusChanged(hasFocus);

		Bitmap bitmap ;
		
		// ビューサイズの取得
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		
		// Read here because the layout has not been measured yet in onCreate, where both sizes
		// would be 0.
		int bitmapWidth =  relativeLayout.getWidth();
		int bitmapHeight = relativeLayout.getHeight();

		int wid = bitmapWidth ;
		// In landscape the height is used instead; for example, 1920x1080 gives wid = 1080, which
		// is not below 1000, so the 895x500 image is chosen.
		if (isPortrait == false) {
			wid = bitmapHeight ;
		}
		if (isTablet == true) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plarie_u_launch_1500_838);
		}else{
			// 幅が1000未満の場合は、小さい画像を使う
			if(wid < 1000)
			{
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plarie_u_launch_537_300);
			}else{
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plarie_u_launch_895_500);
			}
		}

		
		ImageView imageView = (ImageView) findViewById(R.id.imageView2);
		
		bitmap = createLetterboxedBitmap(bitmap, bitmapWidth, bitmapHeight);
		// A transparent background leaves only the bitmap's own black fill visible.
		imageView.setBackgroundColor( Color.argb(0x00, 0x00, 0x00, 0x00));
		imageView.setImageBitmap(bitmap);
		
	}
	
	class LaunchMainTask implements Runnable {
		public void run() {
			// 戻るキーで閉じられた後はメイン画面を起動しない
			if (isFinishing()) {
				return;
			}
			Intent intent = new Intent(getApplication(), PolarieU.class);

			startActivity(intent);
			// Finishing removes the splash, so going back from PolarieU does not return to it.
			finish();
		}
	}
}
