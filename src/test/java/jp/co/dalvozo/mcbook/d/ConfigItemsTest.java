/*
 * Checks that each kind of settings item in a ConfigScrollView writes its Setting when the user
 * acts on it. The setting helper records every write as name=value in one shared list, so the
 * final assertion checks which settings were written, their new values and their order in a single
 * string. The text item writes no setting and is checked through its click listener instead.
 */
package jp.co.dalvozo.mcbook.d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.ResourceIds;

/** Each settings item, placed in a ConfigScrollView, writes its Setting when used. */
@RunWith(RobolectricTestRunner.class)
public class ConfigItemsTest {
	/**
	 * Shared by every setting the helper makes, so writes from all items land in one list in the
	 * order they happen.
	 */
	private final List<String> written = new ArrayList<>();

	private <T> Setting<T> setting(final String name, final T initial) {
		return new Setting<T>() {
			T value = initial;
			public T getValue() { return value; }
			// setValue records the write as well as storing it, so a setting the test never
			// touches leaves no entry.
			public void setValue(T v) { value = v; written.add(name + "=" + v); }
		};
	}

	@Test
	public void checkboxRadioSeekBarChoiceAndTextWriteTheirSetting() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(ResourceIds.StyleId.Dalvozo_Theme_Light);
		ConfigScrollView view = new ConfigScrollView(activity);
		activity.setContentView(view);
		final List<String> clicks = new ArrayList<>();
		view.setConfigItems(new ConfigItem[] {
				new SeparatorConfigItem(),
				new CheckboxConfigItem(2, "Invert", null, setting("nega", Boolean.FALSE)),
				new RadioConfigItem(new Integer[] {0, 1}, new String[] {"Horizontal", "Vertical"}, setting("direction", 0)),
				new SeekBarConfigItem(4, "Size", "small", "large", 10, 30, setting("size", 20)),
				new ChoiceConfigItem(5, "Effect", new Integer[] {0, 1, 2, 3},
						new String[] {"None", "Slide", "Fade", "Curl"}, setting("effect", 0)),
				new TextConfigItem(6, "Fonts", "more", null, true, new View.OnClickListener() {
					public void onClick(View v) { clicks.add("fonts"); }
				}),
		});

		((CheckedTextView) view.findViewById(ResourceIds.ViewId.mor_config_item_checkbox)).performClick();
		((RadioButton) view.findViewById(ResourceIds.ViewId.mor_config_item_radiobutton2)).performClick();
		SeekBar seekBar = (SeekBar) view.findViewById(ResourceIds.ViewId.mor_config_item_seekbar);
		// The seek bar reports progress from the minimum, so progress 15 on a 10 to 30 range gives
		// 10 + 15 = 25.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15, true);
		((android.view.ViewGroup) view.findViewById(5)).getChildAt(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 3 of the dialog is "Curl", whose value is 3.
		shadowOf(dialog).clickOnItem(3);
		((android.view.ViewGroup) view.findViewById(6)).getChildAt(1).performClick();
		// Runs any posted click work before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// The separator writes nothing, and each other item appears once, in the order it was
		// used.
		assertEquals("[nega=true, direction=1, size=25, effect=3]", written.toString());
		assertEquals("[fonts]", clicks.toString());
	}
}
