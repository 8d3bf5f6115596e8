/*
 * Builds the panel's top bar: a search row, three tabs with indicator lines, and one action bar
 * per tab for the scanner, the home screen or clearing notifications. The constructor inflates
 * topbar_view with the application context. It wires the action bars and tabs before selectTab(0),
 * because selectTab uses all of those views. A tab click does not select anything itself: it asks
 * the MainDialogView listener to move to that tab, and the bar changes only when selectTab is
 * called. applyColors and applyStrings reapply the theme and the texts.
 */
package com.selsavan.point.view;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.activity.SearchActivity;
import com.selsavan.point.layer.MainDialogLayer;
import com.selsavan.point.manager.permission.AccessibilityChecker;
import com.selsavan.point.manager.notification.NotificationHelper;
import com.selsavan.point.shortcut.Shortcuts;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.shortcut.ViewUtils;
import com.selsavan.point.shortcut.PressFeedback;
import com.think.touchmaster.white.R;

public class TopBarView implements View.OnClickListener {

  private Context context;
  protected View topBarView;

  private ImageView searchIcon;
  private TextView searchText;
  private LinearLayout tabBar;
  private TextView hotKeyTab;
  private TextView hotAppTab;
  private TextView notificationTab;
  private ImageView cleanIcon;
  private ImageView qrIcon;
  private ImageView homeIcon;
  private View qrBar;
  private View msgBar;
  private View homeBar;
  private View hotKeyIndicator;
  private View hotAppIndicator;
  private View notificationIndicator;

  /**
   * Index of the selected tab, from 0 to 2 in normal use. applyColors reads it to pick the tab
   * colors.
   */
  private int currentTab;
  /**
   * Must be set before any tab click, because onClick calls it without a null check.
   */
  private MainDialogView listener;

  public TopBarView() {
    context = MyApplication.getInstance();
    topBarView = LayoutInflater.from(context).inflate(R.layout.topbar_view, null);
    setupSearch();
    setupQr();
    setupMsgClean();
    setupHome();
    bindViews(topBarView);
    // Must come after bindViews, because selectTab styles the tab views that bindViews finds.
    selectDefaultTab();
    applyColors();
  }

  private void bindViews(View view) {
    tabBar = ViewUtils.findView(view, R.id.view_pager_bar);
    hotKeyTab = ViewUtils.findView(view, R.id.tv_hot_key);
    hotAppTab = ViewUtils.findView(view, R.id.tv_hot_app);
    notificationTab = ViewUtils.findView(view, R.id.tv_notification);
    notificationIndicator = ViewUtils.findView(view, R.id.line_1);
    hotKeyIndicator = ViewUtils.findView(view, R.id.line_2);
    hotAppIndicator = ViewUtils.findView(view, R.id.line_3);

    PressFeedback.setTextTouchFeedback(hotKeyTab);
    PressFeedback.setTextTouchFeedback(hotAppTab);
    PressFeedback.setTextTouchFeedback(notificationTab);
    hotKeyTab.setOnClickListener(this);
    hotAppTab.setOnClickListener(this);
    notificationTab.setOnClickListener(this);
  }

