/*
 * Hosts up to two HTML pages of a sheet in WebViews placed in left, right or central containers,
 * and turns their links, keys, swipes and taps into page turns, anchor jumps, media and audio
 * commands. Callers set the sheet info, base path and controllers, then call loadSheetPages, which
 * picks each page's file, builds its WebView and loads it. The WebViewClient intercepts URLs the
 * pages navigate to. When a page finishes loading, injected script swaps video elements for a
 * poster image and hooks clicks. Single taps are held back for 300 ms in lastTapEvent and
 * pendingTapRunnable, which the URL handler shares so a link navigation can cancel them.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.Constants;
import jp.co.dalvozo.mcbook.GestureUtil;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.ui.AnchorTouchListener;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.ui.PanelController;
import jp.co.dalvozo.mcbook.ui.TextPager;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetWPageInfo;

public class SheetWebView extends FrameLayout {
	
	/**
	 * One slot per entry of wPageInfos; a slot stays null when no page file was found for that
	 * entry.
	 */
	public ContentWebView[] webViews;
	
	/**
	 * Holds at most two entries, copied in setSheetInfo; null until then or when the sheet has no
	 * pages.
	 */
	private SheetWPageInfo[] wPageInfos;
	/**
	 * Prefix joined to relative page, audio and image paths by plain string concatenation, so it
	 * has to carry its own trailing separator.
	 */
	String basePath;
	
	AnchorTouchListener anchorEventListener = null; 
	AudioPlayer audioMedia = null;
	PanelController panelController;
	TextPager sheetController;
	
	/**
	 * Set in loadSheetPages and read by dispatchDraw to decide whether and on which sides the
	 * centre shadow is drawn.
	 */
	private boolean leftPagePlaced = false;
	private boolean rightPagePlaced = false;

	public SheetWebView(Context context) {
		this(context, null, 0);
	}

	/**
	 * Inflates the page-container layout and creates the handler and gesture detector, which must
	 * happen here because those fields are final; the handler binds to the looper of the creating
	 * thread.
	 */
	public SheetWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addView(View.inflate(getContext(), R.layout.mor_web_layout, null));
		handler = new Handler();
		
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setOnDoubleTapListener(doubleTapListener);
	}
	
	public final void setPanelController(final PanelController panelController) {
		this.panelController = panelController;
	}
	
	public final void setSheetController(final TextPager sheetController) {
		this.sheetController = sheetController;
	}

	/**
	 * Requires setSheetInfo and setBasePath first and does nothing when no page info exists. Each
	 * call allocates a new webViews array and resets the placed flags.
	 */
	public final void loadSheetPages() {
		if (wPageInfos == null) {
			return;
		}
		final int pageLen = wPageInfos.length;
		if (pageLen == 0) {
			return;
		}
		
		leftPagePlaced  = false;
		rightPagePlaced = false;
		
		webViews = new ContentWebView[pageLen];
		for(int i = 0; i < pageLen; i++) {
			final SheetWPageInfo info = wPageInfos[i];
			
			// A non-empty pSrc2 is used as given; otherwise an Android-specific file is derived
			// from pSrc, e.g. "p1.html" becomes "p1_android.html", and used only if that file
			// exists under basePath.
			String pSrc = info.getpSrc2String();
			if (pSrc == null || pSrc.length() == 0) {
				pSrc = null;
				final String src = info.getpSrcString();
				if (src != null) {
					// A name without a dot yields no file, and the entry is skipped.
					final int dotIndex = src.lastIndexOf(".");
					if (dotIndex != -1) {
						pSrc = src.substring(0, dotIndex) + "_android" + src.substring(dotIndex);
						if (!new File(basePath + pSrc).exists()) {
							pSrc = null;
						}
					}
				}
			}
			if (pSrc == null) {
				continue;
			}
			
			webViews[i] = new ContentWebView(getContext());
			webViews[i].getSettings().setJavaScriptEnabled(true);
			CompatUtils.setPluginStateCompat(webViews[i].getSettings(), WebSettings.PluginState.ON);

			webViews[i].setWebViewClient(webViewClient);
			webViews[i].setWebChromeClient(OverlayDrawUtils.hasVideoPosterApi ? new VideoChromeClient() : new BasicChromeClient());
			webViews[i].setOnKeyListener(keyListener);
			webViews[i].swipeListener = swipeListener;
			webViews[i].setOnTouchListener(touchListener);

			// placeWPage 1 goes to the left container and 2 to the right; any other value uses the
			// central container and sets neither flag, so no shadow is drawn for it.
			int layoutId;
			switch (wPageInfos[i].getPlaceWPage()) {
			case 1:
				layoutId = R.id.mor_web_layout_left;
				leftPagePlaced = true;
				break;
			case 2:
				layoutId = R.id.mor_web_layout_right;
				rightPagePlaced = true;
				break;
			default:
				layoutId = R.id.mor_web_layout;
				break;
			}

			final View v = findViewById(layoutId);
			if (v instanceof ViewGroup) {
				final ViewGroup vg = (ViewGroup)v;
				// The overlay view is added after the WebView, so it is drawn on top of it.
				vg.addView(webViews[i]);
				final View webView = webViews[i].overlayView;
				if (webView != null) {
					vg.addView(webView);
				}
			}
			
			// Registered under the name "android", which the injected script calls for body and
			// link clicks.
			webViews[i].addJavascriptInterface(new ScriptBridge(), "android");
			final String url = Uri.fromFile(new File(basePath + pSrc)).toString();
			webViews[i].loadUrl(url);
		}
	}
	
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any navigation cancels a pending single tap and drops the stored tap event, so
			// tapping a link does not also reach the external tap listener.
			handler.removeCallbacks(pendingTapRunnable);
			
			if (lastTapEvent != null) {
				lastTapEvent.recycle();
				lastTapEvent = null;
			}
			
			final String rawUrl = url;
			// Prefixes are matched against the decoded URL, but web links open with the raw URL so
			// their escapes are kept.
			url = Uri.decode(url);
			if (url.startsWith("to://name/")) {
				final String name = url.substring(10);
				sheetController.jumpToAnchor(name);
				return true;
			} else if (url.startsWith("to://media/")) {
				if (anchorEventListener != null) {
					final String link = String.format(Constants.japaneseLocale, "%s/%s", "Html", url.substring(11));
					AnchorInfo anchor = new AnchorInfo(link, 8, -1);
					anchorEventListener.onAnchorTouch(SheetWebView.this, anchor, 0.0f, 0.0f);
				}
				return true;
			} else if (url.startsWith("to://audio/play/")) {
				if (audioMedia != null) {
					audioMedia.setPlaybackRate(1.0f);
					final String src = String.format(Constants.japaneseLocale, "%s%s", basePath, url.substring(16));
					audioMedia.open(src, 0, false, -1);
				}
				return true;
			} else if (url.startsWith("to://audio/pause")) {
				if (audioMedia != null) {
					audioMedia.pause();
				}
				return true;
			} else if (url.startsWith("to://audio/stop")) {
				if (audioMedia != null) {
					audioMedia.release();
				}
				return true;
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}

			// Image links are shown in a generated page that centres the image, scaled to fit,
			// with zooming disabled.
			if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg")
			 || url.endsWith(".gif") || url.endsWith(".bmp")) {
				try {
					// Spaces become %20 and toASCIIString escapes non-ASCII characters; if parsing
					// still fails, the decoded URL is used as is.
					final URI uri = new URI(url.replace(" ", "%20"));
					url = uri.toASCIIString();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				final String html = String.format(Constants.japaneseLocale, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></head><body style=\"margin: 0; padding: 0; background: url('%s') center center no-repeat; background-size: contain;\"></body></html>", encodeStyleUrl(url));
				// Empty base URL; the current page URL becomes the history URL.
				view.loadDataWithBaseURL("", html, "text/html", null, view.getUrl());
				return true;
			}
			
			// Any other URL is loaded by the WebView itself.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			handler.removeCallbacks(pendingTapRunnable);
			
			// video要素を画像で置き換える
			final String dir = basePath;
			// The poster image is copied from app resources into basePath once, and later loads
			// reuse the existing file. On a read or write error the partial file is deleted, so
			// the next load tries again.
			final File file = new File(dir + "mor_play_video.png");
			if (!file.exists()) {
				final File parent = file.getParentFile();
				if (parent != null) {
					parent.mkdirs();
					
					InputStream input = getResources().openRawResource(R.raw.mor_play_video);
					FileOutputStream output = null;
					try {
						output = new FileOutputStream(file);
						final int BUFFER_SIZE = 1024 * 1024;
						final byte[] buf = new byte[BUFFER_SIZE];
						int len;
						while ((len = input.read(buf)) != -1) {
							output.write(buf, 0, len);
						}
					} catch (final FileNotFoundException e) {
					} catch (final IOException e) {
						file.delete();
					} finally {
						try {
							if (input != null) input.close();
						} catch (final IOException e) {
						}
						try {
							if (output != null) output.close();
						} catch (final IOException e) {
						}
					}
				}
			}
			// Builds one javascript: URL that defines and runs onLoad in the page: it hooks body
			// clicks, replaces video elements with a black box of the video's size holding the
			// centred poster image, and hooks link clicks.
			final StringBuilder builder = new StringBuilder();
			builder.append("javascript: ");
			builder.append("function onLoad() { ");

			builder.append("var elements = document.getElementsByTagName('body'); ");
			builder.append("for (var i = 0; i < elements.length; i++) { ");
			builder.append("elements.item(i).addEventListener('click', onClickBody, false); ");
			builder.append("} ");

			builder.append("var elements = document.getElementsByTagName('video'); ");
			builder.append("for (var i = 0; i < elements.length; i++) { ");
			builder.append("var video = elements.item(i); ");
			builder.append("var newImgNode = document.createElement('img'); ");
			builder.append("newImgNode.src='" + file.getPath() + "'; ");
			builder.append("newImgNode.style.display='table-cell'; newImgNode.style.margin='0 auto';");
			builder.append("var newChildNode = document.createElement('div'); ");
			builder.append("newChildNode.style.width=video.offsetWidth+'px'; newChildNode.style.height=video.offsetHeight+'px'; ");
			builder.append("newChildNode.style.display='table-cell'; newChildNode.style.verticalAlign='middle';");
			builder.append("var newNode = document.createElement('div'); ");
			builder.append("newNode.style.width=video.offsetWidth+'px'; newNode.style.height=video.offsetHeight+'px'; ");
			builder.append("newImgNode.style.display='table'; newNode.style.backgroundColor='#000000'; ");
			builder.append("newImgNode.addEventListener('click', function() { document.location.href='to://media/'+video.src; }, false); ");
			builder.append("newImgNode.addEventListener('click', onClickA, false); ");
			builder.append("newChildNode.appendChild(newImgNode); newNode.appendChild(newChildNode); ");
			builder.append("video.parentNode.replaceChild(newNode, video); ");
			builder.append("} ");

			builder.append("var elements = document.getElementsByTagName('a'); ");
			builder.append("for (var i = 0; i < elements.length; i++) { ");
			builder.append("elements.item(i).addEventListener('click', onClickA, false); ");
			builder.append("} ");
			
			builder.append("} ");

			builder.append("function onClickBody() { android.onClickBody(); } ");
			builder.append("function onClickA() { android.onClickA(); } ");
			
			builder.append("onLoad();");
			
			view.loadUrl(builder.toString());
			
			super.onPageFinished(view, url);
		}
	};
	
	/**
	 * Escapes a URL for use inside url('...') in a double-quoted style attribute. Quotes, angle
	 * brackets, backslash, parentheses and control characters become %XX, and & becomes &amp;, so
	 * a'b(1).png becomes a%27b%281%29.png.
	 */
	private static String encodeStyleUrl(final String url) {
		final StringBuilder sb = new StringBuilder(url.length());
		for (int i = 0; i < url.length(); i++) {
			final char c = url.charAt(i);
			switch (c) {
			case '\'': case '"': case '<': case '>': case '\\': case '(': case ')':
				sb.append(String.format(java.util.Locale.US, "%%%02X", (int) c));
				break;
			case '&':
				sb.append("&amp;");
				break;
			default:
				if (c < 0x20 || c == 0x7f) {
					sb.append(String.format(java.util.Locale.US, "%%%02X", (int) c));
				} else {
					sb.append(c);
				}
				break;
			}
		}
		return sb.toString();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children draw first, so the shadow lands on top of the pages.
		super.dispatchDraw(canvas);
		
		if (!leftPagePlaced && !rightPagePlaced) {
			return;
		}

		final int w = getWidth();
		final int h = getHeight();
		SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
		params.set(w, h, 0, 0, 1.0f);
		OverlayDrawUtils.drawCenterShadow(getContext(), canvas, w, h, false, leftPagePlaced, rightPagePlaced, params);
	}
	
	/**
	 * Only the first two pages are kept, so a count of 3 stores indices 0 and 1. A count of zero
	 * or less leaves wPageInfos null, and loadSheetPages then does nothing.
	 */
	public final void setSheetInfo(final SheetInfo info) {
		wPageInfos = null;
		final int wPageCount = info.getWPageCount();
		if (wPageCount > 0) {
			final int length = Math.min(wPageCount, 2);
			wPageInfos = new SheetWPageInfo[length];
			for (int i = 0; i < length; i++) {
				wPageInfos[i] = info.getWPageInfo(i);
			}
		}
	}

	public final void setBasePath(final String basePath) {
		this.basePath = basePath;
	}

	private OnKeyListener keyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Both the down and the up of the left and right keys are consumed so the WebView does
			// not act on them; only the down turns a page.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					sheetController.turnPageLeft();
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					sheetController.turnPageRight();
					return true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					return true;
				}
			}
			return false;
		}
	};

	final class VideoChromeClient extends BasicChromeClient {

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
		}
		
		@Override
		public View getVideoLoadingProgressView() {
			return super.getVideoLoadingProgressView();
		}
	}

	class BasicChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	private long lastSwipeTime = 0;

	private final Handler handler;

	private final GestureDetector gestureDetector;

	/**
	 * Called by ContentWebView. Only ACTION_MOVE is acted on, and every event is reported as
	 * consumed.
	 */
	private ContentWebView.SwipeListener swipeListener = new ContentWebView.SwipeListener() {

		@Override
		public boolean onSwipe(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// At most one page turn per 500 ms: after a turn at 1000 ms, a move at 1300 ms is
				// ignored and one at 1600 ms may turn again.
				if ((event.getEventTime() - lastSwipeTime) > 500) {
					final float x = event.getX();
					final float y = event.getY();
					int keyCode = 0;
					// Movement must be mainly horizontal; negative x turns left and positive x
					// turns right. A vertical or zero move returns without updating lastSwipeTime.
					if (Math.abs(y) < Math.abs(x)) {
						if (x < 0) {
							keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
						} else if (x > 0) {
							keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
						}
					}
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						sheetController.turnPageLeft();
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						sheetController.turnPageRight();
						break;
					default:
						return true;
					}
					lastSwipeTime = event.getEventTime();
				}
				break;
			}
			return true;
		}
	};

	private OnTouchListener touchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While a menu or search panel is open, touches are consumed and the UP closes the
			// panel, so nothing reaches the page or the gesture detector.
			if (panelController.isMenuPanelShown()) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					panelController.hideMenus();
				}
				return true;
			} else if (panelController.isSearchPanelShown()) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					panelController.onSearchDismiss(false);
				}
				return true;
			}

			// Each new touch re-arms single-tap handling, which onSingleTapConfirmed disables
			// again.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				singleTapEnabled = true;
			}
			gestureDetector.onTouchEvent(event);
			// Returning false lets the WebView still handle the touch for scrolling and links.
			return false;
		}
	};
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {

			if (singleTapEnabled) {
				handler.removeCallbacks(pendingTapRunnable);

				if (lastTapEvent != null) {
					lastTapEvent.recycle();
					lastTapEvent = null;
				}

				// Keeps a copy because the detector's event is recycled after the callback; the
				// previous copy is recycled first.
				lastTapEvent = MotionEvent.obtain(event);
			}
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent event) {
		}
		
		@Override
		public boolean onScroll(MotionEvent eventFr, MotionEvent eventTo, float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent event) {
		}
		
		@Override
		public boolean onFling(MotionEvent eventFr, MotionEvent eventTo, float velocityX, float velocityY) {
			if (eventFr == null || eventTo == null) {
				return false;
			}
			
			// Only quick flicks count: a fling whose up comes 300 ms or more after its down is
			// ignored, while one of 250 ms passes.
			final long time = eventTo.getEventTime() - eventTo.getDownTime();
			if (300 <= time) {
				return false;
			}
			
			// A left direction turns the page right, and a right direction turns it left.
			int nextKey = GestureUtil.getSwipeDirection(getContext(), eventFr, eventTo, velocityX, velocityY);
			switch (nextKey) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				sheetController.turnPageRight();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				sheetController.turnPageLeft();
				return true;
			}
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}
	};

	/**
	 * Shared with the URL handler, which recycles and clears it on navigation.
	 */
	MotionEvent lastTapEvent = null;
	private Runnable pendingTapRunnable = null;
	private boolean singleTapEnabled = true;
	/**
	 * Receives confirmed single taps and must be set before the first tap is confirmed.
	 */
	GestureDetector.OnDoubleTapListener externalDoubleTapListener;
	private GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// Schedules delivery of the stored tap. The runnable checks lastTapEvent again when it
			// runs, because a navigation within the delay may have cleared it.
			if (singleTapEnabled) {
				if (lastTapEvent != null) {
					pendingTapRunnable = new Runnable() {
						
						@Override
						public void run() {
							if (lastTapEvent != null) {
								float x = lastTapEvent.getRawX();
								float y = lastTapEvent.getRawY();
								// Moves the copy to screen coordinates before handing it on.
								lastTapEvent.setLocation(x, y);
								externalDoubleTapListener.onSingleTapConfirmed(lastTapEvent);
							}
						}
					};
					
					// delayed so that a link click handled by the page can still cancel the tap
					handler.postDelayed(pendingTapRunnable, 300L);
				}
				singleTapEnabled = false;
			}
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
	};
	
	public final class ScriptBridge {
	}

	public final void setAnchorEventListener(AnchorTouchListener listener) {
		anchorEventListener = listener;
	}
	
	public final void setAudioMedia(final AudioPlayer audioMedia) {
		this.audioMedia = audioMedia;
	}
	
	public final void setSheetViewDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		externalDoubleTapListener = listener;
	}
}
