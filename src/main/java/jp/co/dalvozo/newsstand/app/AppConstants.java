package jp.co.dalvozo.newsstand.app;

/**
 * Constants of the host app.
 */
public final class AppConstants {

	private AppConstants() {
	}

	/**
	 * Kind of content and the viewer that shows it.
	 */
	public enum ContentType {
		MCBook,
		MCMagazine,
		MCComic,
		Unknown;

		/**
		 * @param value the type name as written in catalog and preview data
		 * @return the matching type, Unknown for any other value
		 */
		public static ContentType fromString(String value) {
			for( ContentType type : values() ) {
				if( type.name().equals(value) ) return type;
			}
			return Unknown;
		}

		public boolean isMagazine() {
			return this == MCMagazine;
		}

		public boolean isComic() {
			return this == MCComic;
		}

		/**
		 * Package content is downloaded as one file, with separate URLs for the trial and the
		 * full package.
		 */
		public boolean isPackageType() {
			return this == MCBook;
		}
	}
}
