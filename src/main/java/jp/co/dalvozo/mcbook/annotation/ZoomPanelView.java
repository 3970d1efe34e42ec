/*
 * A panel that shows one SheetPage image at a time in a zoomable view, with page buttons, an index
 * label, an optional caption and a close button from an inflated layout. setImageSource must come
 * before setDirection or any page change, because those read pages. Changing the index runs
 * loadBitmap, fitImage and updateControls in that order, since fitting needs the decoded image
 * size. captionUpdater shows the caption only in view mode 0 when the text is non-empty and the
 * zoom is near default. Closing notifies the finish listener once.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.Constants;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.widget.ZoomScrollView;
import jp.co.dalvozo.mcbook.widget.ZoomableImageView;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.SheetDrawUtils;

public class ZoomPanelView extends FrameLayout implements View.OnClickListener {

	public interface OnFinishListener {
		public void onFinish();
	}

	private final ZoomableImageView imageView;

	private SheetPage[] pages;
	/**
	 * Pixel size of the last decoded bitmap; fitImage divides the target rect by it to get the x
	 * and y scales.
	 */
	private int imageWidth, imageHeight;

	/**
	 * Area the image is fitted into: the defaultRect size when one is set, else the view's own
	 * size, as assigned in onSizeChanged.
	 */
	private int viewWidth, viewHeight;

	private int index;

	private boolean captionVisible;

	/**
	 * 0 selects the dark top bar and allows the caption; any other value selects the light bar
	 * with the title.
	 */
	private int viewMode;

	private boolean mihiraki;
	/**
	 * 1 makes the left button move to a higher index; any other value swaps the two buttons'
	 * roles.
	 */
	private int direction;

	/**
	 * When set, fitImage uses this rect as is instead of computing one, and onSizeChanged takes
	 * its size as the view size.
	 */
	private Rect defaultRect;

	/**
	 * Set after the first onSizeChanged, so the defaultRect fit and one-step zoom happen only on
	 * the first layout.
	 */
	private boolean sized;

	private SheetDrawUtils.SheetDrawCallback sheetDrawCallback;

	/**
	 * Lets close reach the finish listener at most once.
	 */
	private boolean finished;

	private OnFinishListener finishListener;

	public ZoomPanelView(Context context) {
		this(context, null, 0);
	}

	public ZoomPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		index = 0;
		captionVisible = false;
		viewMode = 1;
		mihiraki = false;
		direction = 1;
		sheetDrawCallback = null;
		defaultRect = null;
		sized = false;
		finished = false;

		imageView = new ZoomableImageView(context);
		imageView.setImageScrollViewCallback(zoomCallback);
		addView(imageView);

		View child = inflate(getContext(), ResourceIds.LayoutId.mor_zoom_panel, null);
		addView(child);

		child.findViewById(ResourceIds.ViewId.mor_zoom_close).setOnClickListener(this);
		child.findViewById(ResourceIds.ViewId.mor_btn_transition_left).setOnClickListener(this);
		child.findViewById(ResourceIds.ViewId.mor_btn_transition_right).setOnClickListener(this);

		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Decodes the current page's bytes, or the mor_ng drawable when there is no page or no bytes;
	 * if every decode fails, the previous bitmap and size stay.
	 */
	private void loadBitmap()  {
		SheetPage page = getCurrentImage();
		byte[] bmp = (page != null ? page.getImageBytes(sheetDrawCallback) : null);
		Bitmap bitmap = null;

		if (bmp != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode fills outWidth and outHeight, and the sample size is then
			// picked against three times the screen size.
			BitmapUtils.decodeByteArray(bmp, 0, bmp.length, options);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int reqWidth = metrics.widthPixels * 3;
			int reqHeight = metrics.heightPixels * 3;

			options.inJustDecodeBounds = false;
			options.inSampleSize = BitmapUtils.getBitmapSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);

			// Each failed decode doubles the sample size, for up to 8 tries; a start of 2 goes 2,
			// 4, and so on up to 256.
			for (int i = 0; i < 8; ++i) {
				bitmap = BitmapUtils.decodeByteArray(bmp, 0, bmp.length, options);

				if (bitmap != null)
					break;

				options.inSampleSize *= 2;
			}
		} else {
			bitmap = BitmapUtils.decodeResource(getResources(), ResourceIds.DrawableId.mor_ng);
		}

		if (bitmap == null)
			return;

		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();

		imageView.setBitmap(bitmap);
	}

	private void updateControls() {
		SheetPage page = getCurrentImage();
		ImageView btnLeft, btnRight;

		findViewById(ResourceIds.ViewId.mor_zoom_panel).setVisibility(View.VISIBLE);

		// btnLeft is always the button that moves to a higher index: the left button for direction
		// 1, otherwise the right one.
		if (direction == 1) {
			btnLeft = (ImageView)findViewById(ResourceIds.ViewId.mor_btn_transition_left);
			btnRight = (ImageView)findViewById(ResourceIds.ViewId.mor_btn_transition_right);
		} else {
			btnLeft = (ImageView)findViewById(ResourceIds.ViewId.mor_btn_transition_right);
			btnRight = (ImageView)findViewById(ResourceIds.ViewId.mor_btn_transition_left);
		}

		// ページめくりボタンの表示制御
		if (pages.length <= 1) {
			btnLeft.setVisibility(View.GONE);
			btnRight.setVisibility(View.GONE);
		} else {
			// The higher-index button hides on the last page and the lower-index button on the
			// first; INVISIBLE keeps their place in the layout.
			if (index < pages.length - 1) {
				btnLeft.setEnabled(true);
				btnLeft.setVisibility(View.VISIBLE);
			} else {
				btnLeft.setEnabled(false);
				btnLeft.setVisibility(View.INVISIBLE);
			}

			if (index > 0) {
				btnRight.setEnabled(true);
				btnRight.setVisibility(View.VISIBLE);
			} else {
				btnRight.setEnabled(false);
				btnRight.setVisibility(View.INVISIBLE);
			}
		}

		View caption = findViewById(ResourceIds.ViewId.mor_image_caption);

		String text = (page != null ? page.getCaption() : null);
		// Only the label text is set here; visibility is left to captionUpdater, which is posted
		// so it runs later and checks the current zoom.
		if (!TextUtils.isEmpty(text)
				&& viewMode == 0) {
			captionVisible = true;
			TextView captionLabel = (TextView)findViewById(ResourceIds.ViewId.mor_image_caption_label);
			captionLabel.setText(text);

			post(captionUpdater);
		} else {
			captionVisible = false;
			caption.setVisibility(View.GONE);
		}

		TextView indexLabel = (TextView)findViewById(ResourceIds.ViewId.mor_image_index);
		// Shown 1-based: index 0 of 5 pages reads "1/5".
		indexLabel.setText(String.format(Constants.japaneseLocale, "%d/%d", index + 1, pages.length));
	}

	/**
	 * Does nothing without a current page. For example, a 400x300 target rect over an 800x600
	 * bitmap gives scales 0.5 and 0.5, after which zoom returns to the default scale.
	 */
	private void fitImage() {
		SheetPage page = getCurrentImage();
		if (page == null)
			return;

		Rect rect = (defaultRect != null ? defaultRect : SheetDrawUtils.calculateSheetImageDrawRect(page.sheetImgInfo, viewWidth, viewHeight, mihiraki, imageWidth, imageHeight));
		imageView.setImageScale((float)rect.width() / imageWidth, (float)rect.height() / imageHeight);
		imageView.setScale(imageView.getDefaultScale());

		// 表示位置を表示範囲内に補正
		ZoomScrollView scrollView = imageView;
		// The scaled content size (contentWidth × relativeScale × fitScale) and the view size go
		// to clampToBounds, bringing the scroll position back into range after the rescale.
		scrollView.scrollPos.x = ZoomScrollView.clampToBounds(scrollView.scrollPos.x, Math.round(scrollView.contentWidth * (scrollView.relativeScale * scrollView.fitScale)), scrollView.getWidth());
		scrollView.scrollPos.y = ZoomScrollView.clampToBounds(scrollView.scrollPos.y, Math.round(scrollView.contentHeight * (scrollView.relativeScale * scrollView.fitScale)), scrollView.getHeight());
		scrollView.postInvalidate();

		post(captionUpdater);
	}

	private void showPrevious() {
		setImageIndex(index - 1);
	}

	private void close() {
		// finished is set only after the listener runs, and a listener must be set before this is
		// reached.
		if (!finished) {
			finishListener.onFinish();
			finished = true;
		}
	}

	private SheetPage getCurrentImage() {
		// Returns null for an out-of-range index, which loadBitmap treats as a missing image and
		// fitImage as nothing to fit.
		return (index >= 0 && index < pages.length) ? pages[index] : null;
	}

	private void setImageIndex(int position) {
		// An out-of-range position keeps the current index but still reloads, refits and refreshes
		// the controls.
		if (position < 0 || position >= pages.length)
			position = index;

		index = position;

		loadBitmap();
		fitImage();
		updateControls();
	}

	public int getViewMode() {
		return viewMode;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == ResourceIds.ViewId.mor_zoom_close) {
			close();
		} else if (id == ResourceIds.ViewId.mor_btn_transition_left) {
			// Mirrors updateControls: under direction 1 the left button goes forward and the right
			// one goes back; otherwise they are swapped.
			if (direction == 1)
				setImageIndex(index + 1);
			else
				showPrevious();
		} else if (id == ResourceIds.ViewId.mor_btn_transition_right) {
			if (direction == 1)
				showPrevious();
			else
				setImageIndex(index + 1);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Canceled events are ignored, but every key-up returns true, so this view consumes all of
		// them.
		if (!event.isCanceled()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				close();
				break;

			case KeyEvent.KEYCODE_MENU:
				View bottom = findViewById(ResourceIds.ViewId.mor_zoom_panel_bottom_layout);
				// MENU toggles the bottom bar between visible and invisible.
				bottom.setVisibility(bottom.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
				break;

			case KeyEvent.KEYCODE_SEARCH:
				break;
			}
		}

		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// With a defaultRect, fitting and a one-step zoom happen only on the first size change;
		// without one, every size change refits to the new size.
		if (defaultRect != null) {
			viewWidth = defaultRect.width();
			viewHeight = defaultRect.height();

			if (!sized) {
				fitImage();
				imageView.setScale(imageView.getStepScale(1));
			}
		} else {
			viewWidth = w;
			viewHeight = h;

			fitImage();
		}

		sized = true;
	}

	/**
	 * Each view change re-checks the caption, and a single tap fades the top bar in or out over
	 * 200 ms.
	 */
	private final ZoomableImageView.ZoomableImageCallback zoomCallback = new ZoomableImageView.ZoomableImageCallback() {

		@Override
		public void onViewChanged() {
			post(captionUpdater);
		}

		@Override
		public boolean onSingleTap() {
			View view = findViewById(ResourceIds.ViewId.mor_zoom_panel_top_layout);
			Animation animation;

			if (view.getVisibility() == VISIBLE) {
				view.setVisibility(INVISIBLE);
				animation = new AlphaAnimation(1.0f, 0.0f);
			} else {
				view.setVisibility(VISIBLE);
				animation = new AlphaAnimation(0.0f, 1.0f);
			}

			animation.setDuration(200);
			view.startAnimation(animation);
			return true;
		}
	};

	private final Runnable captionUpdater = new Runnable() {

		@Override
		public void run() {
			// Removing pending copies first collapses repeated posts into one run.
			removeCallbacks(captionUpdater);

			if (captionVisible) {
				View caption = findViewById(ResourceIds.ViewId.mor_image_caption);
				// The caption shows only when the zoom is within 1% of default: a ratio of 1.005
				// shows it and 1.5 hides it. When captionVisible is false, updateControls has
				// already hidden it.
				float scale = imageView.getScale() / imageView.getDefaultScale();

				if (scale <= 1.01f)
					caption.setVisibility(View.VISIBLE);
				else
					caption.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * 既定の表示範囲を設定します。
	 */
	public void setDefaultRect(Rect rect) {
		// fitImage and onSizeChanged both read this, so it should be set before layout for the
		// first fit to use it.
		this.defaultRect = rect;
	}

	public void setDirection(int direction) {
		this.direction = direction;
		// Rebuilds the controls immediately, so pages must already be set.
		updateControls();
	}

	/**
	 * 表示対象を設定します。
	 */
	public void setImageSource(SheetPage[] sheetList) {
		// Resets to the first page, and hides the position area for zero or one page. fitImage is
		// not called here; onSizeChanged or a later index change does the fitting.
		this.pages = sheetList;
		this.index = 0;

		if (this.pages.length <= 1)
			findViewById(ResourceIds.ViewId.mor_zoom_panel_position_layout).setVisibility(View.GONE);

		loadBitmap();
		updateControls();
	}

	public void setMihiraki(boolean enabled) {
		this.mihiraki = enabled;
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.finishListener = listener;
	}

	public void setSheetDrawCallback(SheetDrawUtils.SheetDrawCallback callback) {
		this.sheetDrawCallback = callback;
	}

	/**
	 * コンテナのモードを設定します。
	 */
	public void setViewMode(int viewMode) {
		// The caption is not re-evaluated here; the new mode takes effect on the next
		// updateControls.
		this.viewMode = viewMode;

		ImageButton iconView;
		int icon;

		// Mode 0 gives a dark translucent bar, a hidden title and the mor_ic_close icon; other
		// modes give a light bar, a visible title and the light icon.
		if (this.viewMode == 0) {
			findViewById(ResourceIds.ViewId.mor_zoom_panel_top_content).setBackgroundColor(Color.argb(180, 0, 0, 0));
			findViewById(ResourceIds.ViewId.mor_zoom_panel_top_shadow).setBackgroundResource(ResourceIds.DrawableId.mor_shadow_bottom_inverse);
			findViewById(ResourceIds.ViewId.mor_zoom_panel_title).setVisibility(View.INVISIBLE);
			iconView = (ImageButton)findViewById(ResourceIds.ViewId.mor_zoom_close);
			icon = ResourceIds.DrawableId.mor_ic_close;
		} else {
			findViewById(ResourceIds.ViewId.mor_zoom_panel_top_content).setBackgroundColor(Color.argb(180, 255, 255, 255));
			findViewById(ResourceIds.ViewId.mor_zoom_panel_top_shadow).setBackgroundResource(ResourceIds.DrawableId.mor_shadow_bottom);
			findViewById(ResourceIds.ViewId.mor_zoom_panel_title).setVisibility(View.VISIBLE);
			iconView = (ImageButton)findViewById(ResourceIds.ViewId.mor_zoom_close);
			icon = ResourceIds.DrawableId.mor_ic_close_light;
		}

		iconView.setImageResource(icon);
	}
}
