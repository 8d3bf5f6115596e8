package com.evrarel.frame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import com.evrarel.common.R;
import com.evrarel.frame.utils.AppHelper;
import com.selsavan.point.loading.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Base activity class.
 * <p>
 * Extends AppCompatActivity to provide common functionality including:
 * <ul>
 * <li>Toolbar and action bar management</li>
 * <li>Navigation drawer support</li>
 * <li>Keyboard event handling</li>
 * <li>Share functionality</li>
 * <li>Loading dialogs</li>
 * <li>Fragment management</li>
 * </ul>
 * </p>
 */
public abstract class BaseActivity extends AppCompatActivity {
	
	/** Navigation drawer layout container */
	public DrawerLayout drawerLayout;
	/** Main activity toolbar */
	public Toolbar toolbar;
	/** Toggle button for drawer open/close */
	public ActionBarDrawerToggle drawerToggle;
	
	/** Reference to action bar helper for menu and search management */
	private ActionBarHelper actionBarHelper;
	
	/**
	 * Interface for handling keyboard events.
	 */
	public static interface KeyHandler {
		/**
		 * Handles key down events.
		 *
		 * @param keyCode Key code
		 * @param event Key event
		 * @return true if event was handled, false otherwise
		 */
		boolean handleKeyDown(int keyCode, KeyEvent event);

		/**
		 * Handles key multiple events.
		 *
		 * @param keyCode Key code
		 * @param repeatCount Number of repeats
		 * @param event Key event
		 * @return true if event was handled, false otherwise
		 */
		boolean handleKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

		/**
		 * Handles key up events.
		 *
		 * @param keyCode Key code
		 * @param event Key event
		 * @return true if event was handled, false otherwise
		 */
		boolean handleKeyUp(int keyCode, KeyEvent event);

		/**
		 * Handles key long press events.
		 *
		 * @param keyCode Key code
		 * @param event Key event
		 * @return true if event was handled, false otherwise
		 */
		boolean handleKeyLongPress(int keyCode, KeyEvent event);

		/**
		 * Handles back button press.
		 *
		 * @return true if event was handled, false otherwise
		 */
		boolean handleBack();
	}
	
	/**
	 * Interface for receiving drawer open/close callbacks.
	 */
	public interface DrawerCallback {
		/**
		 * Called when left drawer is opened.
		 *
		 * @return true if event was handled, false otherwise
		 */
		boolean leftDrawerOpened();

		/**
		 * Called when right drawer is opened.
		 *
		 * @return true if event was handled, false otherwise
		 */
		boolean rightDrawerOpened();

		/**
		 * Called when left drawer is closed.
		 *
		 * @return true if event was handled, false otherwise
		 */
		boolean leftDrawerClosed();

		/**
		 * Called when right drawer is closed.
		 *
		 * @return true if event was handled, false otherwise
		 */
		boolean rightDrawerClosed();
	}
	
	/** Handler for managing loading dialogs and activity messages */
	private ActivityHandler handler = null;
	/** Loading dialog instance */
	private LoadingDialog loadingDialog;
	/** Currently installed key handler; a subclass installs its own */
	protected KeyHandler keyHandler;
	/** Currently installed drawer callback; a subclass installs its own */
	protected DrawerCallback drawerCallback;
	
	/**
	 * Handler for processing activity messages (loading dialog control).
	 */
	static public class ActivityHandler extends Handler {
		/** Weak reference to activity to avoid memory leaks */
		WeakReference<BaseActivity> activityRef;
		
