package com.selsavan.point.shortcut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.view.QuickUser;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The search field of the panel's top bar: the text actions on it, then a web search of a text
 * and of an address.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsSearchTest {

    @Test
    public void textActionsOnTheSearchFieldThenWebSearch() {
        QuickUser.start();
        QuickUser.openPanel();
        QuickUser.tap(MainDialogLayer.getInstance().getView().findViewById(R.id.layout_topbar));
        Activity search = AppLauncher.launchStarted();
        EditText field = (EditText) search.findViewById(R.id.et_search);
        ClipboardManager clipboard = (ClipboardManager) AppLauncher.app().getSystemService(Context.CLIPBOARD_SERVICE);

        field.setText("touch point");
        field.setSelection(11, 6);
        Shortcuts.cutText(field);
        assertEquals("touch ", field.getText().toString());
        assertEquals("point", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Shortcuts.pasteText(field);
        assertEquals("touch point", field.getText().toString());

        field.setSelection(0, 5);
        Shortcuts.copySelectedText(field);
        AppLauncher.idle(100);
        assertEquals("touch", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        Shortcuts.selectAll(field);
        AppLauncher.idle(200);
        assertEquals(0, field.getSelectionStart());
        assertEquals(11, field.getSelectionEnd());

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent web = shadowOf(AppLauncher.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.google.com/?gws_rd=cr#q=touch%20point", web.getDataString());

        field.setText("www.example.com/docs");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://www.example.com/docs", shadowOf(AppLauncher.app()).getNextStartedActivity().getDataString());
    }
}
