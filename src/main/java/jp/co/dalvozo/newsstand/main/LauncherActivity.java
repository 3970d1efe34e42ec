package jp.co.dalvozo.newsstand.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import jp.co.dalvozo.common.listener.ViewerListener;
import jp.co.dalvozo.newsstand.base.model.ContentRecord;
import jp.co.dalvozo.newsstand.content.ContentManager;
import jp.co.dalvozo.newsstand.helper.ContentHelper;
import jp.co.dalvozo.newsstand.main.store.ContentCatalog;

/**
 * Start of the host app: opens one record of the catalog in its viewer, downloading it first
 * when the content folder has no current copy. The intent may name a catalog data file to load
 * and the record to open; without them the shipped catalog and its first record are used. When
 * the viewer closes, its return code becomes this activity's result.
 */
public class LauncherActivity extends Activity {

	private static final String TAG = "LauncherActivity";

	public static final String EXTRA_CATALOG = "jp.co.dalvozo.newsstand.intent.extra.CATALOG";
	public static final String EXTRA_CONTENT_ID = "jp.co.dalvozo.newsstand.intent.extra.CONTENT_ID";

	/** Key under which the viewer's return code is read from the result extras. */
	private static final String EXTRA_RETURN_CODE = "jp.co.dalvozo.library.intent.extra.RETURN_CODE";

	static final int REQUEST_VIEWER = 1;

	private ContentManager contentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String catalogPath = getIntent().getStringExtra(EXTRA_CATALOG);
		if( catalogPath != null ) {
			try {
				ContentCatalog.load(new FileInputStream(catalogPath));
			} catch( IOException | JSONException e ) {
				Log.e(TAG, "catalog " + catalogPath + " unreadable", e);
				finish();
				return;
			}
		}

		contentManager = new ContentManager();
		int errorCode = contentManager.initialize();
		if( errorCode != 0 ) {
			finishWithCode(errorCode);
			return;
		}
		// A recreated activity waits for the viewer it has already started.
		if( savedInstanceState != null ) return;

		final ContentRecord record = findRecord(getIntent().getStringExtra(EXTRA_CONTENT_ID));
		if( record == null ) {
			Log.e(TAG, "no such record in the catalog");
			finish();
			return;
		}
		errorCode = contentManager.openRecord(this, REQUEST_VIEWER, record, false, new ViewerListener() {
			@Override
			public void onViewerResult(int errorCode) {
				if( errorCode == 0 ) {
					// The viewer starts on the copy in the content folder, which is now the
					// catalog's version.
					ContentHelper.setLocalVersion(record.getContentId(), record.getVersion());
				} else {
					finishWithCode(errorCode);
				}
			}
		});
		if( errorCode != 0 ) finishWithCode(errorCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( requestCode != REQUEST_VIEWER ) return;
		// The viewer gives its code as the activity result and adds no extras, so the result
		// code is read when the extras do not carry it.
		Bundle extras = (data != null) ? data.getExtras() : null;
		if( extras == null ) extras = new Bundle();
		if( !extras.containsKey(EXTRA_RETURN_CODE) ) extras.putInt(EXTRA_RETURN_CODE, resultCode);
		finishWithCode(contentManager.readReturnCode(extras));
	}

	private ContentRecord findRecord(String contentId) {
		final ContentCatalog catalog = ContentCatalog.getInstance();
		if( contentId != null ) return catalog.getRecord(contentId);
		final ArrayList<String> contentIds = catalog.getContentIds();
		return contentIds.isEmpty() ? null : catalog.getRecord(contentIds.get(0));
	}

	private void finishWithCode(int code) {
		Log.i(TAG, "finished with " + code);
		setResult(code);
		finish();
	}
}