		/**
		 * The activity is held only weakly, so every case checks for it again before use.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100: // dismiss the loading dialog
				if (activityRef.get() != null) {
					AppHelper.dismissLoading(activityRef.get().loadingDialog);
				}
				break;
			case 101: // show a non-cancelable loading dialog
				if (activityRef.get() != null) {
					// A dialog that is still showing is dismissed before its reference is
					// replaced, so two dialogs never stack.
					if (activityRef.get().loadingDialog != null && activityRef.get().loadingDialog.isShowing()) {
						activityRef.get().loadingDialog.dismiss();
					}
					activityRef.get().loadingDialog = AppHelper.createLoadingDialog(activityRef.get(), null, null);
					activityRef.get().loadingDialog.setCancelable(false);
				}
				break;
			case 102: // show a cancelable loading dialog
				if (activityRef.get() != null) {
					if (activityRef.get().loadingDialog != null && activityRef.get().loadingDialog.isShowing()) {
						activityRef.get().loadingDialog.dismiss();
					}
					activityRef.get().loadingDialog = AppHelper.createLoadingDialog(activityRef.get(), null, null);
					// Only the cancelable flag differs from message 101.
					activityRef.get().loadingDialog.setCancelable(true);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Custom ActionBarDrawerToggle for handling drawer state changes.
	 */
	public class AppDrawerToggle extends ActionBarDrawerToggle {
		public AppDrawerToggle(Activity activity, DrawerLayout drawerLayout,
				Toolbar toolbar, int openDrawerContentDescRes,
				int closeDrawerContentDescRes) {
			super(activity, drawerLayout, toolbar,
					openDrawerContentDescRes, closeDrawerContentDescRes);
		}
		
		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			// The side is read from the drawer's layout gravity, START resolved by the layout
			// direction. Anything that does not resolve to Gravity.LEFT counts as right.
			int gravity = absoluteGravity(drawerView);
			if (gravity == Gravity.LEFT) {
				dispatchLeftDrawerClosed();
			} else {
				dispatchRightDrawerClosed();
			}
		}
		
		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			int gravity = absoluteGravity(drawerView);
			if (gravity == Gravity.LEFT) {
				dispatchLeftDrawerOpened();
			} else {
				dispatchRightDrawerOpened();
			}
		}
		
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// Only the left drawer drives the toggle's slide animation. Right-drawer slides leave
			// the indicator alone.
			int gravity = absoluteGravity(drawerView);
			if (gravity == Gravity.LEFT) {
				super.onDrawerSlide(drawerView, slideOffset);
			}
		}

		private int absoluteGravity(View drawerView) {
			int gravity = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;
			return GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(drawerView));
		}
		
	}
	
	/**
	 * Saves a bitmap image to the share directory for sharing functionality.
	 * @param image Bitmap to save
	 * @param recycleBmp Whether to recycle the bitmap after saving
	 * @return File path of saved image, or null if save failed
	 */
	static public String saveShareImage(Bitmap image, boolean recycleBmp) {
		String imagePath = null;
		// A fixed file name means each call overwrites the previous share image.
		File imageFile = new File(AppHelper.shareDir, "share_image.png");
		FileOutputStream out = null;
		try {
			// The share directory is created on first use.
			if (!imageFile.getParentFile().exists()) imageFile.getParentFile().mkdirs();
			out = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality value of 80 is ignored.
			image.compress(Bitmap.CompressFormat.PNG, 80, out);
			out.flush();
			// The path is set only once the write has succeeded. Any exception leaves the result
			// null.
			imagePath = imageFile.getAbsolutePath();
		} catch (Exception ignore) {
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception ignore) {}
			}
			// Recycling happens in finally, so a requested recycle occurs even when saving fails,
			// and the caller must not use the bitmap afterwards.
			if (recycleBmp && image != null) image.recycle();
		}
		return imagePath;
	}
	
	/**
	 * Creates the content view for the activity.
	 * @return The content view to be set
	 */
	public View createContentView() {
		return getLayoutInflater().inflate(R.layout.domo_activity, null);
	}
	
	public void setToolbarTitle(int resId) {
		if (toolbar != null) {
			toolbar.setTitle(resId);
			// The toolbar is set as the action bar again after the title change, and the toggle is
			// re-synced so the drawer indicator is redrawn.
			setSupportActionBar(toolbar);
			if (drawerToggle != null) drawerToggle.syncState();
		}
	}
	
	/**
	 * Replaces the current fragment with a new one in the fragment container.
	 * @param fragment The new fragment to display
	 */
	public void replaceFragment(BaseFragment fragment) {
		replaceFragment(fragment, 0, 0);
	}
	
	/**
	 * Replaces the current fragment with a new one in the fragment container.
	 * @param fragment The new fragment to display
	 * @param enterAnim Enter animation resource
	 * @param exitAnim Exit animation resource
	 */
	public void replaceFragment(BaseFragment fragment, int enterAnim, int exitAnim) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// A custom animation is applied only when both resources are non-zero. A zero for either
		// skips it.
		if (enterAnim != 0 && exitAnim != 0) transaction.setCustomAnimations(enterAnim, exitAnim);
		transaction.replace(R.id.domo_activity_fragment, fragment);
		// Committing after the state was saved does not throw, but the transaction may be lost if
		// the activity is later restored.
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Checks if initialization is allowed for this activity.
	 * <p>
	 * Subclasses can override this to control initialization based on app state.
	 * </p>
	 * @return true if initialization is allowed, false otherwise
	 */
	public boolean isInitAllowed() {
		return true;
	}
	
	/**
	 * Gets the action bar helper instance for this activity.
	 * @return ActionBarHelper instance
	 */
	public ActionBarHelper getActionBarHelper() {
		return actionBarHelper;
	}
	
	/**
	 * Shows the action bar shadow if available.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void showActionBarShadow() {
		View shadow = findViewById(R.id.domo_activity_shadow);
		if (shadow == null) return;
		shadow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Determines whether this activity should hide the action bar margin.
	 * <p>
	 * Some activities with toolbars may want to hide the default margin.
	 * </p>
	 * @return true if action bar margin should be hidden, false otherwise
	 */
	public boolean hidesActionBarMargin() {
		return false;
	}
	
	/**
	 * Determines whether this activity has a navigation drawer.
	 * <p>
	 * Subclasses can override this to disable the drawer if not needed.
	 * </p>
	 * @return true if drawer should be enabled, false otherwise
	 */
	public boolean hasDrawer() {
		return true;
	}
	
	/**
	 * Initializes the toolbar and navigation drawer.
	 */
	public void initToolbar() {
		toolbar = (Toolbar)findViewById(R.id.action_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The home button is what onOptionsItemSelected uses for leaving search, toggling the
            // drawer, or finishing.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            
            View actionbarMargin = findViewById(R.id.domo_activity_actionbar_margin);
    		if (hidesActionBarMargin() && actionbarMargin != null) {
    			actionbarMargin.setVisibility(View.GONE);
    		}
            showActionBarShadow();
        }
        
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
    	// The drawer is wired only when the layout has one and the subclass allows it.
    	if (drawerLayout != null && hasDrawer()) {
            // The app label resource serves as both the open and the close content description.
            int appNameId = getApplicationInfo().labelRes;
    		int drawerShadowId = R.drawable.drawerlayout_shadow;
    		drawerLayout.setDrawerShadow(drawerShadowId, GravityCompat.START);
  
            drawerToggle = new AppDrawerToggle(
                    this,
                    drawerLayout,
                    toolbar,
                    appNameId,
                    appNameId);
            
            // Set the drawer listener
            drawerLayout.addDrawerListener(drawerToggle);
            // Syncing after the listener is added makes the indicator match the drawer's current
            // state.
            drawerToggle.syncState();
        }
        
	}
	
	/**
	 * Dispatches left drawer opened callback to registered listener.
	 * @return Result from the drawer callback, or false if no callback is registered
	 */
	public boolean dispatchLeftDrawerOpened() {
		return drawerCallback != null ? drawerCallback.leftDrawerOpened() : false;
	}
	
	/**
	 * Dispatches right drawer opened callback to registered listener.
	 * @return Result from the drawer callback, or false if no callback is registered
	 */
	public boolean dispatchRightDrawerOpened() {
		return drawerCallback != null ? drawerCallback.rightDrawerOpened() : false;
	}
	
	/**
	 * Dispatches left drawer closed callback to registered listener.
	 * @return Result from the drawer callback, or false if no callback is registered
	 */
	public boolean dispatchLeftDrawerClosed() {
		return drawerCallback != null ? drawerCallback.leftDrawerClosed() : false;
	}
	
	/**
	 * Dispatches right drawer closed callback to registered listener.
	 * @return Result from the drawer callback, or false if no callback is registered
	 */
	public boolean dispatchRightDrawerClosed() {
		return drawerCallback != null ? drawerCallback.rightDrawerClosed() : false;
	}
	
	/**
	 * Exits the activity or shows a confirmation dialog if exit dialog is enabled.
	 */
	public void exitOrConfirm() {
		if (isExitDialogEnabled()) {
			AppHelper.showExitDialog(this);
		} else {
			finish();
		}
	}
	
	/**
	 * Opens the app rating dialog.
	 */
	public void rateApp() {
		AppHelper.rateApp(this);
	}
	
	/**
	 * Shares app information using the system share dialog.
	 */
	public void shareApp() {
		try {
			final PackageManager manager = getPackageManager();
			final PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			String subject = getString(R.string.domo_share_message_title);
			
			// The argument order (label, version name, package name, label) must match the
			// placeholders in the string resource.
			String content = getString(R.string.domo_share_message, info.applicationInfo.loadLabel(manager), info.versionName, info.packageName, info.applicationInfo.loadLabel(manager));
			Drawable drawable = info.applicationInfo.loadIcon(manager);
			// An icon that is not a BitmapDrawable (an adaptive icon, say) is shared without the
			// image. No recycling here, because the bitmap belongs to the icon drawable.
			String imagePath = drawable instanceof BitmapDrawable
					? saveShareImage(((BitmapDrawable)drawable).getBitmap(), false) : null;
			
			
			AppHelper.shareContent(this, subject, content, imagePath);
		} catch (Exception ignore) {}
	}
	
	/**
	 * Determines whether an exit confirmation dialog should be shown on back press.
	 * <p>
	 * Subclasses can override this to enable/disable the exit dialog.
	 * </p>
	 * @return true if exit dialog should be shown, false otherwise
	 */
	public boolean isExitDialogEnabled() {
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Order of precedence is the key handler first, then closing an open left drawer, then
		// leaving, through the exit dialog where it is enabled.
		if (keyHandler != null && keyHandler.handleBack()) return;
	    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
	        drawerLayout.closeDrawers();
	    } else {
	    	exitOrConfirm();
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(createContentView());
		// This is created after setContentView, so initToolbar runs before it exists and must not
		// use it.
		actionBarHelper = new ActionBarHelper(this);
		
		// The initial dialog appears only when the exit dialog is enabled and initialization is
		// allowed.
		if (isExitDialogEnabled() && isInitAllowed()) {
			AppHelper.showInitialDialog(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starting at true means search, Back and Menu key-downs are consumed, and only other keys
		// reach super.
		boolean res = true;
		if (keyHandler != null && keyHandler.handleKeyDown(keyCode, event)) {
			res = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			// The search key is consumed
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back is acted on at key-down, and super is not called for it. Out of search it goes
			// through onBackPressed, so the key handler and an open drawer come first.
			if (getActionBarHelper().isInSearchMode()) {
				getActionBarHelper().clearSearch();
			} else {
				onBackPressed();
			}
		} else if (keyCode != KeyEvent.KEYCODE_MENU) {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyHandler != null && keyHandler.handleKeyLongPress(keyCode, event)) {
			res = true;
		} else {
			res = super.onKeyLongPress(keyCode, event);
		}
		return res;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		boolean res = false;
		if (keyHandler != null && keyHandler.handleKeyMultiple(keyCode, repeatCount, event)) {
			res = true;
		} else {
			res = super.onKeyMultiple(keyCode, repeatCount, event);
		}
		return res;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyHandler != null && keyHandler.handleKeyUp(keyCode, event)) {
			res = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
				
			}
			res = super.onKeyUp(keyCode, event);
		}
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		// Home first leaves search mode, then closes whichever drawer is open or opens the left
		// one, and finishes the activity only when there is no drawer.
		if (item.getItemId() == android.R.id.home) {
			if (actionBarHelper.isInSearchMode()) {
				actionBarHelper.clearSearch();
				res = true;
			} else if (drawerLayout != null) {
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
					res = true;
				} else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
		    	    drawerLayout.closeDrawer(Gravity.RIGHT);
		    	    res = true;
		    	} else {
		    		drawerLayout.openDrawer(Gravity.LEFT);
		    	    res = true;
		    	}
			} else {
				finish();
			}
		}
		// Super is consulted only when nothing above handled the item.
		return !res ? super.onOptionsItemSelected(item) : res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		showActionBarShadow();
	}

	/**
	 * Super is not called, so neither views nor fragments are saved, and a recreated activity
	 * starts from empty state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Instance state is intentionally not saved
	}
	
	/**
	 * Called when the settings menu item is clicked.
	 * <p>
	 * Subclasses should override this to handle settings navigation.
	 * </p>
	 */
	public void onSettingsClicked() {
		// Do nothing by default; override in subclasses
	}
	
	/**
	 * Called when the help menu item is clicked.
	 * <p>
	 * Subclasses should override this to handle help navigation.
	 * </p>
	 */
	public void onHelpClicked() {
		// Do nothing by default; override in subclasses
	}

	@Override
	public void setContentView(int layoutResID) {
		// Every setContentView variant re-runs initToolbar, so the toolbar and drawer lookups
		// follow the current content.
		super.setContentView(layoutResID);
		initToolbar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initToolbar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initToolbar();
	}
	
	
}
