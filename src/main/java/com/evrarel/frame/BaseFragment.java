package com.evrarel.frame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment whose subclass builds rootView in init and takes its UI updates in ui.
 */
public abstract class BaseFragment extends Fragment {

	/** The hosting activity, set on attach, so it is there in every subclass onCreate. */
	protected Activity mActivity;
	/** The view init inflates; onCreateView returns it. */
	protected View rootView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init(inflater, container, savedInstanceState);
		return rootView;
	}

	public View findViewById(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	public abstract void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	public abstract void ui(int type, Message msg);
}
