/*
 * Layout that plays a bar animation while work is in progress. When told the work finished, it
 * hides the bar and shows a success message with a check image. init must run after the child
 * views exist and before start or stop, since both use the fields it sets.
 */
package com.eldetra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NFCReadingAnimView extends LinearLayout {
    LinearLayout barLayout;
    TextView txtGuide;
    ImageView imgCheck;
    Animation loadingAnim;

    public NFCReadingAnimView(Context context) {
        super(context);
    }

    public NFCReadingAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The children are looked up by id, so these fields are null if init runs before the children
     * are inflated.
     */
    public void init() {
        barLayout = (LinearLayout) findViewById(R.id.bar);
        txtGuide = (TextView) findViewById(R.id.txtGuide);
        imgCheck = (ImageView) findViewById(R.id.imgCheck);

        loadingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.swipe_anim);
        loadingAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The bar hides itself once the animation finishes.
                barLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
    }

    public void start() {
        barLayout.setVisibility(View.VISIBLE);

        barLayout.startAnimation(loadingAnim);
    }

    /**
     * The bar is hidden and the animation cancelled whatever done is. Only done true changes the
     * guide text and shows the check image, and nothing here resets them afterwards.
     */
    public void stop(boolean done) {
        barLayout.setVisibility(View.GONE);

        loadingAnim.cancel();

        if(done == true) {
            txtGuide.setText("Data successfully\nimported");
            imgCheck.setVisibility(View.VISIBLE);
        }
    }

}