  private void setupSearch() {
    // The whole layout_topbar row opens search, not only the icon.
    findView(topBarView, R.id.layout_topbar).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainDialogLayer.getInstance().hideAndStop();
        Intent searchIntent = new Intent(context, SearchActivity.class);
        // NEW_TASK is required because the start comes from the application context, not an
        // activity. EXCLUDE_FROM_RECENTS keeps the search screen out of the recents list.
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(searchIntent);
      }
    });
    searchIcon = findView(topBarView, R.id.iv_search);
    searchText = findView(topBarView, R.id.tv_search);
  }

  private void setupQr() {
    qrBar = findView(topBarView, R.id.layout_bar_inner_qr);
    qrIcon = findView(topBarView, R.id.btn_qr_code);
    PressFeedback.setImageTouchFeedback(qrIcon);

    qrIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainDialogLayer.getInstance().hideAndStop();
        // The scanner opens 500 ms after the panel is told to hide.
        MyApplication.getInstance().handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            Shortcuts.openScanner();
          }
        }, 500);

      }
    });
  }

  private void setupHome() {
    homeBar = findView(topBarView, R.id.layout_bar_home);
    homeIcon = findView(topBarView, R.id.btn_goto_home);
    PressFeedback.setImageTouchFeedback(homeIcon);

    homeIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainDialogLayer.getInstance().hideAndStop();
        Shortcuts.openMainActivity();
      }
    });
  }

  private void setupMsgClean() {
    msgBar = findView(topBarView, R.id.layout_bar_inner_msg);
    cleanIcon = findView(topBarView, R.id.btn_msg_clean);
    PressFeedback.setImageTouchFeedback(cleanIcon);
    cleanIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Does nothing unless the service is enabled. The success toast is shown before clearAll
        // runs.
        if (AccessibilityChecker.isServiceEnabled(context)) {
          ToastUtil.showMessage(context.getString(R.string.tip_delete_success));
          NotificationHelper.getInstance().clearAll();
        }
      }
    });
  }

  private void selectDefaultTab() {
    selectTab(0);
  }

  public View getView() {
    return topBarView;
  }

  /**
   * Returns null if the lookup throws; findViewById itself returns null for an id that is not in
   * the layout.
   */
  protected <E extends View> E findView(View contentView, int id) {
    E view = null;
    try {
      view = (E) contentView.findViewById(id);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return view;
  }

  public void selectTab(int tabIndex) {
    currentTab = tabIndex;

    // Tab 0 shows the scanner bar, tab 1 the home bar and tab 2 the message-clean bar. Any other
    // index leaves the bars as they were and shows all three tabs unselected.
    switch (tabIndex) {
      case 0:
        qrBar.setVisibility(View.VISIBLE);
        homeBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.GONE);
        break;
      case 1:
        qrBar.setVisibility(View.GONE);
        homeBar.setVisibility(View.VISIBLE);
        msgBar.setVisibility(View.GONE);
        break;
      case 2:
        qrBar.setVisibility(View.GONE);
        homeBar.setVisibility(View.GONE);
        msgBar.setVisibility(View.VISIBLE);
        break;
    }

    TextView tabs[] = new TextView[]{hotKeyTab, hotAppTab, notificationTab};
    // Tabs and indicators are paired by index in the same order as the switch above.
    View pointers[] = new View[]{hotKeyIndicator, hotAppIndicator, notificationIndicator};
    for (int i = 0; i < tabs.length; i++) {
      TextView tab = tabs[i];
      if (i == tabIndex) {
        // The selected tab is drawn at 13sp and the others at 10sp.
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        ThemeUtil.setTextColorSkin(tab, R.color.color_tv_top_bar_item_selected);
        pointers[i].setVisibility(View.VISIBLE);
      } else {
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        ThemeUtil.setTextColorSkin(tab, R.color.color_tv_search);
        pointers[i].setVisibility(View.INVISIBLE);
      }
    }
  }

  public void setListener(MainDialogView listener) {
    this.listener = listener;
  }

  public void applyColors() {
    ThemeUtil.setImageSkin(searchIcon, R.drawable.ic_search);
    ThemeUtil.setTextColorSkin(searchText, R.color.color_tv_search);
    ThemeUtil.setImageSkin(qrIcon, R.drawable.ic_qr_code);
    ThemeUtil.setImageSkin(cleanIcon, R.drawable.ic_msg_clean);
    ThemeUtil.setImageSkin(homeIcon, R.drawable.ic_msg_setting);

    TextView tabs[] = new TextView[]{hotKeyTab, hotAppTab, notificationTab};
    for (int i = 0; i < tabs.length; i++) {
      TextView tab = tabs[i];
      if (i == currentTab) {
        ThemeUtil.setTextColorSkin(tab, R.color.color_tv_top_bar_item_selected);
      } else {
        ThemeUtil.setTextColorSkin(tab, R.color.color_tv_search);
      }

    }

    // All three indicators take the same color; the selection is shown only by which one is
    // visible.
    ThemeUtil.setViewBackground(notificationIndicator, R.color.color_tv_top_bar_item_normal);
    ThemeUtil.setViewBackground(hotKeyIndicator, R.color.color_tv_top_bar_item_normal);
    ThemeUtil.setViewBackground(hotAppIndicator, R.color.color_tv_top_bar_item_normal);
  }

  public void applyStrings() {
    searchText.setText(R.string.str_search);
    hotKeyTab.setText(R.string.hotKey);
    hotAppTab.setText(R.string.HotApp);
    notificationTab.setText(R.string.notification);
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.tv_hot_key || view.getId() == R.id.tv_hot_app
        || view.getId() == R.id.tv_notification) {
      // tv_hot_key falls through the switch and keeps index 0.
      int index = 0;
      switch (view.getId()) {
        case R.id.tv_hot_app:
          index = 1;
          break;
        case R.id.tv_notification:
          index = 2;
          break;
      }
      listener.moveToTab(index);
    }
  }
}
