/*
 * Shows the recording screen as a full-screen layer. When that screen is dismissed while audio
 * records or plays, it stays reachable through ongoing notifications, and while recording also
 * through a draggable floating icon. Back or a click arriving through the layer's listeners goes
 * to refreshRecordingLayer(), which either minimizes or simply hides. Each notification reposts
 * itself every second on the application handler while its audio is active and the layer is not
 * visible, and cancels itself otherwise. Tapping the icon or calling restore() shows the layer
 * again, removing the icon and, while recording, the recording notification.
 */
package com.selsavan.point.layer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.TopLayerService;
import com.selsavan.point.manager.VoiceManager;
import com.selsavan.point.manager.screen.ScreenManager;
import com.selsavan.point.model.RecordItem;
import com.selsavan.point.shortcut.FloatWindowUtils;
import com.selsavan.point.shortcut.ScreenUtil;
import com.selsavan.point.shortcut.TimeUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.view.RecordingView;
import com.selsavan.point.widget.RippleBackground;
import com.think.touchmaster.white.R;

/**
 * Registers itself as its own back and click listener, so both events come back to this class.
 */
public class RecordingLayer extends FullScreenLayer implements BaseLayer.BackListener, BaseLayer.ClickListener {

    public static RecordingLayer instance;
    /**
     * The floating icon's side length: 80 dp converted to pixels once, when the class loads.
     */
    private static final int iconSize = ScreenUtil.dp2px(80);

    private RecordingView recordingView;
    /**
     * minimizedParams holds the icon window's current position, which the drag listener updates in
     * place. minimized records whether the icon window is currently added.
     */
    private WindowManager.LayoutParams minimizedParams;
    private View minimizedView;
    private RippleBackground rippleView;
    private Context appContext;
    private boolean minimized;

    private RecordingLayer() {
        init();
    }

    /**
     * The first call creates the layer, which builds its view and sizes it to the popup rect.
     * Every later call returns that same layer.
     */
    public static RecordingLayer getInstance() {
        if (instance == null) {
            synchronized (RecordingLayer.class) {
                instance = new RecordingLayer();
            }
        }

        return instance;
    }

    private void init() {
        setBackListener(this);
        setClickListener(this);
        appContext = MyApplication.getInstance();
        recordingView = new RecordingView(appContext);
        View view = recordingView.getView();

        // The layer is sized to the popup rect, not the full display.
        Rect r = ScreenUtil.getPopupRect();
        setSize(r.width(), r.height());
        addView(view);
    }

    /**
     * Posts the ongoing recording notification with the elapsed time in its title, then schedules
     * itself again one second later.
     */
    private void showRecordingNotification() {

        Context context = MyApplication.getInstance();

        NotificationManager mNotifyMgr = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icon_luancher);
        builder.setTicker(context.getString(R.string.notice_recording_tip));
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        RemoteViews contentViews = new RemoteViews(context.getPackageName(), R.layout.notification_recording_layout);
        builder.setContent(contentViews);

        // 标题
        contentViews.setTextViewText(R.id.tv_notice_title, context.getString(R.string.notice_recording_title, TimeUtil.formatDuration(recordingView.getTime())));

        // 停止
        PendingIntent stopRecording = PendingIntent.getBroadcast(context, 0, new Intent("com.evrarel.touchmaster.recording.STOP"), PendingIntent.FLAG_UPDATE_CURRENT);
        // The stop and back-to-main broadcasts both use request code 0 with FLAG_UPDATE_CURRENT.
        // Their different actions keep them separate PendingIntents.
        contentViews.setOnClickPendingIntent(R.id.iv_recording_stop, stopRecording);

        // 回到录音界面
        PendingIntent backIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.evrarel.touchmaster.recording.BACK_MAIN"), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(backIntent);

        // Because the id is fixed, each repost replaces the same notification and refreshes the
        // elapsed time. cancelRecordingNotification() uses the same id.
        mNotifyMgr.notify(65520, builder.build());

