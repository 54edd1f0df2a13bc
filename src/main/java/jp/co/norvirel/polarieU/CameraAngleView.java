/*
 * Measures how far the phone turns horizontally between two aimed directions, shown over a live
 * camera preview, and hands the angle back to the starting activity. onCreate reads the starting
 * angle, night colouring and brightness from the intent, builds the labels and title bar, and
 * locks the screen to portrait. onResume asks for camera permission, opens the camera into the
 * preview and registers accelerometer and magnetometer listeners, which onPause undoes.
 * onSensorChanged turns both readings into a smoothed heading and, on every 11th computed event,
 * acts on the step that the OK button advances.
 */
package jp.co.norvirel.polarieU;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import camera.CameraHelper;
import jp.co.norvirel.polarie_u.R;

public  class CameraAngleView extends Activity implements
        SensorEventListener {

    //センサー
    private SensorManager m_manager = null;	//センサーマネージャ
    /**
     * These hold copies of the latest magnetometer and accelerometer values; no angle is computed
     * until both sensors have reported at least once.
     */
    private float[]	magValues =  null;		// 地磁気
    private float[]	accValues =  null;		// 加速度
    private boolean	mStartFlag = true;

    /**
     * These lists are only checked for null before registering and unregistering; the default
     * sensor of each type is what actually gets registered.
     */
    private List m_AccrmSensors;//加速
    private List m_MagrmSensors;//地磁気
    private double m_pitch = 0;//ピッチ角 [-90,90]
    private double m_azimuth = 0;   //方位角 [0,360]
    /**
     * Unsmoothed azimuth of the previous computed event, compared with the next unsmoothed value
     * to spot a jump across 0/360.
     */
    private float m_azimuthLast;
    private double m_roll = 0; //ローリング [-180,180]
    private final int HISTORY_SIZE = 20;//角度ヒストリの長さ
    /**
     * Ring buffers of the last HISTORY_SIZE azimuth and pitch values; their mean is the angle that
     * gets displayed and measured.
     */
    private float[] m_azimuthArr = new float[HISTORY_SIZE];
    private float[] m_PitchArr = new float[HISTORY_SIZE];
    /**
     * Next slot to overwrite in both ring buffers; it stays -1 until the first computed event
     * fills them.
     */
    private int m_HistoryIdx = -1;

    /**
     * Smoothed azimuth captured when step 1 is handled; the measured turn is taken relative to it,
     * and a retry resets it to 0.
     */
    private float m_ystart;
    /**
     * Angle passed in by the caller and returned to it; after a measurement it is folded into the
     * range −180 to 180 degrees.
     */
    private float m_totalAngle;
    /**
     * Counts computed sensor events; the label and step logic run when it passes 10, after which
     * it restarts at 0.
     */
    private int m_count;//表示更新カウンタ

    private AutoFitTextureView m_CameraPreview;
    private ImageView m_ImageView ;
    private CameraHelper m_Camera ;

    private ImageView m_TitleView;//タイトル表示
    private TextView m_Label1;//使い方
    private TextView m_AngleLabel;//角度ラベル
    /**
     * Measuring step: 0 shows the live heading, 1 waits for the next display tick to capture the
     * start, 2 shows the turn since the start, and 3 freezes the result.
     */
    private int step;
    private String m_Label2;//角度の後ろに付ける単位
    /**
     * True only in step 3; it is sent back as the "Ready" extra.
     */
    private boolean m_ready;

    /**
     * Passed as the sampling period to registerListener, where 3 is the value of
     * SensorManager.SENSOR_DELAY_NORMAL.
     */
    private final int SENSORS_DELAY = 3;//センサーの更新頻度(0 ～ 3)
    private  Button     m_Button;
    private TextView m_close1;//閉じる
    /**
     * Set in onCreate and read again from the configuration on every computed sensor event; it
     * chooses the axis remapping.
     */
    private boolean m_portrait = false;	//true:縦表示	false:横表示
    private boolean s_tablet = false;
    private boolean s_compact = false;
    /**
     * Orientation when onCreate ran, before the portrait lock; OnEndProc compares the current
     * orientation with it.
     */
    private Boolean m_initportrait = Boolean.FALSE;//開始時の向き
    public int fontLevel = 0;

    private float m_density = 1.0F;
    private  Bitmap m_titleBitmap;//タイトル

    private Boolean m_isEnglish = Boolean.FALSE;//英語
    /**
     * Replaced in onCreate by the display size in pixels, which then sizes the title bar and
     * panels.
     */
    private int m_disp_width =480;//縦の場合の幅
    private int m_disp_height =320;//縦の場合の高さ

    private int m_fColor = Color.rgb(200, 100, 0);
    private int m_textColor;//ラベル文字の色
    private int m_SlideColor;//スライダーの色
    private float m_brightness;//画面の明るさ
    /**
     * Taken from the "NightViewColor" extra, default true; it switches text to m_fColor and
     * backgrounds to dark red tones.
     */
    private boolean m_NightMode;//ナイトビューモード
    private String m_infoText = null;
    private final int REQUEST_CODE_BASE = 1000;
    /**
     * Request code sent with the camera permission request and matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CAMERA_PERMISSION = 1001;
    /**
     * Set only when the user actually denies the permission; it stops checkCameraPermission from
     * asking again.
     */
    private boolean m_cameraRefused = false;//カメラ権限を拒否された
    /**
     * タブレット機か判定
     * @return タブレットの場合　true
     */
    private boolean isTablet(){
        // The device counts as a tablet when its screen layout is large or bigger and its diagonal
        // exceeds 6.5 inches. For example, 1200 × 1920 pixels at 240 dpi is 5 × 8 inches, about
        // 9.4 inches diagonal.
        Display disp = getWindowManager().getDefaultDisplay();
        //ピクセル数の取得
        DisplayMetrics disp_metrics = new DisplayMetrics();
        disp.getMetrics(disp_metrics);

        //ディスプレイの幅の取得
        float width_inch = (float)disp_metrics.widthPixels / disp_metrics.densityDpi;
        float height_inch = (float)disp_metrics.heightPixels / disp_metrics.densityDpi;
        //ディスプレイの画面インチ数の取得
        float inch = (float) Math.sqrt(width_inch * width_inch + height_inch * height_inch);

        int screen_type = (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        boolean is_large = screen_type >= Configuration.SCREENLAYOUT_SIZE_LARGE;//大画面以上のサイズか？
        if (is_large && inch > 6.5F) {
                return true;//タブレット
        } else {
            // Because xlarge is at least large, an xlarge layout reaches this check only when its
            // computed diagonal was 6.5 inches or less; the density list then decides.
            if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                //DpiとSize でタブレットと区別
                DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
                if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH ||//240
                        dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||//160
                        dm.densityDpi == DisplayMetrics.DENSITY_TV ||//213
                        dm.densityDpi == DisplayMetrics.DENSITY_XHIGH//320
                        ){
                    return true;//タブレット
                }
            }
        }
        return false;
    }

    private Bitmap GetBlankBitmap(float w, int h) {
        // The width arrives as a float (display width times the aspect factor) and is truncated to
        // whole pixels; the whole bitmap is filled with one opaque colour.
        Bitmap bm = Bitmap.createBitmap((int)w, h, Bitmap.Config.ARGB_8888);// width, height
        bm.eraseColor(Color.argb(0xff, 0x1e, 0x2d, 0x3c));//ベースの色を、全部同じ色にする

        return bm;

    }
    /***
     * タイトルを表示するビットマップを生成
     * @param w 幅
     */
    private Bitmap createTitleBitmap(int w) {
        // The previous title bitmap is recycled here, so each caller must hand the returned bitmap
        // to the title view straight away, as both onCreate and ApplyColorTheme do.
        if(m_titleBitmap !=null){
            m_titleBitmap.recycle();//古い方を開放する
        }
        float fontSize = 16;//フォント
        if(s_tablet)fontSize  = 20;
        // The base size is 16, or 20 on tablets, scaled by display density so the title keeps the
        // same physical size.
        fontSize = m_density *fontSize;
        Paint paint = new Paint();//paint変数宣言
        paint.setTextSize(fontSize);//文字の大きさ
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();//フォントのメトリックス
        int textHeight = (int)(Math.abs(fontMetrics.ascent) + fontMetrics.descent);
        // The bar is twice the text height, and the baseline formula centres the text. With ascent
        // −30 and descent 8, the text is 38 px, the bar is 76 px and the baseline sits at 19 + 30
        // = 49.
        int bmHeight = (int)(textHeight*2.0F);

        int resId = R.string.text_name_camangle_title;
        Resources res = getResources();
        String labelstring = res.getString(resId);
        paint.measureText(labelstring);//文字列の幅

        //行高の中央に文字を置くベースライン位置
        float y = (bmHeight - textHeight)/2.0F + Math.abs(fontMetrics.ascent);

        Bitmap bm = Bitmap.createBitmap(w, bmHeight, Bitmap.Config.ARGB_8888);// width, height
        Canvas cv = new Canvas(bm);//ビットマップ cvはキャンバス
        bm.eraseColor(m_NightMode ? Color.argb(0xff, 0x32, 0x19, 0) : Color.argb(0xff, 0, 0x32, 0x50));//ベースの色

        //文字の色、アンチエイリアス
        int letterColor = Color.WHITE;
        if(m_NightMode)letterColor = m_fColor;

        paint.setColor(letterColor);
        paint.setAntiAlias(true);
        // The text starts at an x equal to the bar height, giving a left margin as wide as the bar
        // is tall.
        cv.drawText(labelstring, bmHeight, y , paint);//文字描画

        //区切り線を描く
        paint.setColor(letterColor);
        paint.setStrokeWidth(2);//幅の広さ
        // The separator is drawn along the bottom pixel row of the bar.
        cv.drawLine(0, bmHeight-1, w, bmHeight-1, paint);
        m_titleBitmap = bm;

        return m_titleBitmap;

    }

    //終了時処理
    private boolean OnEndProc() {

        //方向を取得
        int orientation = getResources().getConfiguration().orientation;
        //回転方向を判断（初期向きから「変わったか？」だけをみる）
        boolean rotate = false;
        // Builds the result for the caller: whether a measurement was confirmed, the last total
        // angle, and whether the orientation now differs from the one recorded in onCreate. It
        // always returns true, so the close handler always finishes.
        boolean isPortrail = (orientation == Configuration.ORIENTATION_PORTRAIT);

        if (isPortrail != m_initportrait) {
            rotate = true;//向き変わった
        }
        // "TotalAngle" is both read from the starting intent in onCreate and returned here, so the
        // same key carries the angle in and out.
        Intent intent = new Intent();
        intent.putExtra("Ready", m_ready);
        intent.putExtra("TotalAngle", m_totalAngle);
        intent.putExtra("Rotate", rotate);
        // setResult only stores the result; it is delivered when the close handler's finish()
        // follows.
        setResult(RESULT_OK, intent);

        return true;
    }
    //システムUIを隠す
    private void HideSystemUI() {
        // Switches to immersive full screen, hiding the status and navigation bars; onCreate calls
        // it once.
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    //カラーテーマの適用
    private void ApplyColorTheme() {
        // Reapplies the day or night colours to the title bar, labels and button. It dereferences
        // views found in onCreate, so it must run after they are assigned, as it does at the end
        // of onCreate.
        m_SlideColor = Color.YELLOW;//黄
        if(m_NightMode){
            m_textColor = m_fColor;
        }
        else{
            m_textColor = Color.WHITE;//白
        }

        //タイトルの背景色
        m_titleBitmap=createTitleBitmap(m_disp_width);
        m_TitleView.setImageBitmap(m_titleBitmap);

        //テキスト
        m_close1.setTextColor(m_textColor);
        m_Button.setTextColor(m_textColor);
        m_Button.setBackground(m_NightMode?this.getResources().getDrawable(R.drawable.rectangle_selector):getResources().getDrawable(R.drawable.rectangle_w_selector));
        m_Label1.setTextColor(m_textColor);
        m_AngleLabel.setTextColor(m_textColor);
    }

    /**
     * ビットマップを生成
     *
     * @param w 幅
     * @param h 高さ
     */
    private void DrawBackground(ImageView imageview, int w, int h) {
        // Draws a rounded rectangle of radius 15 px, in a colour with alpha 180 of 255, over a
        // transparent bitmap of exactly w × h, so whatever lies behind shows through.
        float cornerRadius = 15;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// width, height
        bm.eraseColor(Color.argb(0x00, 0, 0, 0));//ベースの色、全部透明な色
        Canvas cv = new Canvas(bm);//キャンバス
        Paint paint = new Paint();
        paint.setColor(m_NightMode?Color.argb(180, 30, 0, 0):Color.argb(180, 30, 90, 130));
        RectF rect = new RectF(0, 0,w,h);//Left,Top,Right,Bottom
        cv.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        imageview.setImageBitmap(bm);
    }
    //画面の明るさを適用
    private void SetScreenBrightness(){
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        //最低値は0.2にしておく
        if(m_brightness<0.2F)m_brightness=0.2F;
        layoutParams.screenBrightness = m_brightness;       //画面の明るさを適用
        getWindow().setAttributes(layoutParams);
    }
    //ラベル条件の設定
    private void SetLabelState(TextView view,float fontSize,String label,boolean click){
        // Sets size, colour, text and a stateful background; the click flag only turns
        // clickability on, never off.
        view.setTextSize(fontSize);
        view.setTextColor(m_NightMode?m_fColor:Color.WHITE);
        view.setText(label);
        //文字盤の色を変える
        int btnbmp = R.drawable.dialog_stateful;
        view.setBackgroundResource (btnbmp);
        if(click)view.setClickable(true);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //日本語以外では文字を小さくする
        fontLevel = 1;
        m_isEnglish = Boolean.TRUE;
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            m_isEnglish = Boolean.FALSE;
            fontLevel = 0;
        }
        // Fullscreen
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HideSystemUI();//既存のシステムバーを消す

        // This must be decided before the label sizes and the title bitmap are set, since both
        // grow on tablets.
        s_tablet = isTablet();
        //回転方向を判断
        int orientation = getResources().getConfiguration().orientation;
        // Orientation is read before the portrait lock below and kept as the start orientation
        // for "Rotate". onSensorChanged reads it again on every event.
        boolean isPortrail = (orientation == Configuration.ORIENTATION_PORTRAIT);
        m_portrait = isPortrail;
        m_initportrait = isPortrail;

        //縦向き固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // デバイスのディスプレイサイズを取得
        Display disp = this.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        // Display size in pixels, used below for the title bar, the centre frame and the bottom
        // panel.
        m_disp_width = point.x;
        m_disp_height = point.y;

        //タイトルメイン（フレーム部）
        setContentView(R.layout.camera_angle_view);

        // 端末ごとの解像度倍率
        final float displayScale = getResources().getDisplayMetrics().density;
        m_density = displayScale;

        Resources res = getResources();

        Intent intent = getIntent();
        // Missing extras keep the field defaults, 0 for the angle and the brightness, while night
        // colouring defaults to true.
        m_totalAngle = intent.getFloatExtra("TotalAngle", m_totalAngle);
        m_NightMode = intent.getBooleanExtra("NightViewColor", true);
        m_brightness = intent.getFloatExtra("Brightness", m_brightness);//画面の明るさ
        //画面の明るさを適用
        SetScreenBrightness();
        
        // Label text size is 22 on tablets and 18 otherwise; for example, a non-Japanese phone
        // gets 18 × 0.8 = 14.4.
        float labelSize = (s_tablet)?22:18;
        if(s_compact)labelSize = 16;

        if(fontLevel >0)labelSize = labelSize *0.8F;

        int stampColor =  Color.rgb(200, 100, 0);

        m_manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        {
            // センサーマネージャから加速度センサー/地磁気センサーを取得
            m_AccrmSensors = m_manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            m_MagrmSensors = m_manager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        }
        //タイトルバー
        m_TitleView = (ImageView) findViewById(R.id.imageView1);
        m_titleBitmap=createTitleBitmap(m_disp_width);
        m_TitleView.setImageBitmap(m_titleBitmap);

        //中央のフレーム部
        //横向きの場合の水平幅
        float aspect = 0.7F;

        // The centre frame is 70% of the display width when starting in landscape, and 95% on
        // phones or 90% on tablets in portrait; it is then hidden.
        if (m_portrait)
        {//縦向きの場合
            aspect = s_tablet ? 0.9F : 0.95F;
        }
        ImageView iv = (ImageView) findViewById(R.id.imageLayout);
        iv.setImageBitmap(GetBlankBitmap(m_disp_width * aspect,m_disp_height));
        iv.setVisibility(View.INVISIBLE);

        m_close1 = (TextView) findViewById(R.id.textView10);//閉じる
        SetLabelState(m_close1,labelSize, res.getString(R.string.action_close),true);
        // Close stores the result first and then finishes the activity.
        m_close1.setOnClickListener(new View.OnClickListener() {//ここに押した時の処理

            @Override
            public void onClick(View v) {

                if (OnEndProc()) {
                    finish();
                }
            }
        });

        // 画面表示関連の初期設定
        m_CameraPreview = (AutoFitTextureView) findViewById(R.id.TextureView);
        m_ImageView = (ImageView) findViewById(R.id.ImageView);
        // The helper opens the camera only later, in startCamera, once permission is confirmed on
        // resume or in the permission callback.
        m_Camera = new CameraHelper();

        ImageView imageview = (ImageView) findViewById(R.id.imageView1bk);
        // The bottom panel is two thirds of the display width wide and one third of it tall, for
        // example 720 × 360 on a 1080-px-wide display.
        int panelWidth = m_disp_width*2/3;
        int bottomH  =m_disp_width/3;
        DrawBackground( imageview,panelWidth, bottomH);//半透明の角丸背景を描く

        m_Label1 = (TextView) findViewById(R.id.textView1);//
        m_Label1.setTextColor(stampColor);
        m_Label1.setTextSize(labelSize * 0.8F);
        int resId = R.string.cam_angle_info1;
        m_Label1.setText(this.getString(resId));

        m_Label2 =this.getString(R.string.unit_angle);//単位(度)
        m_AngleLabel = (TextView) findViewById(R.id.textView2);
        m_AngleLabel.setTextColor(stampColor);
        m_AngleLabel.setTextSize(labelSize * 1.2F);
        // Before any measuring, the label shows the caller's angle as an absolute value with one
        // decimal, followed by the unit.
        m_AngleLabel.setText( String.format(" %1$.1f ",Math.abs(m_totalAngle)) +m_Label2);//Math.abs()は絶対値に変換

        //ラベル
        step =0;

        //ボタン
        m_Button = (Button) findViewById(R.id.Button1);//

        m_Button.setTextColor(m_NightMode?m_fColor:Color.WHITE);
        m_Button.setTextSize(labelSize);
        m_Button.setText(this.getString(R.string.action_ok));
        m_Button.setOnClickListener(new View.OnClickListener() {//ここに押した時の処理
            @Override
            public void onClick(View v)
            {
                // The OK button cycles the steps. From 0 or 1 it moves to 1 and asks the user to
                // aim at the start; from 2 it confirms the angle (step 3, ready); from 3 it resets
                // to 0 for a retry.
                if(step==2){
                    step = 3;
                    m_ready=true;
                    m_Label1.setText(CameraAngleView.this.getString(R.string.cam_angle_info3));
                    m_Button.setText(CameraAngleView.this.getString(R.string.action_retry));
                }
                else if(step==3){
                    step = 0;
                    m_ystart=0;
                    m_ready=false;
                    m_Label1.setText(CameraAngleView.this.getString(R.string.cam_angle_info1));
                    m_Button.setText(CameraAngleView.this.getString(R.string.action_ok));
                }
                else{
                    m_ready=false;
                    step =1;
                    m_Label1.setText(CameraAngleView.this.getString(R.string.cam_angle_info2));
                }
            }
        });
        ApplyColorTheme();//テーマの色の適用

    }

    /*端末のハードウェアキーが押さてた時の処理を取得し、処理する
     *
     * @param   keyCode  押されたキーコード
     * @param   event    イベント
     * @return  boolean  true: 自身で処理する  false: 他で処理する
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing back while the still image is showing switches to the live preview instead of
        // leaving; otherwise the default back handling runs.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if ((m_ImageView.getVisibility() == View.VISIBLE)) {
                m_CameraPreview.setVisibility(View.VISIBLE);
                m_ImageView.setVisibility(View.INVISIBLE);
                return false;               /* 以降の処理をしない    */
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Opens the camera when CAMERA is already granted and asks for it while the user has not
     * refused. Otherwise the preview is left without a camera.
     */
    public void checkCameraPermission (){
                //カメラ権限の確認を行う
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // 権限を取得した時の処理
            startCamera();
        } else if (!m_cameraRefused) {
            // 権限を許可していない場合は権限の許可を求めるダイアログ表示
            requestCameraPermission();
        }

    }
    @Override
    protected void onPause() {
        // The camera is closed on every pause and opened again through checkCameraPermission on
        // resume.
        m_Camera.closeCamera();
        super.onPause();
        //登録解除
        if (m_AccrmSensors != null) {
            // センサーの登録解除 センサーイベントリスナを解除
            m_manager.unregisterListener(this, m_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
        //登録解除
        if (m_MagrmSensors != null) {
            // センサーの登録解除
            m_manager.unregisterListener(this, m_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        }
    }
    //パーミッション要求の処理
    private void requestCameraPermission(){
        // When the system says a rationale is due, an explanation dialog comes first and the
        // request is made from its OK button. Either way, the answer arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            // ユーザーが以前許可しなかった場合は再度説明が必要
            new AlertDialog.Builder(this)
                    .setTitle("カメラ使用パーミッション")
                    .setMessage("星を撮影するためカメラ使用の権限が必要です")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(CameraAngleView.this,
                                            new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                                }
                            })
                    .create()
                    .show();
        } else {
            // ダイアログを表示せずに直接権限の許可を求める処理
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {//requestPermissions()の第3引数と同じrequestCode
            // An empty grantResults array, from an interrupted request, is treated as a denial,
            // but only a refusal by the user stops the request on the next resume.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                m_cameraRefused = grantResults.length > 0;
                Toast.makeText(this, "これ以上なにもできません", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause closes the camera, so the permission is checked and the camera opened again on
        // every resume. Once the user has refused it, the permission is not asked for again here.
        checkCameraPermission();
        // Registers the default accelerometer and magnetometer with this activity; onSensorChanged
        // needs both, and onPause unregisters the same two.
        if (m_AccrmSensors != null) {
            // センサーの登録 登録したいセンサーとセンサーの取得間隔を指定
            m_manager.registerListener(this, m_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SENSORS_DELAY);
        }
        if (m_MagrmSensors != null) {
            // センサーの登録
            m_manager.registerListener(this, m_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SENSORS_DELAY);
        }
    }
    /**
     * 精度変更イベント
     * @param sensor
     * @param accuracy
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * センサー値変更イベント
     * @param event
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        float azimuth = 0;
        float ptch = 0;
        float roll = 0;
        // The history length is read from the array, so it equals HISTORY_SIZE (20).
        int HistoryLength = m_azimuthArr.length;

        /* センサの種類を確認する */
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD://地磁気の値を取得

                // Each event updates only its own sensor's copy; the angle below is recomputed
                // from the newest pair whenever either one changes.
                magValues = event.values.clone();
                mStartFlag = false;//地磁気センサーの値を取得済み
                break;

            case Sensor.TYPE_ACCELEROMETER://加速度の値を取得
                accValues = event.values.clone();
                break;
        }

        float[] results = new float[3];
        // getRotationMatrix and remapCoordinateSystem accept 16-element arrays as 4 × 4 matrices;
        // the remap writes into a separate output array.
        float[] R = new float[16];
        float[] inclination = new float[16];
        float[] outR = new float[16];

        if ((accValues != null) && (magValues != null)) {
            // 回転行列を取得
            SensorManager.getRotationMatrix(R, inclination, accValues, magValues);
            // Orientation is read on every event, so the axis remapping follows the current
            // configuration.
            m_portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display disp = windowManager.getDefaultDisplay();
            disp.getRotation();


            if (m_portrait) { //縦画面
                // In portrait, both branches below turn the radian azimuth into (degrees − 90)
                // folded into 0 to 360. For example, 30° becomes 300° and −30° becomes 240°.
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_Z, outR);
                SensorManager.getOrientation(outR, results);
                azimuth = results[0];
                if (azimuth >= 0) {
                    azimuth = (float) Math.toDegrees(azimuth);  //角度変換 方位角
                    azimuth += -90.0F; // 0degreeオフセット
                    if (azimuth < 0) {
                        azimuth += 360.0F;
                    }
                }else{
                    //マイナス角になる時は、プラスにしてから
                    azimuth = (float) Math.toDegrees(azimuth);//（-180 から +180）度に角度変換
                    azimuth += 180.0F + 90.0F;
                }
                m_azimuth = azimuth;
                // In portrait, pitch is taken from the third result value and roll from the
                // second.
                ptch = results[2];
                m_pitch = Math.toDegrees(ptch);
                roll = results[1];
                m_roll = Math.toDegrees(roll);
            }
            else{//横画面
                SensorManager.remapCoordinateSystem( R,  SensorManager.AXIS_Z, SensorManager.AXIS_Y, outR );
                SensorManager.getOrientation(outR, results);

                {
                    boolean isReverse;
                    //ピッチ角の計算
                    m_pitch = -Math.toDegrees(results[2]);//角度変換 ピッチ角[-90,90]
                    if (Math.abs(m_pitch) > 90) {
                        double diff = 180 - Math.abs(m_pitch);//90度を越えた分を折り返す
                        if (m_pitch >= 0) {
                            m_pitch = diff;//変換
                        } else {
                            m_pitch = -diff;//変換
                        }
                        isReverse = true;
                    } else {
                        isReverse = false;
                    }

                    //方位角の計算
                    if (results[0] >= 0)//0 ～ 180度
                        azimuth = (float) Math.toDegrees(results[0]);  //角度変換 方位角
                    else {//-180 ～　0度
                        azimuth = (float) Math.toDegrees(results[0]);  //角度変換 方位角
                        azimuth = 360 + azimuth;//180 ～ 360度に変換
                    }
                    m_azimuth = azimuth + 90.0;//90度オフセット
                    if (m_azimuth >= 360)
                        m_azimuth = m_azimuth - 360;
                    //逆さな場合は180度プラスする
                    if (isReverse) {
                        m_azimuth = m_azimuth + 180;
                        if (m_azimuth >= 360) {
                            m_azimuth = m_azimuth - 360;
                        }
                    }
                    //ロールの計算
                    if (!isReverse) {
                        m_roll = -Math.toDegrees(results[1]);//角度変換 ローリング[-180,180]
                    } else {
                        m_roll =  Math.toDegrees(results[1]);
                    }
                }
            }

            //-------------------------------ここから下の処理で縦横ともに角度を平均化している-------------------------------
            // 初期データを充填
            if (m_HistoryIdx < 0) {
                for (int i = 0; i < HistoryLength; i++) {
                    m_azimuthArr[i] = (float) m_azimuth;	// ヒストリに方位角セット
                    m_PitchArr[i] = (float) m_pitch;		// ヒストリにピッチをセット
                }
                m_HistoryIdx = 0;
            } else {
                // 0 /360 の不連続地点で補正
                if (Math.abs(m_azimuthLast - m_azimuth) > 300.f) {  // 急激な変化 → 0/360の不連続
                    if (m_azimuthLast < 180.f) {
                        for (int i = 0; i < HistoryLength; i++)
                            m_azimuthArr[i] += 360.f;		// ヒストリの角度値補正(+360)
                    } else {
                        for (int i = 0; i < HistoryLength; i++)
                            m_azimuthArr[i] -= 360.f;   	// ヒストリの角度値補正(-360)
                    }
                }
                // The newest raw value overwrites the oldest slot, and the index then wraps at
                // HISTORY_SIZE.
                m_azimuthArr[m_HistoryIdx] = (float) m_azimuth;// センサー読み込んだ値をキューに格納
                m_PitchArr[m_HistoryIdx] = (float) m_pitch;
                m_HistoryIdx++;
                if (m_HistoryIdx >= HistoryLength) {
                    m_HistoryIdx = 0;
                }
            }
            // This stores the raw azimuth, before averaging, for the next jump test.
            m_azimuthLast = (float) m_azimuth;
            //キューの値の平均を取る
            float azSum = 0;
            float pitchSum = 0;
            for (int i = 0; i < HistoryLength; i++) {
                azSum += m_azimuthArr[i];
                pitchSum += m_PitchArr[i];
            }

            // The means replace the raw values in the fields. The next event recomputes the raw
            // angle from the sensors, so the mean never feeds back into the history.
            m_azimuth = azSum / (float) HistoryLength;
            m_pitch = pitchSum / (float) HistoryLength;

            m_count++;//更新カウンタを増やす
            // 10回に一回表示更新
            if (m_count > 10) {
                m_count = 0;
                if(step==0){//方向角度
                    m_AngleLabel.setText(String.format("%1$.1f ", m_azimuth) + m_Label2);
                }
                else if(step==1){//1度目押下（開始地点角度）
                    // The start heading is taken on the first display tick after the button press,
                    // not at the press itself.
                    m_ystart = (float) m_azimuth;
                    step = 2;
                }
                else if(step==2) {//終点角度
                    // The turn is brought into the range −180 to 180. A start of 350 and a current
                    // 10 give −340, then 20; a start of 10 and a current 350 give 340, then −20.
                    m_totalAngle = (float) m_azimuth - m_ystart;
                    if (m_totalAngle < 0) {
                        m_totalAngle = m_totalAngle + 360;
                    } else if (m_totalAngle > 360) {
                        m_totalAngle = m_totalAngle - 360;
                    }
                    if (m_totalAngle > 180) {
                        m_totalAngle = m_totalAngle - 360;//180度を跨ぐ場合の辻褄合わせ
                    }
                    m_AngleLabel.setText(String.format("%1$.1f ", m_totalAngle) + m_Label2);
                }
            }
        }
    }
    /**
     * カメラを開く
     */
    protected void startCamera() {
        //カメラ起動
        m_Camera.openCamera(this,m_CameraPreview);
    }
}
