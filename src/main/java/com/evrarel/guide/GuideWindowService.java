package com.evrarel.guide;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import com.evrarel.permission.PermissionHelper;

/**
 * Base service class for displaying a guide window as a system overlay.
 * <p>
 * This service manages a system overlay window that presents instructional content to users.
 * The window automatically dismisses after a configurable delay or when the user taps it.
 * </p>
 */
public abstract class GuideWindowService extends Service implements ViewPropertyAnimatorListener, View.OnClickListener, View.OnKeyListener {
    
    /** Whether the toast window type should be used (API level above 19) */
    private static final boolean useNewOverlayType = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;

    /** The inflated guide view container */
    private View guideView;
    
    /** WindowManager for adding/removing the overlay */
    private WindowManager windowManager;
    
    /** Layout parameters for the overlay window */
    private WindowManager.LayoutParams layoutParams;
    
    /** Handler for managing view display and dismissal */
    private Handler handler;

    /** Broadcast action to trigger guide window removal */
    private static final String ACTION_REMOVE_GUIDE_WINDOW = "com.evrarel.ACTION_REMOVE_GUIDE_WINDOW";

    /**
     * Broadcast receiver that handles dismissal requests
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored, and so is a request while the view was never added or has
            // already been removed, so no fade-out starts on a detached view.
            if (!ACTION_REMOVE_GUIDE_WINDOW.equals(intent.getAction())) return;
            if (guideView == null || guideView.getParent() == null) return;

            // The pending timed dismiss is dropped first so only one fade-out runs for this
            // request.
            handler.removeMessages(MSG_DISMISS);
            handler.sendEmptyMessage(MSG_DISMISS);
        }
    };

    /** Message code to display the guide view */
    private static final int MSG_DISPLAY = 0x101;
    
    /** Message code to dismiss the guide view */
    private static final int MSG_DISMISS = 0x100;

    /**
     * Finds a child view of the guide view by its resource ID.
     *
     * @param resId Resource ID of the view to find
     * @return The View with the given ID, or null if not found
     */
    public View findChildView(int resId) {
        return guideView.findViewById(resId);
    }

