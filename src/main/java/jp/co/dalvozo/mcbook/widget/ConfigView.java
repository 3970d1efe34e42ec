/*
 * Builds and runs a settings panel for a reader view. It has a main page of configuration items
 * and sub-pages for fonts, font downloads and character spacing, all stacked in one FrameLayout
 * and switched by visibility, with optional slide animations. The host must call setSettingValues,
 * and setDownloadFontInfo if downloads are offered, before initItems. Items take the Setting
 * objects when they are built, and initItems reads the kanji font setting at once. ViewerInfo
 * flags decide which items exist, and the detail items stay hidden until the toggle item expands
 * them. The bar icon and the back key (through onKey) close whichever sub-page is visible, and
 * actions the panel cannot finish itself go to ConfigViewListener or DownloadFontListener.
 */
package jp.co.dalvozo.mcbook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.McBookUtils;
import jp.co.dalvozo.mcbook.ResourceIds;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.download.FontDownloadInfo;
import jp.co.dalvozo.mcbook.tts.AudioBookPlayer;
import jp.co.dalvozo.mcbook.ui.ActionHandler;
import jp.co.dalvozo.mcbook.d.CheckboxConfigItem;
import jp.co.dalvozo.mcbook.d.ChoiceConfigItem;
import jp.co.dalvozo.mcbook.d.ConfigItem;
import jp.co.dalvozo.mcbook.d.ConfigScrollView;
import jp.co.dalvozo.mcbook.d.RadioConfigItem;
import jp.co.dalvozo.mcbook.d.SeekBarConfigItem;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.d.TextConfigItem;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Acts as the click listener for the bar icon and the reset button wired in the constructor. onKey
 * takes DialogInterface key events, so it only handles the back key once it is registered on a
 * dialog.
 */
public class ConfigView extends LinearLayout implements DialogInterface.OnKeyListener, View.OnClickListener
{
	private final ViewerInfo							viewerInfo;
	private final ActionHandler							tapAreaInfo;
	/**
	 * May be null. A speaker choice is built only when this holds more than one entry.
	 */
	private final AudioBookPlayer.VoiceInfo.SpeakerInfo[]	speakerInfos;
	/**
	 * Together with the tablet check in createMainItems, this decides whether the mihiraki
	 * checkbox is offered when ViewerInfo allows it.
	 */
	private final boolean								mihirakiAllowed;
	/**
	 * Read from the theme once, in the constructor, and applied to the title of the detail toggle
	 * item.
	 */
	private int											accentColor;
	/**
	 * Parent of every page. It is created in createMainItems, so no sub-page can be added to it
	 * before initItems has run.
	 */
	private FrameLayout									contentFrame = null;
	
	public ConfigScrollView	mainPage = null;
	public ConfigScrollView	fontPage = null;
	/**
	 * A plain inflated View rather than a ConfigScrollView, so refreshFontItems and releasePages
	 * do not touch it.
	 */
	public View				fontDownloadPage = null;
	
	/**
	 * Created on the first tap of the character spacing item, then reused for every later tap.
	 */
	private ConfigScrollView	charSpacingPage = null;
	
	// ids of the items that are shown only while the details are expanded
	private static final int[] detailItemIds = {
		8,
		9,
		10,
		11,
		15,
		20
	};
	
	/**
	 * While null, the font page gets no download entry. Its FontDownloadInfo objects are read
	 * again on every updateFontDownloadStatus call.
	 */
	private FontDownloadInfo[]	downloadFontInfos = null;
	
	/**
	 * These Setting holders are stored by setSettingValues and read when the items are
	 * constructed, so they must be set before initItems.
	 */
	private Setting<Integer>	directionListener = null;
	private Setting<Boolean>	mihirakiListener = null;
	private Setting<Boolean>	autoColumnListener = null;
	private Setting<Boolean>	rubyListener = null;
	private Setting<Integer>	kanjiFontListener = null;
	private Setting<Integer>	kanaFontListener = null;
	private Setting<Integer>	charSizeListener = null;
	private Setting<Integer>	lineSpacingListener = null;
	private Setting<Integer>	charSpacingListener = null;
	private Setting<Integer>	backgroundListener = null;
	private Setting<Integer>	pageEffectListener = null;
	private Setting<Integer>	tapAreaListener = null;
	private Setting<Integer>	searchListener = null;
	private Setting<Integer>	speakerListener = null;
	
	private TextConfigItem		fontItem;
	public ChoiceConfigItem		kanjiFontItem;
	public ChoiceConfigItem		kanaFontItem;
	private TextConfigItem		detailToggleItem;
	
	/**
	 * May be null. Every call through it is null-checked, so events are dropped when no listener
	 * is set.
	 */
	private ConfigViewListener	configViewListener = null;
	
	/**
	 * Keyed by font number. createFontDownloadPage fills it and updateFontDownloadStatus looks
	 * rows up in it.
	 */
	public SparseArray<DownloadFontItemView>	downloadItemViews = new SparseArray<DownloadFontItemView>();
	
	/**
	 * Records whether expandDetails or collapseDetails ran last. The toggle item's click handler
	 * reads it to pick the opposite action.
	 */
	public boolean					detailExpanded = false;
	private DownloadFontListener	downloadFontListener = null;
	
	/**
	 * onOpenRequested fires from the bar icon when no sub-page is open. onResetRequested fires
	 * only after the user confirms the reset dialog. onTapAreaSelected fires from the text-style
	 * tap area item.
	 */
	public interface ConfigViewListener
	{
		void onOpenRequested();
		void onResetRequested();
		void onTapAreaSelected();
	}
	
