/*
 * A row that shows a masked PIN as identical dot views plus a blinking cursor view, with a hint
 * that shows the enum's title while the PIN is empty. The real digits live in pin_, and symbols_
 * holds one dot per digit, so its size tracks pin_'s length. A cursorPos of -1 means the line is
 * inactive: the cursor is hidden and addNum does nothing. setActive puts the cursor after the last
 * digit. A keypad drives the row through addNum, delNum, setActive and setInactive.
 */
package com.eldetra.app;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PinCodeLine extends LinearLayout {

    public enum PinCodeLineType {
        CHOOSE(R.string.pin_line_choose),
        VERIFY(R.string.pin_line_verify),
        CURRENT(R.string.pin_line_current),
        NEW(R.string.pin_line_new),
        ENTER(R.string.pin_line_enter);

        private int titleResId_;
        PinCodeLineType(int p_titleResId) {
            titleResId_ = p_titleResId;
        }
        public int getTitleResId() {
            return titleResId_;
        }
    }

    private LayoutInflater inflater_;
    TextView hint;
    View cursorView;
    private int cursorPos = -1;
    private boolean stopBlink = false;

    private ArrayList<View> symbols_ = new ArrayList<>();
    private String pin_ = "";

    public PinCodeLine(Context p_context) {
        super(p_context);
    }

    public PinCodeLine(Context p_context, AttributeSet p_attributeSet) {
        super(p_context, p_attributeSet);
    }

    public void init(PinCodeLineType p_type, LayoutInflater p_inflater) {
        inflater_ = p_inflater;

        hint = findViewById(R.id.pinEntryHint);
        hint.setText(p_type.getTitleResId());
        cursorView = findViewById(R.id.cursorView);

        removeView(findViewById(R.id.pinEntryPointTest0));
        removeView(findViewById(R.id.pinEntryPointTest1));

        updateHint();
        updateCursor();
        blink();
    }

    public void unblink() {
        stopBlink = true;
    }

    /**
     * Each cycle starts a thread that sleeps 500 ms and then posts a visibility toggle to a
     * handler created on the calling thread; the toggle calls blink again. The chain ends once
     * unblink sets stopBlink, and nothing clears that flag. A cursor that an inactive line has set
     * to GONE is left untouched.
     */
    private void blink() {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (stopBlink) return;

                try {
                    Thread.sleep(500);
                }
                catch (Exception p_e) {}
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cursorView.getVisibility() == View.INVISIBLE)
                            cursorView.setVisibility(View.VISIBLE);
                        else if (cursorView.getVisibility() == View.VISIBLE)
                            cursorView.setVisibility(View.INVISIBLE);
                        blink();
                    }
                });
            }
        });
        thread.start();
    }

    private void updateCursor() {
        if (cursorPos == -1) {
            cursorView.setVisibility(View.GONE);
            return;
        }
        else
            cursorView.setVisibility(View.VISIBLE);
        // Re-adding the cursor moves it among the children: position 0 puts it first, and any
        // other position p puts it at child index p + 1, so position 2 makes it the fourth child.
        removeView(cursorView);
        if (cursorPos == 0)
            addView(cursorView, 0);
        else
            addView(cursorView, cursorPos + 1);
    }

    public void setActive() {
        setBackground(getResources().getDrawable(R.drawable.custom_edittext_bg));
        hint.setTextColor(getResources().getColor(R.color.edittext_color));
        cursorPos = pin_.length();
        updateCursor();
    }

    public void setInactive() {
        setBackground(getResources().getDrawable(R.drawable.custom_edittext_disabled_bg));
        hint.setTextColor(getResources().getColor(R.color.edittext_inactive_color));
        cursorPos = -1;
        updateCursor();
    }

    public void addNum(char p_digit) {
        if (cursorPos == -1) return;

        // The digit is inserted at the cursor in pin_, but its dot is appended at the end, which
        // is enough because all dots look the same.
        pin_ = pin_.substring(0, cursorPos) + String.valueOf(p_digit) + pin_.substring(cursorPos);
        ++cursorPos;
        View symbolView = inflater_.inflate(R.layout.pin_point_set, null);
        symbols_.add(symbolView);
        addView(symbolView);
        updateHint();
        updateCursor();
    }

    public void delNum() {
        if (cursorPos <= 0) return;
        if (pin_.isEmpty()) return;
        // Removes the last dot view and the character before the cursor in pin_: "1234" with the
        // cursor at 2 becomes "134".
        removeView(symbols_.get(symbols_.size() - 1));
        symbols_.remove(symbols_.size() - 1);
        pin_ = pin_.substring(0, cursorPos - 1) + pin_.substring(cursorPos);
        --cursorPos;
        updateHint();
        updateCursor();
    }

    public void reset() {
        pin_ = "";
        // A reset line is also inactive, so setActive must be called before it accepts digits
        // again.
        cursorPos = -1;
        for (View symbolView : symbols_)
            removeView(symbolView);
        symbols_.clear();
        updateHint();
        updateCursor();
    }

    public String getPin() {
        return pin_;
    }

    public void setCursorPositionAtTouchXPoint(int p_x) {
        // The cursor moves past each dot whose horizontal midpoint lies left of x and stops at the
        // first dot that does not: dots at left 0, 20 and 40 with width 20 and x = 35 give
        // position 2.
        cursorPos = 0;
        for (int index = 0; index < symbols_.size(); ++index) {
            View symbolView = symbols_.get(index);
            if (p_x < symbolView.getLeft() + symbolView.getWidth() / 2) break;
            cursorPos = index + 1;
        }
        updateCursor();
    }

    private void updateHint() {
        TextView hint = findViewById(R.id.pinEntryHint);
        hint.setVisibility(pin_.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
