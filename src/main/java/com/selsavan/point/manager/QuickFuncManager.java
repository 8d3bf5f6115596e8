/*
 * Each quick function is an int id. The FUNCS table pairs every id with a title string and an icon
 * drawable, and getAllFuncs turns it into items in table order, which differs from id order.
 * toggleFunc closes the panel for most ids and then sends the id through a switch to one Shortcuts
 * call; an unknown id reaches doNothing, and the panel is still closed for it.
 */
package com.selsavan.point.manager;

import android.content.Context;

import com.selsavan.point.MyApplication;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.model.FuncItemData;
import com.selsavan.point.shortcut.Shortcuts;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue of quick functions (id, title, icon) and the dispatch of a function id to
 * Shortcuts. The ids are stored in key_quick_func_list, so they must not change.
 */
public class QuickFuncManager {
    /**
     * The ids run one apart from 61440 to 61459; a new function takes an unused value, and its
     * place in the picker comes from its row in FUNCS, not from the number.
     */
    public static final int FUNC_BACK = 61440;
    public static final int FUNC_HOME = 61441;
    public static final int FUNC_RECENT_APPS = 61442;
    public static final int FUNC_SCREENSHOT = 61443;
    public static final int FUNC_MEMORY_CLEAN = 61444;
    public static final int FUNC_PAINT = 61445;
    public static final int FUNC_SCANNER = 61446;
    public static final int FUNC_FLASHLIGHT = 61447;
    public static final int FUNC_RECORDER = 61448;
    public static final int FUNC_CAMERA_MIRROR = 61449;
    public static final int FUNC_FILE_MANAGER = 61450;
    public static final int FUNC_DIALER = 61451;
    public static final int FUNC_MESSAGING = 61452;
    public static final int FUNC_CALCULATOR = 61453;
    public static final int FUNC_CAMERA = 61454;
    public static final int FUNC_THEME_LIST = 61455;
    public static final int FUNC_SETTINGS = 61456;
    public static final int FUNC_EXPAND_STATUS_BAR = 61457;
    public static final int FUNC_COLLAPSE_STATUS_BAR = 61458;
    public static final int FUNC_STOP_SERVICE = 61459;

    /**
     * id, title, icon; the picker lists them in this order.
     */
    private static final int[][] FUNCS = {
            {FUNC_SCREENSHOT, R.string.func_screenshot, R.drawable.ic_func_screenshot},
            {FUNC_FLASHLIGHT, R.string.func_flashlight, R.drawable.ic_func_flashlight_close},
            {FUNC_MEMORY_CLEAN, R.string.func_memory_clean, R.drawable.ic_func_memory_clean},
            {FUNC_RECORDER, R.string.func_recording, R.drawable.ic_func_recorder},
            {FUNC_SCANNER, R.string.func_scanner, R.drawable.ic_func_scanner},
            {FUNC_CAMERA_MIRROR, R.string.func_camera_mirror, R.drawable.ic_func_camera_mirror},
            {FUNC_PAINT, R.string.func_paint, R.drawable.ic_func_paint},
            {FUNC_FILE_MANAGER, R.string.func_file_manager, R.drawable.ic_func_file_manager},
            {FUNC_BACK, R.string.func_back, R.drawable.ic_func_back},
            {FUNC_HOME, R.string.func_home, R.drawable.ic_func_home},
            {FUNC_RECENT_APPS, R.string.func_recent_apps, R.drawable.ic_func_recent_apps},
            {FUNC_DIALER, R.string.func_dialer, R.drawable.ic_func_dialer},
            {FUNC_MESSAGING, R.string.func_messaging, R.drawable.ic_func_messaging},
            {FUNC_CALCULATOR, R.string.func_calculator, R.drawable.ic_func_calculator},
            {FUNC_CAMERA, R.string.func_camera, R.drawable.ic_func_camera},
            {FUNC_THEME_LIST, R.string.func_theme_list, R.drawable.ic_func_theme_list},
            {FUNC_SETTINGS, R.string.func_settings, R.drawable.ic_func_settings},
            {FUNC_EXPAND_STATUS_BAR, R.string.func_expand_status_bar, R.drawable.ic_func_expand_status_bar},
            {FUNC_COLLAPSE_STATUS_BAR, R.string.func_collapse_status_bar, R.drawable.ic_func_collapse_status_bar},
            {FUNC_STOP_SERVICE, R.string.func_stop_service, R.drawable.ic_func_stop_service},
    };

