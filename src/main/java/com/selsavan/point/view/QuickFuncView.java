/*
 * Shows the user's chosen built-in functions in a three-column grid and stores their ids as
 * strings under "key_quick_func_list". A load runs on a worker thread: it stores
 * QuickFuncManager's default ids if the key is absent, maps the stored ids to the items from
 * getAllFuncs, and refills the grid on the main thread. toggleItem adds or removes items by title,
 * with adds posted to the main thread, and changes rewrite the stored ids. Clicking an item
 * toggles its function. The flashlight item also swaps its icon to match the torch state.
 */
package com.selsavan.point.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.selsavan.point.MyApplication;
import com.selsavan.point.adapter.QuickAppAdapter;
import com.selsavan.point.listener.LayerListener;
import com.selsavan.point.db.DataSave;
import com.selsavan.point.layer.ShortcutLayer;
import com.selsavan.point.manager.FlashManager;
import com.selsavan.point.manager.QuickFuncManager;
import com.selsavan.point.model.FuncItemData;
import com.selsavan.point.model.ItemData;
import com.selsavan.point.shortcut.ThemeUtil;
import com.selsavan.point.shortcut.ThreadManager;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.widget.WrapGridLayoutManager;
import com.think.touchmaster.white.R;

import java.util.ArrayList;
import java.util.List;

public class QuickFuncView extends BaseView implements LayerListener {

    private RecyclerView recyclerView;
    /**
     * The adapter's own list, so it is cleared and refilled in place rather than replaced.
     */
    private List<FuncItemData> quickFuncs;
    private QuickAppAdapter adapter;
    /**
     * Created on first showPicker and handed the quickFuncs list object itself, then reused for
     * every later show.
     */
    private ShortcutLayer pickerLayer;
    /**
     * Stored ids in grid order. It is set during load and reused by saveFuncs.
     */
    private List<String> funcIds;
    /**
     * Every function item, read during load. toggleItem adds items from here, so the grid holds
     * these same objects.
     */
    private List<FuncItemData> allFuncs;


    public QuickFuncView(Context context) {
        super(context);
    }

