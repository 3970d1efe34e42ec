/*
 * Holds one slideshow frame: image, background colour and animation resource ids, plus extra
 * display time in milliseconds, which defaults to 300.
 */
package jp.co.dalvozo.mcbook;

final class SplashFrame {
	int imageResId;
	int color;
	int animResId;
	long duration;
	
	public SplashFrame(final int imageResId, final int color, final int animResId) {
		this.imageResId = imageResId;
		this.color = color;
		this.animResId = animResId;
		this.duration = 300; // ms
	}
	
	@Override
	public final String toString() {
		return "{ mImageResId=" + imageResId + ", mColor=" + color + ", mAnimResId=" + animResId + ", mDuration=" + duration + " }";
	}
}
