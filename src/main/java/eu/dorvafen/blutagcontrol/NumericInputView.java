/*
 * Horizontal row of NumberPicker wheels for entering a fixed-width decimal number, with an
 * optional +/− wheel, a "." label before the fraction digits and a trailing suffix label. Callers
 * set the fields through the chained setters, then call buildPickers, which runs parseValue to
 * split value into one digit per wheel and creates the views. getText later reads the wheels back
 * into a string. Setter changes made after buildPickers do not rebuild the wheels, and getText
 * needs buildPickers to have run because it reads pickers and signPicker.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class NumericInputView extends LinearLayout {
    private final Context context;
    protected int digitCount = 1;
    protected boolean signed = false;
    protected String suffix = null;
    protected int decimalCount = 0;
    protected String defaultValue;
    protected String value;
    /**
     * One entry per digit wheel, filled right-aligned by parseValue and used only to set each
     * wheel's starting position.
     */
    private int[] digits;
    private NumberPicker[] pickers;
    private boolean negative;
    private NumberPicker signPicker = null;

    public String getText() {
        StringBuilder result = new StringBuilder();

        if (signed && signPicker.getValue() == 1) {
            result.append('-');
        }

        // leading zeros are skipped until the first non-zero digit or the decimal point
        boolean leadingZero = true;
        for (int i = 0; i < digitCount; i++) {
            // The point goes before the first fraction digit and also ends leading-zero skipping.
            // With digitCount 4 and decimalCount 1, wheels 0,1,2,5 give "12.5" and wheels 0,0,0,5
            // give ".5".
            if (i == digitCount - decimalCount && decimalCount > 0) {
                result.append('.');
                leadingZero = false;
            }
            NumberPicker picker = pickers[i];
            if (picker.getValue() != 0 || !leadingZero) {
                result.append(picker.getValue());
                leadingZero = false;
            }
        }

        // This is reached only when decimalCount is 0. In that case all-zero digits would
        // otherwise yield an empty string, or a lone minus sign.
        if (result.length() == 0 || "-".contentEquals(result))
            return "0";
        else
            return result.toString();
    }

    public NumericInputView setValue(String value) {
        this.value = value;
        return this;
    }

    public NumericInputView setDefaultValue(String value) {
        this.defaultValue = value;
        return this;
    }

    public NumericInputView setDigitCount(int digitCount) {
        this.digitCount = digitCount;
        return this;
    }

    public NumericInputView setSigned(boolean signed) {
        this.signed = signed;
        return this;
    }

    public NumericInputView setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public NumericInputView setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
        return this;
    }

    /**
     * Copies value's digits into digits from the right, skipping '-', '.' and ',', so the
     * separator's position in value is not used. For example, "-12.5" with digitCount 4 gives
     * 0,1,2,5 with negative true. A value must carry exactly decimalCount fraction digits for the
     * point to land in place. A null value leaves every digit at 0.
     */
    protected void parseValue() {
        try {
            digits = new int[digitCount];
            if (value != null) {
                negative = value.charAt(0) == '-';
                int bufferIndex = digitCount - 1;
                for (int i = value.length() - 1; i >= 0; i--) {
                    if (value.charAt(i) == '-' || value.charAt(i) == '.' || value.charAt(i) == ',')
                        continue;
                    digits[bufferIndex--] = Integer.parseInt(Character.toString(value.charAt(i)));
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // the value has more digits than the pickers can hold
            if (defaultValue != null && !"".equals(defaultValue))
                value = defaultValue;
            else
                value = "0";

            // The retry allocates a fresh digits array, so digits written by the failed pass are
            // discarded. For example, "12345" with digitCount 4 fails at index -1 and ends up
            // parsed as defaultValue, or as "0" when that is null or empty.
            parseValue();
        }
    }

    public NumericInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void buildPickers() {
        parseValue();
        LayoutParams layoutParamsPicker = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // When the wheels number more than four, counting the sign wheel, they get a fixed width
        // of 50 instead of wrap_content. The one LayoutParams object is shared by every wheel.
        if (digitCount + (signed? 1 : 0) > 4)
            layoutParamsPicker.width = 50;

        if (signed) {
            signPicker = new NumberPicker(context);
            signPicker.setLayoutParams(layoutParamsPicker);
            final String[] values = new String[] {"+", "-"};
            signPicker.setMaxValue(values.length - 1);
            signPicker.setMinValue(0);
            signPicker.setDisplayedValues(values);
            if (negative) signPicker.setValue(1);
            addView(signPicker);
        }

        pickers = new NumberPicker[digitCount];
        for (int j = 0; j < digitCount; j ++) {
            if (j == digitCount - decimalCount && decimalCount > 0) {
                TextView tv = new TextView(context);
                tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setText(".");

                addView(tv);
            }
            final NumberPicker picker = new NumberPicker(context);
            picker.setLayoutParams(layoutParamsPicker);
            picker.setMinValue(0);
            // With a suffix ending in "F" and more than three digits, the first wheel runs only
            // from 0 to 2; every other wheel runs from 0 to 9.
            if (suffix != null && suffix.endsWith("F") && digitCount > 3 && j == 0)
                picker.setMaxValue(2);
            else
                picker.setMaxValue(9);

            picker.setValue(digits[j]);
            // Blocking descendant focus keeps the wheel's inner text field from taking focus, so
            // values change by scrolling the wheel.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            pickers[j] = picker;
            addView(picker);
        }

        if (suffix != null) {
            TextView tv = new TextView(context);
            tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setText(suffix);
            addView(tv);
        }
    }

}
