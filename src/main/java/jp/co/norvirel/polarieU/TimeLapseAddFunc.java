/*
 * Runs a full-screen portrait settings screen for time-lapse extras: a camera-angle switch and
 * total angle, a start or end time, and a movie length and frame rate. onCreate reads every value
 * from the launching Intent, builds the views, and attaches click handlers that change the fields.
 * Numeric values are edited in a ValuePickerPopup, whose result comes back through onValueSelected
 * using selectedIndex. The angle is edited in CameraAngleView, whose result comes back through
 * onActivityResult. The Close label writes the fields back under the same extra keys and finishes.
 * applyColors runs last because it uses every view reference that onCreate looks up.
 */
package jp.co.norvirel.polarieU;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import jp.co.norvirel.polarie_u.R;

/**
 * Reports itself to ValuePickerPopup as the listener, so picker results come back to
 * onValueSelected on this instance.
 */
public class TimeLapseAddFunc extends Activity implements ValuePickerPopup.OnValueSelectedListener {

    /**
     * portrait records the orientation at launch, before onCreate locks the screen to portrait;
     * tablet picks the layout and the text sizes.
     */
    private boolean portrait = false, tablet = false;
    private boolean compactText = false;
    /**
     * onCreate sets this to 0 for Locale.JAPAN and to 1 for every other locale; any value above 0
     * scales the base text size by 0.8.
     */
    public int textScaleMode = 0; // 環境によるスケール変更 0:ja 1:another
    private float density = 1.0F;

    private ImageView titleView;
    private Bitmap timelapseBitmap;

    private PopupWindow popupWindow;

    /**
     * When true, drawing uses the dark amber title background and accentColor text; when false, a
     * blue title and white text.
     */
    private boolean nightViewColor;
    private float brightness;

    /**
     * Only assigned here, so it stays false; comparing a boolean against it gives back that
     * boolean.
     */
    private Boolean falseObject = false;
    private Boolean notJapaneseLocale = falseObject;
    /**
     * Defaults used until onCreate reads the real display size, which then sizes the title, black
     * and layout bitmaps.
     */
    private int screenWidth = 480, screenHeight = 320;
    private int textColor;
    private int accentColor = Color.rgb(200, 100, 0);

    private TextView closeLabel, angleLabel, startTimeLabel, endTimeLabel, movieLabel;
    private Button angleToggle, angleValueButton;
    private Button startToggle, startTimeButton;
    private Button endToggle, endTimeButton;
    private Button movieToggle, movieTimeButton, movieFpsButton;

    /**
     * When false, angleValueButton is greyed out and its click handler returns without opening
     * CameraAngleView.
     */
    private boolean camAngle;
    private float totalAngle;

    /**
     * At most one of these ends up true through the toggles: switching either one on switches the
     * other off.
     */
    private boolean startTimeOn, endTimeOn;
    /**
     * Times are encoded as hours * 100 + minutes, so 1930 is shown as " 19:30".
     */
    private int startTime, endTime;
    private boolean movieOn;
    private int movieTime, movieFps;
    private int highlightColor;

