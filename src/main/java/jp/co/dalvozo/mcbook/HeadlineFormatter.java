package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.co.dalvozo.mcbook.contenttable.ContentIndex;
import jp.co.dalvozo.mcbook.contenttable.NoteTable;
import jp.co.dalvozo.mcbook.contenttable.SectionTable;
import jp.co.dalvozo.mcbook.contenttable.SoundTable;

/**
 * Builds the short strings shown for a text position: the preview text, the position label, the
 * running head (hashira) and the version strings of the user data.
 */
public final class HeadlineFormatter {

	private HeadlineFormatter() {
	}

	/**
	 * Readable text from textNo up to tailTextNo (or maxChars characters when tailTextNo is -1),
	 * kept inside the section or note that holds textNo and cut to maxChars. Null without a book.
	 */
	public static String format(MeclWrapper mecl, SectionTable sections, NoteTable notes, int textNo, int tailTextNo, int maxChars) {
		if (mecl == null || textNo < 0 || maxChars <= 0)
			return null;
		int end = (tailTextNo >= 0) ? tailTextNo : textNo + maxChars - 1;
		if (sections != null && sections.ranges != null) {
			for (SectionTable.SectionRange range : sections.ranges) {
				if (textNo >= range.start && textNo <= range.end) {
					end = Math.min(end, range.end);
					break;
				}
			}
		}
		NoteTable.NoteEntry note = (notes != null) ? notes.findEntry(textNo) : null;
		if (note != null && note.length > 0)
			end = Math.min(end, note.length - 1);
		String text = mecl.getTextByPosition(textNo, end, -1);
		if (text == null)
			return null;
		text = text.replace('\n', ' ').replace('\r', ' ');
		return (text.length() > maxChars) ? text.substring(0, maxChars) : text;
	}

	/**
	 * The note title for positions in the notes section (the second section range), otherwise the
	 * position as a percentage of contentSize.
	 */
	public static String formatPosition(Context context, SectionTable sections, int textNo, int contentSize) {
		if (sections != null && sections.ranges != null && sections.ranges.length > 1
				&& textNo >= sections.ranges[1].start) {
			return context.getString(R.string.mor_note_title);
		}
		float percent = (contentSize > 0) ? (float) textNo / (float) contentSize * 100.0f : 0.0f;
		return context.getString(R.string.mor_common_position_value_format, percent);
	}

	/**
	 * The running head that covers position start: the note's title inside a note, otherwise the
	 * name of the hashira entry. Null when none covers it.
	 */
	public static String format(Context context, ContentIndex hashira, NoteTable notes, SoundTable sound, int start, int end) {
		NoteTable.NoteEntry note = (notes != null) ? notes.findEntry(start) : null;
		if (note != null && note.title != null)
			return note.title;
		ContentIndex.Entry entry = (hashira != null) ? hashira.find(start) : null;
		return (entry != null) ? entry.name : null;
	}

	/** The host application's version name, or "" when it has none. */
	public static String formatAppVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return (name != null) ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The book's data version: its content directory, marked for an EPUB-made book. */
	public static String formatBookVersion(MeclWrapper mecl, boolean isEpub) {
		if (mecl == null || mecl.getViewerInfo() == null)
			return null;
		String dir = mecl.getViewerInfo().getContentDir(0);
		return isEpub ? "epub-" + dir : dir;
	}
}
