/*
 * Starts from the default eight functions and checks the grid and picker titles after each step of
 * an edit session. Picks append to the grid until the limit, grid taps move functions back to the
 * picker, and drags reorder the cells in place. Tapping the add cell ends editing, closes the
 * picker and stores the ids.
 */
package com.selsavan.point.view;

import static com.selsavan.point.view.QuickUser.cell;
import static com.selsavan.point.view.QuickUser.picker;
import static com.selsavan.point.view.QuickUser.tap;
import static com.selsavan.point.view.QuickUser.titles;
import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;

import com.selsavan.point.db.DataSave;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Editing the functions page: a long press opens the picker under the panel; a picker tap adds
 * (9 at most), a grid tap gives back, a drag along a row or up a column reorders, and leaving edit
 * mode stores the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class QuickFuncEditTest {

    @Test
    public void pickerAddsGridTapRemovesDragReordersAndTheOrderIsStored() {
        QuickUser.start();
        View container = QuickUser.openPanel().findViewById(R.id.dialog_container);
        RecyclerView grid = QuickUser.page(0);

        QuickUser.longPress(cell(grid, "Paint"), 800);
        RecyclerView picker = picker();
        // Its window lies below the panel.
        assertTrue(container.getY() + container.getHeight()
                <= ((WindowManager.LayoutParams) picker.getRootView().getLayoutParams()).y);
        assertEquals(View.VISIBLE, cell(grid, "Paint").findViewById(R.id.iv_delete_flag).getVisibility());
        assertEquals(Arrays.asList("Back", "Home", "Recent apps", "Phone", "Messages", "Calculator", "Camera",
                "Themes", "Settings", "Open notifications", "Close notifications", "Stop service"), titles(picker));

        // Home goes after the eight defaults and fills the grid to nine, so the add cell
        // disappears.
        tap(cell(picker, "Home"));
        assertEquals(Arrays.asList("Screenshot", "Flashlight", "Clean memory", "Recording", "QR scanner",
                "Mirror", "Paint", "Files", "Home"), titles(grid));
        assertNull(cell(picker, "Home"));
        tap(cell(picker, "Back"));
        assertNotNull(QuickUser.shown("At most 9 items"));
        assertEquals(9, titles(grid).size());

        // Unlike the apps picker, a returned function goes to the end of the list rather than to a
        // sorted place.
        tap(cell(grid, "Paint"));
        assertNull(cell(grid, "Paint"));
        assertEquals("Paint", titles(picker).get(titles(picker).size() - 1));

        // Screenshot at index 0 is carried past the next two cells and lands at index 2. The
        // others shift left by one, and with eight functions the add cell is back.
        QuickUser.drag(cell(grid, "Screenshot"), cell(grid, "Clean memory"));
        assertEquals(Arrays.asList("Flashlight", "Clean memory", "Screenshot", "Recording", "QR scanner",
                "Mirror", "Files", "Home", "+"), titles(grid));
        // Straight up its column: the grid takes the move as its scroll, and the cell sees a cancel.
        QuickUser.drag(cell(grid, "Files"), cell(grid, "Flashlight"));
        assertEquals(Arrays.asList("Files", "Flashlight", "Clean memory", "Screenshot", "Recording", "QR scanner",
                "Mirror", "Home", "+"), titles(grid));

        tap(cell(grid, "+"));
        assertNull(picker());
        // One id per function cell in grid order; the add cell is not stored.
        assertEquals(Arrays.asList("61450", "61447", "61444", "61443", "61448", "61446", "61449", "61441"),
                DataSave.getDefault().getStringList("key_quick_func_list"));
    }
}
