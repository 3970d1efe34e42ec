package jp.co.dalvozo.epub;

/**
 * Holds the book while its mimetype entry is checked; the check itself is the caller's.
 */
public final class MimetypeReader {
	public final EpubBook book;

	public MimetypeReader(EpubBook book) {
		this.book = book;
	}
}
