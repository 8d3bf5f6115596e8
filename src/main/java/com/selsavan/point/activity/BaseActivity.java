package com.selsavan.point.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.selsavan.point.loading.LoadingDialog;
import com.selsavan.point.shortcut.ViewUtils;
import com.think.touchmaster.white.R;

/**
 * The app's screens: the title bar they share (tv_title, iv_back goes back) and a loading dialog.
 */
public class BaseActivity extends AppCompatActivity {
    private LoadingDialog loadingDialog;

    public void initTitle(int titleId) {
        setTitleText(titleId);
    }

    public void setTitleText(int titleId) {
        TextView title = ViewUtils.findView(this, R.id.tv_title);
        title.setText(titleId);
        View back = ViewUtils.findView(this, R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void initBaseViews() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
    }

    public void setLoading(boolean loading) {
        initBaseViews();
        if (loading) {
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }
}
