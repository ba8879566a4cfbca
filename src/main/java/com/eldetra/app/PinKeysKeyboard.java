/*
 * Keypad that fills a list of PinCodeLine rows one after another, with one row active at
 * currentIndex_. Digits go to the active row up to MAX_LENGTH, and the enter key stays disabled
 * until that row holds MIN_LENGTH digits. Pressing enter moves to the next row or, on the last
 * row, calls the listener set with setOnClickListener. Delete erases in the active row and steps
 * back a row when the active row is empty. Touching a row makes it active and moves its cursor to
 * the touch point.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import java.util.List;

public class PinKeysKeyboard extends GridLayout {

    public interface OnClickListener
    {
        void onClick();
    }

    private static final int MIN_LENGTH = 6;
    private static final int MAX_LENGTH = 12;

    private List<PinCodeLine> pinLines_;
    private int              currentIndex_ = -1;
    private OnClickListener  onClick_;

    public PinKeysKeyboard(Context p_context) {
        super(p_context);
    }

    public PinKeysKeyboard(Context p_context, AttributeSet p_attributeSet) {
        super(p_context, p_attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows width at 200:320, so a 320-wide keypad is 200 high and a 640-wide one is
        // 400 high.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 200 / 320, MeasureSpec.getMode(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The list must hold at least one row, since the first row is activated straight away.
     */
    public void init(final List<PinCodeLine> pinLines) {
        pinLines_ = pinLines;

        for (final PinCodeLine pinCodeLine : pinLines_) {
            pinCodeLine.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View p_view, MotionEvent p_motionEvent) {
                    // The previously active row is deactivated first, so only the touched row
                    // shows a cursor.
                    for (int index = 0; index < pinLines_.size(); ++index) {
                        PinCodeLine curPinCodeLine = pinLines.get(index);
                        if (curPinCodeLine != p_view) continue;

                        if (currentIndex_ >= 0)
                            pinLines_.get(currentIndex_).setInactive();
                        curPinCodeLine.setActive();
                        currentIndex_ = index;

                        updateNextButton();
                        break;
                    }
                    int x = (int)p_motionEvent.getX();
                    pinCodeLine.setCursorPositionAtTouchXPoint(x);
                    // Returning false leaves the touch unconsumed, so the row's own touch handling
                    // still runs.
                    return false;
                }
            });
        }
        currentIndex_ = 0;
        pinLines_.get(currentIndex_).setActive();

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
                if (currentIndex_ == -1) return;

                PinCodeLine pinLine = pinLines_.get(currentIndex_);
                if (pinLine.getPin().isEmpty() == false) {
                    pinLine.delNum();
                    updateNextButton();
                    return;
                }
                // On an empty row other than the first, delete only switches rows: the previous
                // row keeps its digits, and setActive places its cursor after them.
                if (currentIndex_ == 0) return;  // nothing to del

                pinLine.setInactive();
                --currentIndex_;
                pinLines_.get(currentIndex_).setActive();

                updateNextButton();
            }
        });
        RelativeLayout nextButton = findViewById(R.id.pin_button_E);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_view) {
                if (currentIndex_ == -1) return;

                // A disabled enter key takes no clicks, so advancing to the next row or finishing
                // needs at least six digits in the active row.
                if (currentIndex_ == pinLines_.size() - 1) {
                    if (onClick_ != null)
                        onClick_.onClick();
                    return;
                }

                pinLines_.get(currentIndex_).setInactive();
                ++currentIndex_;
                pinLines_.get(currentIndex_).setActive();

                updateNextButton();
            }
        });

        updateNextButton();
    }

    public void reset() {
        for (PinCodeLine pinCodeLine : pinLines_) {
            pinCodeLine.reset();
            pinCodeLine.setInactive();
        }
        // Unlike init, reset tolerates an empty list and skips activation.
        if (pinLines_.size() > 0) {
            currentIndex_ = 0;
            pinLines_.get(currentIndex_).setActive();
        }
        updateNextButton();
    }

    /**
     * Stops the blink cycle of every row.
     */
    public void unblink() {
        for (PinCodeLine pinCodeLine : pinLines_)
            pinCodeLine.unblink();
    }

    public void setOnClickListener(OnClickListener p_onclickListener) {
        onClick_ = p_onclickListener;
    }

    private void initNumButton(int p_id, final char p_digit) {
        Button button = findViewById(p_id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p_view) {
                if (currentIndex_ == -1) return;

                PinCodeLine pinLine = pinLines_.get(currentIndex_);
                // A row that already holds 12 digits ignores further presses.
                if (pinLine.getPin().length() >= MAX_LENGTH) return;

                pinLine.addNum(p_digit);
                updateNextButton();
            }
        });
    }

    private void updateNextButton() {
        if (currentIndex_ == -1) {
            findViewById(R.id.pin_button_E).setEnabled(false);
            return;
        }

        PinCodeLine pinLine = pinLines_.get(currentIndex_);
        if (pinLine == null || pinLine.getPin().length() < MIN_LENGTH)
            findViewById(R.id.pin_button_E).setEnabled(false);
        else
            findViewById(R.id.pin_button_E).setEnabled(true);
    }
}