    /**
     * The float width is truncated by the int cast, so a width of 1026.6 gives a 1026-pixel
     * bitmap.
     */
    private Bitmap createBlankBitmap(float width, int height) {
        Bitmap bitmap = Bitmap.createBitmap((int)width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 30, 45, 60));
        return bitmap;
    }

    /**
     * Renders the title strip: one line of text on a band twice the text height, with a 2-pixel
     * rule along the bottom. The result is also stored in timelapseBitmap.
     */
    private Bitmap createTimeBitmap(int width) {
        Bitmap bitmap;

        // The previous title bitmap is recycled before a new one is made, so applyColors can call
        // this again without keeping both in memory.
        if(timelapseBitmap!=null){
            timelapseBitmap.recycle();
        }

        float textSizeSP = tablet? 20 : 16;
        float textSize = density * textSizeSP;

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int textHeight = (int)(Math.abs(fontMetrics.ascent) + fontMetrics.descent);

        // Example: with 16 sp on a density-3 phone the text size is 48 px. If ascent plus descent
        // comes to about 56, the band is 112 px high.
        int bitmapHeight = (int)(textHeight * 2.0F);
        String timeLapseText = "";
        timeLapseText += getResources().getString(R.string.menu_timelapse_easy);
        // The left inset equals the band height, so the text starts one band-height in from the
        // left edge.
        int textSpaceX = bitmapHeight;
        // Centres the text vertically. The baseline sits half the spare height down, plus the
        // ascent: for a 112 band and 56 text that is 28 + ascent.
        float textSpaceY = (bitmapHeight - textHeight) / 2.0F + Math.abs(fontMetrics.ascent);
        float textWidth = paint.measureText(timeLapseText);

        bitmap = Bitmap.createBitmap(width, bitmapHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        bitmap.eraseColor(nightViewColor? Color.argb(255, 50, 25, 0) : Color.argb(255, 0, 50, 80));
        paint.setColor(nightViewColor? accentColor : Color.WHITE);
        paint.setAntiAlias(true);
        canvas.drawText(timeLapseText, textSpaceX, textSpaceY, paint);

        paint.setColor(nightViewColor? accentColor : Color.WHITE);
        paint.setStrokeWidth(2.0F);
        // Drawn at bitmapHeight - 1 so the rule sits on the last pixel row and is not clipped.
        canvas.drawLine(0.0F, bitmapHeight - 1, width, bitmapHeight - 1, paint);
        this.timelapseBitmap = bitmap;
        return bitmap;
    }

    /**
     * Packs each edited field into the result Intent under the same keys onCreate read. It always
     * returns true, so the Close handler always finishes.
     */
    private boolean sendResultExtras() {
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Intent data = new Intent();
        data.putExtra("CamAngle", camAngle);
        data.putExtra("TotalAngle", totalAngle);
        data.putExtra("bStartTime", startTimeOn);
        data.putExtra("bEndTime", endTimeOn);
        data.putExtra("nStartTime", startTime);
        data.putExtra("nEndTime", endTime);
        data.putExtra("bMovie", movieOn);
        data.putExtra("nMovieTime", movieTime);
        data.putExtra("nMovieFps", movieFps);
        // Rotate is true exactly when the current configuration is portrait, because the
        // comparison with the always-false falseObject reduces to isPortrait.
        data.putExtra("Rotate", isPortrait != falseObject);
        setResult(Activity.RESULT_OK, data);
        return true;
    }

    /**
     * Recolours the title and every label and button for the current nightViewColor. Value buttons
     * get their on or grey colour again from the matching flag, and the labels lose the amber
     * colour onCreate gave them.
     */
    private void applyColors() {
        highlightColor = Color.YELLOW;
        textColor = nightViewColor ? accentColor : Color.WHITE;

        // Rebuilds the title at the current screenWidth; createTimeBitmap recycles the bitmap made
        // earlier in onCreate.
        timelapseBitmap = createTimeBitmap(screenWidth);
        titleView.setImageBitmap(timelapseBitmap);

        closeLabel.setTextColor(textColor);

        angleToggle.setTextColor(textColor);
        angleToggle.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        setButtonState(angleValueButton, camAngle);
        angleValueButton.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

        startToggle.setTextColor(textColor);
        startToggle.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        setButtonState(startTimeButton, startTimeOn);
        startTimeButton.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

        endToggle.setTextColor(textColor);
        endToggle.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        setButtonState(endTimeButton, endTimeOn);
        endTimeButton.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

        movieToggle.setTextColor(textColor);
        movieToggle.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        setButtonState(movieTimeButton, movieOn);
        movieTimeButton.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        setButtonState(movieFpsButton, movieOn);
        movieFpsButton.setBackground(nightViewColor? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

        angleLabel.setTextColor(textColor);
        startTimeLabel.setTextColor(textColor);
        endTimeLabel.setTextColor(textColor);
        movieLabel.setTextColor(textColor);
    }

    /**
     * Only the text colour changes: the button stays clickable. For that reason showValuePicker
     * and the angle handler check the flags themselves.
     */
    private void setButtonState(Button button, boolean enabled) {
        int color = enabled ? (nightViewColor ? accentColor : Color.WHITE) : Color.DKGRAY;
        button.setTextColor(color);
    }

    /**
     * IMMERSIVE hides the navigation and status bars until the user swipes from an edge.
     */
    private void hideSystemUi(){
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  |
                        View.SYSTEM_UI_FLAG_FULLSCREEN        |
                        View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Raises the stored brightness to at least 0.2 before applying it to the window. A missing
     * Brightness extra leaves the field at 0.0, so it becomes 0.2. The clamped value is also what
     * CameraAngleView later receives.
     */
    private void applyBrightness(){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if(brightness < 0.2F){
            brightness = 0.2F;
        }
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * Setting clickable only when asked leaves the XML default in place for labels passed false.
     */
    private void setupLabel(TextView label, float textSize, String text, boolean clickable) {
        label.setTextSize(textSize);
        label.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        label.setText(text);
        label.setBackgroundResource(R.drawable.dialog_stateful);
        if (clickable) {
            label.setClickable(true);
        }
    }

    /**
     * Set by showValuePicker and read by onValueSelected to decide which field a picked value
     * belongs to. Only one picker is open at a time.
     */
    private int selectedIndex;
    /**
     * index 0 is the start time, 1 the end time, 2 the movie length and 3 the fps. Each array
     * below is indexed by it.
     */
    private void showValuePicker(int index, View anchor) {
        // Both movie entries depend on movieOn. A tap on a greyed-out item returns here without
        // opening anything.
        boolean[] enabledFlags = new boolean[]{startTimeOn, endTimeOn, movieOn, movieOn};
        if (!enabledFlags[index]) {
            return;
        }
        selectedIndex = index;
        ValuePickerPopup picker = new ValuePickerPopup();
        LayoutInflater inflater = getLayoutInflater();
        Resources resources = getResources();
        // A new PopupWindow replaces the field every time, so the field holds only the most recent
        // picker.
        popupWindow = new PopupWindow(this);

        int[] titles = new int[]{R.string.text_name_time_start, R.string.text_name_time_end, R.string.text_name_movie_time, R.string.text_name_movie_fps};
        // input mode passed to the picker for each item
        int[] modes = {4, 4, 2, 12};
        // The pickers start from the current field values, so reopening one shows what was last
        // chosen.
        float[] initialValues = new float[]{startTime, endTime, movieTime, movieFps};
        String title = getString(titles[selectedIndex]);
        // Only mode 12, the fps item, is configured without the Clear button.
        boolean showClear = modes[selectedIndex] != 12;
        picker.setValueListener(this);
        picker.nightViewColor = nightViewColor;
        picker.configure(popupWindow, title, initialValues[selectedIndex], showClear);
        picker.show(modes[selectedIndex], anchor, inflater, resources);
    }

    /**
     * Treats the device as a tablet either when its size class is LARGE or more and its diagonal
     * is over 6.5 inches, or when it is XLARGE with one of the listed densities.
     */
    private boolean isTablet(){
        // DisplayMetricsオブジェクト
        DisplayMetrics metrics = new DisplayMetrics();

        // メトリクス情報を取得
        Display disp = getWindowManager().getDefaultDisplay();
        disp.getMetrics(metrics);

        // The pixel counts are cast to float first, so the division keeps fractions. Example:
        // 1200x1920 px at 240 dpi gives 5 x 8 inches and a diagonal of about 9.43.
        float wInch = (float)metrics.widthPixels / metrics.densityDpi;
        float hInch = (float)metrics.heightPixels / metrics.densityDpi;

        // 画面サイズでの判定条件）対角線が 6.5inch より大きい
        float screen_inch = (float)Math.sqrt(wInch*wInch + hInch*hInch);

        Context context = getApplicationContext();

        // The size bits are masked out of screenLayout. Because the constants grow with size, a
        // comparison with >= LARGE also accepts XLARGE.
        if(((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                && (screen_inch > 6.5F)
                ){
            return true;	// 画面サイズでの判定（大きい！）
        }

        // Reached only when the first test fails, for example an XLARGE device with a small
        // computed diagonal.
        boolean isXLarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        if (isXLarge) {
            // 判定条件）densityDpi がこの端末と同一であること！
            int densDpi = context.getResources().getDisplayMetrics().densityDpi;
            if ((densDpi == DisplayMetrics.DENSITY_MEDIUM) || (densDpi == DisplayMetrics.DENSITY_HIGH) || (densDpi == DisplayMetrics.DENSITY_MEDIUM) ||
                    (densDpi == DisplayMetrics.DENSITY_TV) || (densDpi == DisplayMetrics.DENSITY_XHIGH)) {
                return true;	// 画面サイズでの判定（大きい！）
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Fills the full screen size with opaque black for the background image view.
     */
    private Bitmap createBlackBitmap(int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 0, 0, 0));
        return bitmap;
    }

    /**
     * Routes the picked value to the field chosen by selectedIndex and updates that button's text.
     * The float is truncated toward zero by the int cast.
     */
    @Override
    public void onValueSelected(float value) {
        // Example: a value of 2130.0 sets startTime to 2130, and the button shows " 21:30".
        if (selectedIndex == 0) {
            startTime = (int)value;
            startTimeButton.setText(String.format(" %1$02d:%2$02d", startTime / 100, startTime % 100));
        } else if (selectedIndex == 1) {
            endTime = (int)value;
            endTimeButton.setText(String.format(" %1$02d:%2$02d", endTime / 100, endTime % 100));
        } else if (selectedIndex == 2) {
            movieTime = (int)value;
            movieTimeButton.setText(String.format(" %1$d ", movieTime) + getString(R.string.unit_sec));
        } else if (selectedIndex == 3) {
            movieFps = (int)value;
            movieFpsButton.setText(String.format(" %1$d ", movieFps) + getString(R.string.unit_fps));
        }
    }

    /**
     * Identifies the CameraAngleView request, so onActivityResult ignores results for any other
     * request code.
     */
    private static final int REQUEST_CAMERA_ANGLE_VIEW = 1001;

    /**
     * Applies an angle result only when the code matches, the result is RESULT_OK and the child
     * set Ready to true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA_ANGLE_VIEW) {
            boolean ready = data.getBooleanExtra("Ready", false);
            // If TotalAngle is absent, the current totalAngle is the default, so the value stays
            // as it was.
            float total = data.getFloatExtra("TotalAngle", totalAngle);
            if (ready) {
                totalAngle = total;
                angleValueButton.setText(getString(R.string.text_name_camangle) + String.format(" %1$.1f ", Math.abs(totalAngle)) + getString(R.string.unit_angle));
            }
        }
    }

    /**
     * Reads the launch extras, sizes the screen, builds every label and button with its handler,
     * then colours them through applyColors.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Resources resources = getResources();
        super.onCreate(savedInstanceState);

        // Assumes a non-Japanese locale and switches back to 0 only on an exact match with
        // Locale.JAPAN. A language with a different country does not match.
        textScaleMode = 1;
        notJapaneseLocale = true;
        if(Locale.getDefault().equals(Locale.JAPAN)){
            notJapaneseLocale = false;
            textScaleMode = 0;
        }
        // Window features must be requested before setContentView below, or the framework rejects
        // them.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        hideSystemUi();

        // Must run before the layout choice and the text sizes, which both depend on it.
        tablet = isTablet();

        // Read before the orientation lock on the next line, so it reflects how the screen was
        // held at launch.
        portrait = (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The screen size is taken once here, and the title, black and layout bitmaps are all
        // sized from it.
        Display disp = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // The tablet layout has to provide the same view IDs, since every findViewById below
        // assumes them.
        setContentView(tablet ? R.layout.timelapse_addfunc_tablet : R.layout.timelapse_addfunc);
        density = getResources().getDisplayMetrics().density;

        Intent intent = getIntent();
        // Keys and defaults match those sendResultExtras writes. The movie values default to 15
        // and 24 when their extras are absent.
        camAngle = intent.getBooleanExtra("CamAngle", false);
        totalAngle = intent.getFloatExtra("TotalAngle", totalAngle);
        startTimeOn = intent.getBooleanExtra("bStartTime", false);
        startTime = intent.getIntExtra("nStartTime", 0);
        endTimeOn = intent.getBooleanExtra("bEndTime", false);
        endTime = intent.getIntExtra("nEndTime", 0);
        movieOn = intent.getBooleanExtra("bMovie", false);
        movieTime = intent.getIntExtra("nMovieTime", 15);
        movieFps = intent.getIntExtra("nMovieFps", 24);
        // When the caller passes no NightViewColor extra, night colours are used.
        nightViewColor = intent.getBooleanExtra("NightViewColor", true);
        // The default is the field's current value, 0.0, which applyBrightness then raises to 0.2.
        brightness = intent.getFloatExtra("Brightness", brightness);

        applyBrightness();

        // Example: a phone with a non-Japanese locale gets 18 * 0.8 = 14.4 sp for buttons, and the
        // section labels below get 1.2 times that, 17.28 sp.
        float baseTextSize = tablet ? 22.0F : 18.0F;
        if(compactText)baseTextSize = 16.0F;
        if(textScaleMode > 0)baseTextSize *= 0.80F;

        float textWkSize = 0.0F;
        int textWkColor = Color.rgb(200, 100, 0); //0xC86400;

        titleView = (ImageView)findViewById(R.id.imageView1);
        timelapseBitmap = createTimeBitmap(screenWidth);
        titleView.setImageBitmap(timelapseBitmap);

        ImageView blackView = (ImageView)findViewById(R.id.imageView2);
        Bitmap blackBitmap = createBlackBitmap(screenWidth, screenHeight);
        blackView.setImageBitmap(blackBitmap);

        // Only a landscape start narrows the layout bitmap to 0.7 of the width: a 1920-pixel-wide
        // screen gives 1344.
        final float layoutScale = portrait ? (tablet ? 0.9F : 0.95F) : 0.7F;
        ImageView layoutView = (ImageView)findViewById(R.id.imageLayout);
        Bitmap layoutBitmap = createBlankBitmap(screenWidth * layoutScale, screenHeight);
        layoutView.setImageBitmap(layoutBitmap);
        // The bitmap is still built and set, but the view is hidden.
        layoutView.setVisibility(View.INVISIBLE);

        textWkSize = baseTextSize; // CLOSEラベル

        closeLabel = (TextView)findViewById(R.id.textView10);
        setupLabel(closeLabel, textWkSize, resources.getString(R.string.action_close), true);
        closeLabel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Writes the result before finishing, so the caller receives the edited values.
                if(sendResultExtras()){
                    finish();
                }
            }
        });

        angleLabel = (TextView)findViewById(R.id.textView2);
        // The amber colour is temporary; applyColors at the end of onCreate replaces it with
        // textColor.
        angleLabel.setTextColor(textWkColor);
        textWkSize = baseTextSize * 1.20F;
        angleLabel.setTextSize(textWkSize);
        angleLabel.setText(getString(R.string.text_name_setting_angle));

        angleToggle = (Button)findViewById(R.id.imageButton2a);
        angleToggle.setTextColor(nightViewColor? accentColor : Color.WHITE);
        textWkSize = baseTextSize;
        angleToggle.setTextSize(textWkSize);
        angleToggle.setText(camAngle ? getString(R.string.action_on) : getString(R.string.action_off));
        angleToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Flipping camAngle also regreys or restores the value button, which the click
                // check below relies on.
                camAngle = camAngle ? false : true;
                angleToggle.setText(camAngle ? getString(R.string.action_on) : getString(R.string.action_off));
                setButtonState(angleValueButton, camAngle);
            }
        });

        angleValueButton = (Button)findViewById(R.id.imageButton2b);
        // textWkSize is reset to the base size just above, so value buttons use the base size and
        // not the 1.2 label size.
        setButtonState(angleValueButton, camAngle);
        angleValueButton.setTextSize(textWkSize * 1.0F);
        // The sign of totalAngle is dropped in the text; the field keeps it.
        angleValueButton.setText(getString(R.string.text_name_camangle) + String.format(" %1$.1f ", Math.abs(totalAngle)) + getString(R.string.unit_angle));
        angleValueButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View inView) {
                // Greyed out while the angle is off, like the time and movie items.
                if (!camAngle) {
                    return;
                }
                // Passes the current angle and display settings so the child screen opens with the
                // same values and colours.
                Intent intent = new Intent(TimeLapseAddFunc.this, CameraAngleView.class);
                try {
                    intent.putExtra("TotalAngle", totalAngle);
                    intent.putExtra("NightViewColor", nightViewColor);
                    intent.putExtra("Brightness", brightness);
                    startActivityForResult(intent, REQUEST_CAMERA_ANGLE_VIEW);
                } catch(Exception e) {
                    // If the activity cannot be started, a toast is shown and the settings stay
                    // unchanged.
                    Toast toast = Toast.makeText(TimeLapseAddFunc.this, R.string.screen_changes_error, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        startTimeLabel = (TextView)findViewById(R.id.textView3);
        startTimeLabel.setTextColor(textWkColor);
        textWkSize = baseTextSize * 1.20F;
        startTimeLabel.setTextSize(textWkSize);
        startTimeLabel.setText(getString(R.string.text_name_time_start));

        startToggle = (Button)findViewById(R.id.imageButton3a);
        startToggle.setTextColor(nightViewColor? accentColor : Color.WHITE);
        textWkSize = baseTextSize;
        startToggle.setTextSize(textWkSize);
        startToggle.setText(startTimeOn ? getString(R.string.action_on) : getString(R.string.action_off));
        startToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A tap flips the flag; the section's value button is then recoloured from it.
                startTimeOn = startTimeOn ? false : true;
                startToggle.setText(startTimeOn ? getString(R.string.action_on) : getString(R.string.action_off));
                // Turning start on forces end off. Turning start off leaves end as it was, so both
                // can end up off.
                if(startTimeOn) {
                    endTimeOn = false;
                    endToggle.setText(getString(R.string.action_off));
                }

                setButtonState(startTimeButton, startTimeOn);
                setButtonState(endTimeButton, endTimeOn);
            }
        });

        startTimeButton = (Button)findViewById(R.id.imageButton3b);
        setButtonState(startTimeButton, startTimeOn);
        startTimeButton.setTextSize(textWkSize * 1.0F);
        // Example: a startTime of 545 shows as " 05:45", since 545 / 100 is 5 and 545 % 100 is 45.
        startTimeButton.setText(String.format(" %1$02d:%2$02d", startTime / 100, startTime % 100));
        startTimeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View inView) {
                showValuePicker(0, inView);
            }
        });

        endTimeLabel = (TextView)findViewById(R.id.textView4);
        endTimeLabel.setTextColor(textWkColor);
        textWkSize = baseTextSize * 1.20F;
        endTimeLabel.setTextSize(textWkSize);
        endTimeLabel.setText(getString(R.string.text_name_time_end));

        endToggle = (Button)findViewById(R.id.imageButton4a);
        endToggle.setTextColor(nightViewColor? accentColor : Color.WHITE);
        textWkSize = baseTextSize;
        endToggle.setTextSize(textWkSize);
        endToggle.setText(endTimeOn ? getString(R.string.action_on) : getString(R.string.action_off));
        endToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                endTimeOn = endTimeOn ? false : true;
                endToggle.setText(endTimeOn ? getString(R.string.action_on) : getString(R.string.action_off));
                // This mirrors the start toggle, so the two flags never come out of these handlers
                // both true.
                if(endTimeOn){
                    startTimeOn = false;
                    startToggle.setText(getString(R.string.action_off));
                }

                setButtonState(startTimeButton, startTimeOn);
                setButtonState(endTimeButton, endTimeOn);
            }
        });

        endTimeButton = (Button)findViewById(R.id.imageButton4b);
        setButtonState(endTimeButton, endTimeOn);
        endTimeButton.setTextSize(textWkSize * 1.0F);
        endTimeButton.setText(String.format(" %1$02d:%2$02d", endTime / 100, endTime % 100));
        endTimeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View inView) {
                showValuePicker(1, inView);
            }
        });

        movieLabel = (TextView)findViewById(R.id.textView5);
        movieLabel.setTextColor(textWkColor);
        textWkSize = baseTextSize * 1.20F;
        movieLabel.setTextSize(textWkSize);
        movieLabel.setText(getString(R.string.text_name_Movie));

        movieToggle = (Button)findViewById(R.id.imageButton5a);
        movieToggle.setTextColor(nightViewColor? accentColor : Color.WHITE);
        textWkSize = baseTextSize;
        movieToggle.setTextSize(textWkSize);
        movieToggle.setText(movieOn ? getString(R.string.action_on) : getString(R.string.action_off));
        movieToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // movieOn governs both the length and the fps buttons, matching the two movieOn
                // entries in showValuePicker.
                movieOn = movieOn ? false : true;
                movieToggle.setText(movieOn ? getString(R.string.action_on) : getString(R.string.action_off));
                setButtonState(movieTimeButton, movieOn);
                setButtonState(movieFpsButton, movieOn);
            }
        });

        movieTimeButton = (Button)findViewById(R.id.imageButton5b);
        setButtonState(movieTimeButton, movieOn);
        movieTimeButton.setTextSize(textWkSize * 1.0F);
        // Seconds and fps are shown as plain integers followed by the localised unit string.
        movieTimeButton.setText(String.format(" %1$d ", movieTime) + getString(R.string.unit_sec));
        movieTimeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View inView) {
                showValuePicker(2, inView);
            }
        });

        movieFpsButton = (Button)findViewById(R.id.imageButton5c);
        setButtonState(movieFpsButton, movieOn);
        movieFpsButton.setTextSize(textWkSize* 1.0F);
        movieFpsButton.setText(String.format(" %1$d ", movieFps) + getString(R.string.unit_fps));
        movieFpsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View inView) {
                showValuePicker(3, inView);
            }
        });

        // Must come after every findViewById above, since it dereferences each label and button.
        applyColors();
    }


}
