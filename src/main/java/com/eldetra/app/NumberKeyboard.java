/*
 * On-screen digit pad that edits a NumberLine: digit keys insert at the cursor, the B key deletes,
 * and the E key runs the listener set with setOnClickListener. init() must be called with the
 * NumberLine once the key views exist. After each edit the E key is enabled only when the number
 * is acceptable for the line's valid length.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

public class NumberKeyboard extends  GridLayout {
    public NumberKeyboard(Context context) {
        super(context);
    }

    public NumberKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the E key is pressed while the number is not empty.
     */
    public interface OnClickListener {
        void onClick();
    }

    private NumberLine numberLine_;
    private OnClickListener onClick_;

    @Override
    protected void onMeasure(int widthMeasureSpecs, int heightMeasureSpecs) {
        int newHeightMeasureSpecs;
        // Height is derived from the width at a ratio of 259/320: a width of 1080 px gives
        // 1080*259/320 = 874 px after integer division, and the width's measure mode is reused.
        newHeightMeasureSpecs  = MeasureSpec.getSize(widthMeasureSpecs) * 259 / 320; // hack, keep keyboard proportional
        newHeightMeasureSpecs = MeasureSpec.makeMeasureSpec( newHeightMeasureSpecs, MeasureSpec.getMode(widthMeasureSpecs));
        super.onMeasure( widthMeasureSpecs, newHeightMeasureSpecs );
    }

    public void init(NumberLine numberLine) {
        numberLine_ = numberLine;

        initNumButton(R.id.pin_button_0, '0');
        initNumButton(R.id.pin_button_1, '1');
        initNumButton(R.id.pin_button_2, '2');
        initNumButton(R.id.pin_button_3, '3');
        initNumButton(R.id.pin_button_4, '4');
        initNumButton(R.id.pin_button_5, '5');
        initNumButton(R.id.pin_button_6, '6');
        initNumButton(R.id.pin_button_7, '7');
        initNumButton(R.id.pin_button_8, '8');
        initNumButton(R.id.pin_button_9, '9');

        // B and E are RelativeLayouts rather than Buttons; B does nothing when the number is
        // empty.
        RelativeLayout relativeLayout = findViewById(R.id.pin_button_B);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(numberLine_ == null) {
                    return;
                }
                if(numberLine_.getNumber().isEmpty() == true) {
                    return;
                }
                numberLine_.delNum();
                updateNextButton();
            }
        });

        relativeLayout = findViewById(R.id.pin_button_E);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(numberLine_ == null) {
                    return;
                }

                if(numberLine_.getNumber().isEmpty() == true) {
                    return;
                }
                if(onClick_ != null) {
                    onClick_.onClick();
                }
            }
        });
        updateNextButton();
    }

    /**
     * Overloads View.setOnClickListener with this class's interface, so the view's own click
     * handling is not replaced; the stored listener is called only by the E key.
     */
    public void setOnClickListener(OnClickListener  onClick) {
        onClick_ = onClick;
    }

    private void initNumButton(int buttonId, char num) {
        Button button = findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(numberLine_ != null) {
                    numberLine_.addNum(num);
                }
                updateNextButton();
            }
        });
    }

    /**
     * Reads numberLine_ without a null check, so init() must already have set a line. With a
     * positive valid length, E is enabled only at exactly that length (for example 4 digits under
     * the default); with zero or less, any non-empty number enables it.
     */
    private void updateNextButton() {
        int validLength = numberLine_.getValidLength();

        if (validLength > 0) {
            if (numberLine_.getNumber().length() == validLength) {
                findViewById(R.id.pin_button_E).setEnabled(true);
            }
            else {
                findViewById(R.id.pin_button_E).setEnabled(false);
            }
        } else {
            if (numberLine_.getNumber().isEmpty()) {
                findViewById(R.id.pin_button_E).setEnabled(false);
            } else {
                findViewById(R.id.pin_button_E).setEnabled(true);
            }
        }
    }
}
