/*
 * Shows a centred PopupWindow with one to four NumberPicker wheels for editing a number, and
 * reports the result once through OnValueSelectedListener when Close is pressed. configure stores
 * the window, title, starting value and Clear visibility. show then picks a layout by mode and
 * splits the value into one digit per wheel, or maps it to a choice index, before wiring the Clear
 * and Close buttons. Modes 0 to 4 edit digits, while modes 10, 11 and 12 use a single wheel of
 * labels. nightViewColor switches the text, buttons and background to the accent palette.
 */
package jp.co.norvirel.polarieU;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.co.norvirel.polarie_u.R;

public class ValuePickerPopup {

    private PopupWindow popup;
    /**
     * Read by the button listeners after show returns, so it must hold the mode of the latest show
     * call.
     */
    private int mode;
    private float value;
    private String title;
    private boolean showClear;
    private NumberPicker picker1,picker2,picker3,picker4;
    private Button closeButton,clearButton;
    private TextView titleView;
    private boolean largeFont = false;
    public boolean nightViewColor;
    /**
     * Used for the title and button text instead of white when nightViewColor is set.
     */
    private int accentColor = Color.rgb(200, 100, 0);
    /**
     * Labels for mode 10. There are five entries, matching the wheel range 0 to 4, and the wheel
     * index is both the value passed in and the value returned.
     */
    private String[] choiceLabels = {"1/2", "\u2606",
            "\u2600", "\uD83C\uDF19", "2/3"};
    private float[] weights = {0.50135f, 1.0027f, 1.0f, 0.966f, 0.6666667f};
    /**
     * Options for mode 12. Close returns the parsed number of the chosen entry, not its index.
     */
    private String[] choiceValues = {"30", "24", "20"};
    /**
     * Set only in mode 10, from the starting value truncated to an int.
     */
    private int choiceIndex;

    /**
     * Must be set before Close is pressed, because the Close handler calls it without a null
     * check.
     */
    private OnValueSelectedListener valueListener;

    interface OnValueSelectedListener {
        void onValueSelected(float value);
    }

    public void setValueListener(OnValueSelectedListener valueListener) {
        this.valueListener = valueListener;
    }

    /**
     * Must be called before show(). When showClear is false, the Clear button is hidden.
     */
    public void configure(PopupWindow popup, String title, float value, boolean showClear) {
        this.popup = popup;
        this.title = title;
        this.value = value;
        this.showClear = showClear;
    }

