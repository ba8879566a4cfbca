/*
 * Fills a LinearLayout with one inflated row per email address, each showing the address with a
 * delete button that hands that same address to the caller's listener.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EmailList extends LinearLayout {
    public interface OnClickDeleteEmailListener {
        void onClickDeleteEmail(String email);
    }

    public EmailList(Context context) {
        super(context);
    }

    public EmailList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rows are appended without clearing old ones; a duplicate address gets its own row, and both
     * rows report the same string on delete because the listener gets the text, not a position.
     */
    public void init(ArrayList<String> emails, LayoutInflater inflater, OnClickDeleteEmailListener listener)
    {
        for(final String email:emails)
        {
            View emailView = inflater.inflate(R.layout.settings_email,null);
            emailView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView emailTextView = emailView.findViewById(R.id.emailTextView);
            emailTextView.setText(email);

            emailView.findViewById(R.id.emailDelete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClickDeleteEmail(email);
                }
            });

            addView(emailView);
        }
    }
}
