/*
 * Builds and rebuilds the child views laid over a displayed sheet: caption bitmaps, flashing link
 * markers, previous/next buttons for multi-page images, audio icons and video tap areas. setSheet
 * clears the captions and then calls the link, navigation, audio and video updates in that order.
 * Each update first removes the views recorded in its own list, so every list matches the children
 * of its kind that are on screen. The package-visible collaborator fields are read when an update
 * or listener runs. After each layout pass, a posted runnable recomputes where the prepared video
 * is shown.
 */
package jp.co.dalvozo.mcbook.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.GestureUtil;
import jp.co.dalvozo.mcbook.ResourceIds.DrawableId;
import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.ui.AudioPlayer;
import jp.co.dalvozo.mcbook.ui.BookDataSource;
import jp.co.dalvozo.mcbook.ui.TextPager;
import jp.co.dalvozo.mcbook.widget.ScaledBitmapDrawable;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.SheetAudioInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetVideoInfo;

/**
 * シート表示時に配置されるビュー群を管理する
 */
final class SheetOverlayLayout extends RelativeLayout {

	/** 白半透明 */
	private static final int WHITE_SEMI = Color.argb( 0xb3, 0xff, 0xff, 0xff );
	/** 黒半透明 */
	private static final int BLACK_SEMI = Color.argb( 0xb3, 0x00, 0x00, 0x00 );
	/** 黒半透明（濃） */
	private static final int BLACK_DARK = Color.argb( 0xd9, 0x00, 0x00, 0x00 );
	/** 白半透明（濃） */
	private static final int WHITE_DARK = Color.argb( 0xd9, 0xff, 0xff, 0xff );

