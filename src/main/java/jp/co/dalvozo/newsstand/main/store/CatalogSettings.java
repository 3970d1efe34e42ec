/*
 * Turns the catalog's settings JSON object into final fields that are set once in the constructor
 * and are read through the catalog in the same package. A missing string key becomes an empty
 * string (optString) and a missing flag becomes false. Campaign and its Detail are built only when
 * their JSON objects are present; otherwise they are null.
 */
package jp.co.dalvozo.newsstand.main.store;

import org.json.JSONObject;

import jp.co.dalvozo.newsstand.app.AppConstants.ContentType;

/**
 * Catalog-wide settings: the default content type, the viewer settings, sharing and the current
 * campaign.
 */
public class CatalogSettings {

	/**
	 * A campaign shown to readers of trials within its period.
	 */
	public static class Campaign {

		/**
		 * What the viewer shows for a campaign.
		 */
		public static class Detail {
			private final String name;
			private final String image;
			private final String link;

			/**
			 * Each key that is absent gives an empty string, never null, so the getters need no
			 * null check.
			 */
			Detail(JSONObject json) {
				name = json.optString("Name");
				image = json.optString("Image");
				link = json.optString("Link");
			}

			public String getName() {
				return name;
			}

			public String getImage() {
				return image;
			}

			public String getLink() {
				return link;
			}
		}

		private final String id;
		private final String startDate;
		private final String endDate;
		private final Detail detail;

		Campaign(JSONObject json) {
			id = json.optString("Id");
			startDate = json.optString("StartDate");
			endDate = json.optString("EndDate");
			final JSONObject detailJson = json.optJSONObject("Detail");
			// Null when "Detail" is missing or is not a JSON object, so callers of getDetail must
			// check for null.
			detail = (detailJson != null) ? new Detail(detailJson) : null;
		}

		public String getId() {
			return id;
		}

		/**
		 * yyyy-MM-dd HH:mm:ss
		 */
		public String getStartDate() {
			return startDate;
		}

		/**
		 * yyyy-MM-dd HH:mm:ss
		 */
		public String getEndDate() {
			return endDate;
		}

		public Detail getDetail() {
			return detail;
		}
	}

	/**
	 * Package-private, so only code in this package, such as the catalog's getters, reads these
	 * fields directly.
	 */
	final ContentType defaultContentType;
	final boolean tweetEnabled;
	final String primaryViewerSettings;
	final String secondaryViewerSettings;
	final Campaign campaign;

	CatalogSettings(JSONObject json) {
		// A missing key passes an empty string to fromString.
		defaultContentType = ContentType.fromString(json.optString("DefaultContentType"));
		tweetEnabled = json.optBoolean("TweetEnabled", false);
		primaryViewerSettings = json.optString("PrimaryViewerSettings");
		secondaryViewerSettings = json.optString("SecondaryViewerSettings");
		final JSONObject campaignJson = json.optJSONObject("Campaign");
		// Null when "Campaign" is absent or is not an object; the catalog's getCampaign returns
		// this null unchanged.
		campaign = (campaignJson != null) ? new Campaign(campaignJson) : null;
	}
}