        final Handler handler = MyApplication.getInstance().handler;
        // The loop stays alive while recording continues and the layer is not visible. When either
        // condition fails, it cancels the notification and stops rescheduling.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (VoiceManager.getInstance().isRecording() && !isVisible()) {
                    showRecordingNotification();
                } else {
                    cancelRecordingNotification();
                }
            }
        }, 1000);
    }


    /**
     * Does nothing before the first showMinimized(), since the ripple view only exists once the
     * icon has been inflated.
     */
    public void setRippleActive(boolean active) {
        if (rippleView != null) {
            if (active) {
                rippleView.startRipple();
            } else {
                rippleView.stopRipple();
            }
        }
    }

    /**
     * When the screen is unlocked, the window covers the whole display, with the longer side along
     * the width in landscape. When locked, the full-screen base params are used unchanged.
     */
    @Override
    public WindowManager.LayoutParams getLayoutParams() {

        WindowManager.LayoutParams layoutParams;

        if (!ScreenManager.getInstance().isLocked()) {

            layoutParams = FloatWindowUtils.createParams();
            // These flags replace whatever createParams() set, rather than being added to it.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.x = 0;
            layoutParams.y = 0;

            Point point = ScreenUtil.getDisplaySize();
            int displaySmaller = point.x < point.y ? point.x : point.y;
            int displayLarger = point.x < point.y ? point.y : point.x;

            if (ScreenUtil.isLandscape()) {
                layoutParams.width = displayLarger;
                layoutParams.height = displaySmaller;
            } else {
                layoutParams.width = displaySmaller;
                layoutParams.height = displayLarger;
            }
        } else {
            layoutParams = super.getLayoutParams();
        }

        return layoutParams;
    }

    @Override
    public void onBack() {
        refreshRecordingLayer();
    }

    @Override
    public void onClick() {
        refreshRecordingLayer();
    }

    @Override
    public void show() {

        // Cancels the recording notification. The one-second loop also cancels it once isVisible()
        // is true.
        if (VoiceManager.getInstance().isRecording()) {
            getInstance().cancelRecordingNotification();
        }

        if (VoiceManager.getInstance().isRecording()) {
            getInstance().cancelRecordingNotification();
        }
        // The icon is removed before the layer is shown, so the two are never on screen together
        // through this path.
        hideMinimized();
        super.show();

       if (recordingView != null) {
            recordingView.setShown(true);
        }
    }

    @Override
    public void hide() {
        super.hide();
       if (recordingView != null) {
            recordingView.setShown(false);
        }
    }

    protected View createMinimizedView() {

        // The icon view is inflated with a null parent and added later as its own window by
        // showMinimized().
        minimizedView = LayoutInflater.from(appContext).inflate(R.layout.layout_recording_min, null);
        ImageView centerIcon = ViewUtils.findView(minimizedView, R.id.iv_minimize_show);
        TextView tvShow = ViewUtils.findView(minimizedView, R.id.tv_minimize_show);
        rippleView = ViewUtils.findView(minimizedView, R.id.ripple_background);

        minimizedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInstance().restore();
            }
        });

        return minimizedView;
    }

    public void minimize() {

        // Always hides first. A recording gets both the notification and the icon, while playback
        // only gets the playing notification; with neither active, the layer is just hidden.
        hide();

        if (VoiceManager.getInstance().isRecording()) {
            showRecordingNotification();
            showMinimized();
        } else if (VoiceManager.getInstance().isPlaying()) {
            showPlayingNotification();
        }
    }

    public void restore() {
        show();
    }

    public void cancelRecordingNotification() {

        NotificationManager mNotifyMgr = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(65520);
    }

    /**
     * Posts the ongoing playback notification with title, progress, remaining time and a
     * play/pause toggle, then schedules itself again one second later.
     */
    public void showPlayingNotification() {

        Context context = MyApplication.getInstance();

        NotificationManager mNotifyMgr = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icon_luancher);
        builder.setTicker(context.getString(R.string.notice_recording_tip));
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        RemoteViews contentViews = new RemoteViews(context.getPackageName(), R.layout.notification_playing_layout);
        builder.setContent(contentViews);

        // 列表名称
        RecordItem record = VoiceManager.getInstance().getCurrentRecord();
        // Without a current record, the name, progress bar and time fields are left as in the
        // layout.
        if (record != null) {
            contentViews.setTextViewText(R.id.tv_playing_name, record.title);

            // 播放进度，负向播放，剩余时间

            contentViews.setProgressBar(R.id.pb_playing_progress, record.duration, VoiceManager.getInstance().getPlayPosition(), false);
            // The bar's maximum is the record duration, and the text shows what remains. For
            // example, a duration of 60000 at position 15000 shows 45000 formatted by TimeUtil.
            contentViews.setTextViewText(R.id.tv_playing_progress, TimeUtil.formatDuration(record.duration - VoiceManager.getInstance().getPlayPosition()));
        }

        // 关闭
        PendingIntent closeIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.evrarel.touchmaster.playing.CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT);
        contentViews.setOnClickPendingIntent(R.id.iv_playing_close, closeIntent);

        // 播放状态更新
        Intent changeIntent = new Intent("com.evrarel.touchmaster.playing.START_PAUSE");

        // A stop icon shows while playing and a play icon while paused. The same start/pause
        // broadcast is sent in both cases.
        if (VoiceManager.getInstance().isPlaying()) {
            contentViews.setImageViewResource(R.id.iv_playing_start_stop, R.drawable.ic_notice_stop);
        } else {
            contentViews.setImageViewResource(R.id.iv_playing_start_stop, R.drawable.ic_notice_play);
        }

        PendingIntent pauseIntent = PendingIntent.getBroadcast(context, 0, changeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentViews.setOnClickPendingIntent(R.id.iv_playing_start_stop, pauseIntent);

        // 回到录音界面
        PendingIntent backIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.evrarel.touchmaster.recording.BACK_MAIN"), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(backIntent);

        // Uses a separate fixed id from the recording notification, so both can exist at once.
        mNotifyMgr.notify(65521, builder.build());

        final Handler handler = MyApplication.getInstance().handler;
        // Unlike the recording loop, this one keeps running while playback is paused, not only
        // while it plays.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (VoiceManager.getInstance().isPlayingOrPaused() && !isVisible()) {
                    showPlayingNotification();
                } else {
                    cancelPlayingNotification();
                }
            }
        }, 1000);
    }

    public void cancelPlayingNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(65521);
    }

    public void showMinimized() {

        // The icon view and its drag listener are created once and reused by later calls.
        if (minimizedView == null) {
            minimizedView = createMinimizedView();
            minimizedView.setOnTouchListener(new DragTouchListener());
        }

        if (minimizedView != null) {
            minimizedParams = FloatWindowUtils.createParams();
            minimizedParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            minimizedParams.width = iconSize;
            minimizedParams.height = iconSize;
            minimizedParams.x = ScreenUtil.dp2px(20);
            // The icon is placed 20 dp from the left and 20 dp above the display bottom. For
            // example, a 1920 px display with 240 px icons and a 60 px margin gives y = 1920 - 240
            // - 60 = 1620.
            minimizedParams.y = ScreenUtil.getDisplaySize().y - minimizedParams.height - ScreenUtil.dp2px(20);

            // Adds the icon window and starts the ripple if it is not already running.
            // hideMinimized() later removes the window, gated on the minimized flag.
            TopLayerService.getInstance().addView(minimizedView, minimizedParams);
            if (!rippleView.isRippling()) {
                rippleView.startRipple();
            }
        }

        minimized = true;
    }

    public void hideMinimized() {
        // Only removes the window when the minimized flag says it was added, then clears the flag.
        if (minimized) {
            TopLayerService.getInstance().removeView(minimizedView);
            minimized = false;
        }
    }

    /**
     * Collapses the expanded items first. Active recording or playback minimizes; otherwise the
     * layer just hides.
     */
    public void refreshRecordingLayer() {
        recordingView.collapseItems();
        if (VoiceManager.getInstance().isRecording() || VoiceManager.getInstance().isPlaying()) {
            minimize();
        } else {
            getInstance().hide();
        }
    }

    /**
     * Lets the icon window be dragged around and treats a touch that never passes the touch slop
     * as a tap.
     */
    private class DragTouchListener implements View.OnTouchListener {
        private PointF downPoint = new PointF();
        private Point startScreenSize;
        private PointF startPosition = new PointF();
        private int touchSlop;
        private ViewConfiguration viewConfig;
        private boolean moved;

        /**
         * The touch slop comes from the system view configuration, scaled for the display density.
         */
        DragTouchListener() {
            viewConfig = ViewConfiguration.get(appContext);
            touchSlop = viewConfig.getScaledTouchSlop();
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                // Records the finger's raw position and the window's position, so each move is
                // measured from the start of the gesture.
                case MotionEvent.ACTION_DOWN:
                    startScreenSize = ScreenUtil.getDisplaySize();
                    downPoint.set(event.getRawX(), event.getRawY());
                    startPosition.set(minimizedParams.x, minimizedParams.y);
                    moved = false;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Up or cancel without a drag restores the full layer.
                    if (!moved) {
                        RecordingLayer.getInstance().restore();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Once the finger has gone further than the touch slop from the down point,
                    // the gesture counts as a drag until the next down.
                    int distance = (int) Math.hypot(event.getRawX() - downPoint.x, event.getRawY() - downPoint.y);
                    if (distance > touchSlop) {
                        moved = true;
                    }

                    // The window follows the finger offset from its start position. For example, a
                    // start of (60, 1620) with the finger moved by (+100, -50) gives (160, 1570).
                    if (moved) {
                        float offsetX = event.getRawX() - downPoint.x;
                        float offsetY = event.getRawY() - downPoint.y;
                        int newX = (int) (offsetX + startPosition.x);
                        int newY = (int) (offsetY + startPosition.y);

                        // Keeps the icon fully on screen: x within 0 and the real width minus the
                        // icon, y within 0 and the real height minus the status bar and the icon.
                        newX = Math.max(0, newX);
                        newY = Math.max(0, newY);
                        newX = Math.min(newX, ScreenUtil.getRealSize().x - minimizedParams.width);
                        newY = Math.min(newY, ScreenUtil.getRealSize().y - ScreenUtil.getStatusBarHeight() - minimizedParams.height);
                        minimizedParams.x = newX;
                        minimizedParams.y = newY;
                        TopLayerService.getInstance().updateView(minimizedView, minimizedParams);
                    }
                    break;
            }
            // Returning true consumes every event, so taps and drags are handled entirely here.
            return true;
        }
    }
}
