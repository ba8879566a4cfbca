/*
 * Phone entry row that pairs a prefix label with a number field. The number is edited only through
 * addNum and delNum, which respect the field's cursor and selection. init must be called before
 * any other method, because it looks up both views.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PhoneNumberLine extends LinearLayout {
    TextView txtPhonePrefix;
    EditText txtPhoneNumber;

    public PhoneNumberLine(Context p_context) {
        super(p_context);
    }

    public PhoneNumberLine(Context p_context, AttributeSet p_attributeSet) {
        super(p_context, p_attributeSet);
    }

    public void init() {
        txtPhonePrefix = findViewById(R.id.phonePrefixEntry);

        txtPhoneNumber = findViewById(R.id.phoneNumberEntry);
        txtPhoneNumber.setText("");
        // Stops the system keyboard from appearing, so the app's own keypad is the only input.
        txtPhoneNumber.setShowSoftInputOnFocus(false);
        txtPhoneNumber.requestFocus();
    }

    public void addNum(char p_digit) {
        // Negative selection offsets are clamped to 0, and min/max handles a backwards selection:
        // with "12345" selected from 3 back to 1, typing 9 gives "1945".
        int cursorStartAt = Math.max(txtPhoneNumber.getSelectionStart(), 0);
        int cursorEndAt = Math.max(txtPhoneNumber.getSelectionEnd(), 0);
        txtPhoneNumber.getText().replace(Math.min(cursorStartAt, cursorEndAt), Math.max(cursorStartAt, cursorEndAt), String.valueOf(p_digit),
                0, 1);
    }

    public void delNum() {
        String text = txtPhoneNumber.getText().toString();
        if (text.isEmpty()) return;

        int cursorStartAt = Math.max(txtPhoneNumber.getSelectionStart(), 0);
        int cursorEndAt = Math.max(txtPhoneNumber.getSelectionEnd(), 0);
        // With no selection, the digit before the cursor is removed: cursor 3 in "123" leaves
        // "12". At position 0 nothing is deleted.
        if ((cursorStartAt == cursorEndAt) && (cursorStartAt > 0))
            --cursorStartAt;
        txtPhoneNumber.getText().delete(Math.min(cursorStartAt, cursorEndAt), Math.max(cursorStartAt, cursorEndAt));
    }

    public String getPhonePrefix() {
        return txtPhonePrefix.getText().toString();
    }

    public void setPhonePrefix(String p_phonePrefix) {
        txtPhonePrefix.setText(p_phonePrefix);
    }

    public String getPhoneNumber() {
        return txtPhoneNumber.getText().toString();
    }

    public void setPhoneNumber(String p_phoneNumber) {
        txtPhoneNumber.setText(p_phoneNumber);
    }

    public String getFullPhoneNumber() {
        return txtPhonePrefix.getText().toString() + " " + txtPhoneNumber.getText().toString();
    }
}
