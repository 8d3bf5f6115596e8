/*
 * Keeps the Resources of the applied theme package and switches themes on request. changeTheme
 * checks that the package is installed. applyTheme then broadcasts a disable request and loads the
 * package's resources on the calling thread. It posts to the application handler to save the
 * choice, refresh the three layers, toast and call back. A package receiver applies or launches
 * newly installed themes, falls back to the default when the theme in use is removed, and
 * broadcasts a list update. getCurrentPackage resolves the package from memory, then storage, then
 * a built-in default.
 */
package com.selsavan.point.manager.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.selsavan.point.MyApplication;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.ExpandMenuLayer;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.layer.SmallDotLayer;
import com.selsavan.point.model.ThemeInfo;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.AppUtils;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.shortcut.VersionUtil;
import com.think.touchmaster.white.R;

import java.util.HashMap;
import java.util.List;

/**
 * Singleton holding the Resources of the applied theme package; the choice is saved under
 * "cur_theme", with "com.evrarel.touchmaster" as the default.
 */
public class ThemeManager
{

	private PackageManager packageManager = MyApplication.getInstance().getPackageManager();
	/**
	 * Starts as the app's own resources and stays that way if loading a theme's resources fails.
	 */
	private Resources resources = MyApplication.getInstance().getResources();
	
	/**
	 * Only the latest changeTheme caller's callback is held; the task posted by applyTheme reads
	 * it when it runs.
	 */
	private ThemeCallback callback;
	private String currentPackage;
	
	private PackageReceiver receiver;
	
	public static ThemeManager instance;
	
	public static ThemeManager getInstance()
	{
		if(instance == null)
		{
			synchronized (ThemeManager.class)
			{
				instance = new ThemeManager();
			}
		}
		
		return instance;
	}
	
	private ThemeManager()
	{
		// Resources for the saved or default theme are in place before the first getResources
		// call.
		loadResources(getCurrentPackage());
	}
	
