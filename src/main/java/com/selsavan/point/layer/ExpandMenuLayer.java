/*
 * Builds and drives a radial menu with three buttons, Home, Back and Recents, that opens from the
 * small floating dot. One lazily created instance owns the menu and the icon and label views of
 * its buttons. The menu starts at the dot's measured size and window position, and updatePosition
 * moves it while hidden. Taps and long presses give coordinates that the menu maps to a sector
 * index, and that index picks the action in handleAction. Theme and label refresh calls reapply
 * skins and strings to the same views.
 */
package com.selsavan.point.layer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsavan.point.MyApplication;
import com.selsavan.point.layer.expand.RadialMenu;
import com.selsavan.point.layer.expand.SubActionButton;
import com.selsavan.point.manager.screen.ScreenManager;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.Shortcuts;
import com.selsavan.point.shortcut.ThemeUtil;
import com.think.touchmaster.white.R;

public class ExpandMenuLayer implements ITopView {
    /**
     * Created on first use of getInstance with no locking, so it relies on being reached from one
     * thread. Construction needs SmallDotLayer to already have a measured view and layout params.
     */
    private static ExpandMenuLayer instance;
    private Context context;
    private ImageView[] icons;
    private TextView[] labels;
    private RadialMenu menu;

    public static ExpandMenuLayer getInstance() {
        if (instance == null) {
            instance = new ExpandMenuLayer();
        }
        return instance;
    }

    private ExpandMenuLayer() {
        context = MyApplication.getInstance();
        buildMenu();
    }

    /**
     * Indexes follow the icon and label arrays: 0 goHome, 1 goBack, 2 showRecentApps,
     * each after disableKeyguard. Any other index, including -1 for a miss, does nothing.
     */
    private void handleAction(int index) {
        switch (index) {
            case 0:
                ScreenManager.getInstance().disableKeyguard();
                Shortcuts.goHome();
                break;
            case 1:
                ScreenManager.getInstance().disableKeyguard();
                Shortcuts.goBack(true);
                break;
            case 2:
                ScreenManager.getInstance().disableKeyguard();
                Shortcuts.showRecentApps();
                break;
        }
    }

