/*
 * Converts a PendingIntent's wrapped Intent into a serializable PendingInfo, and turns a
 * PendingInfo back into an Intent or PendingIntents. fromPendingIntent gets the Intent through
 * extractIntent and copies its action, type, scheme, data, categories and component. It moves the
 * extras into BundleInfo's map with copyToMap. parseToIntent runs the other way, rebuilding extras
 * with toBundle and putValue, and toIntent, toPendingIntent and createAllPendingIntents all wrap
 * its result. When the Intent cannot be read by reflection, buildLauncherIntent supplies an
 * explicit launch Intent for the target package instead, without the original action or extras.
 */
package com.selsavan.point.manager.notification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.ReflectUtil;
import com.selsavan.point.shortcut.SerializeUtils;
import com.selsavan.point.shortcut.VersionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PendingIntentTransform {
    /**
     * mBundleInfo starts as an empty BundleInfo; the other object fields stay null unless they are
     * filled.
     */
    public static class PendingInfo implements Serializable {
        /**
         * The fixed value lets instances serialized earlier still deserialize; changing it breaks
         * reading them back.
         */
        public static final long serialVersionUID = -1;
        public String action;
        public BundleInfo mBundleInfo = new BundleInfo();
        /**
         * Passed as PendingIntent flags by toPendingIntent; fromPendingIntent never sets it, so it
         * stays 0 there.
         */
        public int flag;
        public String compClassName;
        /**
         * Null when the source Intent had no categories.
         */
        public List<String> categorys;
        public String type;
        public String dataString;
        public String scheme;
        /**
         * Set only from an explicit component; parseToIntent prefers it over the package name the
         * caller passes.
         */
        public String packageName;

        @Override
        public String toString() {
            // packageName is not included in this text.
            return "    PendingInfo ,action : " + action + "," +
                    "compClassName : " + compClassName + "," +
                    "flag : " + flag + "," +
                    "mBundleInfo : " + mBundleInfo + "," +
                    "categorys : " + categorys + "," +
                    "type : " + type + "," +
                    "dataString : " + dataString + "," +
                    "scheme : " + scheme + "    ";
        }
    }

    /**
     * Values are either plain Bundle values or nested maps that stand for nested Bundles.
     * Parcelable and other non-serializable extras are not kept.
     */
    public static class BundleInfo implements Serializable {
        /**
         * Same fixed value as in PendingInfo, for the same reason: BundleInfo is serialized inside
         * it.
         */
        public static final long serialVersionUID = -1;
        public Map<String, Object> map = new HashMap<>();

        @Override
        public String toString() {
            // Keys appear in HashMap iteration order, not in the order they were copied.
            StringBuilder sb = new StringBuilder("BundleInfo(      ");
            Set<String> tmpKeys = map.keySet();
            for (String key : tmpKeys) {
                Object object = map.get(key);
                sb.append(key).append(":").append(object).append(", ");
            }
            sb.append("      )");
            return sb.toString();
        }
    }

    /**
     * Builds one Intent and wraps it as an activity, a service and a broadcast PendingIntent that
     * share one random request code from 0 to 99. FLAG_UPDATE_CURRENT makes an existing matching
     * PendingIntent take this Intent's extras.
     */
    public static List<PendingIntent> createAllPendingIntents(Context context, PendingInfo pendingInfo, String packageName) {
        Intent intent = parseToIntent(pendingInfo, packageName);
        List<PendingIntent> pendingIntentList = new ArrayList<>();
        Random random = new Random();
        int requestCode = random.nextInt(100);
        pendingIntentList.add(PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        pendingIntentList.add(PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        pendingIntentList.add(PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return pendingIntentList;
    }

    /**
     * Returns null when pendingInfo is null.
     */
    public static Intent toIntent(Context context, PendingInfo pendingInfo, String packageName) {
        return parseToIntent(pendingInfo, packageName);
    }

    /**
     * Maps become nested Bundles recursively, and all other values go through putValue, which
     * leaves out nulls and unmatched types. A null map gives an empty Bundle.
     */
    private static Bundle toBundle(Map<String, Object> map) {
        Bundle result = new Bundle();
        if (map != null) {
            Set<String> tmpKeys = map.keySet();
            if (tmpKeys != null) {
                StringBuilder sb = new StringBuilder("打印还原bundle, ");
                for (String key : tmpKeys) {
                    Object object = map.get(key);
                    sb.append("key : " + key + ", value : " + object + ".........");
                    if (object instanceof Map<?, ?>) {
                        Bundle bundle;
                        // The unchecked cast relies on nested maps having String keys, as
                        // copyToMap builds them.
                        bundle = toBundle((Map<String, Object>) object);
                        result.putBundle(key, bundle);
                    } else {
                        putValue(result, key, object);
                    }
                }
                AppLogger.logInfo(sb.toString());
            }
        }

        return result;
    }

    public static PendingInfo fromPendingIntent(PendingIntent pendingIntent) {
        // Stays null for a null PendingIntent or when no Intent can be extracted. Once it is
        // created, it is returned even if a later step throws, possibly only partly filled.
        PendingInfo pendingInfo = null;
        if (pendingIntent != null) {
            try {
                Intent intent = extractIntent(pendingIntent);
                if (intent != null) {
                    pendingInfo = new PendingInfo();
                    pendingInfo.action = intent.getAction();
                    pendingInfo.type = intent.getType();
                    pendingInfo.scheme = intent.getScheme();
                    // The data Uri is kept as text, and parseToIntent parses it back with
                    // Uri.parse.
                    pendingInfo.dataString = intent.getDataString();

                    // Categories are copied into a new ArrayList, which is Serializable.
                    Set<String> allCategory = intent.getCategories();
                    if (allCategory != null) {
                        pendingInfo.categorys = new ArrayList<>();
                        for (String cate : allCategory) {
                            pendingInfo.categorys.add(cate);
                        }
                    }
                    // Implicit Intents have no component, so compClassName and packageName stay
                    // null.
                    if (intent.getComponent() != null) {
                        pendingInfo.compClassName = intent.getComponent().getClassName();
                        pendingInfo.packageName = intent.getComponent().getPackageName();
                    }

                    // getExtras returns null when there are no extras; copyToMap then leaves the
                    // map empty.
                    Bundle bundle = intent.getExtras();
                    copyToMap(bundle, pendingInfo.mBundleInfo.map);
                    AppLogger.logInfo(pendingInfo.toString());
                    toBundle(pendingInfo.mBundleInfo.map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pendingInfo;
    }

    /**
     * A nested Bundle becomes a HashMap, recursively. Parcelable values and values that cannot be
     * serialized are skipped, and everything else is copied as is. A null or empty bundle does nothing. An exception stops the
     * copy and leaves the map partly filled.
     */
    private static void copyToMap(Bundle bundle, Map<String, Object> map) {
        try {
            if (bundle != null && !bundle.isEmpty() && map != null) {
                Set<String> keys = bundle.keySet();
                if (keys != null) {
                    StringBuilder sb = new StringBuilder("打印保存bundle, ");
                    for (String key : keys) {
                        Object value = bundle.get(key);
                        sb.append("key : " + key + ", value : " + value + ".........");
                        if (value instanceof Bundle) {
                            AppLogger.logDebug("bundle中存在bundle数据！");
                            Map<String, Object> curMap = new HashMap<>();
                            // The nested map is attached before it is filled. An exception in the
                            // nested copy is caught by that call's own handler, so only the nested
                            // map stays partial and the outer loop goes on.
                            map.put(key, curMap);
                            copyToMap((Bundle) value, curMap);
                        } else if (value instanceof Parcelable) {
                            if (value instanceof Parcelable) {
                                AppLogger.logDebug("bundle中存在Parcelable数据！");
                            } else {
                                AppLogger.logDebug("bundle中存在其他数据数据！");
                            }
                        } else if (SerializeUtils.serialize(value) != null) {
                            // Only what PendingInfo can be serialized with is kept, so an array
                            // or list of Parcelables is left out like a single one.
                            map.put(key, value);
                        }
                    }
                    AppLogger.logInfo(sb.toString());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 18 it calls getIntent on the PendingIntent by name through ReflectUtil. Below that,
     * or if the call throws, the launcher Intent for the target package is used, which can be
     * null.
     */
    public static Intent extractIntent(PendingIntent pendingIntent) {
        Intent intent = null;
        if (VersionUtil.isBelowJellyBeanMR2()) {
            intent = buildLauncherIntent(pendingIntent);
        } else {
            try {
                intent = (Intent) ReflectUtil.invoke(pendingIntent, "getIntent");
            } catch (Exception e) {
                e.printStackTrace();
                intent = buildLauncherIntent(pendingIntent);
            }
        }
        return intent;
    }

    /**
     * Null pendingInfo gives null, and empty strings are skipped rather than set. An exception
     * partway through is caught, and the Intent built so far is returned.
     */
    private static Intent parseToIntent(PendingInfo pendingInfo, String packageName) {
        if (pendingInfo == null) {
            return null;
        }

        Intent result = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that is not an
        // activity, such as the application.
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (!TextUtils.isEmpty(pendingInfo.action)) {
                result.setAction(pendingInfo.action);
                AppLogger.logInfo("parseToIntent 1 " + pendingInfo.action);
            }

            if (!TextUtils.isEmpty(pendingInfo.type)) {
                result.setType(pendingInfo.type);
                AppLogger.logInfo("parseToIntent 2 " + pendingInfo.type);
            }

            if (!TextUtils.isEmpty(pendingInfo.dataString)) {
                final Uri parse = Uri.parse(pendingInfo.dataString);
                // setData alone would clear the type set above.
                result.setDataAndType(parse, result.getType());
                AppLogger.logInfo("parseToIntent 3 " + pendingInfo.dataString);
            }

            // The component needs a package: the stored one is used, or else the packageName
            // argument; with neither, the class name is dropped. For example, class a.Main with no
            // stored package and argument b gives component b/a.Main.
            if (!TextUtils.isEmpty(pendingInfo.compClassName)) {
                AppLogger.logInfo("parseToIntent 4 " + pendingInfo.compClassName + ", " + pendingInfo.packageName);

                if (!TextUtils.isEmpty(pendingInfo.packageName)) {
                    ComponentName componentName = new ComponentName(pendingInfo.packageName, pendingInfo.compClassName);
                    result.setComponent(componentName);
                } else if (!TextUtils.isEmpty(packageName)) {
                    ComponentName componentName = new ComponentName(packageName, pendingInfo.compClassName);
                    result.setComponent(componentName);
                }
            }

            if (pendingInfo.categorys != null) {
                for (String tmpStr : pendingInfo.categorys) {
                    result.addCategory(tmpStr);
                    AppLogger.logInfo("parseToIntent5 " + tmpStr);

                }
            }

            // Extras are added only when the map has entries, so an empty BundleInfo adds no
            // extras Bundle.
            if (pendingInfo.mBundleInfo != null && pendingInfo.mBundleInfo.map != null && !pendingInfo.mBundleInfo.map.isEmpty()) {
                result.putExtras(toBundle(pendingInfo.mBundleInfo.map));
                AppLogger.logInfo("parseToIntent 6 " + toBundle(pendingInfo.mBundleInfo.map));
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logInfo("--------------not should show it");
        }
        return result;
    }

    public static PendingIntent toPendingIntent(Context context, PendingInfo pendingInfo, String packageName) {
        Intent intent = parseToIntent(pendingInfo, packageName);
        // Always an activity PendingIntent with request code 0 and pendingInfo.flag as its flags,
        // so pendingInfo must not be null.
        return PendingIntent.getActivity(context, 0, intent, pendingInfo.flag);
    }

    /**
     * 把普通数据放入bundle中
     */
    private static void putValue(Bundle bundle, String key, Object data) {
        // Does nothing for a null bundle, an empty key or null data. The first matching type check
        // picks the put method, so order matters: an Integer such as 5 reaches putInt because that
        // branch comes before the Serializable one. A value that matches no branch is not stored.
        if (bundle != null && !TextUtils.isEmpty(key) && data != null) {
            if (data instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) data);
            } else if (data instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) data);
            } else if (data instanceof Byte) {
                bundle.putByte(key, (Byte) data);
            } else if (data instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) data);
            } else if (data instanceof Character) {
                bundle.putChar(key, (Character) data);
            } else if (data instanceof char[]) {
                bundle.putCharArray(key, (char[]) data);
            } else if (data instanceof CharSequence) {
                bundle.putCharSequence(key, (CharSequence) data);
            } else if (data instanceof CharSequence[]) {
                bundle.putCharSequenceArray(key, (CharSequence[]) data);
            } else if (data instanceof Double) {
                bundle.putDouble(key, (Double) data);
            } else if (data instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) data);
            } else if (data instanceof Float) {
                bundle.putFloat(key, (Float) data);
            } else if (data instanceof float[]) {
                bundle.putFloatArray(key, (float[]) data);
            } else if (data instanceof Integer) {
                bundle.putInt(key, (Integer) data);
            } else if (data instanceof int[]) {
                bundle.putIntArray(key, (int[]) data);
            } else if (data instanceof Long) {
                bundle.putLong(key, (Long) data);
            } else if (data instanceof long[]) {
                bundle.putLongArray(key, (long[]) data);
            } else if (data instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) data);
            } else if (data instanceof Short) {
                bundle.putShort(key, (Short) data);
            } else if (data instanceof short[]) {
                bundle.putShortArray(key, (short[]) data);
            } else if (data instanceof String) {
                bundle.putString(key, (String) data);
            } else if (data instanceof String[]) {
                bundle.putStringArray(key, (String[]) data);
            } else if (data instanceof ArrayList) {
                ArrayList arrayList = (ArrayList) data;
                try {
                    Class get = arrayList.getClass().getMethod("get").getReturnType();

                    if (get == CharSequence.class) {

                        bundle.putCharSequenceArrayList(key, (ArrayList<CharSequence>) data);

                    } else if (get == Integer.class) {

                        bundle.putIntegerArrayList(key, (ArrayList<Integer>) data);

                    } else if (get == String.class) {

                        bundle.putStringArrayList(key, (ArrayList<String>) data);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Queries every launcher activity on the device and returns an explicit Intent with
     * FLAG_ACTIVITY_NEW_TASK for the first one whose package equals the PendingIntent's target
     * package. Returns null for a null PendingIntent or when that package has no launcher
     * activity. The original action, data and extras are not carried over.
     */
    public static Intent buildLauncherIntent(PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            // getTargetPackage gives the package of the app that created the PendingIntent.
            String targetPkgName = pendingIntent.getTargetPackage();
            final PackageManager packageManager = MyApplication.getInstance().getPackageManager();
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = packageManager.queryIntentActivities(launcherIntent, 0);
            for (int i = 0; i < list.size(); i++) {
                String className = list.get(i).activityInfo.name;
                String pkgName = list.get(i).activityInfo.packageName;
                if (TextUtils.equals(targetPkgName, pkgName)) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName componentName = new ComponentName(targetPkgName, className);
                    intent.setComponent(componentName);
                    return intent;
                }
            }
        }
        return null;
    }
}
