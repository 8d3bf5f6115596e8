/*
 * Stand-in for a theme app: another package whose resources skin the app. theme.ThemeManager asks
 * the package manager for the theme package's Resources and looks the skin up in them by the app's
 * own R ids, so a theme is built against the app's ids. This builds one with aapt from the art in
 * stubs/themepackage/res, giving each resource the app's id for its name through a public.xml, and
 * installs it on Robolectric's package manager, which hands its Resources to
 * getResourcesForApplication.
 */
package themepackage;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemePackage {

    private static final File RES = new File("stubs/themepackage/res");
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    private static final String APP_R = "com.think.touchmaster.white.R";

    /** Builds the theme app packageName into dir and returns its APK. */
    public static File build(String packageName, File dir) throws Exception {
        File gen = new File(dir, packageName);
        File values = new File(gen, "res/values");
        values.mkdirs();
        Files.write(new File(gen, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"1\"><application/></manifest>\n").getBytes(StandardCharsets.UTF_8));
        StringBuilder pub = new StringBuilder("<resources>\n");
        for (File file : new File(RES, "drawable").listFiles()) {
            pub.append(publicEntry("drawable", file.getName().replaceFirst("\\..*", "")));
        }
        Matcher m = Pattern.compile("<color name=\"(\\w+)\"").matcher(
                new String(Files.readAllBytes(new File(RES, "values/colors.xml").toPath()), StandardCharsets.UTF_8));
        while (m.find()) {
            pub.append(publicEntry("color", m.group(1)));
        }
        Files.write(new File(values, "public.xml").toPath(), pub.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, packageName + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "--auto-add-overlay",
                "-M", new File(gen, "AndroidManifest.xml").getPath(), "-S", new File(gen, "res").getPath(), "-S", RES.getPath(),
                "-I", FRAMEWORK_RES, "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed for " + packageName);
        }
        return apk;
    }

    private static String publicEntry(String type, String name) throws Exception {
        int id = Class.forName(APP_R + "$" + type).getField(name).getInt(null);
        return "  <public type=\"" + type + "\" name=\"" + name + "\" id=\"0x" + Integer.toHexString(id) + "\"/>\n";
    }

    /** Installs the theme app packageName with its launcher activity, as a user installing it from the store. */
    public static void install(Context context, String packageName) throws Exception {
        File apk = build(packageName, new File("target/themepackage"));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every theme built here reports versionCode 1, where a real theme app carries the version
        // it was built with.
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        // Only the launcher component and its MAIN/LAUNCHER filter are registered with the package
        // manager. The built manifest declares no activity and the package holds no ThemeActivity
        // class, unlike an installed theme app, whose launcher activity is code it ships.
        ComponentName launcher = new ComponentName(packageName, packageName + ".ThemeActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Resources own = context.getResources();
        ShadowPackageManager.resources.put(packageName, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }

    /** Removes the theme app packageName, as a user uninstalling it. */
    public static void uninstall(Context context, String packageName) {
        // Robolectric's removePackage leaves the package's activities behind.
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".ThemeActivity"));
        shadowOf(context.getPackageManager()).removePackage(packageName);
        ShadowPackageManager.resources.remove(packageName);
    }
}
