/*
 * Forwards any click to initView of layer, which must be set before the first click.
 */
package com.selsavan.point.layer;

import android.view.View;

class RippleLayerClickListener implements View.OnClickListener {

	RippleLayer layer;
	
	@Override
	public void onClick(View v) {
		layer.initView();
	}
	
	
	
}