	/**
	 * Request and cancel receive the font number stored in the clicked button's tag. The two
	 * delete callbacks get no font number.
	 */
	public interface DownloadFontListener
	{
		void onDownloadFontRequested(int fontNo);
		void onDownloadFontCanceled(int fontNo);
		void onDeleteFontConfirmed();
		void onDeleteFontCanceled();
	}
	
	/**
	 * Only inflates the shell layout, reads the accent colour and wires the two bar buttons. No
	 * item pages exist until initItems is called.
	 */
	public ConfigView(Context context, ViewerInfo vi, ActionHandler ti, AudioBookPlayer.VoiceInfo.SpeakerInfo[] si, boolean allowMihiraki)
	{
		super(context, null);
		
		// load arguments
		viewerInfo		= vi;
		tapAreaInfo		= ti;
		speakerInfos	= si;
		mihirakiAllowed	= allowMihiraki;
		
		accentColor = AppUtils.getThemeColor(getContext(), ResourceIds.AttrId.mcbookAccentColor);
		
		// inflate the layout
		inflate(context, ResourceIds.LayoutId.mor_config, this);
		
		// setup bar icon and reset button
		findViewById(ResourceIds.ViewId.mor_config_bar_icon).setOnClickListener(this);
		findViewById(ResourceIds.ViewId.mor_config_default).setOnClickListener(this);
	}
	
	/**
	 * Converts using 1024 × 1024 bytes per megabyte, so 3145728 gives 3.0 and 524288 gives 0.5.
	 */
	private static float toMegabytes(int byteSizes)
	{
		return (float)byteSizes / 1024f / 1024f;
	}
	
	/**
	 * The caption is chosen by comparing the target with each page field. A target that matches
	 * none keeps an empty caption. The footer with the reset button shows only with the main page.
	 */
	private void showSubPage(View target)
	{
		String	caption = "";
		View	footer;
		
		if (target.equals(mainPage)) {
			caption = getContext().getString(ResourceIds.StringId.mor_config);
			
			// show the footer
			footer = findViewById(ResourceIds.ViewId.mor_config_content_footer);
			footer.setVisibility(View.VISIBLE);
		} else {
			if (target.equals(fontPage)) {
				caption = getContext().getString(ResourceIds.StringId.mor_config_font);
			} else if (target.equals(fontDownloadPage)) {
				caption = getContext().getString(ResourceIds.StringId.mor_config_font_additional_download);
			} else if (target.equals(charSpacingPage)) {
				caption = getContext().getString(ResourceIds.StringId.mor_config_char_spacing);
			}
			
			// hide the footer
			footer = findViewById(ResourceIds.ViewId.mor_config_content_footer);
			footer.setVisibility(View.GONE);
		}
		
		// update the caption
		TextView captionView = (TextView)findViewById(ResourceIds.ViewId.mor_config_bar_text);
		captionView.setText(caption);
	}
	
	/**
	 * This always animates. Its flag is passed on as the direction: true moves forward to a deeper
	 * page, false moves back.
	 */
	private void slidePages(View currentPage, View nextPage, boolean slideAnimation)
	{
		transitionPages(currentPage, nextPage, true, slideAnimation);
	}
	
	/**
	 * Hides the current page, shows the next one, and optionally animates both across the view
	 * width, then updates the caption and footer for the page now shown.
	 */
	public final void transitionPages(View currentPage, View nextPage, boolean slide, boolean forward)
	{
		// The main page goes INVISIBLE so it keeps its place in layout, while sub-pages are
		// removed from layout with GONE. hasOpenSubPage relies on sub-pages being the only ones
		// checked for VISIBLE.
		if (currentPage == mainPage) {
			currentPage.setVisibility(View.INVISIBLE);
		} else {
			currentPage.setVisibility(View.GONE);
		}
		nextPage.setVisibility(View.VISIBLE);
		
		// For example, with a width of 1080 going forward, the current page moves from 0 to -1080
		// while the next enters from 1080 to 0, both over 200 ms. Going back reverses the signs.
		// Before layout the width is 0 and the pages do not move.
		if (slide) {
			TranslateAnimation animation;
			int width = getWidth();
			
			if (forward) {
				animation = new TranslateAnimation(0, -width, 0, 0);
				animation.setDuration(200);
				currentPage.startAnimation(animation);
				
				animation = new TranslateAnimation(width, 0, 0, 0);
				animation.setDuration(200);
				nextPage.startAnimation(animation);
			} else {
				animation = new TranslateAnimation(0, width, 0, 0);
				animation.setDuration(200);
				currentPage.startAnimation(animation);
				
				animation = new TranslateAnimation(-width, 0, 0, 0);
				animation.setDuration(200);
				nextPage.startAnimation(animation);
			}
		}
		
		showSubPage(nextPage);
	}
	