	/**
	 * Collaborators assigned from outside the class. Video touch listeners copy sheetData,
	 * resourceResolver and videoPlayer when they are created, so changing these fields later does
	 * not affect listeners that already exist.
	 */
	BookDataSource resourceResolver = null;
	TextPager sheetData = null;
	SheetDrawUtils.SheetDrawCallback drawCallback = null;
	AudioPlayer audioPlayer = null;
	AudioPlayer videoPlayer = null;
	//
	private ArrayList<FrameLayout> captionViews = new ArrayList<FrameLayout>();
	private ArrayList<ImageView> linkViews = new ArrayList<ImageView>();
	private ArrayList<ImageButton> navButtons = new ArrayList<ImageButton>();
	private ArrayList<AudioView> audioViews = new ArrayList<AudioView>();
	/**
	 * View that is passed to the video player together with the display rectangle; when it is
	 * null, this layout is used instead.
	 */
	View anchorView = null;
	private ArrayList<VideoView> videoViews = new ArrayList<VideoView>();
	//
	private final float density;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public SheetOverlayLayout( Context context ) {
		super( context );

		// Cached so the dp minimums (40 for link markers, 60 for caption clearance) can be
		// converted to pixels.
		this.density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns the video's rectangle in window coordinates. Spread-center videos (spreadPos 1)
	 * either fill the anchor's width or are centered in it; e.g. anchor width 1000 and w 400 give
	 * x = 300. Every caller passes this layout as the anchor.
	 */
	private static Rect computeVideoRect( View anchorView, SheetVideoInfo info ) {
		int x = info.getPosX();
		int y = info.getPosY();
		int w = info.getWidth();
		int h = info.getHeight();
		if( info.getSpreadPos() == 1 ) {
			boolean honto = SheetDrawUtils.isHonto();
			if( honto || SheetDrawUtils.isFitPageSpreadCenterImageToScreen() ) {
				x = 0;
				w = anchorView.getWidth();
			} else {
				x = ( anchorView.getWidth() - w ) / 2;
			}
		}
		Rect r = new Rect( x, y, x + w, y + h );
		Rect window = new Rect();
		// getGlobalVisibleRect returns false when the view is not visible; the rectangle then
		// stays in local coordinates.
		if( anchorView.getGlobalVisibleRect( window ) ) {
			r.offset( window.left, window.top );
		}
		return r;
	}

	/**
	 * リンクアイコンを追加する
	 * @param linkRect リンク領域
	 * @param dark ダークモードかどうか
	 */
	private void addLinkView( Rect linkRect, boolean dark ) {
		// Grows a small link area to at least 40dp on each axis while keeping it centered. With
		// density 2, minSize is 80; a rect at left 100 with width 30 becomes x = 100 - (80-30)/2 =
		// 75 and w = 80.
		int minSize = Math.round( 40.0f * density );
		ImageView linkView = new ImageView( getContext() );
		linkView.setScaleType( ImageView.ScaleType.CENTER );
		int bg;
		if( dark ) {
			linkView.setImageResource( DrawableId.mor_img_link_b );
			bg = WHITE_DARK;
		} else {
			linkView.setImageResource( DrawableId.mor_img_link_w );
			bg = BLACK_DARK;
		}
		linkView.setBackgroundColor( bg );
		// The marker stays INVISIBLE. A ViewGroup still draws an invisible child while an
		// animation is running on it, so the marker only flashes and is hidden again when the
		// animation ends.
		linkView.setVisibility( View.INVISIBLE );
		int x = linkRect.left;
		int y = linkRect.top;
		int w = linkRect.width();
		int h = linkRect.height();
		if( w < minSize ) {
			x -= (minSize - w) / 2;
			w = minSize;
		}
		if( h < minSize ) {
			y -= (minSize - h) / 2;
			h = minSize;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( w, h );
		params.setMargins( x, y, 0, 0 );
		addView( linkView, params );
		linkViews.add( linkView );
		// アニメーションの定義（透過アニメーション）
		final AlphaAnimation alphaAnimShow = new AlphaAnimation( 0.0f, 1.0f ); 
		// The fade-in lasts 300 ms. The fade-out starts at 300 ms and lasts 2400 ms, so the marker
		// disappears after about 2.7 s.
		alphaAnimShow.setDuration( 300 );
		final AlphaAnimation alphaAnimHide = new AlphaAnimation( 1.0f, 0.0f );
		alphaAnimHide.setStartOffset( 300 ); 
		alphaAnimHide.setDuration( 2400 );
		// AnimationSetにする
		AnimationSet alphaAnimationSet = new AnimationSet( true );
		alphaAnimationSet.addAnimation( alphaAnimShow );
		alphaAnimationSet.addAnimation( alphaAnimHide );
		// ImageViewにセット
		linkView.startAnimation( alphaAnimationSet );
	}

	/**
	 * ナビゲーションボタンの有効状態と透過値を更新する
	 * @param imageInfo 画像情報
	 * @param prevButton 前ボタン
	 * @param nextButton 後ボタン
	 * @param vertical 移動方向
	 */
	private static void updateNavButtonState( SheetPage imageInfo, ImageButton prevButton, ImageButton nextButton, int vertical ) {
		// Enables and dims the two buttons from the page position. The forward button is enabled
		// while pageIndex < pageCount - 1, and the back button while pageIndex > 0. Disabled
		// buttons get image alpha 0x80. E.g. pageCount 3 and pageIndex 2 disables forward and
		// enables back. A null page leaves both buttons unchanged.
		if( imageInfo == null ) {
			return;
		}
		final int enableColor = 0xff;
		final int disableColor = 0x80;
		ImageButton forwardButton = prevButton;
		ImageButton backButton = nextButton;
		// When vertical is 1 the roles swap and the prev button advances the page, matching what
		// NavButtonListener does for direction 1.
		if( vertical != 1 ) {
			forwardButton = nextButton;
			backButton = prevButton;
		}
		if( imageInfo.pageIndex < imageInfo.pageCount - 1 ) {
			forwardButton.setEnabled( true );
			CompatUtils.setImageAlphaCompat( forwardButton, enableColor );
		} else {
			forwardButton.setEnabled( false );
			CompatUtils.setImageAlphaCompat( forwardButton, disableColor );
		}
		if( imageInfo.pageIndex > 0 ) {
			backButton.setEnabled( true );
			CompatUtils.setImageAlphaCompat( backButton, enableColor );
		} else {
			backButton.setEnabled( false );
			CompatUtils.setImageAlphaCompat( backButton, disableColor );
		}
	}

	/**
	 * Adds a bottom-aligned button pair only for images with more than one page and a view
	 * position of 1, 2 or 3. The prev button's left margin and the next button's right margin
	 * align the pair with the image's left and right edges.
	 */
	private void updateNavigationButtons(SheetInfo sheetInfo, int vertical) {
		// 移動ボタンを除去する
		for( int i=0,size=navButtons.size(); i<size; ++i ) {
			ImageButton button = navButtons.get( i );
			removeView( button );
		}
		navButtons.clear();
		if( sheetInfo == null ) {
			return;
		}
		ArrayList<SheetPage> images = null;
		if( sheetData != null ) {
			images = sheetData.getSheetImages();
		}
		if( images != null ) {
			// キャプションの有無によってナビゲーションボタンの位置を調整する
			final int minCapHeight = Math.round( 60.0f * density );
			for( SheetPage item : images ) {
				if( item.pageCount <= 1 ) {
					continue;
				}
				int viewPos = 0;
				if( item.sheetImgInfo != null ) {
					viewPos = item.sheetImgInfo.getViewPosition();
				}
				switch( viewPos ) {
				case 1:
				case 2:
				case 3:
					break;
				default:
					continue;
				}
				Rect catIdRect = item.getRect();
				ImageButton prevButton = new ImageButton( getContext() );
				// NavButtonListener tells the buttons apart by these ids, so the two ids must
				// differ.
				prevButton.setId( 1 );
				prevButton.setImageResource( DrawableId.mor_ic_navigate_previous );
				ImageButton nextButton = new ImageButton( getContext() );
				nextButton.setId( 2 );
				nextButton.setImageResource( DrawableId.mor_ic_navigate_next );
				// Each button has its own listener, but both listeners share the same SheetPage,
				// so paging from either button moves the same page index.
				prevButton.setOnClickListener( new NavButtonListener( item, prevButton, nextButton, sheetData, vertical ) );
				nextButton.setOnClickListener( new NavButtonListener( item, prevButton, nextButton, sheetData, vertical ) );
				// ナビゲーションボタンのキャプションフォローを行う
				int navPos = 0;
				// If this runs before the layout has been measured, getHeight and getWidth are 0.
				// In that case h > margin fails for a non-negative caption position, and navPos
				// stays 0.
				int h = getHeight();
				if( item != null ) {
					SheetImgInfo info = item.sheetImgInfo;
					if( info != null ) {
						int margin = info.getCapPosY();
						// Lifts the buttons to the caption's top when the caption reaches into the
						// bottom 60dp. With h 1000 and density 2, minCapHeight is 120. With
						// capPosY 850 and capHeight 100, 950 > 880 and 1000 > 850, so navPos =
						// 150.
						if( h - minCapHeight < margin + info.getCapHeight() && h > margin ) {
							navPos = h - margin;
						}
					}
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
				params.setMargins( catIdRect.left, 0, 0, navPos );
				params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
				params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
				addView( prevButton, params );
				params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
				params.setMargins( 0, 0, getWidth() - catIdRect.right, navPos );
				params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
				params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
				addView( nextButton, params );
				// Sets the starting enabled state and alpha before the buttons are first shown.
				updateNavButtonState( item, prevButton, nextButton, vertical );
				navButtons.add( prevButton );
				navButtons.add( nextButton );
			}
		}
	}

	/**
	 * オーディオアイコンを追加する
	 * @param sheetInfo シート情報
	 * @param disableSheetAutoplay 自動再生を行わないかどうか
	 */
	private void updateAudioViews( SheetInfo sheetInfo, boolean disableSheetAutoplay ) {
		// オーディオアイコンを除去する
		for( int i=0,size=audioViews.size(); i<size; ++i ) {
			// Audio icons are rebuilt on every call; an autoplay track is started only if it is
			// not already the prepared track.
			AudioView view = audioViews.get( i );
			removeView( view );
		}
		audioViews.clear();
		if( sheetInfo == null ) {
			return;
		}
		// オーディオアイコン
		SheetAudioInfo autoplayAudio = null;
		final int size = sheetInfo.getAudioCount();
		for( int i=0; i<size; i++ ){
			SheetAudioInfo info = sheetInfo.getAudioInfo( i );
			// The first autoplay track is chosen even if it has no controls; only tracks with
			// controls get an icon.
			if( autoplayAudio == null && info.isbAutoplay() && !disableSheetAutoplay ) {
				autoplayAudio = info;
			}
			if( !info.isbControls() ) {
				continue;
			}
			AudioView view = new AudioView( getContext(), info );
			view.setOnClickListener( audioClickListener );
			view.setScaleType( ImageView.ScaleType.FIT_CENTER );
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( info.getWidth(), info.getHeight() );
			params.setMargins( info.getPosX(), info.getPosY(), 0, 0 );
			addView( view, params );
			audioViews.add( view );
		}
		// Icons show the player state from before the autoplay open below.
		updateAudioIcons();
		if( autoplayAudio != null && audioPlayer != null ) {
			boolean playing = false;
			if( audioPlayer.isPrepared() ) {
				int textNo = audioPlayer.getTextNo();
				// A negative text number never counts as a match, so only a prepared player
				// holding this exact track prevents a restart.
				if( textNo >= 0 && textNo == autoplayAudio.getTextNo() ) {
					playing = true;
				}
			}
			if( !playing && resourceResolver != null ) {
				audioPlayer.setPlaybackRate( 1.0f );
				String cachePath = resourceResolver.getCachedPath( autoplayAudio.getpAudio() );
				// Starts the track from position 0 at normal speed.
				audioPlayer.open( cachePath, 0, autoplayAudio.isbLoop(), autoplayAudio.getTextNo() );
			}
		}
	}

	/**
	 * リンク要素を追加する
	 * @param sheetInfo シート情報
	 * @param dark ダークモードかどうか
	 */
	private void updateLinkViews( SheetInfo sheetInfo, boolean dark, boolean disableSheetAutoplay ) {
		// リンクアイコンを除去する
		for( int i=0,size=linkViews.size(); i<size; ++i ){
			View view = linkViews.get( i );
			// Removing a child that still has an animation keeps it drawn until the animation
			// ends; clearing the animation first makes it disappear at once.
			view.clearAnimation();
			removeView( view );
		}
		linkViews.clear();
		if( sheetInfo == null ) {
			return;
		}
		// The autoplay-off flag also suppresses all link markers.
		if( disableSheetAutoplay ) {
			// 自動再生OFF時はリンクを表示しない
			return;
		}
		//
		final int size = sheetInfo.getImgCount();
		for( int i=0; i<size; i++ ){
			Rect subRect = null;
			SheetImgInfo info = sheetInfo.getImgInfo( i );
			// Anchor IDs 1, 2, 3, 4, 6 and 7 mark the image rectangle directly. ID 9 marks the
			// computed draw area split by page. Any other ID gets no marker.
			switch( info.getAnchorID() ) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
				subRect = info.getImgRect();
				addLinkView( subRect, dark );
				break;
			case 9:
				if( resourceResolver == null ) {
					break;
				}
				// 描画領域がまだ計算されていない場合は計算する
				subRect = info.getDrawRect();
				// The draw rectangle is cached on the SheetImgInfo through setDrawRect, so the
				// image bytes are read only the first time.
				if( subRect == null ) {
					byte[] srcBuf = null;
					if( drawCallback != null ) {
						srcBuf = drawCallback.getImageByteArray( info, 0 );
					}
					if( srcBuf != null ) {
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						// Reads only the image's dimensions into outWidth and outHeight; no pixels
						// are needed to compute the draw rectangle.
						opts.inJustDecodeBounds = true;
						BitmapUtils.decodeByteArray( srcBuf, 0, srcBuf.length, opts );
						subRect = SheetDrawUtils.calculateSheetImageDrawRect(
								info,
								getWidth(),
								getHeight(),
								sheetData.isMihiraki(),
								opts.outWidth,
								opts.outHeight
						);
						info.setDrawRect( subRect );
					}
				}
				if( subRect != null ) {
					// One marker is added for each rectangle returned for the sheet's pages.
					Rect[] pages = resourceResolver.getPageRects( sheetInfo.getSheetNo(), subRect );
					if( pages != null ) {
						for( int j=0; j<pages.length; j++ ){
							addLinkView( pages[j], dark );
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * 動画アイコンを追加する
	 * @param sheetInfo シート情報
	 * @param disableSheetAutoplay 自動再生を行わないかどうか
	 */
	private void updateVideoViews( SheetInfo sheetInfo, boolean disableSheetAutoplay ) {
		// The fallback anchor used for every setDisplayArea call in this method.
		View av = anchorView;
		if( anchorView == null ) {
			av = this;
		}
		// 動画アイコンを除去する
		for( int i=0,size=videoViews.size(); i<size; ++i ) {
			VideoView view = videoViews.get( i );
			removeView( view );
		}
		videoViews.clear();
		if( sheetInfo == null ) {
			// Clearing the sheet also clears the player's display area.
			if( videoPlayer != null ) {
				videoPlayer.setDisplayArea( av, null );
			}
			return;
		}
		int videoText = -1;
		// videoText stays -1 unless a video is prepared, so neither match below can succeed
		// without a prepared player.
		if( videoPlayer != null && videoPlayer.isPrepared() ) {
			videoText = videoPlayer.getTextNo();
		}
		SheetVideoInfo currentVideo = null;
		SheetVideoInfo autoplayVideo = null;
		final int size = sheetInfo.getVideoCount();
		for( int i=0; i<size; i++ ){
			SheetVideoInfo info = sheetInfo.getVideoInfo( i );
			// Picks the first video matching the prepared player's text number and the first
			// autoplay video.
			if( currentVideo == null && videoText >= 0 && videoText == info.getTextNo() ) {
				currentVideo = info;
			}
			if( autoplayVideo == null && info.isbAutoplay() && !disableSheetAutoplay ) {
				autoplayVideo = info;
			}
			// A view is added for every video, with or without controls, so swipes anywhere over a
			// video still turn pages.
			VideoView view = new VideoView( getContext(), info );
			// The listener stores the rectangle computed now. deferredVideoUpdate later updates
			// the player's area but not this stored rectangle.
			view.setOnTouchListener( new VideoTouchListener( getContext(), av, computeVideoRect( this, info ), info, sheetData, resourceResolver, videoPlayer ) );
			int x = info.getPosX();
			int y = info.getPosY();
			int w = info.getWidth();
			int h = info.getHeight();
			// Same horizontal rule as computeVideoRect, but kept in local coordinates for the
			// layout margins.
			if( info.getSpreadPos() == 1 ) {
				boolean honto = SheetDrawUtils.isHonto();
				if( !honto && !SheetDrawUtils.isFitPageSpreadCenterImageToScreen() ) {
					x = ( getWidth() - w ) / 2;
				} else {
					x = 0;
					w = getWidth();
				}
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( w, h );
			params.setMargins( x, y, 0, 0 );
			addView( view, params );
			videoViews.add( view );
		}
		// 表示位置をセットする
		if( currentVideo != null ) {
			if( videoPlayer != null ) {
				videoPlayer.setDisplayArea( av, computeVideoRect( this, currentVideo ) );
			}
		} else if( autoplayVideo != null ) {
			boolean playing = videoText >= 0 && autoplayVideo != null && videoText == autoplayVideo.getTextNo();
			if( videoPlayer != null ) {
				videoPlayer.setDisplayArea( av, computeVideoRect( this, autoplayVideo ) );
				if( !playing ) {
					// 自動再生
					String srcPath = resourceResolver.getAlternatePath( autoplayVideo.getpVideoFile() );
					videoPlayer.open( srcPath, 0, autoplayVideo.isbLoop(), autoplayVideo.getTextNo() );
				}
			}
		} else {
			if( videoPlayer != null ) {
				videoPlayer.setDisplayArea( av, null );
			}
		}
	}

	/**
	 * オーディオアイコンの状態を更新する
	 */
	public void updateAudioIcons() {
		// Chooses each icon: stop when the prepared player's path equals this track's resource
		// path, play when a player exists, interdict when there is no player.
		for( int i=0,size=audioViews.size(); i<size; ++i ) {
			AudioView view = audioViews.get( i );
			final SheetAudioInfo audio = view.audioInfo;
			Drawable buttonImage;
			//
			boolean hasPlayer = false;
			boolean playing = false;
			if( audioPlayer != null ) {
				hasPlayer = true;
				if( audioPlayer.isPrepared() ) {
					String path = audioPlayer.getPath();
					if( path != null && audio != null ) {
						playing = TextUtils.equals( path, resourceResolver.getResourcePath( audio.getpAudio() ) );
					}
				}
			}
			if( playing ) {
				buttonImage = CompatUtils.getDrawableCompat( getResources(), DrawableId.mor_btn_audio_stop, getContext().getTheme() );
			} else if( hasPlayer ) {
				buttonImage = CompatUtils.getDrawableCompat( getResources(), DrawableId.mor_btn_audio_play, getContext().getTheme() );
			} else {
				buttonImage = CompatUtils.getDrawableCompat( getResources(), DrawableId.mor_btn_audio_interdict, getContext().getTheme() );
			}
			// BitmapDrawableはScaledBitmapDrawableに置き換える
			if( buttonImage instanceof BitmapDrawable ) {
				Bitmap bitmap = ((BitmapDrawable)buttonImage).getBitmap();
				buttonImage = new ScaledBitmapDrawable( bitmap );
			}
			view.setImageDrawable( buttonImage );
		}
	}

	/**
	 * オーバーレイの要素をセットする
	 * 
	 * @param sheetInfo シート情報
	 */
	public void setSheet( SheetInfo sheetInfo, int vertical, boolean dark, boolean disableSheetAutoplay ) {
		// キャプションを除去する
		for( int i=0,size=captionViews.size(); i<size; ++i ){
			// Captions are rebuilt here; links, buttons, audio and video are rebuilt by the calls
			// at the end. A null sheet removes every overlay child and clears the video area.
			FrameLayout cap = captionViews.get( i );
			removeView( cap );
		}
		captionViews.clear();
		if( sheetInfo != null ) {
			SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
			final int size = sheetInfo.getImgCount();
			for( int i=0; i<size; i++ ){
				SheetImgInfo info = sheetInfo.getImgInfo( i );
				// A caption is drawn only when its text exists, its computed height is positive
				// and its view mode is not 0.
				if( info.getCapString() != null ) {
					int capWidth = info.getImgRect().width();
					int capHeight = sheetInfo.getCaptionHeight( i );
					if( capHeight > 0 ) {
						params.set( capWidth, capHeight, -info.getCapPosX(), -info.getCapPosY(), 1.0f );
						if( info.getViewmode() != 0 ) {
							// When bitmap creation returns null, the caption is skipped.
							Bitmap bm = BitmapUtils.createBitmap( capWidth, capHeight, Bitmap.Config.ARGB_4444 );
							if( bm != null ) {
								Canvas canvas = new Canvas( bm );
								FrameLayout frame = (FrameLayout)inflate( getContext(), LayoutId.mor_image_caption, null );
								// View mode 2 leaves the caption background transparent; the other
								// non-zero modes fill it with a semi-transparent color that
								// contrasts with the mode.
								if( info.getViewmode() != 2 ) {
									canvas.drawColor( dark ? BLACK_SEMI : WHITE_SEMI );
								}
								SheetDrawUtils.drawSheetImageCaptionElements( canvas, sheetInfo, i, capWidth, capHeight, null, dark, params, drawCallback );
								// The bitmap uses the full computed height, but the frame is only
								// info.getCapHeight() tall. When the text is taller, an indicator
								// is shown; it hides on first touch and returns false so the touch
								// still reaches other handlers.
								if( capHeight > info.getCapHeight() ) {
									View indicator = frame.findViewById( ViewId.mor_image_caption_indicator );
									indicator.setVisibility( View.VISIBLE );
									indicator.setOnTouchListener( new View.OnTouchListener() {
										@Override
										public boolean onTouch( View v, MotionEvent event ) {
											v.setVisibility( View.GONE );
											return false;
										}
									} );
								}
								ImageView imgView = (ImageView)frame.findViewById( ViewId.mor_image_caption_image );
								imgView.setImageBitmap( bm );
								RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams( capWidth, info.getCapHeight() );
								params2.setMargins( info.getCapPosX(), info.getCapPosY(), 0, 0 );
								addView( frame, params2 );
								captionViews.add( frame );
							}
						}
					}
				}
			}
		}
		// Each update removes its own previous views before adding new ones, so calling setSheet
		// again does not duplicate children.
		updateLinkViews( sheetInfo, dark, disableSheetAutoplay );
		updateNavigationButtons( sheetInfo, vertical );
		updateAudioViews( sheetInfo, disableSheetAutoplay );
		updateVideoViews( sheetInfo, disableSheetAutoplay );
	}

	//--------------------------------------------------------------------------
	/**
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		// 画面のレイアウトがされた後に実行
		post( deferredVideoUpdate );
		//
		super.onLayout( changed, l, t, r, b );
	}

	//--------------------------------------------------------------------------
	/**
	 * ナビゲーションボタンのリスナー
	 */
	static final class NavButtonListener implements View.OnClickListener {

		/**
		 * The page and both buttons are shared with the sibling listener, so both listeners read
		 * and change the same state.
		 */
		private final SheetPage image;
		private final ImageButton prevButton;
		private final ImageButton nextButton;
		private final TextPager sheetHandler;
		private final int direction;

		/**
		 * コンストラクタ
		 * @param image 現在の画像情報
		 * @param prevButton 前ボタン
		 * @param nextButton 後ボタン
		 * @param sheetHandler シートハンドラ
		 * @param direction 移動方向
		 */
		public NavButtonListener( SheetPage image, ImageButton prevButton, ImageButton nextButton, TextPager sheetHandler, int direction ) {
			this.image = image;
			this.prevButton = prevButton;
			this.nextButton = nextButton;
			this.sheetHandler = sheetHandler;
			this.direction = direction;
		}

		/**
		 * For direction 1 the prev button calls nextPage and the next button calls prevPage;
		 * otherwise the mapping is direct. The button state is refreshed after paging, and the
		 * TextPager is reset even when image is null.
		 */
		@Override
		public void onClick( View v ) {
			final int id = v.getId();
			if( prevButton != null && id == prevButton.getId() ) {
				if( image != null ) {
					if( direction == 1 ) {
						image.nextPage();
					} else {
						image.prevPage();
					}
					updateNavButtonState( image, prevButton, nextButton, direction );
				}
				if( sheetHandler != null ) {
					sheetHandler.reset();
				}
			} else if( nextButton != null && id == nextButton.getId() ) {
				if( image != null ) {
					if( direction == 1 ) {
						image.prevPage();
					} else {
						image.nextPage();
					}
					updateNavButtonState( image, prevButton, nextButton, direction );
				}
				if( sheetHandler != null ) {
					sheetHandler.reset();
				}
			}
		}
	}

	/**
	 * オーディオアイコン用ImageView
	 */
	static final class AudioView extends ImageView {

		/**
		 * The track whose path decides this icon's image and what a click plays.
		 */
		final SheetAudioInfo audioInfo;

		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param info オーディオ情報
		 */
		public AudioView( Context context, SheetAudioInfo info ) {
			super( context );
			this.audioInfo = info;
		}

	}

	/**
	 * オーディオアイコン用リスナー
	 */
	private final View.OnClickListener audioClickListener = new View.OnClickListener() {

		// Toggles playback. If the prepared player already holds this track's resource path, the
		// player is released. Otherwise the cached file is opened from 0 at rate 1.0. The icons
		// are not refreshed here.
		@Override
		public void onClick( View v ) {
			if( !(v instanceof SheetOverlayLayout.AudioView) ){
				return;
			}
			AudioView view = (AudioView)v;
			SheetAudioInfo info = view.audioInfo;
			if( info == null || audioPlayer == null ) {
				return;
			}
			// 再生目標の取得
			String target = info.getpAudio();
			// 再生状態の取得
			boolean isSamePlayerTarget = false;
			if( audioPlayer.isPrepared() ) {
				String path = audioPlayer.getPath();
				if( path != null && info != null ) {
					isSamePlayerTarget = TextUtils.equals( path, resourceResolver.getResourcePath( target ) );
				}
			}
			// 再生・停止
			if( isSamePlayerTarget ) {
				if( audioPlayer != null ) {
					audioPlayer.release();
				}
			} else {
				if( audioPlayer != null && resourceResolver != null ) {
					audioPlayer.setPlaybackRate( 1.0f );
					String cachePath = resourceResolver.getCachedPath( target );
					audioPlayer.open( cachePath, 0, info.isbLoop(), info.getTextNo() );
				}
			}
		}

	};

	/**
	 * Posted from every onLayout, so it runs on the UI thread after layout has finished. It finds
	 * the first video view whose text number matches the prepared player's and recomputes its
	 * window rectangle from the new size and position. Without a match, the display area is
	 * cleared.
	 */
	private final Runnable deferredVideoUpdate = new Runnable() {
		
		@Override
		public void run() {
			if( videoPlayer == null ) {
				return;
			}
			//
			View av = anchorView;
			if( anchorView == null ) {
				av = SheetOverlayLayout.this;
			}
			// 再生動画の取得
			SheetVideoInfo playingVideo = null;
			if( videoPlayer.isPrepared() ) {
				int videoText = videoPlayer.getTextNo();
				for( int i=0,size=videoViews.size(); i<size; i++ ) {
					VideoView view = videoViews.get( i );
					SheetVideoInfo videoInfo = view.videoInfo;
					if( videoInfo != null && videoText >= 0 && videoText == videoInfo.getTextNo() ) {
						playingVideo = videoInfo;
						break;
					}
				}
			}
			if( playingVideo != null ) {
				videoPlayer.setDisplayArea( av, computeVideoRect( SheetOverlayLayout.this, playingVideo ) );
			} else {
				videoPlayer.setDisplayArea( av, null );
			}
		}
	};

	/**
	 * 動画アイコン用ビュー
	 */
	static final class VideoView extends RelativeLayout {

		final SheetVideoInfo videoInfo;

		/**
		 * The play icon is centered only for videos with controls; the view itself always exists
		 * to catch touches.
		 */
		public VideoView( Context context, SheetVideoInfo info ) {
			super( context );
			videoInfo = info;
			if( info.isbControls() ) {
				ImageView button = new ImageView( context );
				button.setScaleType( ImageView.ScaleType.FIT_CENTER );
				button.setImageResource( DrawableId.mor_btn_video_play );
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
				params.addRule( RelativeLayout.CENTER_IN_PARENT );
				addView( button, params );
			}
		}

	}

	/**
	 * Passes every touch to a GestureDetector. Returning true from onTouch keeps the rest of the
	 * gesture coming even though onDown reports false, so flings and taps can still be detected.
	 */
	static final class VideoTouchListener implements OnTouchListener {

		private final GestureDetector gestureDetector;

		public VideoTouchListener( Context context, View anchorView, Rect anchorRect, SheetVideoInfo info, TextPager sheetData, BookDataSource resourceResolver, AudioPlayer videoPlayer ) {
			VideoGestureListener listener = new VideoGestureListener( anchorView, anchorRect, info, sheetData, resourceResolver, videoPlayer );
			gestureDetector = new GestureDetector( context, listener );
		}

		@Override
		public boolean onTouch( View v, MotionEvent event ) {
	        if( gestureDetector.onTouchEvent( event ) ) {
	        	
	        }
			return true;
		}

	}

	/**
	 * A fling maps GestureUtil direction 21 to turnPageRight and 22 to turnPageLeft. A single tap
	 * starts a video that has controls.
	 */
	static final class VideoGestureListener implements GestureDetector.OnGestureListener {

		private final View view;
		private final Rect rect;
		private final SheetVideoInfo videoInfo;
		private final TextPager sheetData;
		private final BookDataSource resourceResolver;
		private final AudioPlayer videoPlayer;

		public VideoGestureListener( View view, Rect rect, SheetVideoInfo info, TextPager sheetData, BookDataSource resourceResolver, AudioPlayer videoPlayer ) {
			this.view = view;
			this.rect = rect;
			this.videoInfo = info;
			this.sheetData = sheetData;
			this.resourceResolver = resourceResolver;
			this.videoPlayer = videoPlayer;
		}

		@Override
		public boolean onDown( MotionEvent e ) {
			return false;
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
			// Either event may be null here, in which case the fling is ignored.
			if( e1 != null && e2 != null ) {
				int swipeDirection = GestureUtil.getSwipeDirection( view.getContext(), e1, e2, velocityX, velocityY );
				switch( swipeDirection ) {
				case 21:
					sheetData.turnPageRight();
					return true;
				case 22:
					sheetData.turnPageLeft();
					return true;
				}
				return false;
			} else {
				return false;
			}
		}

		@Override
		public void onLongPress( MotionEvent e ) {
		}

		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
			return false;
		}

		@Override
		public void onShowPress( MotionEvent e ) {
		}

		@Override
		public boolean onSingleTapUp( MotionEvent e ) {
			// Uses the rectangle captured when setSheet built this listener, sets it as the
			// display area and then opens the video from position 0. Videos without controls
			// ignore taps.
			if( view != null && rect != null && videoInfo != null && videoPlayer != null && videoInfo.isbControls() ) {
				videoPlayer.setDisplayArea( view, rect );
				String srcPath = resourceResolver.getAlternatePath( videoInfo.getpVideoFile() );
				videoPlayer.open( srcPath, 0, videoInfo.isbLoop(), videoInfo.getTextNo() );
				return true;
			} else {
				return false;
			}
		}

	}

}
