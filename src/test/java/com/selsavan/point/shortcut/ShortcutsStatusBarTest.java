package com.selsavan.point.shortcut;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.internal.statusbar.IStatusBarService;
import com.selsavan.point.view.QuickUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "Open notifications" and "Close notifications" ask the system's status bar to expand and to
 * collapse its panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ShortcutsStatusBarTest {

    @Test
    public void functionsExpandAndCollapseTheStatusBar() {
        // The device's status bar service, noting what it is asked to do.
        final List<String> calls = new ArrayList<String>();
        IStatusBarService statusBar = (IStatusBarService) Proxy.newProxyInstance(
                IStatusBarService.class.getClassLoader(), new Class<?>[]{IStatusBarService.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
                    }
                });
        ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE, IStatusBarService.class, statusBar);
        QuickUser.start();
        calls.clear();

        QuickUser.runFunction("Open notifications");
        QuickUser.runFunction("Close notifications");
        assertEquals(Arrays.asList("expandNotificationsPanel", "collapsePanels"), calls);
    }
}
