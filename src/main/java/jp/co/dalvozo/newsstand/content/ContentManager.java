/*
 * Routes every newsstand content action (open, preflight, download, search, thumbnails, bookmarks,
 * text, delete and clear) to one of three viewers chosen by ContentType: the MCBook launcher, or
 * the magazine or comic viewer singletons. Most paths first call prepareType, which creates and
 * initializes the magazine or comic viewer on first use and flags book mode. MCBook files are
 * fetched by this class itself into contentDir/contentId as full.mcc or trial.mcc, while magazine
 * and comic downloads are delegated to their viewers and forwarded to a ContentDownloadListener.
 * initialize must run before other calls, because it fixes contentDir and the default contentType
 * that several methods switch on instead of looking up the content id.
 */
package jp.co.dalvozo.newsstand.content;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.comic.ComicViewer;
import jp.co.dalvozo.comic.data.ComicBookmarkData;
import jp.co.dalvozo.comic.data.ComicContentSource;
import jp.co.dalvozo.comic.data.ComicSearchResult;
import jp.co.dalvozo.comic.data.ComicServerConfig;
import jp.co.dalvozo.comic.listener.ComicDownloadListener;
import jp.co.dalvozo.comic.listener.ComicOpenListener;
import jp.co.dalvozo.comic.listener.ComicSearchListener;
import jp.co.dalvozo.comic.listener.ComicThumbnailListener;
import jp.co.dalvozo.common.download.FileDownloadCallback;
import jp.co.dalvozo.common.listener.ContentDownloadListener;
import jp.co.dalvozo.common.listener.ViewerListener;
import jp.co.dalvozo.common.model.Marker;
import jp.co.dalvozo.common.model.ServerConfig;
import jp.co.dalvozo.common.task.DownloadTask;
import jp.co.dalvozo.common.task.TaskExecutor;
import jp.co.dalvozo.magazine.MagazineViewer;
import jp.co.dalvozo.magazine.data.MagazineBookmarkData;
import jp.co.dalvozo.magazine.data.MagazineContentSource;
import jp.co.dalvozo.magazine.data.MagazineSearchResult;
import jp.co.dalvozo.magazine.data.MagazineServerConfig;
import jp.co.dalvozo.magazine.listener.MagazineDownloadListener;
import jp.co.dalvozo.magazine.listener.MagazineOpenListener;
import jp.co.dalvozo.magazine.listener.MagazineSearchListener;
import jp.co.dalvozo.magazine.listener.MagazineThumbnailListener;
import jp.co.dalvozo.mcbook.MCBookSearchResult;
import jp.co.dalvozo.mcbook.MCBookUserdata;
import jp.co.dalvozo.mcbook.MCBookUserdataContainer;
import jp.co.dalvozo.mcbook.MCBookViewerLauncher;
import jp.co.dalvozo.mcbook.MCBookViewerOptions;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppConstants.ContentType;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.app.StoragePaths;
import jp.co.dalvozo.newsstand.base.model.ContentRecord;
import jp.co.dalvozo.newsstand.base.util.FileUtils;
import jp.co.dalvozo.newsstand.base.util.ImageUtils;
import jp.co.dalvozo.newsstand.base.util.NetworkUtils;
import jp.co.dalvozo.newsstand.base.util.PeriodUtils;
import jp.co.dalvozo.newsstand.feature.bookmark.Bookmark;
import jp.co.dalvozo.newsstand.feature.search.SearchItem;
import jp.co.dalvozo.newsstand.feature.search.SearchListener;
import jp.co.dalvozo.newsstand.helper.ContentHelper;
import jp.co.dalvozo.newsstand.main.store.CatalogSettings;
import jp.co.dalvozo.newsstand.main.store.ContentCatalog;
import jp.ractive.gtrmagazine.R;

import org.json.JSONObject;

/**
 * Holds per-manager state (viewer instances, storage root, pending start page, the MCBook download
 * and its progress dialog), so one instance should serve all content calls.
 */
public class ContentManager {

	/**
	 * Set only while an MCBook download runs; the download callback clears it, so cancelTasks only
	 * cancels a live task.
	 */
	private DownloadTask downloadTask;

	private MagazineViewer magazineViewer = null;
	private ComicViewer comicViewer = null;

	/**
	 * Storage root chosen in initialize; MCBook files live under contentDir/contentId and the
	 * viewers are initialized with it.
	 */
	private String contentDir = null;
	/**
	 * Default type from the catalog, used by the methods that take no content id (thumbnails,
	 * bookmarks, text, clearing, version); per-content methods look the type up instead.
	 */
	private ContentType contentType = ContentType.Unknown;

	/**
	 * -1 means no requested page; setStartPage stores a value that the next openMcBook consumes
	 * once and resets.
	 */
	private int startPage = -1;

	/**
	 * Set by prepareType for MCBook and reported by isOpen, as that type has no viewer object to
	 * ask.
	 */
	private boolean bookReady = false;

	private Dialog progressDialog = null;