    /**
     * Eight, so the grid keeps its add cell.
     */
    private static final int[] DEFAULT_FUNCS = {
            FUNC_SCREENSHOT, FUNC_FLASHLIGHT, FUNC_MEMORY_CLEAN, FUNC_RECORDER,
            FUNC_SCANNER, FUNC_CAMERA_MIRROR, FUNC_PAINT, FUNC_FILE_MANAGER
    };

    private static QuickFuncManager instance;

    private QuickFuncManager() {
    }

    public static QuickFuncManager getInstance() {
        if (instance == null) {
            synchronized (QuickFuncManager.class) {
                if (instance == null) {
                    instance = new QuickFuncManager();
                }
            }
        }
        return instance;
    }

    public int[] getDefaultFuncIds() {
        // A copy is returned, so a caller that edits its array cannot change the defaults.
        return DEFAULT_FUNCS.clone();
    }

    /**
     * A new item for every function on each call, so each grid and picker binds its own.
     */
    public List<FuncItemData> getAllFuncs() {
        Context context = MyApplication.getInstance();
        List<FuncItemData> list = new ArrayList<FuncItemData>();
        for (int[] func : FUNCS) {
            // Row layout: func[0] is the id, func[1] a string resource resolved here in the
            // current locale, and func[2] a drawable resource id passed on unresolved.
            list.add(new FuncItemData(func[0], context.getString(func[1]), func[2]));
        }
        return list;
    }

    /**
     * Runs the function. The panel closes first, except for the flashlight (its icon shows the
     * new state) and the screenshot (it closes the panel itself and waits for it).
     */
    public void toggleFunc(int funcId) {
        // Only these two ids keep the panel; every other value, including one the switch does not
        // know, closes it first.
        if (funcId != FUNC_FLASHLIGHT && funcId != FUNC_SCREENSHOT) {
            MainDialogLayer.getInstance().hideAndStop();
        }
        switch (funcId) {
            case FUNC_BACK:
                Shortcuts.goBack(true);
                break;
            case FUNC_HOME:
                Shortcuts.goHome();
                break;
            case FUNC_RECENT_APPS:
                Shortcuts.showRecentApps();
                break;
            case FUNC_SCREENSHOT:
                Shortcuts.takeScreenshot();
                break;
            case FUNC_MEMORY_CLEAN:
                Shortcuts.cleanMemory();
                break;
            case FUNC_PAINT:
                Shortcuts.openPaint();
                break;
            case FUNC_SCANNER:
                Shortcuts.openScanner();
                break;
            case FUNC_FLASHLIGHT:
                Shortcuts.toggleFlashlight();
                break;
            case FUNC_RECORDER:
                Shortcuts.openRecorder();
                break;
            case FUNC_CAMERA_MIRROR:
                Shortcuts.showCameraMirror();
                break;
            case FUNC_FILE_MANAGER:
                Shortcuts.openFileManager();
                break;
            case FUNC_DIALER:
                Shortcuts.openDialer();
                break;
            case FUNC_MESSAGING:
                Shortcuts.openMessaging();
                break;
            case FUNC_CALCULATOR:
                Shortcuts.openCalculator();
                break;
            case FUNC_CAMERA:
                Shortcuts.openCamera();
                break;
            case FUNC_THEME_LIST:
                Shortcuts.openThemeList();
                break;
            case FUNC_SETTINGS:
                Shortcuts.openMainActivity();
                break;
            case FUNC_EXPAND_STATUS_BAR:
                Shortcuts.expandStatusBar();
                break;
            case FUNC_COLLAPSE_STATUS_BAR:
                Shortcuts.collapseStatusBar();
                break;
            case FUNC_STOP_SERVICE:
                Shortcuts.stopPointService();
                break;
            // Any id missing from the cases above, for example 0, lands here after the panel has
            // already closed.
            default:
                Shortcuts.doNothing();
                break;
        }
    }
}
