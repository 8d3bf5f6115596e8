package com.evrarel.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrarel.common.R;

/**
 * A message dialog with a title, a message or a view of the caller's, and up to two buttons; a
 * button dismisses the dialog, then runs its listener. Built from an Activity it is an ordinary
 * dialog; built from a View or another Context it is a window over other apps, whose params the
 * caller may read and set before or after show.
 */
public class DialogBuilder {
    private final Context context;
    private final int themeRes;
    private final boolean overlay;
    private final View panel;
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout customFrame;
    private final Button positiveButton;
    private final Button negativeButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside;
    private PopupWindow.OnDismissListener dismissListener;
    private WindowManager.LayoutParams windowParams;
    private FrameLayout overlayRoot;
    private Dialog dialog;
    private boolean showing;

    public DialogBuilder(Context context) {
        this(context, R.style.CommonDialog);
    }

    public DialogBuilder(Context context, int themeRes) {
        this(context, themeRes, !(context instanceof Activity));
    }

    public DialogBuilder(View view) {
        this(view.getContext(), R.style.CommonDialog, true);
    }

    private DialogBuilder(Context context, int themeRes, boolean overlay) {
        this.context = context;
        this.themeRes = themeRes;
        this.overlay = overlay;
        panel = LayoutInflater.from(context).inflate(R.layout.common_dialog, null);
        titleView = (TextView) panel.findViewById(R.id.dialog_title);
        messageView = (TextView) panel.findViewById(R.id.dialog_message);
        customFrame = (FrameLayout) panel.findViewById(R.id.dialog_custom);
        positiveButton = (Button) panel.findViewById(R.id.dialog_positive);
        negativeButton = (Button) panel.findViewById(R.id.dialog_negative);
        if (overlay) {
            // TYPE_TOAST needs no permission above KitKat; callers may retype the window.
            int type = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.TYPE_TOAST
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, type,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        }
    }

    public Context getContext() {
        return context;
    }

    public DialogBuilder setTitle(int titleId) {
        titleView.setText(titleId);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setMessage(int messageId) {
        return setMessage(context.getText(messageId));
    }

    public DialogBuilder setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setPositiveButton(int textId, View.OnClickListener listener) {
        return setButton(positiveButton, textId, listener);
    }

    public DialogBuilder setNegativeButton(int textId, View.OnClickListener listener) {
        return setButton(negativeButton, textId, listener);
    }

    private DialogBuilder setButton(Button button, int textId, final View.OnClickListener listener) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }

    /**
     * Shows the view in place of the message; alone drops the frame's padding around it.
     */
    public DialogBuilder setView(View view, boolean alone) {
        customFrame.addView(view);
        customFrame.setVisibility(View.VISIBLE);
        if (alone) {
            panel.setPadding(0, 0, 0, 0);
        }
        return this;
    }

    public DialogBuilder setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return windowParams;
    }

    /**
     * A window that is already shown is added again, since its type can't change in place.
     */
    public void setWindowParams(WindowManager.LayoutParams params) {
        windowParams = params;
        if (showing && overlayRoot != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(overlayRoot);
            wm.addView(overlayRoot, windowParams);
        }
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return getWindowParams();
    }

    public void setLayoutParams(WindowManager.LayoutParams params) {
        setWindowParams(params);
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        if (showing) {
            return;
        }
        showing = true;
        if (overlay) {
            showOverlay();
        } else {
            dialog = new Dialog(context, themeRes);
            dialog.setContentView(panel);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    onDismissed();
                }
            });
            dialog.show();
        }
    }

    private void showOverlay() {
        overlayRoot = new FrameLayout(context);
        overlayRoot.setBackgroundColor(0x66000000);
        overlayRoot.setFocusableInTouchMode(true);
        overlayRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canceledOnTouchOutside) {
                    dismiss();
                }
            }
        });
        overlayRoot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && cancelable) {
                    dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        panel.setClickable(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        int margin = (int) (24 * context.getResources().getDisplayMetrics().density);
        lp.setMargins(margin, 0, margin, 0);
        overlayRoot.addView(panel, lp);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(overlayRoot, windowParams);
        overlayRoot.requestFocus();
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(overlayRoot);
            overlayRoot.removeView(panel);
            onDismissed();
        }
    }

    public void dismissDelayed(long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delayMillis);
    }

    private void onDismissed() {
        showing = false;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
