// Stand-in for the maker's native layout engine (jp.co.dalvozo.mecl), which cannot be had.
// Plain Java written from the project's callers; only the members the project calls.
package jp.co.dalvozo.mecl;

/**
 * The book cache was written for a version this engine does not read.
 */
public class UnsupportedVersionException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedVersionException(String message) {
		super(message);
	}
}