	/**
	 * Always asks the launcher to read from the top unless a start page is pending, uses the
	 * content id as the version too, and reports success to the listener right away; a failed
	 * launch returns -20104 without calling the listener.
	 */
	private int openMcBook(final Activity activity, final int requestCode, final String contentId, final Uri contentFileUri, final ViewerListener listener) {
		final MCBookViewerOptions options = new MCBookViewerOptions();
		options.contentId = contentId;
		options.contentVersion = contentId;
		options.shopId = null;
		options.clearCacheFlag = false;
		options.clearUserDataFlag = false;
		options.readFromTopFlag = true;
		options.openingPosition = null;
		options.compatibilityMode = 0;
		options.spreadWithSmartphone = false;
		options.mcbookViewerSetting = null;
		options.mcbookViewerListener = null;
		// Resetting to -1 keeps the page from applying to any later open.
		if( startPage != -1 ) {
			options.openingPosition = startPage;
			startPage = -1;
		}
		if( MCBookViewerLauncher.launchViewer(activity, requestCode, contentFileUri, options) == 0 ) {
			listener.onViewerResult(0);
			return 0;
		}
		return -20104;
	}

	/**
	 * MCBook opens a stored file when its version matches the catalog and otherwise downloads
	 * first and launches from onFileReady; magazine and comic receive audio and viewer settings
	 * and open directly. A ViewerStart event is tracked only on a zero result.
	 */
	private int openWithViewer(final Activity activity, final int requestCode, final String contentId, final ContentType contentType, final String licenseUrl, final boolean isTrial, final ViewerListener listener) {
		int errorCode = 0;

		switch( contentType ) {
		case MCBook:
			// do-while(false) only scopes the branch; every path ends by returning or by falling
			// out to the break.
			do {
				// The dialog must be dismissed on every exit: after a direct open, in
				// onDownloadFinished, or at once if startDownload fails synchronously.
				showProgressDialog(activity);

				final File contentFile = contentFile(contentId, isTrial);

				// If the file exists but the catalog has no record, neither branch runs and the
				// content is downloaded again over it.
				if( contentFile.exists() ) {
					final ContentRecord databaseRecord = ContentCatalog.getInstance().getRecord(contentId);
					if( databaseRecord != null ) {
						final String currentVersion = ContentHelper.getLocalVersion(contentId);
						// Example: catalog version "3" and local version "2" delete the stored
						// copy and fall through to a fresh download; equal versions open the file
						// without touching the network.
						if( databaseRecord.getVersion().equals(currentVersion) ) {
							errorCode = openMcBook(activity, requestCode, contentId, Uri.fromFile(contentFile), listener);
							dismissProgressDialog();
							if( errorCode == 0 ) AppApplication.trackEvent(AppApplication.Event.ViewerStart);
							return errorCode;
						} else {
							// the stored file is outdated, so it is removed and downloaded again
							deleteContentById(contentId);
						}
					}
				}

				final ContentDownloadListener downloadListener = new ContentDownloadListener() {
					@Override
					public void onDownloadFinished(int result) {
						// A zero result is not forwarded here because onFileReady has already
						// launched the viewer, and openMcBook reports success itself.
						if( result != 0 ) {
							listener.onViewerResult(result);
						}
						dismissProgressDialog();
					}

					@Override
					public void onFileReady(int content, int page, String path) {
						final Uri contentUri = Uri.fromFile(new File(path));
						final int launchResult = openMcBook(activity, requestCode, contentId, contentUri, listener);
						if( launchResult != 0 ) listener.onViewerResult(launchResult);
					}
				};
				errorCode = startDownload(contentId, contentType, licenseUrl, isTrial, downloadListener);
				// On success the dialog stays up until the asynchronous download calls
				// onDownloadFinished.
				if( errorCode != 0 ) dismissProgressDialog();
			} while( false );
			break;
		case MCMagazine:
			magazineViewer.setAudioControllerEnabled(activity.getApplicationContext().getResources().getBoolean(R.bool.enabled_audio_controller));
			magazineViewer.setPrimarySettings(ContentCatalog.getInstance().getPrimaryViewerSettings());
			magazineViewer.setSecondarySettings(ContentCatalog.getInstance().getSecondaryViewerSettings());
			errorCode = magazineViewer.open(activity, requestCode, contentId, createMagazineConfig(licenseUrl), isTrial, new MagazineOpenListener() {
				@Override
				public void onResult(int errorCode) {
					listener.onViewerResult(errorCode);
				}
			});
			break;
		case MCComic:
			comicViewer.setAudioControllerEnabled(activity.getApplicationContext().getResources().getBoolean(R.bool.enabled_audio_controller));
			comicViewer.setPrimarySettings(ContentCatalog.getInstance().getPrimaryViewerSettings());
			comicViewer.setSecondarySettings(ContentCatalog.getInstance().getSecondaryViewerSettings());
			errorCode = comicViewer.open(activity, requestCode, contentId, createComicConfig(licenseUrl), isTrial, new ComicOpenListener() {
				@Override
				public void onResult(int errorCode) {
					listener.onViewerResult(errorCode);
				}
			});
			break;
		default:
			errorCode = -10004;
			break;
		}
		if( errorCode == 0 ) AppApplication.trackEvent(AppApplication.Event.ViewerStart);
		return errorCode;
	}

