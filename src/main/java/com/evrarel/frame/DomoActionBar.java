package com.evrarel.frame;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import com.evrarel.common.R;

/**
 * Helper class for the action bar layout.
 * <p>
 * Inflates the action bar layout, selects the standard or floating toolbar,
 * forwards search text changes and handles the default menu items.
 * </p>
 */
public class DomoActionBar implements TextWatcher, MenuItem.OnMenuItemClickListener, View.OnClickListener {
	
	/** The root view of the action bar layout */
	private View rootView;
	/** Container for action bar views */
	private ViewGroup container;
	/** The toolbar view */
	private ViewGroup toolbar;

	/** LayoutInflater for inflating layouts */
	private LayoutInflater inflater = null;
	/** Reference to the hosting activity */
	private Activity activity;
	/** Whether text watching is enabled */
	private boolean textWatchEnabled = false;
	/** Visibility value, INVISIBLE by default */
	private int hiddenVisibility = View.INVISIBLE;
	/** Resource ID of the overlay icon for more options */
	private int overlayIconRes = R.drawable.badge_overlay_more_dark;

	/**
	 * Interface for receiving search query change callbacks.
	 */
	public interface SearchListener {
		/**
		 * Called when the search query text changes.
		 *
		 * @param query The new search query string
		 */
		void onQueryChanged(String query);
	}
	private SearchListener searchListener;
	
	/**
	 * Constructor for configurable toolbar type.
	 *
	 * @param activity The hosting activity
	 * @param floating If true, use floating toolbar; if false, use standard toolbar
	 */
	public DomoActionBar(Activity activity, boolean floating) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		// Inflated with no parent, so the root stays detached and getRootParent returns null until
		// a caller adds rootView somewhere.
		rootView = inflater.inflate(R.layout.domo_action_bar, null);
		initViews(floating);
	}
	
	/**
	 * Initializes toolbar views based on floating mode.
	 *
	 * @param floating If true, use floating toolbar; if false, use standard toolbar
	 */
	private void initViews(boolean floating) {
		container = (ViewGroup)findView(R.id.domo_action_bar_container);
		// Only the chosen toolbar is held. The other one keeps whatever visibility the layout
		// gives it.
		if (floating) {
			toolbar = (ViewGroup)findView(R.id.domo_action_bar_float_toolbar);
		} else {
			toolbar = (ViewGroup)findView(R.id.domo_action_bar_toolbar);
		}
	}

	public View findView(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	public ViewGroup getRootParent() {
		return rootView == null ? null : (ViewGroup)rootView.getParent();
	}

	/**
	 * Sets toolbar visibility.
	 *
	 * @param visible If true, show toolbar; if false, hide toolbar
	 */
	public void setToolbarVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden toolbar gives up its space in the layout.
		toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * TextWatcher implementation: receives call when text changes during search.
	 * <p>
	 * Calls SearchListener.onQueryChanged() if text watching is enabled.
	 * </p>
	 *
	 * @param s The new text
	 */
	public void afterTextChanged(Editable s) {
		// Both the flag and a listener are needed, and with the flag at its default false nothing
		// is forwarded.
		if (textWatchEnabled && searchListener != null) {
			searchListener.onQueryChanged(s.toString());
		}
	}

	public View getRootView() {
		return rootView;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public ViewGroup getContainer() {
		return container;
	}

	public void hide() {
		setToolbarVisible(false);
	}

	public void onClick(View v) {
		if (!v.isShown()) return;
		
	}

	/**
	 * Forwards clicks on the default menu items to the hosting {@link BaseActivity}.
	 *
	 * @param item The clicked menu item
	 * @return always true
	 */
	public boolean onMenuItemClick(MenuItem item) {
		// Hosts that are not a BaseActivity get no action, yet the click still counts as consumed.
		if (activity instanceof BaseActivity) {
			int menuId = item.getItemId();
			
			if (menuId == R.id.default_menu_settings) {
				((BaseActivity)activity).onSettingsClicked();
			} else if (menuId == R.id.default_menu_help) {
				((BaseActivity)activity).onHelpClicked();
			} else if (menuId == R.id.default_menu_rate) {
				((BaseActivity)activity).rateApp();
			} else if (menuId == R.id.default_menu_share) {
				((BaseActivity)activity).shareApp();
			}
			
		}
		// Always true, so unmatched item ids are consumed here as well.
		return true;
	}

	/**
	 * TextWatcher implementation: called when text is changing.
	 * <p>
	 * Does nothing, but required by the TextWatcher interface.
	 * </p>
	 *
	 * @param s The new text
	 * @param start Start position of changed text
	 * @param before Number of characters replaced
	 * @param count Number of characters added
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