    /**
     * Constructor that initializes the handler for managing guide window display and dismissal.
     * <p>
     * The handler processes two message types:
     * <ul>
     * <li>{@link #MSG_DISPLAY} - Adds the guide view to the window with a fade-in animation</li>
     * <li>{@link #MSG_DISMISS} - Fades out the guide view, then removes it from the window</li>
     * </ul>
     * </p>
     */
    public GuideWindowService() {
        super();
        // A Handler built without a Looper binds to the constructing thread's looper, so display
        // and dismiss run on the thread that creates the service.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                default:
                    break;
                case MSG_DISPLAY: { // Add the guide view to the window manager
                    // A start while the guide shows keeps its window (adding it again throws) and
                    // restarts its time.
                    handler.removeMessages(MSG_DISMISS);
                    if (guideView.getParent() == null) {
                        windowManager.addView(guideView, layoutParams);
                    }

                    // The subclass layout must contain a view with android.R.id.content, since
                    // both fades animate that child rather than the window root.
                    View mainView = guideView.findViewById(android.R.id.content);
                    // Animate the view from transparent to opaque
                    ViewCompat.setAlpha(mainView, 0);

                    // Clearing the listener matters because a previous fade-out on the same view
                    // set it to this service, and its end would remove the window and stop the
                    // service.
                    ViewCompat.animate(mainView).setListener(null).alpha(1.0f)
                            .setDuration(OPEN_DURATION).start();

                    // Schedule automatic dismissal based on the subclass-defined delay
                    int delay = getDisplayDelay();
                    // A delay of zero or less leaves the guide up until a tap, Back or the remove
                    // broadcast.
                    if (delay > 0) {
                        Message message = Message.obtain(handler, MSG_DISMISS);
                        handler.sendMessageDelayed(message, delay);
                    }

                    break;
                }
                case MSG_DISMISS: { // Animate the view from opaque to transparent, then cleanup
                    View mainView = guideView.findViewById(android.R.id.content);
                    // Ending with this service as listener makes onAnimationEnd remove the window
                    // and stop the service.
                    ViewCompat.animate(mainView).alpha(0.0f)
                            .setDuration(CLOSE_DURATION).setListener(GuideWindowService.this).start();
                    break;
                }
                }
            }
        };
    }

    /**
     * Creates and inflates the layout for the guide window.
     * <p>
     * This method must be implemented by subclasses to provide the specific UI content
     * that will be displayed in the guide window.
     * </p>
     *
     * @param inflater LayoutInflater for inflating XML layouts
     * @param intent The intent that started this service (may contain data needed to build the view)
     * @return The inflated View to display as the guide window
     */
    public abstract View createGuideView(LayoutInflater inflater, Intent intent);

    /**
     * Displays the guide window as a system overlay.
     * <p>
     * This method lazily initializes the window manager, layout parameters, and guide view on
     * first call. Subsequent calls reuse the existing view and just trigger the display animation.
     * </p>
     */
    protected void showGuide(Intent intent) {
        // A null window manager marks the first call, so the layout params and the view are built
        // once per service instance.
        if (windowManager == null) {
            windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

            layoutParams = new WindowManager.LayoutParams();
            // The window type is fixed once per process by the static flag, with TYPE_TOAST above
            // API 19 and TYPE_SYSTEM_ALERT otherwise.
            layoutParams.type = useNewOverlayType ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // FLAG_NOT_FOCUSABLE is left out so the window can take key focus for Back.
            // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // A translucent format lets the alpha fade show what lies beneath.
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;

            LayoutInflater inflater = LayoutInflater.from(this);
            guideView = createGuideView(inflater, intent);
            guideView.setOnClickListener(this);
            // Focus in touch mode plus requestFocus is what lets key events, including Back, reach
            // onKey.
            guideView.setFocusableInTouchMode(true);
            guideView.setFocusable(true);
            guideView.requestFocus();
            guideView.setOnKeyListener(this);
        }

        // Posting rather than adding directly defers the add until after the current call returns.
        handler.sendEmptyMessage(MSG_DISPLAY);

    }

    /**
     * Called after the guide has been shown, to fill the guide view from the intent; the view
     * that showGuide configured stays the guide view.
     * @param intent Intent passed to the {@link android.app.Service#onStart} call
     * @return the filled view
     */
    public abstract View buildGuideView(Intent intent);

    public void onAnimationCancel(View view) {
    }

    public void onAnimationEnd(View view) {
        // Removing a view that is not attached would throw. stopSelf still runs either way, so the
        // service ends.
        if (guideView.getParent() != null) {
            windowManager.removeView(guideView);
        }
        stopSelf();
    }

    public void onAnimationStart(View view) {
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles click events on the guide view.
     * <p>
     * When the guide view is clicked, dismiss it by sending a MSG_DISMISS message.
     * This allows users to dismiss the guide by tapping it.
     * </p>
     *
     * @param view The view that was clicked
     */
    public void onClick(View view) {
        // Only a tap on the root view dismisses. Clicks from child views with their own listeners
        // never arrive here.
        if (view == guideView) { // DISMISS
            // Remove any pending dismiss messages to avoid duplicates
            handler.removeMessages(MSG_DISMISS);

            // Immediately send a dismiss message to hide the view
            Message message = Message.obtain(handler, MSG_DISMISS);
            handler.sendMessage(message);
        }
    }

    public void onCreate() {
        super.onCreate();

        // The theme is set before any inflation so AppCompat-styled views in the guide layout
        // resolve their attributes from this context.
        setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        // Registered here and unregistered in onDestroy, so the pair must stay in these two
        // callbacks.
        registerReceiver(dismissReceiver, new IntentFilter(ACTION_REMOVE_GUIDE_WINDOW));
    }

    public void onDestroy() {
        super.onDestroy();
        // Dropping every pending message keeps a delayed display or dismiss from running after the
        // service is destroyed.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(dismissReceiver);
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = true;
        // Only the first, non-repeated Back key-up is consumed. Every other key event returns
        // false and passes on.
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            PermissionHelper.removeGuideWindow(this);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Returns the delay in milliseconds before the guide window automatically dismisses.
     *
     * @return Delay in milliseconds; zero or less disables automatic dismissal
     */
    public abstract int getDisplayDelay();

    /**
     * The default onStartCommand calls this method, so every start request lands here.
     */
    @Override
    @Deprecated
	public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            showGuide(intent);
            buildGuideView(intent);
        } catch (Exception ignore) {
            ignore.printStackTrace();
            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            stopSelf(startId);
        }
    }

    /** Fade out animation duration in milliseconds */
    private static final long CLOSE_DURATION = 300L;
    
    /** Fade in animation duration in milliseconds */
    private static final long OPEN_DURATION = 300L;
}
