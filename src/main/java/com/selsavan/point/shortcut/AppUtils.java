/*
 * Static helpers over PackageManager that look up installed apps, list launcher or system apps,
 * sort apps by label, launch a package's launcher activity and load app icons. Lookups turn
 * PackageInfo or launcher ResolveInfo entries into AppInfo records. Both sorting helpers compare
 * only the first character of each label's PinyinUtils form, ignoring case. Several methods reach
 * the system through MyApplication.getInstance() rather than a passed Context.
 */
package com.selsavan.point.shortcut;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.selsavan.point.MyApplication;
import com.selsavan.point.model.AppHolder;
import com.selsavan.point.model.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AppUtils {
	/**
	 * 检查应用是否已安装到手机中，未安装时返回null
	 */
	public static AppInfo getAppInfo(Context context, String packageName) {
		AppInfo entity = null;
		// A null context or an empty package name also yields null, without any query.
		if (context != null && !TextUtils.isEmpty(packageName)) {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				// Flags 0 request no extra data. For a package that is not installed,
				// NameNotFoundException is caught and the result becomes null.
				packageInfo = pm.getPackageInfo(packageName, 0);
				entity = new AppInfo();
				entity.label = packageInfo.applicationInfo.loadLabel(pm).toString();
				entity.packageName = packageInfo.packageName;
				entity.versionName = packageInfo.versionName;
				entity.versionCode = packageInfo.versionCode;
				entity.applicationInfo =packageInfo.applicationInfo;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				entity = null;
			}
		}
		return entity;
	}
	
	/**
	 * Copies the same five fields that getAppInfo sets.
	 */
	private static AppInfo toAppInfo(PackageInfo packageInfo, PackageManager pm) {
		AppInfo entity = new AppInfo();
		entity.label = packageInfo.applicationInfo.loadLabel(pm).toString();
		entity.packageName = packageInfo.packageName;
		entity.versionName = packageInfo.versionName;
		entity.versionCode = packageInfo.versionCode;
		entity.applicationInfo =packageInfo.applicationInfo;
		return entity;
	}
	
	/**
	 * For each launcher activity, finds its package among the installed packages and keeps it only
	 * when FLAG_SYSTEM is set. The break stops at the first package match. A package with two
	 * launcher activities is added twice. The work is one comparison per launcher and package
	 * pair.
	 */
	public static List<AppInfo> getSystemApps(Context context){
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> apps = pm.getInstalledPackages(0);
		ArrayList<AppInfo> appEntities = new ArrayList<AppInfo>();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
		for (int i = 0; i < resolveInfos.size(); i++) {
			for(int j = 0; j < apps.size(); j++){
				PackageInfo packageInfo = apps.get(j);
				if(TextUtils.equals(resolveInfos.get(i).activityInfo.packageName, packageInfo.packageName)){
					if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						appEntities.add(toAppInfo(packageInfo,pm));
					}
					break;
				}
			}
		}
		return appEntities;
	}
	
	/**
	 * Sorts the given list in place and returns that same list. Only the first pinyin character is
	 * compared, so "Apple" and "Avocado" compare equal, and the stable Collections.sort keeps
	 * their input order. Any exception, such as substring on an empty label, makes the pair
	 * compare equal.
	 */
	public static List<AppInfo> sortByLabel(List<AppInfo> apps){
		Collections.sort(apps, new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareLabels((AppInfo) lhs, (AppInfo) rhs);
			}
			
			public int compareLabels(AppInfo lhs, AppInfo rhs) {
				int result = 0;
				try {
					String lhsLabel = PinyinUtils.toPinyin(lhs.label);
					String rhsLabel = PinyinUtils.toPinyin(rhs.label);
					String currentCharacter = lhsLabel.substring(0, 1);
					String nextCharacter = rhsLabel.substring(0, 1);
					result = currentCharacter.compareToIgnoreCase(nextCharacter);
				} catch (Exception e) {
				}
				return result;
			}
		});
		return apps;
	}
	
	/**
	 * 通过包名打开应用
	 */
	public static void launchApp(AppInfo app) {
		// A null app throws NullPointerException here.
		launchPackage(app.packageName);
	}
	
	/**
	 * 打开应用
	 */
	public static void launchPackage(String pkgName) {
		Context context = MyApplication.getInstance();
		PackageManager packageManager = context.getPackageManager();
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(resolveIntent, 0);
		for (int i = 0; i < pkgAppsList.size(); i++) {
			String className = pkgAppsList.get(i).activityInfo.name;
			if (TextUtils.equals(pkgName, pkgAppsList.get(i).activityInfo.packageName)) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ComponentName cn = new ComponentName(pkgName, className);
				intent.setComponent(cn);
				AppLogger.logInfo("------------" + pkgName + ", " + className);
                MyApplication.getInstance().startActivity(intent);
				break;
			}
		}
	}
	
	/**
	 * Keeps one entry per package, taken from the first launcher activity met, by scanning the
	 * list built so far. Example: a package with two launcher activities gives one AppInfo holding
	 * the first activity. On any exception, the items collected so far are returned.
	 */
	public static List<AppInfo> getLauncherApps(Context context){
    	ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		try {
			PackageManager pm = context.getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
			for (int i = 0; i < resolveInfos.size(); i++) {
				ActivityInfo ai = resolveInfos.get(i).activityInfo;
				AppInfo item = null;
				boolean exist = false;
				Iterator<AppInfo> iterator = list.iterator();
				while (iterator.hasNext()) {
					if(iterator.next().getPackageName().equals(ai.packageName)){
						exist = true;
						break;
					}
				}
				if(!exist){
					item = new AppInfo();
                    item.packageName = ai.packageName;
                    item.label = ai.loadLabel(pm).toString();
					item.activityInfo = ai;
					item.applicationInfo = ai.applicationInfo;
					list.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
    }
	
    /**
     * 通过应用名称排序
     */
    public static List<AppHolder> buildAppItems(List<AppInfo> apps){
    	List<AppHolder> list = new ArrayList<AppHolder>();
    	try {
			for(AppInfo app : apps){
				AppHolder item = new AppHolder();
				item.info = app;
				// The pinyin form is computed once per app and stored in name, so the comparator
				// does not convert labels again on each comparison.
				item.name = PinyinUtils.toPinyin(app.label);
				list.add(item);
			}
			// If building fails partway, this sort is skipped and the items built so far are
			// returned unsorted.
			Collections.sort(list, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareNames((AppHolder) lhs, (AppHolder) rhs);
				}
				
				public int compareNames(AppHolder lhs, AppHolder rhs) {
					int result = 0;
					try {
						String lhsLabel = lhs.name;
						String rhsLabel = rhs.name;
						String currentCharacter = lhsLabel.substring(0, 1);
						String nextCharacter = rhsLabel.substring(0, 1);
						result = currentCharacter.compareToIgnoreCase(nextCharacter);
					} catch (Exception e) {
					}
					return result;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return list;
    }
    
	/**
	 * 通过包名获取应用图标
	 */
	public static Drawable getAppIcon(String pkgName) {
		Drawable drawable = null;
		try {
			PackageManager pm = MyApplication.getInstance().getApplicationContext().getPackageManager();
			// Any lookup failure, such as an unknown package, is caught, and null is returned.
			ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
	        drawable = pm.getApplicationIcon(ai);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return drawable;
	}
}