    /**
     * Posted to the main handler, so the list grows only after toggleItem returns.
     */
    private void addQuickFunc(final FuncItemData funcItem) {
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                int position = quickFuncs.size();
                quickFuncs.add(position, funcItem);
                // The insert is animated only below eight items. For example, six items plus one
                // calls notifyItemInserted(6), while seven plus one rebinds the whole grid.
                if (quickFuncs.size() < 8) {
                    adapter.notifyItemInserted(position);
                } else {
                    adapter.notifyDataSetChanged();
                }
                saveFuncs();
            }
        });
    }

    private void initRecycler(View view) {
        quickFuncs = new ArrayList<FuncItemData>();
        recyclerView = findView(view, R.id.rv_quick_func);
        recyclerView.setLayoutManager(new WrapGridLayoutManager(context, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new QuickAppAdapter<FuncItemData>(context, recyclerView, quickFuncs);
        adapter.setQuickAppListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadQuickFuncs() {
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                // Defaults are stored before the read so that the first load finds them.
                saveDefaultFuncs();
                readFuncsFromStore();
            }
        }, new ThreadManager.Callback() {
            @Override
            public void onComplete() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void saveDefaultFuncs() {
        // Defaults are written only while the key is missing, so an empty stored list stays empty.
        if (!DataSave.getDefault().containsKey("key_quick_func_list")) {
            List<String> funcIds = new ArrayList<String>();
            int[] defaultFuncs = QuickFuncManager.getInstance().getDefaultFuncIds();
            // The int ids are turned into strings because they are stored as a string list.
            for (int id : defaultFuncs) {
                funcIds.add(String.valueOf(id));
            }
            DataSave.getDefault().putStringList("key_quick_func_list", funcIds);
        }
    }

    /**
     * Ids are matched as strings, and unknown ids are dropped. The items added are the same
     * objects held in allFuncs, so a checked flag set on one is seen in both. The grid's list is
     * replaced on the main thread, before the load's callback refreshes the grid.
     */
    private void readFuncsFromStore() {
        funcIds = new ArrayList<String>();
        final List<FuncItemData> loaded = new ArrayList<FuncItemData>();
        List<String> list = DataSave.getDefault().getStringList("key_quick_func_list");
        if (list != null && list.size() > 0) {
            funcIds.addAll(list);
        }
        allFuncs = QuickFuncManager.getInstance().getAllFuncs();
        for (String funcId : funcIds) {
            for (FuncItemData itemData : allFuncs) {
                if (TextUtils.equals(funcId, String.valueOf(itemData.funcId))) {
                    loaded.add(itemData);
                    break;
                }
            }
        }
        MyApplication.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                quickFuncs.clear();
                quickFuncs.addAll(loaded);
            }
        });
    }

    private void showPicker() {
        if (pickerLayer == null) {
            // Created once and then reused; later shows do not pass it a new list.
            pickerLayer = new ShortcutLayer(this, quickFuncs);
        }
        pickerLayer.show();
    }

    private void hidePicker() {
        if (pickerLayer != null) {
            pickerLayer.hide();
        }
    }

    /**
     * Writes the ids in the grid's current order, so a reorder or removal reported through
     * onItemsChanged is stored.
     */
    private void saveFuncs() {
        funcIds.clear();
        for (FuncItemData item : quickFuncs) {
            funcIds.add(String.valueOf(item.funcId));
        }
        DataSave.getDefault().putStringList("key_quick_func_list", funcIds);
    }

    @Override
    public void onItemsChanged() {
        saveFuncs();
    }

    @Override
    protected void initViews(View view) {
        initRecycler(view);
        loadQuickFuncs();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_quick_func;
    }

    @Override
    public void onItemClick(View v, ItemData itemData) {
        FuncItemData item = (FuncItemData) itemData;
        //点击电筒事件，刷新图标
        if (QuickFuncManager.FUNC_FLASHLIGHT == item.funcId) {
            // The function is toggled first so that isFlashOn reads the new state. The icon is
            // then set straight on the item's view without a rebind.
            QuickFuncManager.getInstance().toggleFunc(item.funcId);
            boolean isOpen = FlashManager.getInstance().isFlashOn();
            if (isOpen) {
                ThemeUtil.setImageSkin(item.iconView, (R.drawable.ic_func_flashlight_open));
            } else {
                ThemeUtil.setImageSkin(item.iconView, (R.drawable.ic_func_flashlight_close));
            }
        }else {
            // Other functions are toggled with no icon change here.
            QuickFuncManager.getInstance().toggleFunc(item.funcId);
        }
    }

    @Override
    public void setDragEnabled(boolean isEnabled) {
        adapter.setEditMode(isEnabled);
    }

    @Override
    public void setEditing(boolean isEditing) {
        if (isEditing) {
            showPicker();
        } else {
            hidePicker();
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (!isVisible) {
            adapter.setEditMode(false);
            if (pickerLayer != null) {
                pickerLayer.hide();
            }
        } else {
            // Rebinds so the flashlight icon shows a torch switched while the panel was closed
            // (after the camera permission was granted).
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean toggleItem(ItemData itemData) {
        if (itemData != null) {
            boolean result = false;
            FuncItemData delItem = null;
            int index = 0;
            for (FuncItemData data : quickFuncs) {
                // Items are matched by title, not by funcId.
                if (TextUtils.equals(data.title, itemData.title)) {
                    delItem = data;
                    break;
                }
                index++;
            }
            if (delItem == null) {
                // The limit is nine. With eight items a ninth is queued, and with nine a toast is
                // shown instead.
                if (quickFuncs.size() >= 9) {
                    ToastUtil.showMessage(context.getString(R.string.tip_max_select_app_num));
                } else {
                    for (FuncItemData data : allFuncs) {
                        if (TextUtils.equals(data.title, itemData.title)) {
                            // The allFuncs object with the same title is the one added, not
                            // itemData itself. Setting checked on it also marks it in allFuncs.
                            data.checked = true;
                            addQuickFunc(data);
                            break;
                        }
                    }
                    result = true;
                }
            } else {
                adapter.dismissItem(delItem, index);
                result = true;
                if (pickerLayer != null) {
                    // On removal the picker is told the removed item's title.
                    pickerLayer.pinShortcut(delItem.title);
                }
            }
            return result;
        }
        return false;
    }

    @Override
    public void onThemeChanged() {
        adapter.notifyDataSetChanged();
        if (pickerLayer != null) {
            pickerLayer.setBackground();
        }
    }

    @Override
    public void onLocaleChanged() {
        // Only rebinds the existing items, unlike a full reload from storage.
        adapter.notifyDataSetChanged();
    }

    /**
     * Assumes pickerLayer exists whenever the adapter is in edit mode. finishEditing does the same.
     */
    public boolean cancelEditing() {
        if (adapter.isEditMode()) {
            pickerLayer.hide();
            return true;
        }
        return false;
    }

    /**
     * Same check and effect as cancelEditing.
     */
    public boolean finishEditing() {
        if (adapter.isEditMode()) {
            pickerLayer.hide();
            return true;
        }
        return false;
    }

}