	/**
	 * Builds the background choice from whichever ViewerInfo flags allow. Values and labels are
	 * built in parallel lists, so each position in one matches the same position in the other.
	 */
	private ChoiceConfigItem createBackgroundItem()
	{
		ArrayList<Integer>	valuesList = new ArrayList<Integer>();
		ArrayList<String>	labelsList = new ArrayList<String>();
		
		if (viewerInfo.isBgPlainValidity()) {
			valuesList.add(0);
			labelsList.add(getResources().getString(ResourceIds.StringId.mor_config_background_none));
		}
		
		// Only image-style entries take a number from this counter. With the plain, image 1, image
		// 3 and reverse flags set, the values are [0, 1, 3, 4] and the labels are the "none"
		// string, format(1), format(2) and the negative string.
		int	index = 1;
		
		if (viewerInfo.isBgImage1Validity()) {
			valuesList.add(1);
			labelsList.add(getResources().getString(ResourceIds.StringId.mor_config_background_format, index++));
		}
		if (viewerInfo.isBgImage2Validity()) {
			valuesList.add(2);
			labelsList.add(getResources().getString(ResourceIds.StringId.mor_config_background_format, index++));
		}
		if (viewerInfo.isBgImage3Validity()) {
			valuesList.add(3);
			labelsList.add(getResources().getString(ResourceIds.StringId.mor_config_background_format, index++));
		}
		// The custom entry (value 5) is listed before the reverse entry (value 4), so list order
		// does not follow value order.
		if (viewerInfo.isBgCustomValidity()) {
			valuesList.add(5);
			labelsList.add(getResources().getString(ResourceIds.StringId.mor_config_background_format, index++));
		}
		if (viewerInfo.isBgReverseValidity()) {
			valuesList.add(4);
			labelsList.add(getResources().getString(ResourceIds.StringId.mor_config_background_nega));
		}
		
		return new ChoiceConfigItem(5,
									getResources().getString(ResourceIds.StringId.mor_config_background),
									valuesList.toArray(new Integer[valuesList.size()]),
									labelsList.toArray(new String[labelsList.size()]),
									backgroundListener);
	}
	
	/**
	 * Offers a fixed set of four effects with values 0 to 3, in the same order as their labels.
	 */
	private ChoiceConfigItem createPageEffectItem()
	{
		Integer[] pageEffectValues = {
			0,
			1,
			2,
			3
		};
		
		String[] pageEffectLabels = {
			getResources().getString(ResourceIds.StringId.mor_config_pageeffect_none),
			getResources().getString(ResourceIds.StringId.mor_config_pageeffect_slide),
			getResources().getString(ResourceIds.StringId.mor_config_pageeffect_fade),
			getResources().getString(ResourceIds.StringId.mor_config_pageeffect_curl)
		};
		
		return new ChoiceConfigItem(4,
									getResources().getString(ResourceIds.StringId.mor_config_pageeffect),
									pageEffectValues, pageEffectLabels, pageEffectListener);
	}
	
	/**
	 * Item id 20 is in detailItemIds, so this choice is hidden while the details are collapsed.
	 */
	private ChoiceConfigItem createSearchItem()
	{
		Integer[] searchValues = {
			0,
			1,
		};
		
		String[] searchLabels = {
			getResources().getString(ResourceIds.StringId.mor_config_search_google),
			getResources().getString(ResourceIds.StringId.mor_config_search_yahoo)
		};
		
		return new ChoiceConfigItem(20,
									getResources().getString(ResourceIds.StringId.mor_config_search),
									searchValues, searchLabels, searchListener);
	}
	
	/**
	 * Each speaker gives its id as the value and its name as the label. With a null array the
	 * choice would be empty, but createMainItems only calls this when there are at least two
	 * speakers.
	 */
	private ChoiceConfigItem createSpeakerItem()
	{
		ArrayList<Integer>	speakerValues = new ArrayList<Integer>();
		ArrayList<String>	speakerLabels = new ArrayList<String>();
		
		if (speakerInfos != null) {
			for (int i=0 ; i<speakerInfos.length ; ++i) {
				speakerValues.add(speakerInfos[i].id);
				speakerLabels.add(speakerInfos[i].name);
			}
		}
		
		return new ChoiceConfigItem(6,
									getResources().getString(ResourceIds.StringId.mor_config_speaker),
									speakerValues.toArray(new Integer[speakerValues.size()]),
									speakerLabels.toArray(new String[speakerLabels.size()]),
									speakerListener);
	}
	