	/**
	 * Looks the type up in the catalog so callers only need an id.
	 */
	private int downloadContent(final String contentId, final String licenseUrl, final boolean isTrial, final ContentDownloadListener listener) {
		final ContentType contentType = ContentCatalog.getInstance().getContentType(contentId);
		return startDownload(contentId, contentType, licenseUrl, isTrial, listener);
	}

	/**
	 * Any prepareType failure becomes -20102. MCBook needs the network and returns -20212 offline;
	 * magazine and comic downloads run in their viewers and this method returns 0 once they are
	 * started.
	 */
	private int startDownload(final String contentId, final ContentType contentType, final String licenseUrl, final boolean isTrial, final ContentDownloadListener listener) {
		int errorCode = prepareType(contentType);
		if( errorCode != 0 ) return -20102;
		switch( contentType ) {
		case MCBook:
			if( NetworkUtils.isAvailable(AppContext.getInstance().getContext()) ) {
				final int index = licenseUrl.lastIndexOf("/");
				final String host = (index != -1) ? licenseUrl.substring(0, index+1) : "";
				final String urlPath = licenseUrl.substring(index+1);
				// The local name is the same one contentFile looks for, so later exists checks
				// find the downloaded file.
				final String path = licenseFileName(isTrial);
				final FileDownloadCallback downloadListener = new FileDownloadCallback() {
					@Override
					public void onDownloaded(int error, String destFilename) {
						// onFileReady is called before onDownloadFinished so the viewer launches
						// before the progress dialog is dismissed.
						if( error == 0 ) {
							listener.onFileReady(0,0, destFilename);
						}
						listener.onDownloadFinished(error);
						downloadTask = null;
					}
				};
				final ServerConfig config = createBookConfig(host);
				final String destPath = FileUtils.buildPath(contentDir, contentId);
				downloadTask = new DownloadTask(config, destPath, downloadListener);
				final Pair<String,String> param = new Pair<String,String>(urlPath, path);
				TaskExecutor.execute(downloadTask, param);
			} else {
				errorCode = -20212;
			}
			break;
		case MCMagazine:
			final MagazineDownloadListener magazineListener = new MagazineDownloadListener() {
				@Override
				public void onDownloadFinished(int errorCode) {
					listener.onDownloadFinished(errorCode);
				}

				@Override
				public void onFileReady(int contentCount, int contentIndex, String desc) {
					listener.onFileReady(contentCount, contentIndex, desc);
				}
			};
			magazineViewer.download(contentId, createMagazineConfig(licenseUrl), isTrial, magazineListener);
			break;
		case MCComic:
			final ComicDownloadListener comicListener = new ComicDownloadListener() {
				@Override
				public void onDownloadFinished(int errorCode) {
					listener.onDownloadFinished(errorCode);
				}

				@Override
				public void onFileReady(int contentCount, int contentIndex, String desc) {
					listener.onFileReady(contentCount, contentIndex, desc);
				}
			};
			comicViewer.download(contentId, createComicConfig(licenseUrl), isTrial, comicListener);
			break;
		default:
			errorCode = -10004;
			break;
		}
		return errorCode;
	}

	/**
	 * Synchronized so deletes and clearContents do not interleave. MCBook removes
	 * contentDir/contentId itself and then asks the launcher to clear its data; the launcher
	 * result is cast to int as the return code.
	 */
	private synchronized int deleteContent(final String contentId, final ContentType contentType, final boolean removeFromDatabase) {
		int errorCode = prepareType(contentType);
		if( errorCode != 0 ) return -20102;
		switch( contentType ) {
		case MCBook:
			final File baseDirPath = new File(contentDir, contentId);
			FileUtils.delete(baseDirPath);
			errorCode = (int)MCBookViewerLauncher.clearContent(AppContext.getInstance().getContext(), contentId, removeFromDatabase);
			break;
		case MCMagazine:
			errorCode = magazineViewer.deleteContent(contentId, removeFromDatabase);
			break;
		case MCComic:
			errorCode = comicViewer.deleteContent(contentId, removeFromDatabase);
			break;
		default:
			errorCode = -10004;
			break;
		}
		return errorCode;
	}

