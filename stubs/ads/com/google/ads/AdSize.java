// Stand-in for the ad service's AdSize: not the ad SDK, only the size Game asks for.
package com.google.ads;

public class AdSize {
	// the standard banner, in dp
	public static final AdSize BANNER = new AdSize(320, 50);

	final int mWidth;
	final int mHeight;

	private AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
