/*
 * Fragment base that follows setUserVisibleHint to call onFirstVisible once, when it first becomes
 * visible, and onHidden each time it stops being visible. The first-visible call is posted to the
 * application handler, and the loaded flag is set inside that posted task.
 */
package com.selsavan.point.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.selsavan.point.MyApplication;

public class LazyFragment extends Fragment {

	/**
	 * 标志位，标志已经初始化完成。
	 */
	private boolean loaded;

	/** 标志位，标志Fragment对用户是否可见。 */
	protected boolean visibleToUser;

	/**
	 * 需要进行检测判断时，可以使用 懒加载
	 */
	protected void lazyLoad() {
		if (!loaded) {
			MyApplication.getInstance().handler.post(new Runnable() {

				@Override
				public void run() {
					loaded = true;
					onFirstVisible();
				}
			});
		}
	}

	/**
	 * 隐藏
	 */
    protected void onHidden(){
    }

	/**
	 * 对用户第一次可见
	 */
	protected void onFirstVisible() {
	}

	/**
	 * 返回应用的Context。
	 */
	@Override
	public Context getContext() {
		// Returns the application context rather than the host activity's.
		return MyApplication.getInstance().getApplicationContext();
	}

	/**
	 * Fragment对用户的可见状态改变时回调。
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getUserVisibleHint()) {
			this.visibleToUser = true;
			lazyLoad();
		} else {
			this.visibleToUser = false;
			onHidden();
		}

	}
}