	private void loadResources(String packageName)
	{
		try
		{
			// Throws when the package is not installed; the catch leaves the earlier resources
			// unchanged.
			resources = MyApplication.getInstance().getPackageManager().getResourcesForApplication(packageName);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void applyTheme(final String pkg)
	{
		// The disable broadcast and the resource load happen on the calling thread. The UI refresh
		// is posted, so it runs on the handler's thread after the new resources are set.
		disableThemeLauncher();
		loadResources(pkg);
		MyApplication.getInstance().handler.post(new Runnable() {
			@Override
			public void run() {
				// Also updates currentPackage, so getCurrentPackage returns pkg from here on.
				saveCurrentTheme(pkg);
				MainDialogLayer.getInstance().notifyViewShown();
				SmallDotLayer.getInstance().initIcon();
				ExpandMenuLayer.getInstance().refreshIcons();
				showUsedMessage(pkg);
				
				MainDialogLayer.getInstance().show();
				if(callback != null)
				{
					callback.onResult(true);
				}
			}
		});
	}
	
	private void showUsedMessage(final String pkgName)
	{
		// equals : Default
		if(TextUtils.equals(pkgName, MyApplication.getInstance().getPackageName())){
			ToastUtil.showToast(MyApplication.getInstance().getString(R.string.themes_is_used, "Default "));
		}
		else{
			// The theme list lookup runs on a worker thread, and the toast is shown from there.
			ThreadManager.getInstance().execute(new Runnable() {
				
				@Override
				public void run() {
					List<ThemeInfo> themes = com.selsavan.point.manager.ThemeListManager.getInstance().getThemes();
					if(themes != null)
					{
						ThemeInfo info = null;
						// info is set to each theme and cleared unless it matches pkgName with a
						// non-empty name. After the loop it is the first such match or null, and
						// null shows no toast.
						for(ThemeInfo theme : themes)
						{
							info = theme;
							if(TextUtils.equals(theme.pkgName, pkgName) && !TextUtils.isEmpty(theme.name))
							{
								break;
							}
							info = null;
						}
						
						if(info != null)
						{
							ToastUtil.showToast(MyApplication.getInstance().getString(R.string.themes_is_used, info.name + " "));
						}
					}
				}
			});
			
		}
	}
	
	private void saveCurrentTheme(String pkg)
	{
		this.currentPackage = pkg;
		// Saved as a one-entry map under cur_theme with key pkgName, the shape getCurrentPackage
		// reads back.
		HashMap<String, String> theme = new HashMap<String, String>();
		theme.put("pkgName", pkg);
		DataSave.getDefault().putMap("cur_theme", theme);
	}
	
	
	public void openStore(Context context, String pkg)
	{
		// A null or empty pkg opens this app's own store page.
		if(TextUtils.isEmpty(pkg))
		{
			pkg = context.getPackageName();
		}
		
		String url = "market://details?id=" + pkg;
		// Tries the market scheme first. If no activity handles it, startActivity throws and the
		// web store address is tried, and a second failure is ignored. NEW_TASK lets a
		// non-activity context start the activity.
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e)
		{
			try
			{
				String webUrl = "https://play.google.com/store/apps/details?id=" + pkg;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} catch (Exception ex)
			{
			}
		}
	}
	
	public void changeTheme(final String pkgName, final ThemeCallback callback)
	{
		AppLogger.logInfo("---------pkgName:" + pkgName);
		// Stored even when the package is missing, in which case only a toast is shown and the
		// callback is not called for this request.
		this.callback = callback;
		if(!ThemeUtil.isPackageInstalled(pkgName))
		{
			ToastUtil.showToast(R.string.tip_theme_not_found);
		}else
		{
		    //first disable launcher
		    applyTheme(pkgName);
		}
		
	}
	
	public void toggleReceiver(boolean isRegister)
	{
		try
		{
			
			if(isRegister)
			{
				// Each registration creates a new receiver, and unregistering uses the latest one,
				// so register and unregister calls need to alternate. Exceptions are printed and
				// swallowed.
				receiver = new PackageReceiver();
				IntentFilter intentFilter = new IntentFilter();  
		        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED); 
		        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED); 
		        // The package data scheme is needed for package added and removed broadcasts to
		        // match this filter.
		        intentFilter.addDataScheme("package");
		        MyApplication.getInstance().registerReceiver(receiver, intentFilter);
			}else
			{
				MyApplication.getInstance().unregisterReceiver(receiver);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private class PackageReceiver extends BroadcastReceiver
	{

		/**
		 * Linear search of the theme list by package name. Returns null when the list is null or
		 * has no match, so packages that are not listed themes are ignored.
		 */
		private ThemeInfo findThemeInfo(String pkgName)
		{
			List<ThemeInfo> themes = com.selsavan.point.manager.ThemeListManager.getInstance().getThemes();
			if(themes != null)
			{
				for(ThemeInfo theme : themes)
				{
					if(TextUtils.equals(theme.pkgName, pkgName))
					{
						return theme;
					}
				}
			}
			
			return null;
		}
		
		private void onThemeInstalled(final ThemeInfo info)
		{
			if(info != null)
			{
				MyApplication.getInstance().handler.post(new Runnable() {
					
					@Override
					public void run() {
						// When the theme's main_version exceeds this app's version code, the theme
						// package is launched rather than applied.
						if(info.main_version > VersionUtil.getCurrentVersionCode())
						{
							try
							{
								AppUtils.launchPackage(info.pkgName);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}else
						{
							ThemeManager.getInstance().changeTheme(info.pkgName, new ThemeCallback() {
								
								@Override
								public void onResult(boolean result) {
									// Tells listeners the theme list changed once the new theme
									// has been applied.
									Intent changeIntent = new Intent("com.evrarel.touchmaster.action.THEME_LIST_UPDATE");
									MyApplication.getInstance().sendBroadcast(changeIntent);
								}
							});
						}
						
					}
				});
				
			}
		}
		
		private void onThemeRemoved(final ThemeInfo info)
		{
			if(info != null)
			{
				MyApplication.getInstance().handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Only removing the theme in use resets to the default; the list update
						// goes out for every removed listed theme.
						if(TextUtils.equals(getCurrentPackage(), info.pkgName))
						{
							resetToDefault();
						}
						
						Intent changeIntent = new Intent("com.evrarel.touchmaster.action.THEME_LIST_UPDATE");
						MyApplication.getInstance().sendBroadcast(changeIntent);
					}
				});
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) { // 接收安装广播
				// Intent data has the form package:name, so stripping the prefix leaves the bare
				// package name.
				final String pkg = intent.getData().toString().replace("package:", "");
				// The lookup runs on a worker thread, and onThemeInstalled posts its work back to
				// the handler.
				ThreadManager.getInstance().execute(new Runnable() {
					
					@Override
					public void run() {
						ThemeInfo info = findThemeInfo(pkg);
						if(info != null)
						{
							onThemeInstalled(info);
						}
					}
				});
			}
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)){
				final String pkg = intent.getData().toString().replace("package:", "");
				ThreadManager.getInstance().execute(new Runnable() {
					
					@Override
					public void run() {
						ThemeInfo info = findThemeInfo(pkg);
						if(info != null)
						{
							onThemeRemoved(info);
						}
					}
				});
			}
		}
		
	}
	
	public void checkCurrentTheme()
	{
		//如果主题包已经卸载，重设主题
		if(!ThemeUtil.isPackageInstalled(getCurrentPackage()))
		{
			resetToDefault();
		}
	}
	
	public void resetToDefault()
	{
		// Goes through changeTheme, so if this package is not installed only a toast appears and
		// nothing is reset.
		changeTheme("com.evrarel.touchmaster", new ThemeCallback() {
			
			@Override
			public void onResult(boolean result) {
			}
		});
	}
	
	public Resources getResources()
	{
		return resources;
	}
	
	public String getCurrentPackage()
	{
		// A cached value wins, and storage is read only while currentPackage is empty. The
		// fallback default is cached but not saved, so the result is never empty.
		if(TextUtils.isEmpty(currentPackage))
		{
			HashMap<String, String> theme = (HashMap<String, String>) DataSave.getDefault().getMap("cur_theme");
			if(theme != null)
			{
				currentPackage = theme.get("pkgName");
			}
		}
		
		if(TextUtils.isEmpty(currentPackage))
		{
			currentPackage = "com.evrarel.touchmaster";
		}
		
		return currentPackage;
	}
	
	public static interface ThemeCallback
	{
		public void onResult(boolean result);
	}
	
	public void disableThemeLauncher()
	{
		Intent intent = new Intent("com.evrarel.touchmaster.ACTION_DISABLE_THEME_LAUNCHER");
		// Lets the broadcast reach receivers in packages that have never been started or were
		// force-stopped.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		MyApplication.getInstance().sendBroadcast(intent);
	}
	
}
