/*
 * Shows an indeterminate spinner in a rounded, translucent dark box, as its own title-less dialog
 * with a transparent window, so only the box is seen over the page. create builds a fresh dialog
 * each time. show and dismiss first check whether it is showing, so repeated calls change nothing.
 * Back cannot close it until setCancellable is given a listener.
 */
package com.eldetra.app.progresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A small progress spinner shown over the page in its own dialog. Back cancels it only once a
 * cancel listener is set.
 */
public class KProgressHUD {

    private final Dialog dialog_;

    private KProgressHUD(Context context) {
        // Sizes are in dp: with density 2.0 the padding is 48 px and the corner radius 20 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);

        GradientDrawable background = new GradientDrawable();
        // ARGB with alpha B0 over black, giving a see-through dark backdrop.
        background.setColor(0xB0000000);
        background.setCornerRadius(10 * density);

        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(background);
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        dialog_ = new Dialog(context);
        dialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_.setContentView(frame);
        Window window = dialog_.getWindow();
        // getWindow can return null, so the transparent background is set only when a window
        // exists.
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_.setCancelable(false);
        dialog_.setCanceledOnTouchOutside(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD show() {
        if (!dialog_.isShowing())
            dialog_.show();
        return this;
    }

    /**
     * Lets back cancel the spinner; the listener is told when it does.
     */
    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        // A null listener turns cancelling off again, as the constructor left it.
        dialog_.setCancelable(listener != null);
        dialog_.setOnCancelListener(listener);
        return this;
    }

    public void dismiss() {
        if (dialog_.isShowing())
            dialog_.dismiss();
    }
}
