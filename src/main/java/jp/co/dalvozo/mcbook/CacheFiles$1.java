package jp.co.dalvozo.mcbook;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files newest first by last-modified time; equal times compare as 0.
 */
final class CacheFiles$1 implements Comparator<File> {
	@Override
	public final int compare(final File f1, final File f2) {
		if (f1.lastModified() < f2.lastModified()) {
			return 1;
		} else if (f1.lastModified() > f2.lastModified()) {
			return -1;
		} else {
			return 0;
		}
	}
}
