/*
 * A LinearLayout that adds one inflated my_info_email row per string in the list and sets each
 * row's text view to that string.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyInfoEmailList extends LinearLayout {
    public MyInfoEmailList(Context context) {
        super(context);
    }

    public MyInfoEmailList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rows are appended without clearing existing children, so calling init twice shows every
     * address twice; an empty list adds nothing.
     */
    public void init(CoreInterface ci, ArrayList<String> list, LayoutInflater inflater) {


        for(String email : list) {
            // The row is inflated with a null parent, so its layout params are set explicitly
            // before it is added.
            View view = inflater.inflate(R.layout.my_info_email, null);
            LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            TextView text = (TextView) view.findViewById(R.id.emailTextView);
            text.setText(email);

            addView(view);
        }
    }
}
