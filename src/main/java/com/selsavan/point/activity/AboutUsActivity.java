/*
 * Shows the About screen, with a back arrow, a website line, an email line and three social icons,
 * and hands each tap to a ShareUtil call. Every tap except the back arrow goes through the single
 * onClick switch, keyed by view id.
 */
package com.selsavan.point.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.ShareUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.think.touchmaster.white.R;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        bindViews();

        initTitle(R.string.about_us);
    }

    /**
     * Looks up each view once and wires it. Only the back arrow and the two text lines get a press
     * effect; the social icons do not.
     */
    private void bindViews() {
        ImageView iv_back = ViewUtils.findView(this, R.id.iv_back);
        PressFeedback.setImagePressEffect(iv_back);
        // The back arrow has its own listener, so onClick below never sees its id.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tv_domo_web_url = ViewUtils.findView(this, R.id.tv_domo_web_url);
        tv_domo_web_url.setOnClickListener(this);
        PressFeedback.setPressEffect(tv_domo_web_url);

        TextView tv_domo_email = ViewUtils.findView(this, R.id.tv_domo_email);
        tv_domo_email.setOnClickListener(this);
        PressFeedback.setPressEffect(tv_domo_email);

        ImageView iv_support_faceboock = ViewUtils.findView(this, R.id.iv_support_faceboock);
        iv_support_faceboock.setOnClickListener(this);

        ImageView iv_support_google = ViewUtils.findView(this, R.id.iv_support_google);
        iv_support_google.setOnClickListener(this);

        ImageView iv_support_twitter = ViewUtils.findView(this, R.id.iv_support_twitter);
        iv_support_twitter.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // An id with no case falls through the switch, and the tap does nothing.
        switch (v.getId()) {
            case R.id.tv_domo_web_url:
                // Website and email open 500 ms after the tap, posted on the application-wide
                // handler, while the social icons below open at once.
                MyApplication.getInstance().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ShareUtil.openWebsite();
                    }
                }, 500);
                break;


            case R.id.tv_domo_email:
                MyApplication.getInstance().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ShareUtil.sendEmail();
                    }
                }, 500);
                break;


            case R.id.iv_support_faceboock:
                ShareUtil.openFacebook();
                break;

            case R.id.iv_support_google:
                ShareUtil.openGooglePlus();
                break;

            case R.id.iv_support_twitter:
                ShareUtil.openTwitter();
                break;

        }
    }
}
