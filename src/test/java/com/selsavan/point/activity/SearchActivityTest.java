/*
 * Exercises the search screen opened from the panel's top bar. Helpers type a query and fire the
 * IME search action, read the history list back as strings, and tap a row. Each search is verified
 * by the data URI of the next activity the app starts, so every search must start exactly one
 * activity for that queue to stay in step with the calls.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.selsavan.point.AppLauncher;
import com.selsavan.point.FirstRun;
import com.selsavan.point.layer.SmallDotLayer;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static String search(SearchActivity activity, String text) {
        EditText field = (EditText) activity.findViewById(R.id.et_search);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppLauncher.idle(500);
        // Reads the next queued started intent. If a search starts nothing, getNextStartedActivity
        // returns null and this call throws.
        return shadowOf(AppLauncher.app()).getNextStartedActivity().getDataString();
    }

    /** The rows of the history list: their texts, the clear row as "-". */
    private static List<String> rows(SearchActivity activity) {
        AppLauncher.idle(500);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<String>();
        // Only the children the RecyclerView has laid out are counted, so the whole history must
        // fit on screen for the result to cover it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row showing the clear label is reported as "-" whatever its text view holds. As a
            // result, the last row of a non-empty history reads "-".
            boolean clear = row.findViewById(R.id.tv_clean_history).getVisibility() == View.VISIBLE;
            rows.add(clear ? "-" : ((TextView) row.findViewById(R.id.tv_search_history)).getText().toString());
        }
        return rows;
    }

    private static void tapRow(SearchActivity activity, int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(index).performClick();
        AppLauncher.idle(500);
    }

    /**
     * The panel's search bar opens the search: an address-like text opens as a URL, another text
     * as the region's web search; each search goes on top of the history, a typed text narrows
     * it, a picked entry is searched again and the last row clears it for good.
     */
    @Test
    public void searchAndHistory() {
        FirstRun.throughGuide();
        FirstRun.touch(SmallDotLayer.getInstance().getView());
        FirstRun.tapInWindows(R.id.layout_topbar);
        SearchActivity activity = AppLauncher.launchStarted();
        assertEquals(new ArrayList<String>(), rows(activity));

        assertEquals("http://example.com/page", search(activity, "example.com/page"));
        assertEquals("https://www.google.com/?gws_rd=cr#q=blue%20sky", search(activity, "blue sky"));
        // The locale decides which web search a plain text goes to. It is switched before the
        // third search and stays in effect for the rest of the test.
        Locale.setDefault(Locale.CHINA);
        assertEquals("https://www.baidu.com/s?wd=exam", search(activity, "exam"));
        // Newest first: exam was searched last, then blue sky, then the address, with the clear
        // row at the end.
        assertEquals(Arrays.asList("exam", "blue sky", "example.com/page", "-"), rows(activity));

        ((EditText) activity.findViewById(R.id.et_search)).setText("exa");
        // Setting the text without the search action only filters the list. "exa" keeps the two
        // entries containing it, drops blue sky, and keeps the clear row.
        assertEquals(Arrays.asList("exam", "example.com/page", "-"), rows(activity));
        // Index 1 of the filtered list is example.com/page. Tapping it searches it again, which
        // opens it as a URL and moves it to the top of the full history.
        tapRow(activity, 1);
        assertEquals("http://example.com/page", shadowOf(AppLauncher.app()).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("example.com/page", "exam", "blue sky", "-"), rows(activity));

        // Index 3 is the clear row of the four-row list. Afterwards a fresh activity on the same
        // intent also shows no rows, so the clearing is stored, not only shown.
        tapRow(activity, 3);
        assertEquals(new ArrayList<String>(), rows(activity));
        SearchActivity again = AppLauncher.launch(activity.getIntent());
        assertEquals(new ArrayList<String>(), rows(again));
    }
}
