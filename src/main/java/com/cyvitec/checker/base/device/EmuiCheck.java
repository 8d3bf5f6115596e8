/*
 * Reads a ROM version property through reflection on the hidden android.os.SystemProperties class;
 * a non-empty value marks the device as matched.
 */
package com.cyvitec.checker.base.device;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class EmuiCheck {
	public static boolean isEmui(){
		return !TextUtils.isEmpty(getEmuiVersion());
	}
	

	/**
	 * 获取emui版本号
	 */
	public static String getEmuiVersion(){		
		// Any reflection or invocation failure is caught and yields an empty string, so isEmui
		// then returns false.
		try {
			Class<?> clz = Class.forName("android.os.SystemProperties");
				Method mtd_get = clz.getDeclaredMethod("get", String.class);
				String buildVersion = (String)(mtd_get.invoke(clz, "ro.build.version.emui"));
				
				System.out.println("buildVersion----------------"+buildVersion);
		
				return buildVersion;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	    
	}
}
