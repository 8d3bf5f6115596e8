/*
 * Keeps track of every view this service adds to the WindowManager, so the views can be updated,
 * removed, re-added or cleared together. Only addView and removeView change viewEntries, which
 * pairs each attached view with its layout params. ITopView layers are also kept in normalViews,
 * which is re-sorted by layer index, or in specialViews when they animate. windowManager is set in
 * onCreate, so no view call may come earlier, and onDestroy clears everything.
 */
package com.selsavan.point;

import android.view.View;
import android.view.WindowManager;

import com.selsavan.point.layer.ITopView;
import com.selsavan.point.shortcut.FloatWindowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class WindowViewService extends BaseService {

    /**
     * Layers that don't animate; their order in this list decides the order in which they are
     * added.
     */
    private List<ITopView> normalViews = new ArrayList<>();
    /**
     * Animated layers, which are never re-sorted.
     */
    private List<ITopView> specialViews = new ArrayList<>();

    /**
     * One entry per successful addView. removeView drops the entry, while removeAllViews keeps it
     * so that restoreViews can re-add the same views.
     */
    private List<ViewEntry> viewEntries = new ArrayList<>();

    private void removeViewEntry(View view) {
        if (view == null) {
            return;
        }

        Iterator<ViewEntry> iterator = viewEntries.iterator();
        while (iterator.hasNext()) {
            ViewEntry entry = iterator.next();
            // Matches by identity, and only the first match is removed.
            if (entry.view == view) {
                iterator.remove();
                break;
            }
        }
    }

    private void addViewEntry(View view, WindowManager.LayoutParams params) {
        if (view == null || params == null) {
            return;
        }

        ViewEntry entry = new ViewEntry(view, params);
        viewEntries.add(entry);

    }

    // Re-adds the normal views ordered by layer index so the window stacking follows it
    private void sortAndRefreshViews() {

        // Removing first is needed because addView skips any view that still has a parent, so
        // without it the re-add would do nothing.
        for (ITopView normalView : normalViews) {
            if (normalView != null) {
                removeView(normalView.getView());
            }
        }

        Collections.sort(normalViews, new Comparator<ITopView>() {
            @Override
            public int compare(ITopView lhs, ITopView rhs) {
                // Lower indices come first and are added first; for example, indices 3 and 1 give
                // the order 1, 3. The subtraction assumes indices small enough not to overflow.
                return lhs.getLayerIndex() - rhs.getLayerIndex();
            }
        });

        for (ITopView normalView : normalViews) {
            if (normalView != null) {
                addView(normalView.getView(), normalView.getLayoutParams());
            }
        }

    }

    private static class ViewEntry {
        View view;
        WindowManager.LayoutParams params;

        ViewEntry(View view, WindowManager.LayoutParams params) {
            this.view = view;
            this.params = params;
        }
    }

    protected WindowManager windowManager;

    /**
     * Unlike removeAllViews, this forgets every view and layer, so restoreViews has nothing left
     * to re-add afterwards.
     */
    public void clearViews() {
        for (ViewEntry viewEntry : viewEntries) {
            try {
                if (viewEntry != null && viewEntry.view != null) {
                    windowManager.removeView(viewEntry.view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        viewEntries.clear();
        normalViews.clear();
        specialViews.clear();
    }

    /**
     * Detaches the windows but keeps viewEntries and both layer lists, so restoreViews can bring
     * them back.
     */
    public void removeAllViews() {
        for (ViewEntry viewEntry : viewEntries) {
            try {
                windowManager.removeView(viewEntry.view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addTopView(ITopView topLayer) {
        addTopViewRefreshing(topLayer, true);
    }

    /**
     * When the view is already attached, addView returns false and the layer is not listed. With
     * reorder true, the normal layers are re-sorted anyway.
     */
    public void addTopViewRefreshing(ITopView topLayer, boolean reorder) {
        if (topLayer != null) {
            if (topLayer.shouldAnimate()) {
                if (addView(topLayer.getView(), topLayer.getLayoutParams())) {
                    if (!specialViews.contains(topLayer)) {
                        specialViews.add(topLayer);
                    }
                }
            } else {
                if (addView(topLayer.getView(), topLayer.getLayoutParams())) {
                    if (!normalViews.contains(topLayer)) {
                        normalViews.add(topLayer);
                    }
                }
                if (reorder) {
                    sortAndRefreshViews();
                }
            }
        }
    }

    public boolean removeView(View view) {
        if (view == null) {
            return false;
        }
        try {
            // A detached view returns false and keeps its entry.
            if (view.getParent() != null) {
                windowManager.removeView(view);
                removeViewEntry(view);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean addView(View view, WindowManager.LayoutParams params) {
        if (view == null || params == null) {
            return false;
        }

        try {
            // A view that already has a parent is not added twice and yields false.
            if (view.getParent() == null) {
                windowManager.addView(view, params);
                addViewEntry(view, params);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void restoreViews() {
        for (ViewEntry viewEntry : viewEntries) {
            try {
                // The overlay type is applied again to the stored params before each view is
                // re-added.
                FloatWindowUtils.applyOverlayType(viewEntry.params);
                // A view that is still attached makes this throw; the exception is only printed,
                // so the loop goes on to the next entry.
                windowManager.addView(viewEntry.view, viewEntry.params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateTopView(ITopView topLayer) {
        if (topLayer != null) {
            updateView(topLayer.getView(), topLayer.getLayoutParams());
        }
    }

    public boolean updateView(View view, WindowManager.LayoutParams params) {
        if (view == null || params == null) {
            return false;
        }

        try {
            // Only attached views can be updated; otherwise the result is false.
            if (view.getParent() != null) {
                windowManager.updateViewLayout(view, params);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void removeTopView(ITopView topLayer) {
        if (topLayer != null) {
            // This check must give the same answer as when the layer was added, or the layer stays
            // in its list.
            if (topLayer.shouldAnimate()) {
                if (removeView(topLayer.getView())) {
                    specialViews.remove(topLayer);
                }
            } else {
                if (removeView(topLayer.getView())) {
                    normalViews.remove(topLayer);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched from the application context, and must be set before any add, update or remove
        // call.
        windowManager = (WindowManager) getApplication().getSystemService(
                getApplication().WINDOW_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearViews();
    }
}
