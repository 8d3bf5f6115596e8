/*
 * Walks one edit session of the apps page on a 360 by 800 dp screen. Twelve non-system apps are
 * installed and eight of them seed the grid; a long press then opens the picker with the rest,
 * sorted by name. One pick fills the ninth and last slot, and a further pick is refused with a
 * toast. A grid tap sends an app back into the picker, and a screen-off broadcast closes the
 * picker with the final list stored.
 */
package com.selsavan.point.view;

import static com.selsavan.point.view.QuickUser.cell;
import static com.selsavan.point.view.QuickUser.picker;
import static com.selsavan.point.view.QuickUser.tap;
import static com.selsavan.point.view.QuickUser.titles;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.db.DataSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Editing the apps page: the app picker adds up to 9, a removed app goes back to its place in the
 * picker's order by name, and the picker closes when the screen goes off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class QuickAppEditTest {

    @Test
    public void pickerAddsUpToNineRemovedAppReturnsInOrderAndScreenOffClosesThePicker() {
        String[] known = {"com.tencent.mobileqq", "QQ", "com.tencent.mm", "WeChat", "com.facebook.katana", "Facebook",
                "com.whatsapp", "WhatsApp", "com.twitter.android", "Twitter", "jp.naver.line.android", "LINE",
                "com.android.vending", "Play Store", "com.android.settings", "Settings", "org.example.zoo", "Zoo",
                "org.example.notes", "Notes", "org.example.map", "\u5730\u56fe", "org.example.alarm", "Alarm"};
        // Even indexes hold package names and odd ones their labels, so each step of two installs
        // one app.
        for (int i = 0; i < known.length; i += 2) {
            QuickUser.install(known[i], known[i + 1], false);
        }
        QuickUser.start();
        QuickUser.openPanel();
        RecyclerView grid = QuickUser.page(1);

        QuickUser.longPress(cell(grid, "WhatsApp"), 800);
        RecyclerView picker = picker();
        // By name, a Chinese one by its pinyin (di tu).
        assertEquals(Arrays.asList("Alarm", "\u5730\u56fe", "Notes", "Touch Point", "Zoo"), titles(picker));
        // With eight app cells the pick lands at index 8; nine is the limit, so no add cell is
        // left.
        tap(cell(picker, "\u5730\u56fe"));
        assertEquals("\u5730\u56fe", titles(grid).get(8));
        tap(cell(picker, "Notes"));
        assertNotNull(QuickUser.shown("At most 9 items"));
        assertEquals(9, titles(grid).size());

        // In edit mode a grid tap removes the app instead of launching it, and the app rejoins the
        // picker at its sorted place.
        tap(cell(grid, "WhatsApp"));
        assertNull(cell(grid, "WhatsApp"));
        assertEquals(Arrays.asList("Alarm", "Notes", "Touch Point", "WhatsApp", "Zoo"), titles(picker));

        AppLauncher.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppLauncher.idle(500);
        assertNull(picker());
        // Package names in grid order: the removed one is gone and the picked one comes last.
        assertEquals(Arrays.asList("com.tencent.mobileqq", "com.tencent.mm", "com.facebook.katana",
                "com.twitter.android", "jp.naver.line.android", "com.android.vending", "com.android.settings",
                "org.example.map"), DataSave.getDefault().getStringList("key_quick_app_list"));
    }
}
