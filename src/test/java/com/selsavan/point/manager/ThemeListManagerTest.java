/*
 * Tests fetching, parsing and caching of the theme catalogue. A local ThemeServer serves the files
 * under stubs/themeserver/site as the app's HTTP proxy, and ThemeListActivityTest's helpers pull
 * to refresh and wait on page 0 (installed) and page 1 (available). The server is up, down, or a
 * socket that never answers, and each state must show the list the cache allows.
 */
package com.selsavan.point.manager;

import static com.selsavan.point.activity.ThemeListActivityTest.cells;
import static com.selsavan.point.activity.ThemeListActivityTest.idleUntil;
import static com.selsavan.point.activity.ThemeListActivityTest.openThemeList;
import static com.selsavan.point.activity.ThemeListActivityTest.page;
import static com.selsavan.point.activity.ThemeListActivityTest.pull;
import static com.selsavan.point.activity.ThemeListActivityTest.theme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.selsavan.point.model.ThemeInfo;
import com.think.touchmaster.white.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import themeserver.ThemeServer;

/** The catalogue: fetched from the theme server, parsed, kept, and read back when the server is away. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class ThemeListManagerTest {

    @Test
    public void fetchesParsesAndCachesTheCatalogueAndFallsBackToTheCache() throws Exception {
        // The host's part: the screen draws its frames and runs view animations (a pull ends in
        // the refresh through its spinner's animation).
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        File site = new File("stubs/themeserver/site");
        // Port 0 lets the server pick a free port; it is kept so the restarted server and the
        // stalled socket later take the same address. Starting and then stopping right away leaves
        // a known port with nothing listening.
        ThemeServer server = new ThemeServer(site, 0);
        int port = server.getPort();
        server.useAsHttpProxy();
        server.start();
        server.stop();
        // The server can't be reached and nothing is cached yet: only the default theme.
        Activity list = openThemeList();
        final SwipeRefreshLayout installed = page(list, 0);
        final SwipeRefreshLayout available = page(list, 1);
        final View empty = ((View) available.getParent()).findViewById(R.id.ic_empty_theme);
        // idleUntil runs the looper until the condition holds: only the default theme is installed
        // and the empty icon is shown.
        idleUntil(() -> empty.getVisibility() == View.VISIBLE && cells(installed) == 1);
        assertEquals(0, cells(available));

        // A fresh server on the same port, which the proxy setting still points at.
        server = new ThemeServer(site, port);
        server.start();
        try {
            pull(available);
            // Two themes parsed, in the served order.
            idleUntil(() -> cells(available) == 2);
            ThemeInfo ocean = ThemeListManager.getInstance().getThemes().get(0);
            assertEquals("Ocean", ocean.name);
            assertEquals("com.example.pointtheme.ocean", ocean.pkgName);
            // An xhdpi screen asks for the "_x" picture.
            assertEquals("http://www.vendor.example/apps/skin/pics/ocean_x.jpg", ocean.pic);
            // The size is read as a number of bytes from the catalogue.
            assertEquals(1048576, ocean.size);
            assertEquals(2, ThemeListManager.getInstance().getThemes().get(1).version);
            assertEquals(1, ThemeListManager.getInstance().getThemes().get(1).main_version);
            String served = new String(Files.readAllBytes(new File(site, "apps/skin/touchmaster.json").toPath()), StandardCharsets.UTF_8);
            // The cache holds the served JSON with its newlines removed.
            assertEquals(served.replace("\n", ""), ThemeListManager.getInstance().readCachedThemeList());
        } finally {
            server.stop();
        }

        // The server goes away again: the list comes from the cached copy.
        final ThemeInfo shown = theme(available, 0);
        pull(available);
        idleUntil(() -> cells(available) == 0 || theme(available, 0) != shown);
        // Loaded from the cache: still two cells, and the empty icon stays hidden.
        assertEquals(2, cells(available));
        assertEquals(View.INVISIBLE, empty.getVisibility());

        // A server that takes the request and never answers: the request ends once the wait runs
        // out, so the spinner stops and later requests are not ignored, and the list comes from
        // the cache again.
        try (ServerSocket stalled = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            // The OS accepts connections into the socket's backlog of 50, but nothing reads or
            // answers them, so only the request's timeout can end the refresh.
            pull(available);
            idleUntil(() -> !available.isRefreshing());
            assertFalse(ThemeListManager.getInstance().isRequesting());
            assertEquals(2, cells(available));
        }
    }
}