	/**
	 * Builds the main page: first the always-visible items, then the detail toggle followed by the
	 * detail items. It falls back to a message item when nothing is allowed, and ends by
	 * collapsing the details.
	 */
	private void createMainItems()
	{
		contentFrame = new FrameLayout(getContext());
		mainPage = new ConfigScrollView(getContext());
		mainPage.setBottomMargin(getResources().getDimensionPixelSize(ResourceIds.DimenId.mor_config_bottom_margin));
		
		ArrayList<ConfigItem>	itemsList = new ArrayList<ConfigItem>();
		if (viewerInfo.isDirectionValidity()) {
			// The values 1 and 0 pair with the first and second label in order.
			itemsList.add(new RadioConfigItem(new Integer[] {1, 0},
											  new String[] {getResources().getString(ResourceIds.StringId.mor_config_direction_vertical),
															getResources().getString(ResourceIds.StringId.mor_config_direction_horizontal)},
											  directionListener));
		}
		if (viewerInfo.isCharacterSizeValidity()) {
			// character size
			itemsList.add(new SeekBarConfigItem(2,
												getResources().getString(ResourceIds.StringId.mor_config_char_size),
												null, null, 5, 16,
												charSizeListener));
		}
		if (viewerInfo.isTapAreaValidity()) {
			// tap area
			ConfigItem	tapareaItem = null;
			
			// Type 0 gives a text item that hands the choice to the listener. Type 1 gives an
			// inline slider. Any other type, or a null handler, adds no tap area item at all.
			if (tapAreaInfo != null) {
				switch (tapAreaInfo.getType()) {
				case 0:
					// display a text item which notifies the listener
					tapareaItem = new TextConfigItem(3,
													 getResources().getString(ResourceIds.StringId.mor_config_taparea),
													 null, null, true, new View.OnClickListener() {
														 @Override
														 public final void onClick(View v) {
															if (configViewListener != null) {
																configViewListener.onTapAreaSelected();
															}
														 }
													 });
					break;
				case 1:
					// display a seek bar to adjust the tap area
					tapareaItem = new TapAreaSlider(getResources().getString(ResourceIds.StringId.mor_config_taparea),
													tapAreaListener,
													tapAreaInfo);
					break;
				default:
					break;
				}
			}
			
			if (tapareaItem != null) {
				itemsList.add(tapareaItem);
			}
		}
		if (viewerInfo.isPageEffectValidity()) {
			// page-effect
			itemsList.add(createPageEffectItem());
		}
		if (viewerInfo.isBackgroundValidity()) {
			// background
			itemsList.add(createBackgroundItem());
		}
		
		// speaker
		if ((speakerInfos != null) && (speakerInfos.length > 1)) {
			itemsList.add(createSpeakerItem());
		}
		
		// detailed settings
		ArrayList<ConfigItem>	detailList = new ArrayList<ConfigItem>();
		// ViewerInfo must allow mihiraki, and then either the constructor flag or a tablet device
		// is enough.
		if (viewerInfo.isMihirakiValidity() && (mihirakiAllowed || McBookUtils.isTablet(getContext()))) {
			detailList.add(new CheckboxConfigItem(8,
												  getResources().getString(ResourceIds.StringId.mor_config_disable_mihiraki),
												  null, mihirakiListener));
		}
		if (viewerInfo.isAutoColumnValidity()) {
			detailList.add(new CheckboxConfigItem(9,
												  getResources().getString(ResourceIds.StringId.mor_config_autocolumn),
												  null, autoColumnListener));
		}
		if (viewerInfo.isRubyValidity()) {
			detailList.add(new CheckboxConfigItem(10,
												  getResources().getString(ResourceIds.StringId.mor_config_ruby),
												  null, rubyListener));
		}
		if (viewerInfo.isFontValidity()) {
			// fontItem was built by initItems just before this method runs, so it is not null
			// here.
			detailList.add(fontItem);
		}
		// Character spacing needs the character size flag plus at least one of the two spacing
		// flags. The sub-page then contains only the sliders whose flag is set.
		if (viewerInfo.isCharacterSizeValidity() && (viewerInfo.isGyookuriValidity() || viewerInfo.isJiokuriValidity())) {
			// character spacing
			detailList.add(new TextConfigItem(15,
											  getResources().getString(ResourceIds.StringId.mor_config_char_spacing),
											  null, null, true, new View.OnClickListener() {
												  @Override
												  public final void onClick(View v) {
													  // create character spacing page
													  if (charSpacingPage == null) {
														  // Kept GONE until slidePages makes it visible, so
														  // adding it to the frame does not cover the main
														  // page.
														  charSpacingPage = new ConfigScrollView(getContext());
														  charSpacingPage.setVisibility(View.GONE);
														  
														  ArrayList<ConfigItem>	itemsList = new ArrayList<ConfigItem>();
														  
														  if (viewerInfo.isGyookuriValidity()) {
															  itemsList.add(new CharSpacingSlider(getContext(),
																								  17,
																								  getResources().getString(ResourceIds.StringId.mor_config_char_line_spacing),
																								  getResources().getString(ResourceIds.StringId.mor_config_char_line_spacing_min),
																								  getResources().getString(ResourceIds.StringId.mor_config_char_line_spacing_max),
																								  15, 19,
																								  lineSpacingListener));
														  }
														  if (viewerInfo.isJiokuriValidity()) {
															  itemsList.add(new CharSpacingSlider(getContext(),
																								  19,
																								  getResources().getString(ResourceIds.StringId.mor_config_char_char_spacing),
																								  getResources().getString(ResourceIds.StringId.mor_config_char_char_spacing_min),
																								  getResources().getString(ResourceIds.StringId.mor_config_char_char_spacing_max),
																								  10, 14,
																								  charSpacingListener));
														  }
														  
														  ConfigItem[] items = itemsList.toArray(new ConfigItem[itemsList.size()]);
														  charSpacingPage.setConfigItems(items);
														  
														  // add the page to the content frame
														  contentFrame.addView(charSpacingPage);
													  } // if (charSpacingPage == null)...
													  
													  // slide the main menu out
													  slidePages(mainPage, charSpacingPage, true);
												  }
											  }));
		}
		if (viewerInfo.isSearchWebSiteValidity()) {
			// search
			detailList.add(createSearchItem());
		}
		
		// The toggle goes directly above the detail items. When there are no details, it is left
		// out entirely.
		if (detailList.size() > 0) {
			// detailed settings
			itemsList.add(detailToggleItem);
			itemsList.addAll(detailList);
		}
		
		// Item 21 has no title and is not clickable. It only shows the "no items" message so the
		// page is never empty.
		if (itemsList.size() == 0) {
			// no items to display, show a TextConfigItem to let the user know
			itemsList.add(new TextConfigItem(21, null,
											 getResources().getString(ResourceIds.StringId.mor_config_noitem_message),
											 null, false, null));
		}
		
		ConfigItem[] items = itemsList.toArray(new ConfigItem[itemsList.size()]);
		mainPage.setConfigItems(items);
		
		contentFrame.addView(mainPage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Applies the collapsed state as soon as the page is built, hiding every id in
		// detailItemIds, including the font item when it is present.
		collapseDetails();
	}
	
	/**
	 * Checks only the sub-pages, since the main page is not VISIBLE while one of them is shown.
	 */
	private boolean hasOpenSubPage()
	{
		if ((charSpacingPage != null) && (charSpacingPage.getVisibility() == View.VISIBLE)) {
			return true;
		}
		
		if ((fontPage != null) && (fontPage.getVisibility() == View.VISIBLE)) {
			return true;
		}
		
		if ((fontDownloadPage != null) && (fontDownloadPage.getVisibility() == View.VISIBLE)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when a page was closed. The download page goes back to the font page, while the
	 * other two return to the main page. Checks run in a fixed order, so if several were visible
	 * only the first found would close.
	 */
	private boolean closeOpenSubPage()
	{
		if ((charSpacingPage != null) && (charSpacingPage.getVisibility() == View.VISIBLE)) {
			// slide the current page to the right
			slidePages(charSpacingPage, mainPage, false);
			return true;
		}
		
		if ((fontPage != null) && (fontPage.getVisibility() == View.VISIBLE)) {
			// slide the current page to the right
			slidePages(fontPage, mainPage, false);
			
			// update subtitle for the Font item
			refreshFontItems();
			
			return true;
		}
		
		if ((fontDownloadPage != null) && (fontDownloadPage.getVisibility() == View.VISIBLE)) {
			// slide the current page to the right
			slidePages(fontDownloadPage, fontPage, false);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds every item and page. setSettingValues must run first: kanjiFontListener.getValue()
	 * below would throw NullPointerException on a null field, and each item stores the listener it
	 * is given. fontItem and detailToggleItem must exist before createMainItems, which places them
	 * in the list.
	 */
	public final void initItems()
	{
		// create font setting items
		kanjiFontItem = createKanjiFontItem();
		kanaFontItem = createKanaFontItem();
		
		// font
		fontItem = new TextConfigItem(11,
									  getResources().getString(ResourceIds.StringId.mor_config_font),
									  kanjiFontItem.labelForValue(kanjiFontListener.getValue()), null,
									  true, new View.OnClickListener() {
										  @Override
										  public final void onClick(View v) {
											  if (fontPage == null) {
												  // create font page when necessary
												  createFontPage();
											  }
											  
											  slidePages(mainPage, fontPage, true);
										  }
									  });
		
		// show/hide details
		detailToggleItem = new TextConfigItem(7,
											  getResources().getString(ResourceIds.StringId.mor_config_detail_show),
											  null, CompatUtils.getDrawableCompat(getResources(), AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookExpandMoreIcon), null), false,
											  new View.OnClickListener() {
												  @Override
												  public final void onClick(View v) {
													  if (detailExpanded) {
														  collapseDetails();
													  } else {
														  expandDetails();
													  }
												  }
											  });
		detailToggleItem.setTitleColor(accentColor);
		
		// create menu items
		createMainItems();
		
		if (contentFrame != null) {
			// The frame holding all pages is placed into the content body of the inflated shell,
			// filling it.
			ViewGroup contentBody = (ViewGroup)findViewById(ResourceIds.ViewId.mor_config_content_body);
			contentBody.addView(contentFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
	/**
	 * Only stores the holders. Calling this after initItems does not rebuild items that were
	 * already constructed.
	 */
	public void setSettingValues(Setting<Integer> directionListener, Setting<Boolean> mihirakiListener,
								 Setting<Boolean> autoColumnListener, Setting<Boolean> rubyListener,
								 Setting<Integer> kanjiFontListener, Setting<Integer> kanaFontListener,
								 Setting<Integer> charSizeListener, Setting<Integer> lineSpacingListener, Setting<Integer> charSpacingListener,
								 Setting<Integer> backgroundListener, Setting<Integer> pageEffectListener,
								 Setting<Integer> tapAreaListener, Setting<Integer> searchListener, Setting<Integer> speakerListener)
	{
		this.directionListener	= directionListener;
		this.mihirakiListener	= mihirakiListener;
		this.autoColumnListener	= autoColumnListener;
		this.rubyListener		= rubyListener;
		this.kanjiFontListener	= kanjiFontListener;
		this.kanaFontListener	= kanaFontListener;
		this.charSizeListener	= charSizeListener;
		this.lineSpacingListener= lineSpacingListener;
		this.charSpacingListener= charSpacingListener;
		this.backgroundListener	= backgroundListener;
		this.pageEffectListener	= pageEffectListener;
		this.tapAreaListener	= tapAreaListener;
		this.searchListener		= searchListener;
		this.speakerListener	= speakerListener;
	}
	
	/**
	 * Collects fonts of type 0 from ViewerInfo, with the font number as the value and the font
	 * label as the label.
	 */
	public final ChoiceConfigItem createKanjiFontItem()
	{
		ArrayList<Integer>	valuesList = new ArrayList<Integer>();
		ArrayList<String>	labelsList = new ArrayList<String>();
		
		final int count = viewerInfo.getFontCount();
		for (int i=0 ; i<count ; ++i) {
			ViewerInfo.ViewerFontInfo fi = viewerInfo.getFontInfo(i);
			if (fi.getFontType() == 0) {
				valuesList.add(fi.getFontNo());
				labelsList.add(fi.getFontLabel());
			}
		}
		
		return new ChoiceConfigItem(12,
									getResources().getString(ResourceIds.StringId.mor_config_font_kanji),
									valuesList.toArray(new Integer[valuesList.size()]),
									labelsList.toArray(new String[labelsList.size()]),
									kanjiFontListener);
	}
	
	/**
	 * Position 0 is a "same as kanji" entry with value 0, followed by the type 1 fonts. Two type 1
	 * fonts therefore give three choices.
	 */
	public final ChoiceConfigItem createKanaFontItem()
	{
		ArrayList<Integer>	valuesList = new ArrayList<Integer>();
		ArrayList<String>	labelsList = new ArrayList<String>();
		
		// add "same-as-kanji" item
		valuesList.add(0);
		labelsList.add(getResources().getString(ResourceIds.StringId.mor_config_font_kana_same));
		
		final int count = viewerInfo.getFontCount();
		for (int i=0 ; i<count ; ++i) {
			ViewerInfo.ViewerFontInfo fi = viewerInfo.getFontInfo(i);
			if (fi.getFontType() == 1) {
				valuesList.add(fi.getFontNo());
				labelsList.add(fi.getFontLabel());
			}
		}
		
		return new ChoiceConfigItem(13,
									getResources().getString(ResourceIds.StringId.mor_config_font_kana),
									valuesList.toArray(new Integer[valuesList.size()]),
									labelsList.toArray(new String[labelsList.size()]),
									kanaFontListener);
	}
	
	/**
	 * Resets to the main page without animation, hiding every sub-page that exists.
	 */
	public final void showMainPage()
	{
		if (mainPage != null)			mainPage.setVisibility(View.VISIBLE);
		if (charSpacingPage != null)	charSpacingPage.setVisibility(View.GONE);
		if (fontPage != null)			fontPage.setVisibility(View.GONE);
		if (fontDownloadPage != null)	fontDownloadPage.setVisibility(View.GONE);
		
		showSubPage(mainPage);
	}
	
	/**
	 * kanjiFontItem must already exist, so this requires initItems to have run. The subtitle label
	 * is looked up from the current kanji font value.
	 */
	public final void refreshFontItems()
	{
		// update subtitle for the Font item
		String label = kanjiFontItem.labelForValue(kanjiFontListener.getValue());
		
		if (fontItem != null) {
			fontItem.setSubtitle(label);
		}
		
		// refresh the items of every page
		if (mainPage != null)		mainPage.refreshItems();
		if (fontPage != null)		fontPage.refreshItems();
		if (charSpacingPage != null)charSpacingPage.refreshItems();
	}
	
	/**
	 * Shows every id in detailItemIds, flips the toggle's title and icon, and scrolls so the
	 * toggle is in view.
	 */
	public final void expandDetails()
	{
		detailExpanded = true;
		detailToggleItem.setTitle(getResources().getString(ResourceIds.StringId.mor_config_detail_hide));
		detailToggleItem.setImage(CompatUtils.getDrawableCompat(getResources(), AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookExpandLessIcon), null));
		
		for (int i=0 ; i<detailItemIds.length ; ++i) {
			mainPage.setItemVisibility(detailItemIds[i], View.VISIBLE);
		}
		
		// Scrolls to the toggle item so the newly shown details appear just below it.
		mainPage.scrollToItem(detailToggleItem.getItemId());
	}
	
	public final void collapseDetails()
	{
		// Also hides ids that collapsed items carry, so expandDetails and collapseDetails must
		// list the same ids to stay symmetric.
		detailExpanded = false;
		detailToggleItem.setTitle(getResources().getString(ResourceIds.StringId.mor_config_detail_show));
		detailToggleItem.setImage(CompatUtils.getDrawableCompat(getResources(), AppUtils.getThemeAttributeResourceId(getContext(), ResourceIds.AttrId.mcbookExpandMoreIcon), null));
		
		for (int i=0 ; i<detailItemIds.length ; ++i) {
			mainPage.setItemVisibility(detailItemIds[i], View.GONE);
		}
	}
	
	/**
	 * Returns 0 before initItems has built the main page. The host can use this with
	 * setRootViewScrollY to keep the scroll position.
	 */
	public int getRootViewScrollY()
	{
		if (mainPage != null)		return mainPage.getScrollY();
		else						return 0;
	}
	
	/**
	 * Covers only the three ConfigScrollView pages that exist at the time of the call.
	 */
	public final void releasePages()
	{
		if (mainPage != null)		mainPage.releaseItems();
		if (fontPage != null)		fontPage.releaseItems();
		if (charSpacingPage != null)charSpacingPage.releaseItems();
	}
	
	/**
	 * Creates the page once, hidden, inside the frame. Each call rebuilds its item list, so the
	 * download entry reflects whether download info has been set by then.
	 */
	public final void createFontPage()
	{
		if (fontPage == null) {
			fontPage = new ConfigScrollView(getContext());
			fontPage.setVisibility(GONE);
			contentFrame.addView(fontPage);
		}
		
		// create font setting page
		ArrayList<ConfigItem>	itemsList = new ArrayList<ConfigItem>();
		
		// kanji font
		if (kanjiFontItem.getItemCount() > 0) {
			itemsList.add(kanjiFontItem);
		}
		
		// kana font
		if (kanaFontItem.getItemCount() > 1) {
			itemsList.add(kanaFontItem);
		}
		
		// font downloads
		if (downloadFontInfos != null) {
			itemsList.add(new TextConfigItem(14,
											 getResources().getString(ResourceIds.StringId.mor_config_font_additional_download),
											 null, null, true, new View.OnClickListener() {
												 @Override
												 public final void onClick(View v) {
													 if (fontDownloadPage == null) {
														 createFontDownloadPage();
													 }
													 // Status is refreshed just before the page slides
													 // in, so rows match the current FontDownloadInfo
													 // states.
													 updateFontDownloadStatus();
													 
													 slidePages(fontPage, fontDownloadPage, true);
												 }
											 }));
		}
		
		ConfigItem[] items = itemsList.toArray(new ConfigItem[itemsList.size()]);
		fontPage.setConfigItems(items);
	}
	
	/**
	 * Each call inflates a new page and adds it to the frame, replacing the field, so callers
	 * check for null first. Rows are keyed by font number for updateFontDownloadStatus.
	 */
	public final void createFontDownloadPage()
	{
		fontDownloadPage = inflate(getContext(), ResourceIds.LayoutId.mor_config_display_font_download, null);
		
		if (downloadFontInfos != null) {
			LinearLayout	parent = (LinearLayout)fontDownloadPage.findViewById(ResourceIds.ViewId.mor_config_font_download_layout);
			
			for (int i=0 ; i<downloadFontInfos.length ; ++i) {
				FontDownloadInfo	fi = downloadFontInfos[i];
				// Entries with state 3 get no row and no map entry, so updateFontDownloadStatus
				// skips them as well.
				if (fi.state == 3) {
					continue;
				}
				
				DownloadFontItemView dfi = new DownloadFontItemView();
				
				LinearLayout	itemView = (LinearLayout)inflate(getContext(), ResourceIds.LayoutId.mor_config_display_font_download_item, null);
				
				// set font icon / name / size
				ImageView iv;
				// Font types 2 and 3 get the bold icon, and every other type gets the normal icon.
				if ((fi.fontType == 2) || (fi.fontType == 3)) {
					iv = (ImageView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_icon);
					iv.setImageResource(ResourceIds.DrawableId.mor_font_bold);
				} else {
					iv = (ImageView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_icon);
					iv.setImageResource(ResourceIds.DrawableId.mor_font_normal);
				}
				
				TextView	tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_name);
				tv.setText(fi.name);
				
				tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_size);
				tv.setText(getResources().getString(ResourceIds.StringId.mor_config_font_download_size_unzip_format, toMegabytes(fi.size)));
				
				// Each button carries the font number as its tag. The cancel and download handlers
				// read it back from the clicked view.
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete).setTag(fi.fontNo);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (downloadFontListener != null) {
							downloadFontListener.onDeleteFontConfirmed();
						}
					}
				});
				
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete_cancel).setTag(fi.fontNo);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (downloadFontListener != null) {
							downloadFontListener.onDeleteFontCanceled();
						}
					}
				});
				
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_cancel).setTag(fi.fontNo);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (downloadFontListener != null) {
							downloadFontListener.onDownloadFontCanceled((Integer)v.getTag());
						}
					}
				});
				
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_download).setTag(fi.fontNo);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_download).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (downloadFontListener != null) {
							downloadFontListener.onDownloadFontRequested((Integer)v.getTag());
						}
					}
				});
				
				// add to the list
				parent.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// add to the sparse-array for later usage (keyed by font number)
				dfi.itemView = itemView;
				// SparseArray.put replaces an existing key, so two infos with the same font number
				// leave only the later row in the map.
				downloadItemViews.put(fi.fontNo, dfi);
			}
		}
		
		// initially hide the download page
		fontDownloadPage.setVisibility(GONE);
		
		contentFrame.addView(fontDownloadPage);
	}
	
	/**
	 * Lazily creates the download page, then sets each row's size text, status text and buttons
	 * from its FontDownloadInfo state. Rows missing from the map are skipped.
	 */
	public final void updateFontDownloadStatus()
	{
		if (fontDownloadPage == null) {
			createFontDownloadPage();
		}
		
		if ((fontDownloadPage == null) || (downloadFontInfos == null)) {
			return;
		}
		
		for (int i=0 ; i<downloadFontInfos.length ; ++i) {
			FontDownloadInfo	fi = downloadFontInfos[i];
			DownloadFontItemView dfi = downloadItemViews.get(fi.fontNo);
			
			// Rows skipped at creation (state 3) have no entry in the map.
			if (dfi == null) {
				continue;
			}
			
			View itemView = dfi.itemView;
			// State 2 shows the unzipped size. Depending on deletionScheduled, it shows either the
			// delete button or the delete-cancel button, never both.
			if (fi.state == 2) {
				TextView tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_size);
				tv.setText(getResources().getString(ResourceIds.StringId.mor_config_font_download_size_unzip_format, toMegabytes(fi.size)));
				tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_status);
				tv.setText(getResources().getString(fi.deletionScheduled ? ResourceIds.StringId.mor_config_font_download_deletion_scheduled : ResourceIds.StringId.mor_config_font_download_done));
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_progress).setVisibility(View.GONE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_download).setVisibility(View.GONE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_cancel).setVisibility(View.GONE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete).setVisibility(fi.deletionScheduled ? View.GONE : View.VISIBLE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete_cancel).setVisibility(fi.deletionScheduled ? View.VISIBLE : View.GONE);
			} else if (fi.state == 1) {
				TextView tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_size);
				tv.setText(getResources().getString(ResourceIds.StringId.mor_config_font_download_size_zip_format, toMegabytes(fi.size)));
				tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_status);
				tv.setText(getResources().getString(ResourceIds.StringId.mor_config_font_download_during));
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_progress).setVisibility(View.VISIBLE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_download).setVisibility(View.GONE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_cancel).setVisibility(View.VISIBLE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete).setVisibility(View.GONE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete_cancel).setVisibility(View.GONE);
			} else {
				TextView tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_size);
				tv.setText(getResources().getString(ResourceIds.StringId.mor_config_font_download_size_zip_format, toMegabytes(fi.size)));
				tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_font_item_status);
				tv.setText(getResources().getString(ResourceIds.StringId.mor_config_font_download_not));
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_progress).setVisibility(View.GONE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_download).setVisibility(View.VISIBLE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_cancel).setVisibility(View.GONE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete).setVisibility(View.GONE);
				itemView.findViewById(ResourceIds.ViewId.mor_font_item_delete_cancel).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		
		// The bar icon works as a back button while a sub-page is open. Otherwise it passes the
		// tap to the listener.
		if (id == ResourceIds.ViewId.mor_config_bar_icon) {
			// bar icon: go back from a sub-page, otherwise notify the listener
			if (hasOpenSubPage()) {
				closeOpenSubPage();
			} else if (configViewListener != null) {
				configViewListener.onOpenRequested();
			}
		} else if (id == ResourceIds.ViewId.mor_config_default) {
			// reset to defaults after confirmation
			AlertDialog.Builder	builder = new AlertDialog.Builder(getContext());
			builder.setMessage(ResourceIds.StringId.mor_config_default_message);
			builder.setPositiveButton(ResourceIds.StringId.mor_button_yes, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (configViewListener != null) {
						configViewListener.onResetRequested();
					}
				}
			});
			builder.setNegativeButton(ResourceIds.StringId.mor_button_no, null);
			builder.setCancelable(true);
			
			AlertDialog	dialog = builder.create();
			// The dialog is cancelable, so the back key dismisses it, but touches outside it do
			// not.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	/**
	 * Handles only the back key, and only while a sub-page is open. Returning false in other cases
	 * leaves the key to the dialog's normal handling.
	 */
	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
	{
		switch (keyEvent.getAction()) {
		case KeyEvent.ACTION_DOWN:
			// catch the back key
			if ((keyCode == KeyEvent.KEYCODE_BACK) && hasOpenSubPage()) {
				// track the back key until it is released
				keyEvent.startTracking();
				return true;
			}
			
			break;
		case KeyEvent.ACTION_UP:
			// A canceled up event (for example a long press that was aborted) does not close the
			// page.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && !keyEvent.isCanceled() && hasOpenSubPage()) {
				closeOpenSubPage();
				return true;
			}
			break;
		}
		
		return false;
	}
	
	/**
	 * Returning true marks every touch that reaches this view as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// consume all touches so they do not reach the views below
		return true;
	}
	
	/**
	 * Must be set before createFontPage for the download entry to appear. The objects are read
	 * again each time the status is refreshed.
	 */
	public void	setDownloadFontInfo(FontDownloadInfo[] downloadFontInfos)
	{
		this.downloadFontInfos = downloadFontInfos;
	}

	public void	setOnConfigViewEventListener(ConfigViewListener configViewListener)
	{
		this.configViewListener = configViewListener;
	}

	public void setOnDownloadFontListener(DownloadFontListener downloadFontListener)
	{
		this.downloadFontListener = downloadFontListener;
	}
	
	/**
	 * Has no effect before initItems, because mainPage is still null then.
	 */
	public void setRootViewScrollY(int scrollPos)
	{
		if (mainPage != null)		mainPage.setScrollTarget(scrollPos);
	}
	
	/**
	 * Holds the inflated row view for one downloadable font, stored in downloadItemViews under its
	 * font number.
	 */
	public final class DownloadFontItemView {
		public View					itemView = null;
		private FontDownloadInfo	downloadInfo = null;
		
		DownloadFontItemView() {}
	}
	
	/**
	 * An inline tap area slider with item id 3 and range 10 to 40. It drives the ActionHandler
	 * while the user drags.
	 */
	static final class TapAreaSlider extends SeekBarConfigItem
	{
		private final ActionHandler tapAreaInfo;
		
		public TapAreaSlider(String title, Setting<Integer> setting, ActionHandler taInfo)
		{
			super(3, title, null, null,
					10, 40, setting);
			tapAreaInfo = taInfo;
		}
		
		@Override
		public final View createView(Context context)
		{
			return super.createView(context);
		}
		
		@Override
		public final void bindView()
		{
			super.bindView();
		}
		
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			super.onProgressChanged(seekBar, progress, fromUser);
			
			// Called on every progress change so the handler resets for the new value.
			if (tapAreaInfo != null) {
				tapAreaInfo.reset();
			}
		}
		
		@Override
		public final void onStartTrackingTouch(SeekBar seekBar)
		{
			super.onStartTrackingTouch(seekBar);
			
			// onEnter and onExit bracket a single drag, from touch start to touch end.
			if (tapAreaInfo != null) {
				tapAreaInfo.onEnter();
			}
		}
		
		@Override
		public final void onStopTrackingTouch(SeekBar seekBar)
		{
			super.onStopTrackingTouch(seekBar);
			
			if (tapAreaInfo != null) {
				tapAreaInfo.onExit();
			}
		}
	}
	
	/**
	 * A spacing slider that also shows its current value as text, computed from the setting.
	 */
	static final class CharSpacingSlider extends SeekBarConfigItem
	{
		private final Context	context;
		
		public CharSpacingSlider(Context context, int itemId, String title,
								 String minLabel, String maxLabel,
								 int minValue, int maxValue, Setting<Integer> setting)
		{
			super(itemId, title, minLabel, maxLabel, minValue, maxValue, setting);
			this.context	= context;
		}
		
		/**
		 * Shows the value as value / 10 - 1. For example, 15 shows 0.5, 19 shows 0.9 and 10 shows
		 * 0.0.
		 */
		private void updateValueText()
		{
			// itemView stays null until createView has run, so updates before then are skipped.
			if (itemView != null) {
				TextView tv = (TextView)itemView.findViewById(ResourceIds.ViewId.mor_config_item_textview_value);
				float value = (float)setting.getValue() / 10.0F - 1.f;
				tv.setText(context.getString(ResourceIds.StringId.mor_config_char_spacing_format, value));
			}
		}
		
		@Override
		public final View createView(Context context)
		{
			View itemView = super.createView(context);
			// The value text view is made visible here before the first value is written to it.
			itemView.findViewById(ResourceIds.ViewId.mor_config_item_textview_value).setVisibility(View.VISIBLE);
			updateValueText();
			return itemView;
		}
		
		@Override
		public final void bindView()
		{
			super.bindView();
		}
		
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			super.onProgressChanged(seekBar, progress, fromUser);
			// Recomputes the shown value from the setting after each progress change.
			updateValueText();
		}
	}
}
