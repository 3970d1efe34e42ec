package jp.co.dalvozo.newsstand.main.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.dalvozo.newsstand.app.AppConstants.ContentType;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.base.model.ContentRecord;
import jp.ractive.gtrmagazine.R;

/**
 * The catalog of contents, read from a JSON data file: "Settings" (see CatalogSettings) and
 * "Records", each with ContentId, ContentType, Version, Date, Purchased, DataUrl, PackageUrl and
 * TrialUrl. The URLs are paths on the content server. The app ships one catalog as a raw
 * resource; another can be loaded in its place.
 */
public class ContentCatalog {

	private static ContentCatalog instance = null;

	private final CatalogSettings settings;
	private final Map<String, ContentRecord> records = new LinkedHashMap<String, ContentRecord>();

	private ContentCatalog(JSONObject json) throws JSONException {
		final JSONObject settingsJson = json.optJSONObject("Settings");
		settings = new CatalogSettings((settingsJson != null) ? settingsJson : new JSONObject());
		final JSONArray recordsJson = json.getJSONArray("Records");
		for( int index=0; index<recordsJson.length(); index++ ) {
			final JSONObject item = recordsJson.getJSONObject(index);
			final ContentRecord record = new ContentRecord(
					item.getString("ContentId"),
					ContentType.fromString(item.optString("ContentType")),
					item.optString("Version"),
					item.optString("Date"),
					item.optBoolean("Purchased", false),
					item.optString("DataUrl"),
					item.optString("PackageUrl"),
					item.optString("TrialUrl"));
			records.put(record.getContentId(), record);
		}
	}

	/**
	 * The loaded catalog; the one that ships with the app when none was loaded.
	 */
	public static synchronized ContentCatalog getInstance() {
		if( instance == null ) {
			try {
				load(AppContext.getInstance().getContext().getResources().openRawResource(R.raw.newsstand_catalog));
			} catch( IOException | JSONException e ) {
				throw new IllegalStateException("catalog unreadable", e);
			}
		}
		return instance;
	}

	/**
	 * Reads a catalog data file and makes it the current catalog.
	 */
	public static synchronized void load(InputStream in) throws IOException, JSONException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int length;
			while( (length = in.read(buffer)) != -1 ) {
				out.write(buffer, 0, length);
			}
			instance = new ContentCatalog(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
		} finally {
			in.close();
		}
	}

	/**
	 * Drops the loaded catalog, so the next use reads the shipped one.
	 */
	public static synchronized void reset() {
		instance = null;
	}

	/**
	 * @return the record, null when the catalog has none with this id
	 */
	public ContentRecord getRecord(String contentId) {
		return records.get(contentId);
	}

	/**
	 * @return the record's type, Unknown when the catalog has no such record
	 */
	public ContentType getContentType(String contentId) {
		final ContentRecord record = records.get(contentId);
		return (record != null) ? record.getContentType() : ContentType.Unknown;
	}

	public ContentType getDefaultContentType() {
		return settings.defaultContentType;
	}

	public String getPrimaryViewerSettings() {
		return settings.primaryViewerSettings;
	}

	public String getSecondaryViewerSettings() {
		return settings.secondaryViewerSettings;
	}

	public boolean isTweetEnabled() {
		return settings.tweetEnabled;
	}

	/**
	 * @return the campaign, null when there is none
	 */
	public CatalogSettings.Campaign getCampaign() {
		return settings.campaign;
	}

	/**
	 * The ids in catalog order.
	 */
	public ArrayList<String> getContentIds() {
		return new ArrayList<String>(records.keySet());
	}
}
