/*
 * Tests the theme list screen against a local theme server set up as the app's HTTP proxy, and
 * offers static helpers that other tests reuse. The helpers open the list from the main screen,
 * find a page, a cell, its picture, its ThemeInfo tag and its selected mark, perform a
 * pull-to-refresh, and copy the served site into a temporary folder so it can be edited. The list
 * fetches the catalogue and checks packages on worker threads, so waits go through idleUntil,
 * which mixes real sleeps with looper idling. The test installs one theme package and waits for
 * both pages to fill. It then checks tab labels, order and selection, adds a catalogue entry on
 * disk and pulls to see it appear.
 */
package com.selsavan.point.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.selsavan.point.AppLauncher;
import com.selsavan.point.model.ThemeInfo;
import com.think.touchmaster.white.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import themepackage.ThemePackage;
import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeListActivityTest {
    /**
     * Gives each test a fresh folder, removed afterwards, so edits to the copied site never touch
     * the shared files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The app as a user starts it, then its "Change theme" row: the theme list with its pages. */
    public static Activity openThemeList() throws Exception {
        Activity main = AppLauncher.start();
        main.findViewById(R.id.layout_change_theme).performClick();
        AppLauncher.idle(500);
        final Activity list = AppLauncher.launchStarted();
        assertTrue(list instanceof ThemeListActivity);
        // Two pager children means both the installed and the available page exist. page() relies
        // on this when it reads children 0 and 1.
        idleUntil(() -> ((ViewPager) list.findViewById(R.id.view_pager)).getChildCount() == 2);
        return list;
    }

    /** Runs the app until done holds; its worker threads (the fetch, the package checks) need real time. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // The deadline is one minute of wall-clock time. Each round sleeps 20 ms so worker threads
        // progress, then idles the main looper 50 ms so their posted results land. A condition
        // that throws ends the wait with that exception.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            AppLauncher.idle(50);
        }
    }

    public static ImageView picture(SwipeRefreshLayout page, int cell) {
        return (ImageView) cellAt(page, cell).findViewById(R.id.iv_theme_image);
    }

    public static SwipeRefreshLayout page(Activity list, int position) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.view_pager);
        // Pager children are read by index, which matches positions only while both pages are
        // attached, as openThemeList ensures.
        return (SwipeRefreshLayout) pager.getChildAt(position).findViewById(R.id.swipeRefreshLayout);
    }

    public static ThemeInfo theme(SwipeRefreshLayout page, int cell) {
        // Each cell's root view carries its ThemeInfo as the tag.
        return (ThemeInfo) cellAt(page, cell).getTag();
    }

    public static View cellAt(SwipeRefreshLayout page, int cell) {
        RecyclerView grid = (RecyclerView) page.findViewById(R.id.rv_themes);
        // Cells come from the grid's laid-out children, so indexes and counts cover only rows on
        // screen.
        return grid.getChildAt(cell).findViewById(R.id.layout_root);
    }

    public static boolean marked(SwipeRefreshLayout page, int cell) {
        return cellAt(page, cell).findViewById(R.id.iv_theme_select).getVisibility() == View.VISIBLE;
    }

    public static int cells(SwipeRefreshLayout page) {
        return ((RecyclerView) page.findViewById(R.id.rv_themes)).getChildCount();
    }

    /** The user's finger pulling the list down. */
    public static void pull(View view) {
        // One gesture: down 10 px from the top at mid width, then ten moves 40 px apart and 10 ms
        // apart down to y=410, then up at 120 ms. That makes a 400 px downward drag starting at
        // the list's top.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 410, 0));
    }

    /** A copy of the stand-in's site in dir, for a test that changes what the server serves. */
    public static File site(File dir) throws Exception {
        copy(new File("stubs/themeserver/site"), dir);
        return dir;
    }

    static void copy(File from, File to) throws Exception {
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path path : files.collect(Collectors.toList())) {
                // Relativizing against the source root and resolving under the target keeps the
                // tree's shape. Files.walk lists each directory before its contents, so folders
                // exist before their files are copied.
                Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy without options fails if the target already exists, so the
                    // destination must be empty, as a new TemporaryFolder folder is.
                    Files.copy(path, target);
                }
            }
        }
    }

    @Test
    public void showsInstalledAndAvailableThemesAndRefreshesOnPull() throws Exception {
        File site = site(tmp.newFolder("site"));
        // The host's part: the screen draws its frames and runs view animations, as a device does
        // (the pull's spinner animation ends in the refresh).
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        // Built over the copied site, so the later edit to its catalogue file changes what is
        // served.
        ThemeServer server = new ThemeServer(site, 0);
        server.start();
        server.useAsHttpProxy();
        // The finally block stops the server even when an assertion or a timeout fails the test.
        try {
            ThemePackage.install(AppLauncher.app(), "com.example.pointtheme.ocean");
            Activity list = openThemeList();
            final SwipeRefreshLayout installed = page(list, 0);
            final SwipeRefreshLayout available = page(list, 1);
            // Installed should hold the app's default theme plus the ocean package. Available
            // should hold the one remaining catalogue entry.
            idleUntil(() -> cells(installed) == 2 && cells(available) == 1);

            ViewGroup tabs = (ViewGroup) ((ViewGroup) list.findViewById(R.id.view_pager_tabs)).getChildAt(0);
            assertEquals("INSTALLED", ((TextView) tabs.getChildAt(0)).getText().toString());
            assertEquals("AVAILABLE", ((TextView) tabs.getChildAt(1)).getText().toString());
            tabs.getChildAt(1).performClick();
            assertEquals(1, ((ViewPager) list.findViewById(R.id.view_pager)).getCurrentItem());

            // Installed: the default (in use) first, then the listed theme whose package is here.
            assertFalse(installed.isRefreshing());
            // The first installed cell is the app's own package and is marked as in use. The
            // installed ocean theme comes second, unmarked.
            assertEquals(list.getPackageName(), theme(installed, 0).pkgName);
            assertTrue(marked(installed, 0));
            assertEquals("com.example.pointtheme.ocean", theme(installed, 1).pkgName);
            assertFalse(marked(installed, 1));

            // Available: the rest of the server's catalogue, its picture loaded from the server.
            assertEquals("Sunset", theme(available, 0).name);
            // The picture loads asynchronously from the server. The cell counts as loaded once
            // Glide has set a bitmap drawable.
            idleUntil(() -> picture(available, 0).getDrawable() instanceof GlideBitmapDrawable);

            // The server lists a new theme; pulling the list down shows it.
            File catalogue = new File(site, "apps/skin/touchmaster.json");
            String json = new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8);
            // replaceFirst on the escaped bracket inserts the Forest object right after the first
            // "[", at the head of the JSON array. That is why it is expected as the first
            // available cell.
            Files.write(catalogue.toPath(), json.replaceFirst("\\[", "[{\"name\":\"Forest\",\"pic\":\"http://www.vendor.example/apps/skin/pics/ocean\","
                    + "\"pkgName\":\"com.example.pointtheme.forest\",\"size\":1,\"version\":1,\"main_version\":1},").getBytes(StandardCharsets.UTF_8));
            pull(available);
            idleUntil(() -> cells(available) == 2);
            // The spinner must be off once the new list is in. The installed page keeps two cells,
            // since Forest's package is not installed.
            assertFalse(available.isRefreshing());
            assertEquals("Forest", theme(available, 0).name);
            assertEquals(2, cells(installed));
        } finally {
            server.stop();
        }
    }
}
