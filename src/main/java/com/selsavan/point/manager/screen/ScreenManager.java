/*
 * Lazily created singleton that builds one dim-screen wake lock and one keyguard lock from the
 * application context in its constructor. disableKeyguard and reenableKeyguard are synchronized
 * and toggle the keyguard lock. The unlocked flag matters only below Jelly Bean, where isLocked
 * answers from it instead of asking the keyguard service.
 */
package com.selsavan.point.manager.screen;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.selsavan.point.MyApplication;
import com.selsavan.point.shortcut.VersionUtil;

public class ScreenManager {

    private static ScreenManager instance  = null;
    
    public static ScreenManager  getInstance(){
        if( instance == null )
            instance = new ScreenManager();
        return instance;
    }
    
    private Context                         context         = MyApplication.getInstance().getApplicationContext();
    private PowerManager                    powerManager;
    private WakeLock                        wakeLock;
    private KeyguardManager                 keyguardManager;
    private KeyguardLock                    keyguardLock;
    private boolean unlocked;

    private ScreenManager(){
        powerManager = (PowerManager)context.getSystemService( Context.POWER_SERVICE );
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock also turn the screen on.
        wakeLock = powerManager.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenManager");
        keyguardManager = (KeyguardManager)context.getSystemService( Context.KEYGUARD_SERVICE );
        keyguardLock = keyguardManager.newKeyguardLock("ScreenManager");
    }
    
    public void setUnlocked(boolean unlocked){
        this.unlocked = unlocked;
    }
    
    public synchronized void disableKeyguard() {
        // Disables only while isLocked reports a lock, which on older releases depends on what
        // callers passed to setUnlocked.
        if( isLocked() )
            keyguardLock.disableKeyguard();
    }

    public synchronized void reenableKeyguard() {
        keyguardLock.reenableKeyguard();
        // Clearing the flag keeps the pre-Jelly Bean path of isLocked reporting locked after
        // re-enabling.
        setUnlocked(false);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean isLocked(){
        if(VersionUtil.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN)
            return keyguardManager.isKeyguardLocked();
        return !unlocked;
    }
    
    public boolean isInputRestricted(){
        // Fetches the service again instead of using keyguardManager; true while the keyguard
        // restricts input.
        KeyguardManager manager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return manager.inKeyguardRestrictedInputMode();
    }
}
