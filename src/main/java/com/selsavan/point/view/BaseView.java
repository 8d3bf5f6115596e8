/*
 * Abstract base for a screen built from one layout. The constructor inflates the resource returned
 * by getLayoutId without a parent, then passes that root to initViews. Both abstract methods
 * therefore run before any subclass constructor body or field initializer.
 */
package com.selsavan.point.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseView {
    protected Context context;
    protected View rootView;

    protected BaseView(Context context){
        this.context = context;
        inflateView();
        initViews(rootView);
    }

    private void inflateView(){
        rootView = LayoutInflater.from(this.context).inflate(getLayoutId(), null);
    }

    protected abstract void initViews(View rootView);

    protected <E extends View>E findView(View container, int viewId){
        E v = null;
        try {
            v = (E) container.findViewById(viewId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    protected abstract int getLayoutId();

    public View getView(){
        return rootView;
    }

    /**
     * Lifecycle hooks do nothing by default; subclasses override the ones they need.
     */
    public void onVisibilityChanged(boolean visible) {
    }

    public void onShow() {

    }

    public void onThemeChanged(){

    }

    public void onLocaleChanged(){

    }
}
