/*
 * Text line that holds the number typed on the digit pad, capped at validLength digits (4 by
 * default, no cap when zero or less). init() must run before the other methods, since it looks up
 * the EditText they use.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberLine extends LinearLayout {
    EditText txtNumber;

    private int validLength;

    public NumberLine(Context context) {
        super(context);
        this.validLength = 4;
    }
    public NumberLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.validLength = 4;
    }

    public void init() {

        txtNumber = findViewById(R.id.smsNumberEntry);
        txtNumber.setText("");
        // The system keyboard stays hidden on focus, so input comes only from the digit pad, while
        // focus keeps the cursor visible.
        txtNumber.setShowSoftInputOnFocus(false);
        txtNumber.requestFocus();
    }

    public void setValidLength(int validLength) {
        this.validLength = validLength;
    }

    public int getValidLength() {
        return validLength;
    }

    public void addNum(char num) {

        int startSelection = txtNumber.getSelectionStart();
        // getSelectionStart/End return -1 when there is no selection, and clamping to 0 makes the
        // digit go in at the start.
        startSelection = Math.max(startSelection, 0);

        int stopSelection = txtNumber.getSelectionEnd();
        stopSelection = Math.max(stopSelection, 0);

        if(validLength > 0) {
            int textLength = txtNumber.getText().toString().length();
            // Counts the characters left after the selection is replaced. For example, "1234" with
            // 2..3 selected keeps 3, which is under a cap of 4, so the digit replaces the
            // selection; a cursor at the end keeps 4, so the digit is dropped.
            int numOfDigitsRest = textLength - stopSelection;
            numOfDigitsRest += startSelection;
            if (numOfDigitsRest >= validLength) {
                return;
            }
        }

        txtNumber.getText().replace(
                Math.min(startSelection, stopSelection),
                Math.max(startSelection, stopSelection),
                        "" + num, 0, 1);
    }

    public void delNum() {
        if( txtNumber.getText().toString().isEmpty() == true) {
            return;
        }

        int startSelection = txtNumber.getSelectionStart();
        startSelection = Math.max(startSelection, 0);

        int stopSelection = txtNumber.getSelectionEnd();
        stopSelection = Math.max(stopSelection, 0);

        // A bare cursor deletes the character before it, or nothing at position 0; a selection is
        // deleted as a whole.
        if(startSelection == stopSelection) {
            if(startSelection > 0) {
                startSelection--;  // delete before cursor position
            }
        }

        txtNumber.getText().delete(
                Math.min(startSelection, stopSelection),
                Math.max(startSelection, stopSelection)
        );
    }

    public String getNumber() {
        return  txtNumber.getText().toString();
    }
}
