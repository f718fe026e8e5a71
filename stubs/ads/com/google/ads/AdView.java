// Stand-in for the ad service's AdView: not the ad SDK and no ad server. A plain View that shows
// a solid box of the banner's size, so showing and hiding the banner can be seen.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private final AdSize mSize;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		mSize = size;
		setBackgroundColor(Color.rgb(255, 200, 0));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int)(mSize.mWidth*density), (int)(mSize.mHeight*density));
	}

	// There is no ad server here: the request is taken and the box stays plain.
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