    /**
     * Needs configure to have been called first, because it uses the stored popup, title and
     * value.
     */
    public void show(int mode, View parentLayout, LayoutInflater inflater, Resources resources) {

        this.mode = mode;
        View popupView;
        popup.setAnimationStyle(R.style.popup_window_animation_side);

        // Modes below 2 use the layout with two digits and a decimal, and modes 2, 3 and 4 each
        // have their own layout. Every other mode falls through to the single-wheel layout.
        if (this.mode < 2) {
            popupView = inflater.inflate(R.layout.popup_numpicker, null);
        } else if (this.mode == 2) {
            popupView = inflater.inflate(R.layout.popup_numpicker3, null);
        } else if (this.mode == 3) {
            popupView = inflater.inflate(R.layout.popup_numpicker4, null);
        } else if (this.mode == 4) {
            popupView = inflater.inflate(R.layout.popup_numpicker5, null);
        } else {
            if (this.mode == 10) {
                // The cast truncates, so a value of 2.7 selects index 2.
                choiceIndex = (int) value;
            }
            popupView = inflater.inflate(R.layout.popup_numpicker1, null);
        }

        // Set text size and color
        float textSize = largeFont ? 22 : 18;
        int textColor = nightViewColor ? accentColor : Color.WHITE;
        titleView = (TextView) popupView.findViewById(R.id.text_view);
        titleView.setTextColor(textColor);
        titleView.setTextSize(textSize);
        titleView.setText(title);

        //Set NumberPicker
        picker1 = (NumberPicker) popupView.findViewById(R.id.numPicker1);
        // The extra wheels are looked up only for digit modes. In choice modes picker2 to picker4
        // keep whatever an earlier show call assigned.
        if (this.mode < 10) {
            picker2 = (NumberPicker) popupView.findViewById(R.id.numPicker2);
            picker3 = (NumberPicker) popupView.findViewById(R.id.numPicker3);
            if (this.mode == 3 || this.mode == 4) {
                picker4= (NumberPicker) popupView.findViewById(R.id.numPicker4);
            }
        }

        // value to string
        String valueText = "";
        // Pads the value so that each wheel gets one character. In mode 2, 45 becomes 045, in mode
        // 3, 123 becomes 0123, and in modes 0 and 1, 7.5 becomes 07.5.
        if (this.mode < 10) {
            if (this.mode == 2) {
                valueText = String.format("%03d",(int)value);
            } else if (this.mode == 3 || this.mode == 4) {
                valueText = String.format("%04d",(int)value);
            } else {
                valueText = String.format("%04.1f",value);
            }
        }

        if (this.mode == 10) {
            picker1.setMaxValue(4);
            picker1.setMinValue(0);
            picker1.setDisplayedValues(choiceLabels);
            picker1.setValue(choiceIndex);
            picker1.setWrapSelectorWheel(false);
        } else if (this.mode == 11) {
            String[] nsLabels = {"N", "S"};
            picker1.setMaxValue(1);
            picker1.setMinValue(0);
            picker1.setDisplayedValues(nsLabels);
            // A value of zero or more selects N, and a negative value selects S. Close returns the
            // index 0 or 1, not a signed number.
            picker1.setValue(value >= 0 ? 0 : 1);
            picker1.setWrapSelectorWheel(false);
        } else if (this.mode == 12) {
            picker1.setMaxValue(2);
            picker1.setMinValue(0);
            picker1.setDisplayedValues(choiceValues);
            // Finds the option equal to the value, so 24 gives index 1. With no match the index
            // stays 0, which is the first option.
            int index = 0;
            for (int i = 0; i < choiceValues.length; i++) {
                if (Integer.parseInt(choiceValues[i]) == value) {
                    index = i;
                    break;
                }
            }
            picker1.setValue(index);
            picker1.setWrapSelectorWheel(false);
        }else {
            // Each wheel takes one character of valueText. Decoding it with a 0x prefix gives the
            // same number for the digits 0 to 9. Mode 4 limits the first wheel to 0–2 and the
            // third to 0–5, so 2359 splits into 2, 3, 5 and 9.
            picker1.setMaxValue(this.mode ==4 ? 2 : 9 );
            picker1.setMinValue(0);
            picker1.setValue(Integer.decode("0x" + valueText.substring(0, 1)));
            picker2.setMaxValue(9);
            picker2.setMinValue(0);
            picker2.setValue(Integer.decode("0x" + valueText.substring(1, 2)));
            // Mode 2 reads the characters at 0, 1 and 2, so 045 gives the wheels 0, 4 and 5.
            int offset = 2;
            // modes 0 and 1 skip the decimal point
            if (this.mode <= 1) offset = 3;
            picker3.setMaxValue(this.mode ==4 ? 5 : 9);
            picker3.setMinValue(0);
            picker3.setValue(Integer.decode("0x" + valueText.substring(offset, offset + 1)));
            if (this.mode == 3 || this.mode ==4) {
                picker4.setMaxValue(9);
                picker4.setMinValue(0);
                picker4.setValue(Integer.decode("0x" + valueText.substring(3, 4)));
            }
        }

        // Mode 0 hides the tens wheel, leaving units and tenths visible. The hidden wheel still
        // contributes its digit when Close rebuilds the value.
        if (this.mode == 0) {
            picker1.setVisibility(View.INVISIBLE);
        }
        // set background of Clear and CLose buttons
        Drawable background = resources.getDrawable(nightViewColor? R.drawable.rectangle_selector : R.drawable.rectangle_w_selector);

        clearButton = (Button) popupView.findViewById(R.id.clear_button);
        clearButton.setBackground(background);
        clearButton.setTextSize(textSize);
        clearButton.setTextColor(textColor);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the pickers to zero; modes 10 and above have only picker1.
                picker1.setValue(0);
                if (mode >= 10) return;
                picker2.setValue(0);
                picker3.setValue(0);
                if (mode == 3 || mode ==4) picker4.setValue(0);
            }
        });
        // INVISIBLE keeps the button's space in the layout, so the Close button does not move.
        if (!showClear) clearButton.setVisibility(View.INVISIBLE);

        closeButton = (Button) popupView.findViewById(R.id.close_button);
        closeButton.setBackground(background);
        closeButton.setTextSize(textSize);
        closeButton.setTextColor(textColor);
        // The value is built and reported only while the popup is showing. Closing the window any
        // other way reports nothing.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.isShowing()) {
                    float value;
                    if (mode < 10) {
                        String inputText[]={"","","",""};
                        inputText[0] = String.valueOf(picker1.getValue());
                        inputText[1] = String.valueOf(picker2.getValue());
                        inputText[2] = String.valueOf(picker3.getValue());
                        if (mode == 3 || mode == 4) inputText[3] = String.valueOf(picker4.getValue());
                        // The wheel digits are joined back into text and parsed. In mode 1 the
                        // wheels 1, 2 and 3 give 12.3, in mode 2 the wheels 0, 4 and 5 give 45.0,
                        // and modes 3 and 4 join four digits.
                        value = Float.parseFloat( // 浮動小数点表記
                                mode == 2 ? String.format("%s%s%s", inputText[0],inputText[1],inputText[2])  :
                                mode == 3 ? String.format("%s%s%s%s", inputText[0],inputText[1],inputText[2],inputText[3]) :
                                mode == 4 ? String.format("%s%s%s%s", inputText[0],inputText[1],inputText[2],inputText[3]) :
                                String.format("%s%s.%s", inputText[0],inputText[1],inputText[2]) );
                    } else {
                        int index;
                        // Mode 12 returns the option's number, so index 2 yields the third entry
                        // parsed. Modes 10 and 11 return the wheel index itself.
                        if (mode == 12) {
                            index = picker1.getValue();
                            value = Integer.parseInt(choiceValues[index]);
                        } else {
                            value = picker1.getValue();
                        }
                    }
                    // The window is dismissed before the listener runs, so the listener may open
                    // another popup.
                    popup.dismiss();
                    valueListener.onValueSelected(value);
                }
            }
        });

        popup.setContentView(popupView);
        Drawable backgroundDrawable = resources.getDrawable(nightViewColor ? R.drawable.popup_background : R.drawable.popup_background_w);
        popup.setBackgroundDrawable(backgroundDrawable);
        // Focusable with an outside-touchable background lets a tap outside the window close it,
        // which skips the Close handler.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // The unit is dp, so 300 dp becomes 600 px at density 2.0.
        float px300 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, resources.getDisplayMetrics()); // Dp2Px
        // The 300 dp width is applied through both setWindowLayoutMode and setWidth, and the
        // height wraps the content.
        popup.setWindowLayoutMode((int)px300, WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth((int)px300);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
    }
}
