/*
 * Numeric keypad that edits a PhoneNumberLine. Digit keys insert at the line's cursor, the delete
 * key removes a digit, and the enter key forwards to the listener set with setOnClickListener.
 * init must run after the layout holding the pin_button views has been inflated. Every digit and
 * delete press refreshes the enter key, so it stays disabled while the number is empty.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

public class PhoneKeysKeyboard extends GridLayout {
    private OnClickListener   onClick_;
    private PhoneNumberLine   phoneLine_;

    public interface OnClickListener
    {
        void onClick();
    }

    public PhoneKeysKeyboard(Context p_context) {
        super(p_context);
    }

    public PhoneKeysKeyboard(Context p_context, AttributeSet p_attributeSet) {
        super(p_context, p_attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows width at 259:320, so a 320-pixel-wide keypad is 259 high and a 640-wide
        // one is 518 high; the width's measure mode is reused.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 259 / 320, MeasureSpec.getMode(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void init(PhoneNumberLine p_phoneLine) {
        phoneLine_ = p_phoneLine;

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

        RelativeLayout delButton = findViewById(R.id.pin_button_B);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_view) {
                // Delete on an empty number returns before touching the line, so the enter key
                // keeps its current state.
                if (phoneLine_ == null) return;
                if (phoneLine_.getPhoneNumber().isEmpty()) return;
                phoneLine_.delNum();
                updateNextButton();
            }
        });
        RelativeLayout nextButton = findViewById(R.id.pin_button_E);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_view) {

                // Enter reaches the listener only when both the prefix and the number are
                // non-empty.
                if (phoneLine_.getPhonePrefix().isEmpty())
                    return;
                if (phoneLine_ == null || phoneLine_.getPhoneNumber().isEmpty())
                    return;
                if (onClick_ != null)
                    onClick_.onClick();
            }
        });

        // Sets the enter key's starting state from whatever number the line already holds.
        updateNextButton();
    }

    public void setOnClickListener(OnClickListener p_onclickListener) {
        onClick_ = p_onclickListener;
    }

    private void initNumButton(int p_id, final char p_digit) {
        Button button = findViewById(p_id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_view) {
                if (phoneLine_ != null)
                    phoneLine_.addNum(p_digit);
                updateNextButton();
            }
        });
    }

    private void updateNextButton() {
        if (phoneLine_ == null || phoneLine_.getPhoneNumber().isEmpty())
            findViewById(R.id.pin_button_E).setEnabled(false);
        else
            findViewById(R.id.pin_button_E).setEnabled(true);
    }
}
