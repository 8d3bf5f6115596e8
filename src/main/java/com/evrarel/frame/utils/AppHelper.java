/*
 * Static helpers the app's screens call directly: fixed paths under external storage built once
 * when the class loads, a version number kept in SharedPreferences under the name held in tag, and
 * wrappers that show toasts and dialogs and start other activities. getVersion and setVersion
 * share that one preference file. showInitialDialog compares the stored number with the package's
 * versionCode, so its dialog appears once after each install or upgrade. The store, web, share and
 * mail helpers build their Uris with concat, and the store and web ones open them through
 * startView; rateApp and openStorePage both reach openMarket with the app's own package name.
 */
package com.evrarel.frame.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.evrarel.common.R;
import com.evrarel.widget.DialogBuilder;
import com.selsavan.point.loading.LoadingDialog;

import java.io.File;

/**
 * App paths, the stored version and the loading, exit and first-run dialogs; store, share, web
 * and mail intents, and the toasts and theme lookups the screens use. Each
 * intent may leave an Activity, so each carries FLAG_ACTIVITY_NEW_TASK.
 */
public class AppHelper {
	
    /**
     * Read when the class loads; the static block below derives the other three paths from it,
     * each ending in a separator.
     */
    public static final String 	externalStoragePath	=	Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String appDirPath;
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public static final String deviceModel = Build.MODEL;
    public static final String cacheDirPath;
    public static final String shareDir;
    public static final boolean isApi14OrLater = (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? true : false;
    public static final boolean isApi21OrLater =(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) ? true : false;
    
    /**
     * Names the SharedPreferences file that holds the version. Changing it at runtime makes later
     * calls read a different file, and an empty value makes getVersion and setVersion throw.
     */
    public static String tag = "DoMoKit";
    
    static {
    	// cacheDirPath must be assigned after appDirPath because it is built from it; for example,
    	// "/sdcard" gives "/sdcard/evrarel/" and then "/sdcard/evrarel/.cache/".
    	appDirPath = concat(externalStoragePath, File.separator, "evrarel", File.separator);
    	cacheDirPath = concat(appDirPath, ".cache", File.separator);
    	shareDir = concat(cacheDirPath, "share", File.separator);
    }

	public static int getVersion(Context ctx){
		if(TextUtils.isEmpty(tag)) {
			throw new IllegalArgumentException("未设置App版本号的TAG值");
		}
		SharedPreferences sharedPref = ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		// Gives 0 when nothing is stored yet, so on a first run the stored number is lower than
		// any positive versionCode.
		return sharedPref.getInt("version", 0);
	}
	
	public static void setVersion(Context ctx, int version){
		if(TextUtils.isEmpty(tag)) {
			throw new IllegalArgumentException("未设置App版本号的TAG值");
		}
		SharedPreferences sharedPref = ctx.getSharedPreferences(tag, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("version", version);
		// commit writes synchronously, so the new number is saved before showInitialDialog goes on
		// to build its dialog.
		editor.commit();
	}
    
    public static String concat(Object... parts) {
    	final StringBuffer sb = new StringBuffer();
    	if (parts != null) {
    		for (Object obj : parts) {
    			// append(Object) writes "null" for a null element, and a null array yields an
    			// empty string.
    			sb.append(obj);
    		}
    	}
    	return sb.toString();
    }
	public static final void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static final void showToastResId(Context context, int msgId){
		// Unlike showToastRes, this variant stays on screen for LENGTH_LONG.
		Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
	}

	public static void dismissLoading(LoadingDialog dialog) {
		// A null or already hidden dialog is left alone, so callers need not check before calling.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Shows a new loading dialog; either listener may be null.
	 */
	public static LoadingDialog createLoadingDialog(Context context, DialogInterface.OnShowListener showListener,
			DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setOnShowListener(showListener);
		dialog.show();
		// Only a non-null cancel listener is set, while the show listener is passed through even
		// when it is null.
		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
		}
		return dialog;
	}

	public static void showExitDialog(final Activity activity) {
		new DialogBuilder(activity).setMessage(R.string.domo_exit_message)
				.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// OK finishes only the given activity, not the whole task.
						activity.finish();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void rateApp(Context context) {
		openStorePage(context);
	}

	/**
	 * Sends the text, with the picture at imagePath when there is one.
	 */
	public static void shareContent(Context context, String subject, String content, String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		if (TextUtils.isEmpty(imagePath)) {
			intent.setType("text/plain");
		} else {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		}
		// The subject doubles as the chooser title.
		Intent chooser = Intent.createChooser(intent, subject);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * Once per version: what the app does, then the stored version is brought up to date.
	 */
	public static void showInitialDialog(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// Example: stored 0 and versionCode 3 store 3 and show the dialog; on the next launch
			// 3 < 3 is false, so nothing is shown until versionCode rises.
			if (getVersion(activity) < info.versionCode) {
				setVersion(activity, info.versionCode);
				new DialogBuilder(activity).setTitle(R.string.domo_update_title).setMessage(R.string.app_introduce)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		} catch (Exception e) {
			// Any failure, including getVersion's exception on an empty tag or a failed package
			// lookup, is only printed, and the dialog is skipped.
			e.printStackTrace();
		}
	}

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static void showToastRes(Context context, int msgId) {
        Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The resource id a theme attribute points at, 0 when the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, which gives 0; the
        // true flag makes it follow references to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    private static boolean startView(Context context, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Any exception, for example when no activity handles the Uri, becomes false so
            // callers can try another Uri.
            return false;
        }
    }

    /**
     * The store app's page of the package, or its web page when no store app is there.
     */
    public static void openMarket(Context context, String pkg) {
        if (!startView(context, concat("market://details?id=", pkg))) {
            startView(context, concat("https://play.google.com/store/apps/details?id=", pkg));
        }
    }

    public static void openStorePage(Context context) {
        openMarket(context, context.getPackageName());
    }

    public static void openUrl(Context context, String url) {
        startView(context, url);
    }

    public static void sharePackage(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, concat("https://play.google.com/store/apps/details?id=", pkg));
        // A null title leaves the chooser with the system's default heading.
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void mailTo(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(concat("mailto:", address)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // When no app handles mailto, the error is only printed, and the user sees nothing.
            e.printStackTrace();
        }
    }
}
