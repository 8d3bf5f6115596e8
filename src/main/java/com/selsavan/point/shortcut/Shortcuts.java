/*
 * Static entry points for the floating-dot shortcut actions: system navigation, screenshots,
 * status bar control, text editing on an EditText, launching matched system apps and web search.
 * All of them work through the MyApplication instance. Actions that need a runtime permission go
 * through PermissionManager and act inside its callback only when the result is true. Those that
 * need the accessibility service check AccessibilityChecker first and then send a global action
 * through NotificationMonkey. Permission and tip dialogs are anchored to the floating dot's view
 * and get their window type from FloatWindowUtils.applyDefaultType.
 */
package com.selsavan.point.shortcut;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;

import com.selsavan.point.MainActivity;
import com.selsavan.point.MyApplication;
import com.selsavan.point.NotificationMonkey;
import com.selsavan.point.activity.ScreenshotActivity;
import com.selsavan.point.activity.ThemeListActivity;
import com.selsavan.point.layer.CameraMirrorLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.MemoryCleanLayer;
import com.selsavan.point.layer.RecordingLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.manager.FileManagerLauncher;
import com.selsavan.point.manager.FlashManager;
import com.selsavan.point.manager.PointService;
import com.selsavan.point.manager.permission.AccessibilityChecker;
import com.selsavan.point.manager.permission.PermissionManager;
import com.selsavan.point.model.AppInfo;
import com.evrarel.permission.Permission;
import com.evrarel.permission.PermissionHelper;
import com.evrarel.widget.DialogBuilder;
import com.paint.PaintMainActivity;
import com.think.touchmaster.white.R;
import com.zxing.activity.CaptureActivity;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Shortcuts {

    /**
     * Below API 16 only a tip toast is shown. Without the accessibility service a permission
     * dialog is built, but only when askPermission is true; otherwise the call returns silently.
     * The back action is sent only once the service is enabled.
     */
    public static void goBack(boolean askPermission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ToastUtil.showToast(R.string.tip_use_function_back);
            return;
        }

        if (!AccessibilityChecker.isAccessibilityEnabled()) {
            if (askPermission) {
                Permission permission = new Permission(Permission.ACCESSIBILITY, new ComponentName(MyApplication.getInstance(), NotificationMonkey.class));
                DialogBuilder dialog = PermissionHelper.createPermissionDialog(SmallDotLayer.getInstance().getView(), permission);
                WindowManager.LayoutParams lp = dialog.getLayoutParams();
                FloatWindowUtils.applyDefaultType(lp);
                dialog.setLayoutParams(lp);
            }

            return;
        }
        NotificationMonkey.doGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
    }
    /**
     * Below API 21 only a tip dialog is shown. Otherwise the main dialog is hidden and, once
     * storage export permission is granted, the screenshot activity is started unless one is
     * already running.
     */
    public static void  takeScreenshot() {
        AppLogger.logInfo("开始截屏");
        int curApiVer = VersionUtil.getSdkVersion();
        if (curApiVer < Build.VERSION_CODES.LOLLIPOP) {
            DialogBuilder dlg = new DialogBuilder(SmallDotLayer.getInstance().getView());
            WindowManager.LayoutParams lp = dlg.getLayoutParams();
            FloatWindowUtils.applyDefaultType(lp);
            dlg.setLayoutParams(lp);
            dlg.setMessage(R.string.str_screen_shot_tip).setPositiveButton(android.R.string.ok,null).show();
            return;
        }
        else {
            // The main dialog is hidden before the permission check, whatever its result.
            MainDialogLayer.getInstance().hide();
            PermissionManager.getInstance().checkStorageExport(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
                @Override
                public void onResult(boolean result) {
                    if (!result) {
                        return;
                    }
                    // If a screenshot activity is already running, the request is ignored apart
                    // from a log line.
                    boolean isScreenshotActivityRunning = ScreenshotActivity.isRunning();
                    if (!isScreenshotActivityRunning) {
                        // The start waits animDuration + 50 ms, so the main dialog's hide
                        // animation has had its full time to run. The floating dot is hidden just
                        // before the activity starts.
                        MyApplication.getInstance().handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SmallDotLayer.getInstance().setFloatVisible(false);
                                Intent intent = ScreenshotActivity.createIntent(MyApplication.getInstance());
                                MyApplication.getInstance().startActivity(intent);
                            }
                        }, MainDialogLayer.animDuration+50);
                    } else {
                        AppLogger.logSmallPoint("isScreenshotActivityRunning=true.so do nothing");
                    }
                }
            });
            return ;
        }
    }

    /**
     * Up to API 23, recents is toggled through the hidden status bar service by reflection. Any
     * exception there falls back to the recents global action, from API 16 only, and asks for the
     * permission first if it is missing. Above API 23 only the accessibility route is used, and a
     * permission dialog is built when the service is off.
     */
    public static void showRecentApps() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                // Fetches the "statusbar" binder from the hidden ServiceManager and loads the
                // class named by its interface descriptor. The first nested class's asInterface
                // then gives a service object on which toggleRecentApps is called. Any failure
                // along the way, such as a missing class or method, lands in the catch below.
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Method getService = serviceManagerClass.getMethod("getService",
                        String.class);
                IBinder statusBarBinder = (IBinder) getService.invoke(
                        serviceManagerClass, "statusbar");

                Class<?> statusBarClass = Class.forName(statusBarBinder
                        .getInterfaceDescriptor());
                Class<?> statusBarNative = statusBarClass.getClasses()[0];
                Method asInterface = statusBarNative.getMethod("asInterface",
                        IBinder.class);
                Object statusBarService = asInterface.invoke(null, statusBarBinder);
                Method toggleRecentApps = statusBarClass
                        .getMethod("toggleRecentApps");
                toggleRecentApps.setAccessible(true);
                toggleRecentApps.invoke(statusBarService);
            } catch (Exception e) {
                // Below API 16 the failure ends here with nothing shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!AccessibilityChecker.isAccessibilityEnabled()) {
                        AccessibilityChecker.requestAccessibilityPermission();
                        return;
                    }

                    NotificationMonkey.doGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                }
            }
        } else {
            if (!AccessibilityChecker.isAccessibilityEnabled()) {
                Permission permission = new Permission(Permission.ACCESSIBILITY, new ComponentName(MyApplication.getInstance(), NotificationMonkey.class));
                DialogBuilder dialog = PermissionHelper.createPermissionDialog(SmallDotLayer.getInstance().getView(), permission);
                WindowManager.LayoutParams lp = dialog.getLayoutParams();
                FloatWindowUtils.applyDefaultType(lp);
                dialog.setLayoutParams(lp);

                return;
            }

            NotificationMonkey.doGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
        }
    }



    public static void cleanMemory() {
        MemoryCleanLayer.getInstance().show();
    }

    public static void goHome() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an Activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        MyApplication.getInstance().startActivity(intent);
    }

    /**
     * Copies the selected range to the clipboard, then deletes it from the field. An empty field
     * or a collapsed selection does nothing.
     */
    public static void cutText(EditText editText) {
        String string = editText.getText().toString();
        if (string.isEmpty()) {
            return;
        }
        // min and max normalise the selection, since the start can be after the end when text is
        // selected backwards; a selection from 7 to 2 becomes the range 2 to 7.
        int begin = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (begin != end) {
            String selectedString = editText.getText().subSequence(begin, end).toString();
            copyText(selectedString);
            editText.getText().delete(begin, end);


        }
    }
    /**
     * Unlike cutText, the emptiness test uses trimmed text, so a field of only spaces copies
     * nothing. The success toast appears only when a range was copied.
     */
    public static void copySelectedText(EditText editText) {
        String string = editText.getText().toString().trim();
        if (TextUtils.isEmpty(string)) {
            return;
        }

        int begin = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (begin != end) {
            String selectedString = editText.getText().subSequence(begin, end).toString();
            copyText(selectedString);

            ToastUtil.showToast(MyApplication.getInstance().getString(R.string.tip_copy_success));
        }
    }
    public static void selectAll(final EditText editText) {

        //光标移后选全
        editText.setSelection(0);
        // selectAll runs 100 ms later on the application's handler, after setSelection(0) has
        // already placed the cursor.
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.selectAll();
            }
        }, 100);

    }

    /**
     * Inserts the first clipboard item's trimmed text at the selection start without removing any
     * selected text. A missing clip or an item with no text raises an exception that is only
     * printed, leaving the field unchanged.
     */
    public static void pasteText(EditText editText) {
        try {
            ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            String pasteStr = clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim();
            int cursorPosition = editText.getSelectionStart();
            editText.getText().insert(cursorPosition, pasteStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the primary clip with plain text under the label "text"; cutText and
     * copySelectedText both go through here.
     */
    public static void copyText(String content){
        String label = "text";
        ClipboardManager clip = (ClipboardManager) MyApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, content);
        clip.setPrimaryClip(clipData);
    }

    public static void openPaint() {
        Intent intent = new Intent(MyApplication.getInstance(),PaintMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);/* 在最近应用列表中隐藏 */
        MyApplication.getInstance().startActivity(intent);
    }
    public static void openMainActivity() {
        Intent intent = new Intent(MyApplication.getInstance(),MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(intent);
    }
    public static void openThemeList() {
        Intent intent = new Intent(MyApplication.getInstance(),ThemeListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(intent);
    }

    /**
     * 选择电话,包括拨号和电话记录
     */
    public static void openDialer() {
        // Scans system apps in list order and takes the first whose package name contains "dialer"
        // or "phone", or whose label contains one of the two phone terms. No match shows the
        // not-found toast.
        List<AppInfo> apps = AppUtils.getSystemApps(MyApplication.getInstance());
        AppInfo phoneApp = null;
        if (apps != null) {
            for (AppInfo e : apps ) {
                if (e.getPackageName().toLowerCase().contains("dialer")
                        || e.getPackageName().toLowerCase().contains("phone")) {
                    phoneApp = e;
                    break;
                }

                // These two checks use the label without lowercasing.
                if (e.label.contains("拨号")
                        || e.label.contains("电话")) {
                    phoneApp = e;
                    break;
                }
            }
            if (phoneApp == null) {
                for (AppInfo e : apps ) {
                    // Fallback pass over the same list, run only when the first loop found
                    // nothing: the first package containing "contacts" is taken.
                    if (e.getPackageName().toLowerCase().contains("contacts")) {
                        phoneApp = e;
                        break;
                    }
                }
            }
        }

        if (phoneApp != null) {
            AppUtils.launchApp(phoneApp);
        } else {
            ToastUtil.showToast(R.string.tip_not_found_app);
        }
    }
    /**
     * 短信
     */
    public static void openMessaging() {
        List<AppInfo> apps = AppUtils.getSystemApps(MyApplication.getInstance());
        AppInfo appInfo = null;
        if (apps != null) {
            // The first system app whose package name contains "mms" or "messaging", or whose
            // label contains the messaging term, is launched.
            for (AppInfo e : apps) {
                if (e.getPackageName().toLowerCase().contains("mms")
                        || e.getPackageName().toLowerCase().contains("messaging")) {
                    appInfo = e;
                    break;
                }
                if (e.label.contains("短信")) {
                    appInfo = e;
                    break;
                }
            }
        }
        if (appInfo != null) {
            AppUtils.launchApp(appInfo);
        } else {
            ToastUtil.showToast(R.string.tip_not_found_app);
        }
    }
    /**
     * 计算器
     */
    public static void openCalculator() {
        // Unlike the other app finders, this one searches launcher apps rather than system apps.
        List<AppInfo> apps = AppUtils.getLauncherApps(MyApplication.getInstance());
        AppInfo appInfo = null;
        if (apps != null) {
            for (AppInfo e : apps) {
                if (e.getPackageName().toLowerCase().contains("calculator")
                        || e.label.contains("计算器")) {
                    appInfo = e;
                    break;
                }
            }
        }
        if (appInfo != null) {
            AppUtils.launchApp(appInfo);
        } else {
            ToastUtil.showToast(R.string.tip_not_found_app);
        }
    }
    public static void openCamera() {
        List<AppInfo> apps = AppUtils.getSystemApps(MyApplication.getInstance());
        AppInfo appInfo = null;
        if (apps != null) {
            for (AppInfo e : apps) {
                // Only the package name is tested; the first system app containing "camera" wins.
                if (e.getPackageName().toLowerCase().contains("camera")) {
                    appInfo = e;
                    break;
                }
            }
        }

        if (appInfo != null) {
            AppUtils.launchApp(appInfo);
        } else {
            ToastUtil.showToast(R.string.tip_not_found_app);
        }
    }

    /**
     * 切换点灯图层
     */
    public static void toggleFlashlight() {
        // The flash toggles only on a granted result. A refusal through the callback, or a check
        // that does not pass at once, hides the main dialog instead.
        PermissionManager.PermissionCallback cb = new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (result){
                    FlashManager.getInstance().toggleFlash();
                }else{
                    MainDialogLayer.getInstance().hide();
                }

            }
        };
        boolean pass = PermissionManager.getInstance().checkCameraAccess(MyApplication.getInstance(), cb);
        if (!pass){
            MainDialogLayer.getInstance().hide();
        }

    }

    public static void openRecorder() {
        // The recording layer opens only when both audio and storage access are granted.
        PermissionManager.getInstance().checkAudioAndStorage(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    RecordingLayer.getInstance().show();
                }
            }
        });
    }

    public static void openFileManager() {
        PermissionManager.getInstance().checkStorageAccess(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    FileManagerLauncher.getInstance().launch();
                }
            }
        });
    }

    public static void openScanner() {
        PermissionManager.getInstance().checkCameraPreview(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    Intent intent = new Intent(MyApplication.getInstance(),CaptureActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);/* 在最近应用列表中隐藏 */
                    MyApplication.getInstance().startActivity(intent);
                }
            }
        });

    }
    /**
     * 什么也不做
     */
    public static void doNothing() {
    }

    /**
     * Calls the status bar service's collapse method by reflection: collapsePanels above API 16
     * and collapse on API 16 and below. Any reflection failure, including a null service, is
     * caught and only printed.
     */
    public static void collapseStatusBar() {
        try {
            Object statusBarService = MyApplication.getInstance().getSystemService("statusbar");
            Method method;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                method = statusBarService.getClass().getMethod("collapsePanels");
            } else {
                method = statusBarService.getClass().getMethod("collapse");
            }
            method.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下拉状态栏
     */
    public static void expandStatusBar() {
        // Same approach as collapseStatusBar: expandNotificationsPanel above API 16, expand
        // otherwise.
        try {
            Object statusBarService = MyApplication.getInstance().getSystemService("statusbar");
            Method method;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                method = statusBarService.getClass().getMethod("expandNotificationsPanel");
            } else {
                method = statusBarService.getClass().getMethod("expand");
            }
            method.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * 停止服务
     */
    public static void stopPointService() {
        PointService.getInstance().stop();
    }

    /**
     * 搜索文字
     */
    public static void searchText(String text) {


        if (!TextUtils.isEmpty(text)) {
            String url = "";
            try {
                Pattern pattern = Pattern.compile("[^//]*?\\.(com|cn|net|org|biz|info|cc|tv).*",
                        Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(text);
                matcher.find();
                String str = matcher.group();
                if (text.startsWith("http://")) {
                    url = "http://" + str;
                } else if (text.startsWith("https://")) {
                    url = "https://" + str;
                } else {
                    url = "http://" + str;
                }
            } catch (Exception e) {
                // 直接搜索
                if (com.selsavan.point.util.AppUtils.isChina()) {
                    url = "https://www.baidu.com/s?wd=" + Uri.encode(text);
                } else {
                    url = "https://www.google.com/?gws_rd=cr#q=" + Uri.encode(text);
                }
            }

            AppLogger.logInfo("新的网址:" + url);

            Uri uri = Uri.parse(url);
            // The URL opens in whatever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getInstance().startActivity(intent);

            return;
        }
    }


    public static void showCameraMirror() {

        PermissionManager.getInstance().checkCameraCapture(MyApplication.getInstance(), new PermissionManager.PermissionCallback() {
            @Override
            public void onResult(boolean result) {

                // The mirror layer is shown only when permission is granted and
                // CameraMirrorLayer.isCameraEnabled also returns true.
                if (result && CameraMirrorLayer.isCameraEnabled()) {
                    new CameraMirrorLayer().show();
                }

            }
        });

    }
}