	/**
	 * Creates and initializes the magazine or comic viewer only on the first call and returns that
	 * result; the field is set before initialize runs, so later calls return 0 without
	 * initializing again. Unknown types also return 0, leaving their callers' default branches to
	 * report -10004.
	 */
	private int prepareType(final ContentType contentType) {
		switch( contentType ) {
		case MCBook:
			bookReady = true;
			break;
		case MCMagazine:
			if( !(magazineViewer != null) ) {
				magazineViewer = MagazineViewer.getInstance();
				return magazineViewer.initialize(AppContext.getInstance().getContext(), contentDir);
			}
			break;
		case MCComic:
			if( !(comicViewer != null) ) {
				comicViewer = ComicViewer.getInstance();
				return comicViewer.initialize(AppContext.getInstance().getContext(), contentDir);
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Builds contentDir/contentId/full.mcc, or trial.mcc for trials; existence of this file is how
	 * MCBook content counts as downloaded.
	 */
	private File contentFile(final String contentId, final boolean isTrial) {
		final String baseDirPath = FileUtils.buildPath(contentDir, contentId);
		final File contentFile = new File(baseDirPath, licenseFileName(isTrial));
		return contentFile;
	}

	private static String licenseFileName(final boolean isTrial) {
		return ( isTrial ) ? "trial.mcc" : "full.mcc";
	}

	/**
	 * Full screen, untitled, transparent and not cancelable, so the user cannot leave it while an
	 * MCBook open or download runs; dismissProgressDialog closes it.
	 */
	private void showProgressDialog(Activity activity) {
		progressDialog = new Dialog(activity);
		final Window window = progressDialog.getWindow();
		if( window != null ) {
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		progressDialog.setContentView(R.layout.mrsw_dialog_common_progress);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Uses the default contentType field, not the content's own type, and does nothing for MCBook.
	 * A null bitmap triggers another request with retry+1 while that stays at most 2, so one call
	 * makes at most three requests; an OutOfMemoryError while resizing leaves the ImageView
	 * unchanged.
	 */
	private synchronized void loadThumbnailRetry(final String contentId, final String contentIndex, final String licenseUrl, final ImageView imageView, final int size, final int retry) {
		switch( contentType ) {
		case MCMagazine:
			magazineViewer.loadThumbnail(contentId, createMagazineConfig(licenseUrl), contentIndex, new MagazineThumbnailListener() {
				@Override
				public void onThumbnailLoaded(int errorCode, Bitmap bitmap) {
					if( bitmap != null ) {
						try {
							final Bitmap resizedBitmap = ImageUtils.resize(bitmap, size);
							imageView.setImageBitmap(resizedBitmap);
							// The source bitmap is recycled once the resized copy has been set.
							bitmap.recycle();
						} catch( OutOfMemoryError e ) {
						}
					} else {
						final int next = retry + 1;
						if( next <= 2 ) {
							loadThumbnailRetry(contentId, contentIndex, licenseUrl, imageView, size, next);
						}
					}
				}
			});
			break;
		case MCComic:
			comicViewer.loadThumbnail(contentId, createComicConfig(licenseUrl), contentIndex, new ComicThumbnailListener() {
				@Override
				public void onThumbnailLoaded(int errorCode, Bitmap bitmap) {
					if( bitmap != null ) {
						try {
							final Bitmap resizedBitmap = ImageUtils.resize(bitmap, size);
							imageView.setImageBitmap(resizedBitmap);
							bitmap.recycle();
						} catch( OutOfMemoryError e ) {
						}
					} else {
						final int next = retry + 1;
						if( next <= 2 ) {
							loadThumbnailRetry(contentId, contentIndex, licenseUrl, imageView, size, next);
						}
					}
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the tweet scheme and authority from resources to the matching viewer only when the
	 * catalog enables tweeting.
	 */
	private void shareContent(final ContentType contentType, final String contentId) {
		if (ContentCatalog.getInstance().isTweetEnabled()) {
			final String tweetApiScheme = AppContext.getInstance().getContext().getString(R.string.tweet_api_scheme);
			final String tweetApiAuthority = AppContext.getInstance().getContext().getString(R.string.tweet_api_authority);
			if (contentType.isMagazine()) {
				magazineViewer.setTweetApi(contentId, tweetApiScheme, tweetApiAuthority);
			}
			if (contentType.isComic()) {
				comicViewer.setTweetApi(contentId, tweetApiScheme, tweetApiAuthority);
			}
		}
	}

	/**
	 * Needs prepareType to have created the matching viewer first, as it calls it without a null
	 * check.
	 */
	private void setLoggingEnabled(final ContentType contentType, final boolean enable) {
		if (contentType.isMagazine()) {
			magazineViewer.setLoggingEnabled(enable);
		}
		if (contentType.isComic()) {
			comicViewer.setLoggingEnabled(enable);
		}
	}

	/**
	 * previewData must be JSON with both "ContentType" and "URL" keys; missing keys or any thrown
	 * exception give -20999. The preview always uses the fixed id "preflight", whose old data
	 * (including its database entry) is deleted first, and logging is turned off for it.
	 */
	public int preflightContent(Activity activity, int requestCode, String previewData, boolean isTrial, ViewerListener listener) {
		try {
			int errorCode;
			final JSONObject json = new JSONObject(previewData);
			do {
				if( !json.has("ContentType") || !json.has("URL") ) {
					errorCode = -20999;
					break;
				}

				final ContentType contentType = ContentType.fromString(json.optString("ContentType"));
				final String licenseUrl = json.getString("URL");

				errorCode = prepareType(contentType);
				if( errorCode != 0 ) return -20102;

				final String previewContentId = "preflight";
				deleteContent(previewContentId, contentType, true);

				setLoggingEnabled(contentType, false);

				errorCode = openWithViewer(activity, requestCode, previewContentId, contentType, licenseUrl, isTrial, listener);
			} while( false );
			return errorCode;
		} catch( Exception e ) {
		}
		return -20999;
	}

	/**
	 * Package types choose the trial or package URL and fail with -20104 when a trial is asked for
	 * but absent. Other types apply logging, tweet and campaign settings, and a trial with its own
	 * URL is opened as full content from that URL, since openAsTrial becomes false.
	 */
	public int openRecord(final Activity activity, final int requestCode, final ContentRecord record, final boolean isTrial, final ViewerListener listener) {
		int errorCode;

		final String contentId = record.getContentId();
		final ContentType contentType = record.getContentType();

		errorCode = prepareType(contentType);
		if( errorCode != 0 ) return -20102;

		// Only full opens are checked; verifyContent returns 0 for every id, so this check lets
		// every open through.
		if( !isTrial ) {
			errorCode = verifyContent(contentId);
			if( errorCode != 0 ) return errorCode;
		}

		String licenseUrl = "";
		boolean openAsTrial = isTrial;
		if( contentType.isPackageType() ) {
			if( isTrial ) {
				if( !record.hasTrial() ) return -20104;
				licenseUrl = record.getTrialUrl();
			} else {
				licenseUrl = record.getPackageUrl();
			}
		} else {
			applyLoggingSetting(contentType);

			shareContent(contentType, contentId);

			if( isTrial && record.hasTrial() ) {
				licenseUrl = record.getTrialUrl();
				openAsTrial = false;
			} else {
				licenseUrl = record.getDataUrl();
			}

			// the campaign is only passed to the viewer for trial reading within its period
			final CatalogSettings.Campaign external = ContentCatalog.getInstance().getCampaign();
			// All of these must hold: a campaign exists, both dates are non-empty, the start has
			// passed, the end has not, and the open is a trial.
			if( external != null && !TextUtils.isEmpty(external.getStartDate()) && !TextUtils.isEmpty(external.getEndDate()) && PeriodUtils.hasStarted(external.getStartDate()) && PeriodUtils.hasNotEnded(external.getEndDate()) && isTrial ) {
				final CatalogSettings.Campaign.Detail detail = external.getDetail();
				if( detail != null ) {
					if( contentType.isMagazine() ) {
						magazineViewer.setCampaign(external.getId(), detail.getName(), detail.getImage(), detail.getLink());
					}
					if( contentType.isComic() ) {
						comicViewer.setCampaign(external.getId(), detail.getName(), detail.getImage(), detail.getLink());
					}
				}
			}
		}

		errorCode = openWithViewer(activity, requestCode, contentId, contentType, licenseUrl, openAsTrial, listener);
		return errorCode;
	}

	/**
	 * Starts the retry count at 0, allowing up to two retries on empty results.
	 */
	public void loadThumbnail(final String contentId, final String contentIndex, final String licenseUrl, final ImageView imageView, final int size) {
		loadThumbnailRetry(contentId, contentIndex, licenseUrl, imageView, size, 0);
	}

	public int verifyContent(final String contentId) {
		return 0;
	}

	/**
	 * MCBook searches synchronously and only when the content is owned and full.mcc exists; it
	 * reports results only if there are any, then falls through to onSearchFinished(0). Magazine
	 * and comic searches are asynchronous and return 0 at once, their viewers reporting
	 * completion. Unknown types report and return -10004.
	 */
	public int searchContent(final String contentId, final String licenseUrl, final String textQuery, final SearchListener listener) {
		int errorCode = 0;
		final ContentType contentType = ContentCatalog.getInstance().getContentType(contentId);
		switch( contentType ) {
		case MCBook:
			if( ContentHelper.isOwned(contentId) ) {
				final File contentFile = contentFile(contentId, false);
				if( contentFile.exists() ) {
					final Uri contentFileUri = Uri.fromFile(contentFile);
					final MCBookSearchResult[] searchResults = MCBookViewerLauncher.openPages(AppContext.getInstance().getContext(), contentFileUri, contentId, contentId, null, textQuery, 64);
					if( searchResults != null && searchResults.length > 0 ) {
						// Each launcher result is wrapped as a SearchItem so the listener receives
						// one type for all viewers.
						final ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
						for( MCBookSearchResult searchResult : searchResults ) {
							final SearchItem item = new SearchItem(contentId, searchResult);
							searchItems.add(item);
						}
						listener.onSearchResult(contentId, searchItems);
					}
				}
			}
			break;
		case MCMagazine:
			final MagazineSearchListener magazineListener = new MagazineSearchListener() {
				@Override
				public void onSearchFinished(int errorCode) {
					listener.onSearchFinished(errorCode);
				}

				@Override
				public void onSearchResult(String contentId, ArrayList<MagazineSearchResult> matchedPages) {
					final ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
					for( MagazineSearchResult matchedPage : matchedPages ) {
						final SearchItem item = new SearchItem(contentId, matchedPage);
						searchItems.add(item);
					}
					listener.onSearchResult(contentId, searchItems);
				}
			};
			magazineViewer.search(contentId, createMagazineConfig(licenseUrl), textQuery, magazineListener);
			return 0;
		case MCComic:
			final ComicSearchListener comicListener = new ComicSearchListener() {
				@Override
				public void onSearchFinished(int errorCode) {
					listener.onSearchFinished(errorCode);
				}

				@Override
				public void onSearchResult(String contentId, ArrayList<ComicSearchResult> matchedPages) {
					final ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
					for( ComicSearchResult matchedPage : matchedPages ) {
						final SearchItem item = new SearchItem(contentId, matchedPage);
						searchItems.add(item);
					}
					listener.onSearchResult(contentId, searchItems);
				}
			};
			comicViewer.search(contentId, createComicConfig(licenseUrl), textQuery, comicListener);
			return 0;
		default:
			errorCode = -10004;
			break;
		}
		listener.onSearchFinished(errorCode);
		return errorCode;
	}

	/**
	 * For magazine and comic, reads the page index of the first search item; every other default
	 * type gives -1.
	 */
	public int readContentCount(final ArrayList searchResult) {
		switch( contentType ) {
		case MCMagazine:
		case MCComic:
			final SearchItem searchItem = (SearchItem)searchResult.get(0);
			return searchItem.getPageIndex();
		default:
			break;
		}
		return -1;
	}

	/**
	 * Picks the URL the same way openRecord does for package types; other types always use the
	 * data URL, even for trials.
	 */
	public int downloadRecord(final ContentRecord record, final boolean isTrial, final ContentDownloadListener listener) {
		final ContentType contentType = record.getContentType();
		String licenseUrl = "";
		if( contentType.isPackageType() ) {
			if( isTrial ) {
				if( !record.hasTrial() ) return -20104;
				licenseUrl = record.getTrialUrl();
			} else {
				licenseUrl = record.getPackageUrl();
			}
		} else {
			licenseUrl = record.getDataUrl();
		}
		return downloadContent(record.getContentId(), licenseUrl, isTrial, listener);
	}

	/**
	 * Only the page is stored; it applies to the next MCBook open of any content.
	 */
	public void setStartPage(final String contentId, final int startPage) {
		this.startPage = startPage;
	}

	/**
	 * Wraps the JSON in the viewer-specific source type; MCBook and unknown types ignore it.
	 */
	public void setContentSource(final String contentId, final String jsonData) {
		final ContentType contentType = ContentCatalog.getInstance().getContentType(contentId);
		switch( contentType ) {
		case MCMagazine:
			final MagazineContentSource contentSource = new MagazineContentSource(jsonData);
			magazineViewer.setContentSource(contentId, contentSource);
			break;
		case MCComic:
			final ComicContentSource comicJsonData = new ComicContentSource(jsonData);
			comicViewer.setContentSource(contentId, comicJsonData);
			break;
		default:
			break;
		}
	}

	/**
	 * Answers for the default type only: the book flag for MCBook, or the viewer's readiness when
	 * that viewer exists.
	 */
	public boolean isOpen() {
		switch( contentType ) {
		case MCBook:
			return bookReady;
		case MCMagazine:
			if( magazineViewer != null ) {
				return magazineViewer.isReady();
			}
			break;
		case MCComic:
			if( comicViewer != null ) {
				return comicViewer.isReady();
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * True only when progress is exactly 100, which for MCBook means full.mcc exists.
	 */
	public boolean isComplete(final String contentId) {
		return (getDownloadProgress(contentId) == 100);
	}

	/**
	 * Returns -1 when preparation fails or the type is unknown. MCBook progress is only 0 or 100
	 * and checks only the full file, not a trial file.
	 */
	public int getDownloadProgress(final String contentId) {
		final ContentType contentType = ContentCatalog.getInstance().getContentType(contentId);

		final int errorCode = prepareType(contentType);
		if( errorCode != 0 ) return -1;

		switch( contentType ) {
		case MCBook:
			final File contentFile = contentFile(contentId, false);
			if( contentFile.exists() ) return 100;
			return 0;
		case MCMagazine:
			return magazineViewer.getDownloadProgress(contentId);
		case MCComic:
			return comicViewer.getDownloadProgress(contentId);
		default:
			break;
		}
		return -1;
	}

	/**
	 * Must run before the other methods: it fixes the default type and storage root. An empty root
	 * returns -20106; otherwise the result is that of preparing the default type.
	 */
	public int initialize() {
		contentType = ContentCatalog.getInstance().getDefaultContentType();
		switch( contentType ) {
		case MCBook:
			contentDir = StoragePaths.getBookDirectory();
			break;
		case MCMagazine:
		case MCComic:
			contentDir = StoragePaths.getViewerDirectory();
		default:
			break;
		}

		if( TextUtils.isEmpty(contentDir) ) {
			return -20106;
		}

		return prepareType(contentType);
	}

	/**
	 * Keeps the database entry, as removeFromDatabase is false.
	 */
	public int deleteContentById(final String contentId) {
		final ContentType contentType = ContentCatalog.getInstance().getContentType(contentId);
		return deleteContent(contentId, contentType, false);
	}

	/**
	 * isRange is passed through as the removeFromDatabase flag of deleteContent.
	 */
	private int removeContent(String contentId, boolean isRange) {
		final ContentType contentType = ContentCatalog.getInstance().getContentType(contentId);
		return deleteContent(contentId, contentType, isRange);
	}

	/**
	 * With auto removal on, walks ids in ContentHelper's order and counts those with progress
	 * above 0; once the count reaches the limit, every later id is removed. Example with limit 2
	 * and progress A=100, B=0, C=50, D=100: A and C are counted, B is skipped, D is removed.
	 */
	private int removeOldContents(boolean isRange) {
		if( AppPreferences.getInstance().isAutoRemoveEnabled() ) {
			final int maxDownloadableCount = AppPreferences.getInstance().getMaxKeptContents();
			int downloadableCount = 0;
			for( String contentId : ContentHelper.getSortedContentIds() ) {
				if( downloadableCount < maxDownloadableCount ) {
					final int progress = getDownloadProgress(contentId);
					if( progress > 0 ) {
						downloadableCount++;
					}
				} else {
					removeContent(contentId, isRange);
				}
			}
		}
		return 0;
	}

	public int removeAllContents() {
		return removeOldContents(false);
	}

	/**
	 * Reads the logging switch from resources and applies it to the matching viewer.
	 */
	private void applyLoggingSetting(final ContentType contentType) {
		setLoggingEnabled(contentType, AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging));
	}

	/**
	 * MCBook deletes the whole storage root and clears launcher data for every catalog id,
	 * returning 0 from the prepare step; magazine and comic delegate to their viewers.
	 * Synchronized with deleteContent.
	 */
	public synchronized int clearContents(final Context context, final boolean clearCacheOnly) {
		int errorCode = prepareType(contentType);
		if( errorCode != 0 ) return -20102;

		switch( contentType ) {
		case MCBook:
			final File baseDirPath = new File(contentDir);
			FileUtils.delete(baseDirPath);

			final ArrayList<String> iBooks = ContentCatalog.getInstance().getContentIds();
			for( String contentId : iBooks ) {
				MCBookViewerLauncher.clearContent(context, contentId, clearCacheOnly);
			}
			break;
		case MCMagazine:
			errorCode = magazineViewer.clearContents(clearCacheOnly);
			break;
		case MCComic:
			errorCode = comicViewer.clearContents(clearCacheOnly);
			break;
		default:
			errorCode = -10004;
			break;
		}
		return errorCode;
	}

	/**
	 * The switch has only a default branch, so every type reads the same extra and a missing extra
	 * gives 0.
	 */
	public int readReturnCode(final Bundle extras) {
		int errorCode = 0;
		switch( contentType ) {
		default:
			errorCode = extras.getInt("jp.co.dalvozo.library.intent.extra.RETURN_CODE", 0);
			break;
		}
		return errorCode;
	}

	/**
	 * Returns an empty list, never null, when nothing matches. MCBook reads bookmarks from the
	 * launcher only for owned content whose full file exists; magazine and comic keep only markers
	 * flagged as bookmarks and label them with the given title.
	 */
	public List<Bookmark> getBookmarks(final String contentTitle, final String contentId) {
		final List<Bookmark> bookmarks = new ArrayList<Bookmark>();

		switch( contentType ) {
		case MCBook:
			if( ContentHelper.isOwned(contentId) ) {
				final File contentFile = contentFile(contentId, false);
				if( contentFile.exists() ) {
					final Uri contentFileUri = Uri.fromFile(contentFile);
					final MCBookUserdataContainer userdataContainer = MCBookViewerLauncher.openBook(AppContext.getInstance().getContext(), contentFileUri, contentId, contentId, null, 2, 30);
					if( userdataContainer != null && userdataContainer.bookmarks != null && userdataContainer.bookmarks.length > 0 ) {
						for( MCBookUserdata userdata : userdataContainer.bookmarks ) {
							bookmarks.add(new Bookmark(
									contentId,
									userdata.title,
									userdata.comment,
									userdata.timeStamp,
									userdata.textPosition.intValue()
									));
						}
					}
				}
			}
			break;
		case MCMagazine:
			final MagazineBookmarkData magazineBookmarks = magazineViewer.getBookmarks(contentId);
			if( magazineBookmarks.getMarkers() != null	) {
				for( int index=0; index<magazineBookmarks.getMarkers().length; index++ ) {
					final Marker marker = magazineBookmarks.getMarkers()[index];
					if( marker.isBookmark() ) {
						bookmarks.add(new Bookmark(
								marker.getLocation().getContentId(),
								marker.getLocation().getPageIndex(),
								marker.getText(),
								contentTitle));
					}
				}
			}
			break;
		case MCComic:
			final ComicBookmarkData comicBookmarks = comicViewer.getBookmarks(contentId);
			if( comicBookmarks.getMarkers()	!= null ) {
				for( int index=0; index<comicBookmarks.getMarkers().length; index++ ) {
					final Marker marker = comicBookmarks.getMarkers()[index];
					if( marker.isBookmark() ) {
						bookmarks.add(new Bookmark(
								marker.getLocation().getContentId(),
								marker.getLocation().getPageIndex(),
								marker.getText(),
								contentTitle));
					}
				}
			}
			break;
		default:
			break;
		}

		return bookmarks;
	}

	/**
	 * The viewer returns a status and bytes; a zero status yields the bytes decoded as UTF-8, and
	 * any other status or type yields null.
	 */
	public String readText(final String contentId) {
		switch( contentType ) {
		case MCMagazine:
			final Pair<Integer, byte[]> magazineJson = magazineViewer.readText(contentId);
			if( magazineJson.first == 0 ) {
				try {
					return new String(magazineJson.second, "UTF-8");
				} catch( IOException e ) {
				}
			}
			break;
		case MCComic:
			final Pair<Integer, byte[]> comicJson = comicViewer.readText(contentId);
			if( comicJson.first == 0 ) {
				try {
					return new String(comicJson.second, "UTF-8");
				} catch( IOException e ) {
				}
			}
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Cancels the MCBook download if one is running and asks any created viewer to cancel its own
	 * tasks.
	 */
	public void cancelTasks() {
		if( downloadTask != null ) {
			downloadTask.cancel(true);
		}
		if( magazineViewer != null ) {
			magazineViewer.cancelTasks();
		}
		if( comicViewer != null ) {
			comicViewer.cancelTasks();
		}
	}

	/**
	 * MCBook has no per-content cache here and gets -10004 like unknown types.
	 */
	public int clearCache(final String contentId) {
		switch( contentType ) {
		case MCMagazine:
			magazineViewer.clearCache(contentId);
			break;
		case MCComic:
			comicViewer.clearCache(contentId);
			break;
		default:
			return -10004;
		}
		return 0;
	}

	/**
	 * Only viewers already created by prepareType are released.
	 */
	public void releaseViewers() {
		if( magazineViewer != null ) {
			magazineViewer.release();
		}
		if( comicViewer != null ) {
			comicViewer.release();
		}
	}

	/**
	 * MCBook builds its version from two string resources; unknown types give an empty string.
	 */
	public String getViewerVersion() {
		switch( contentType ) {
		case MCBook:
			return AppContext.getInstance().getContext().getString(R.string.mor_viewer_version_format, AppContext.getInstance().getContext().getString(R.string.mor_viewer_version));
		case MCMagazine:
			return MagazineViewer.getVersion();
		case MCComic:
			return ComicViewer.getVersion();
		default:
			break;
		}
		return "";
	}

	/**
	 * MCBook and unknown types return a new empty list, not null.
	 */
	public ArrayList<String> getContentList() {
		switch( contentType ) {
		case MCMagazine:
			return magazineViewer.getContentList();
		case MCComic:
			return comicViewer.getContentList();
		default:
			break;
		}
		return new ArrayList<String>();
	}

	/**
	 * Credentials from AppApplication are applied only when a key is set; the port comes from the
	 * URL scheme. The magazine and comic builders below follow the same steps for their config
	 * types.
	 */
	private static ServerConfig createBookConfig(final String host) {
		final ServerConfig config = new ServerConfig();
		config.setBaseUrl(host);
		config.setPort(portForUrl(host));
		if( !TextUtils.isEmpty(AppApplication.getCredentials().getKey()) ) {
			config.setUser(AppApplication.getCredentials().getUser());
			config.setPassword(AppApplication.getCredentials().getPassword());
		}
		return config;
	}

	private static MagazineServerConfig createMagazineConfig(final String host) {
		final MagazineServerConfig config = new MagazineServerConfig();
		config.setBaseUrl(host);
		config.setPort(portForUrl(host));
		if( !TextUtils.isEmpty(AppApplication.getCredentials().getKey()) ) {
			config.setUser(AppApplication.getCredentials().getUser());
			config.setPassword(AppApplication.getCredentials().getPassword());
		}
		return config;
	}

	private static ComicServerConfig createComicConfig(final String host) {
		final ComicServerConfig config = new ComicServerConfig();
		config.setBaseUrl(host);
		config.setPort(portForUrl(host));
		if( !TextUtils.isEmpty(AppApplication.getCredentials().getKey()) ) {
			config.setUser(AppApplication.getCredentials().getUser());
			config.setPassword(AppApplication.getCredentials().getPassword());
		}
		return config;
	}

	private static int portForUrl(final String url) {
		if(url.startsWith("https://")) {
			return 443;
		} else if(url.startsWith("http://")) {
			return 80;
		} else {
			return -1;
		}
	}

	/**
	 * Clearing the field after dismissing lets a second call, such as after a failed start, do
	 * nothing.
	 */
	private void dismissProgressDialog() {
		if( progressDialog != null ) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
