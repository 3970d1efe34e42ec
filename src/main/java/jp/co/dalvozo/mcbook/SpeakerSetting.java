/*
 * Exposes the audiobook speaker number stored in the session's memo source as a Setting. Setting a
 * new value while audio is playing or paused asks for confirmation first; otherwise the value is
 * stored and onAudioEvent is called right away.
 */
package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.dalvozo.mcbook.d.Setting;

final class SpeakerSetting implements Setting {
	final MainActivity activity;

	SpeakerSetting(MainActivity activity) {
		this.activity = activity;
	}

	private Integer currentSpeaker() {
		// Without a session, the reported speaker is 0.
		return activity.bookSession != null ? activity.bookSession.memoSource.audiobookSpeaker : 0;
	}

	@Override
	public final Object getValue() {
		return currentSpeaker();
	}

	@Override
	public final void setValue(Object value) {
		Integer speaker = (Integer) value;
		Integer current = currentSpeaker();
		// A null value or an unchanged speaker changes nothing and shows no dialog.
		if (speaker == null || current == null || speaker.intValue() == current.intValue()) {
			return;
		}
		final int value2 = (Integer) value;
		if (activity.audioBook.isPlaying() || activity.audioBook.isPaused()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
			builder.setTitle(ResourceIds.StringId.mor_config_speaker);
			builder.setMessage(ResourceIds.StringId.mor_config_speaker_confirm_playing);
			builder.setPositiveButton(ResourceIds.StringId.mor_button_continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.bookSession.memoSource.audiobookSpeaker = value2;
					activity.onAudioEvent(value2);
				}
			});
			// Cancel has no listener, so it only closes the dialog and the speaker stays as it
			// was.
			builder.setNegativeButton(ResourceIds.StringId.mor_button_cancel, null);
			AlertDialog speakerDialog = builder.create();
			speakerDialog.setCanceledOnTouchOutside(false);
			speakerDialog.show();
		} else {
			if (activity.bookSession == null) {
				return;
			}
			activity.bookSession.memoSource.audiobookSpeaker = speaker;
			activity.onAudioEvent(value2);
		}
	}
}
