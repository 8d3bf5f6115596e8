/*
 * Shows a modal loading dialog with no title, whose image view draws an animated ProgressDrawable
 * in one color. The drawable is built in onCreate, started in show after the dialog is displayed,
 * and stopped from both the dismiss listener and the cancel listener. Touching outside the dialog
 * does not cancel it.
 */
package com.selsavan.point.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.think.touchmaster.white.R;

public class LoadingDialog extends Dialog {
    private final int state = 0;
    private ImageView loadingImage;
    private com.selsavan.point.widget.ProgressDrawable animation;
    /**
     * A one-entry color scheme handed to the drawable, so the indicator uses a single color.
     */
    private int[] colors = new int[]{0xFF009588};

    public LoadingDialog(Context context) {
        super(context, R.style.DialogLoading);
    }

    private void setAnimating(boolean isAnimating) {
        if (isAnimating) {
            animation.start();
        } else {
            animation.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception while the view is being built is printed and swallowed, so the dialog
        // still opens even if setup stops partway.
        try {
            // Window features must be requested before content is set, which is why these calls
            // come before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_loading);
            loadingImage = (ImageView) findViewById(R.id.loading_dialog);

            animation = new com.selsavan.point.widget.ProgressDrawable(getContext(), loadingImage);
            animation.setBackgroundColor(Color.TRANSPARENT);
            animation.setColorSchemeColors(colors);
            animation.updateSizes(0);

            loadingImage.setImageDrawable(animation);

            setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    setAnimating(false);
                }
            });
            setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    setAnimating(false);
                }
            });

            setCanceledOnTouchOutside(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        // On first display super.show runs onCreate, so the drawable exists before it is started
        // here.
        super.show();
        setAnimating(true);
    }
}