    /**
     * Each button wraps a newly inflated icon-and-label view, sized by the button dimension and
     * inset by the content margin. The three arrays share one order, which is the index order
     * handleAction uses.
     */
    private void buildMenu() {
        int preferredButtonSize = context.getResources()
                .getDimensionPixelSize(R.dimen.blue_sub_action_button_size);
        int contentMargin = context.getResources()
                .getDimensionPixelSize(R.dimen.blue_sub_action_button_content_margin);
        SubActionButton.SubActionButtonBuilder itemSubBuilder = new SubActionButton.SubActionButtonBuilder(context);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        contentParams.setMargins(contentMargin, contentMargin,
                contentMargin, contentMargin);
        itemSubBuilder.setLayoutParams(new FrameLayout.LayoutParams(preferredButtonSize, preferredButtonSize));
        int[] itemIcons = new int[]{R.drawable.ic_float_expand_home, R.drawable.ic_float_expand_back,
                R.drawable.ic_float_expand_cutover};
        int[] itemLabels = new int[]{R.string.key_home, R.string.back, R.string.key_cutover};

        SubActionButton[] items = new SubActionButton[3];
        icons = new ImageView[3];
        labels = new TextView[3];
        for (int i = 0; i < items.length; i++) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.layout_circle_item, null);
            ImageView iconView = (ImageView) contentView.findViewById(R.id.iv_circle_item);
            icons[i] = iconView;
            TextView labelView = (TextView) contentView.findViewById(R.id.tv_circle_item);
            labelView.setText(itemLabels[i]);
            labels[i] = labelView;
            // The same builder and contentParams are reused for every button; only the content
            // view changes between builds.
            items[i] = itemSubBuilder.setContent(contentView, contentParams).build();
            final int index = i;
            items[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(index);
                }
            });
        }
        // This runs before menu is assigned, so refreshIcons only skins the views and skips the
        // menu colour refresh.
        refreshIcons();

        menu = new RadialMenu.RadialMenuBuilder(context).addSubItem(items[0], items[0].getLayoutParams().width,
                items[0].getLayoutParams().height).addSubItem(items[1], items[1].getLayoutParams().width, items[1]
                .getLayoutParams().height).addSubItem(items[2], items[2].getLayoutParams().width, items[2]
                .getLayoutParams().height).build();

        menu.setLayer(this);
        // The menu takes the dot's measured width and height and its window x and y, so it opens
        // from where the dot is.
        menu.setSize(SmallDotLayer.getInstance().getView().getMeasuredWidth(), SmallDotLayer.getInstance().getView().getMeasuredHeight());
        menu.setPosition(SmallDotLayer.getInstance().getLayoutParams().x,
                SmallDotLayer.getInstance().getLayoutParams().y);

        menu.setListener(new RadialMenu.RadialMenuListener() {
        });
        menu.relayoutHidden();
    }

    public void setMenuVisible(boolean visible) {
        // getView returns the menu's container, so nothing happens until that container exists.
        if (getView() != null) {
            if (visible) {
                menu.show();
            } else {
                menu.hide();
            }
        }
    }

    public boolean handleTap(int x, final int y) {
        // The action is queued even on a miss, where index -1 makes it a no-op. The return value
        // reports whether a sector was hit. It runs on the main thread: without accessibility,
        // Back and Recents show a permission dialog, which needs a looper.
        final int index = menu.getSectorAt(x, y);
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                handleAction(index);
            }
        });
        return index > -1;
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return menu.getWindowParams();
    }

    /**
     * The hit sector, or -1 on a miss, is passed on to the menu as the selected sector, and the
     * return value says whether a sector was hit.
     */
    public boolean handleLongPress(int x, int y) {
        int sector = menu.getSectorAt(x, y);
        menu.setSelectedSector(sector);
        return sector > -1;
    }

    @Override
    public View getView() {
        return menu.getContainer();
    }

    public void updatePosition(int x, int y) {
        AppLogger.logInfo("---------------");
        // The menu is moved to the new point and hidden in one call.
        menu.moveAndHide(x, y);
    }

    public boolean isShowing() {
        return menu != null && menu.isShown();
    }

    public void show() {
        // The labels are reset from their string resources on each show, so they follow the
        // current resources.
        if (menu != null && !menu.isShown()) {
            refreshLabels();
            menu.setVisible(true);
        }
    }

    @Override
    public int getLayerIndex() {
        return ITopView.ELayerIndex.expand_view.ordinal();
    }

    @Override
    public boolean shouldAnimate() {
        return true;
    }

    public void hide() {
        // Returns early when there is no menu or it is not shown, so calling hide twice dismisses
        // only once.
        if (menu == null || menu != null && !menu.isShown()) {
            return;
        }
        menu.dismiss(false);
    }

    /**
     * The icon order has to match the arrays built in buildMenu. The menu colour refresh runs only
     * once the menu exists.
     */
    public void refreshIcons() {
        int[] itemIcons = new int[]{R.drawable.ic_float_expand_home, R.drawable.ic_float_expand_back,
                R.drawable.ic_float_expand_cutover};
        for (int i = 0; i < icons.length; i++) {
            ThemeUtil.setImageSkin(icons[i], itemIcons[i]);
            ThemeUtil.setTextColorSkin(labels[i], R.color.color_tv_float_expand_item_title);
        }
        if (menu != null) {
            menu.refreshColors();
        }
    }

    public void refreshLabels() {
        int[] itemLabels = new int[]{R.string.key_home, R.string.back, R.string.key_cutover};
        for (int i = 0; i < labels.length; i++) {
            labels[i].setText(itemLabels[i]);
        }
    }
}
