/*
 * Holds the integer IDs that the viewer hands to the platform's resource lookups, grouped into
 * nested classes by kind: strings, dimensions, drawables, layouts, view IDs, styles, animations,
 * colours, raw files and theme attributes. Nothing here runs, because every member is a public
 * static final int with a literal value, so the classes carry no state and need no call order.
 * Each number has to equal the ID the platform holds for the resource of the same name. The ten
 * groups sit in numeric bands that do not overlap, from 2130771984 for the lowest animation ID up
 * to 2131820829 for the highest style ID.
 */
package jp.co.dalvozo.mcbook;

/**
 * ・プラットフォームのリソースにあわせたリソースIDの定義
 */
public final class ResourceIds {
	//-----------------------------------------------
	// ストリングリソースID
	//-----------------------------------------------
	public static final class StringId {

		/**
		 * Values here go to a string lookup such as Context.getString or Resources.getString,
		 * which throws Resources.NotFoundException when the number matches no string, so a stale
		 * number fails at the call instead of showing empty text. When a string holds format
		 * specifiers, the getString(int, Object...) form fills them as String.format does, so the
		 * count and types of the arguments must match. The values in this class lie between
		 * 2131755305 (mor_alert_audio_failed) and 2131755542 (mor_zoom_title).
		 */
		public static final int mor_bookmark_empty_title = 2131755339;
		/**
		 * The mor_config entries from here down to mor_config_taparea hold every value from
		 * 2131755363 to 2131755414 exactly once, 52 IDs with no gap. Numbers rise with the names
		 * in sorted order, not with the written order, so a new or edited entry is best checked
		 * against its sorted neighbours: mor_config (2131755363) sorts first and
		 * mor_config_taparea (2131755414) last.
		 */
		public static final int mor_config = 2131755363;
		public static final int mor_config_autocolumn = 2131755364;
		public static final int mor_config_background = 2131755365;
		public static final int mor_config_background_format = 2131755366;
		/**
		 * Sorted order puts nega before none, so mor_config_background_nega is 2131755367 and
		 * mor_config_background_none 2131755368, although none is written first.
		 * mor_config_background and its three suffixed forms take 2131755365 to 2131755368.
		 */
		public static final int mor_config_background_none = 2131755368;
		public static final int mor_config_background_nega = 2131755367;
		/**
		 * mor_config_char_size is written first but numbered 2131755375. The six char_char and
		 * char_line entries sort ahead of it and take 2131755369 to 2131755374. char_spacing and
		 * char_spacing_format follow it at 2131755376 and 2131755377, because size sorts before
		 * spacing.
		 */
		public static final int mor_config_char_size = 2131755375;
		/**
		 * Each spacing setting comes as a label, _max and _min triple, numbered in the order
		 * label, max, min because max sorts before min: 2131755369, 2131755370 and 2131755371
		 * here, and 2131755372 to 2131755374 for line spacing.
		 */
		public static final int mor_config_char_char_spacing = 2131755369;
		public static final int mor_config_char_char_spacing_max = 2131755370;
		public static final int mor_config_char_char_spacing_min = 2131755371;
		public static final int mor_config_char_line_spacing = 2131755372;
		public static final int mor_config_char_line_spacing_max = 2131755373;
		public static final int mor_config_char_line_spacing_min = 2131755374;
		public static final int mor_config_char_spacing = 2131755376;
		public static final int mor_config_char_spacing_format = 2131755377;
		/**
		 * mor_config_default through mor_config_disable_mihiraki take 2131755378 to 2131755385. In
		 * this stretch the written order matches the numbers: detail_hide (2131755381) comes
		 * before detail_show (2131755382), and direction_horizontal before direction_vertical.
		 */
		public static final int mor_config_default = 2131755378;
		public static final int mor_config_default_message = 2131755379;
		public static final int mor_config_detail = 2131755380;
		public static final int mor_config_detail_hide = 2131755381;
		public static final int mor_config_detail_show = 2131755382;
		public static final int mor_config_direction_horizontal = 2131755383;
		public static final int mor_config_direction_vertical = 2131755384;
		public static final int mor_config_disable_mihiraki = 2131755385;
		/**
		 * mor_config_font and its download entries start at 2131755386. The kana and kanji entries
		 * are written ahead of the download lines but numbered after them: kana is 2131755399,
		 * kana_same 2131755400 and kanji 2131755401.
		 */
		public static final int mor_config_font = 2131755386;
		public static final int mor_config_font_kanji = 2131755401;
		public static final int mor_config_font_kana = 2131755399;
		public static final int mor_config_font_kana_same = 2131755400;
		public static final int mor_config_font_additional_download = 2131755387;
		public static final int mor_config_font_download_description_label = 2131755390;
		public static final int mor_config_font_download_description = 2131755389;
		/**
		 * zip_format is written before unzip_format yet numbered higher, 2131755397 against
		 * 2131755396, because size_unzip sorts before size_zip. The same sorting puts
		 * unzip_percentage_format (2131755398) well after download_percentage_format (2131755392).
		 */
		public static final int mor_config_font_download_size_zip_format = 2131755397;
		public static final int mor_config_font_download_size_unzip_format = 2131755396;
		public static final int mor_config_font_download_during = 2131755393;
		public static final int mor_config_font_download_download_percentage_format = 2131755392;
		public static final int mor_config_font_download_done = 2131755391;
		public static final int mor_config_font_download_unzip_percentage_format = 2131755398;
		/**
		 * deletion_scheduled holds 2131755388, the lowest font_download value. noitem (2131755394)
		 * comes before not (2131755395) because the i in noitem sorts before the t in not.
		 */
		public static final int mor_config_font_download_deletion_scheduled = 2131755388;
		public static final int mor_config_font_download_not = 2131755395;
		public static final int mor_config_font_download_noitem = 2131755394;
		public static final int mor_config_noitem_message = 2131755402;
		/**
		 * The four page-effect choices are numbered curl 2131755404, fade 2131755405, none
		 * 2131755406 and slide 2131755407. The written order is curl, slide, fade, none, so no
		 * choice can be reached by offsetting from curl in written order; each has to be taken by
		 * its own name.
		 */
		public static final int mor_config_pageeffect = 2131755403;
		public static final int mor_config_pageeffect_curl = 2131755404;
		public static final int mor_config_pageeffect_slide = 2131755407;
		public static final int mor_config_pageeffect_fade = 2131755405;
		public static final int mor_config_pageeffect_none = 2131755406;
		public static final int mor_config_ruby = 2131755408;
		/**
		 * mor_config_search and its two suffixed entries are 2131755409, 2131755410 and
		 * 2131755411. mor_config_speaker follows at 2131755412, with its confirm_playing entry at
		 * 2131755413.
		 */
		public static final int mor_config_search = 2131755409;
		public static final int mor_config_search_google = 2131755410;
		public static final int mor_config_search_yahoo = 2131755411;
		public static final int mor_config_speaker = 2131755412;
		public static final int mor_config_speaker_confirm_playing = 2131755413;
		public static final int mor_config_taparea = 2131755414;

		/**
		 * mor_fast_forward (2131755431) and mor_fast_rewind (2131755436) bracket four more fast_
		 * entries: fast_paused at 2131755432 and the three fast_position entries at 2131755433 to
		 * 2131755435, since paused and position sort between forward and rewind. LayoutId has its
		 * own mor_fast_forward, 2131493008, and the shared name does not make the two numbers
		 * interchangeable.
		 */
		public static final int mor_fast_forward = 2131755431;
		public static final int mor_fast_rewind = 2131755436;

		public static final int mor_fast_paused = 2131755432;

		/**
		 * The three fast_position entries are consecutive in sorted order: page_format 2131755433,
		 * percent_format 2131755434 and percent_max 2131755435.
		 */
		public static final int mor_fast_position_page_format = 2131755433;
		public static final int mor_fast_position_percent_format = 2131755434;
		public static final int mor_fast_position_percent_max = 2131755435;

		/**
		 * The version strings pair a label with a _format entry one value higher:
		 * mor_viewer_version 2131755539 with 2131755540, and mor_system_version 2131755513 with
		 * 2131755514. The info_ entries below run in sorted order from mor_info_about_viewer at
		 * 2131755450 to mor_info_title at 2131755454, so author, license and publisher take
		 * 2131755451 to 2131755453.
		 */
		public static final int mor_viewer_version = 2131755539;
		public static final int mor_viewer_version_format = 2131755540;
		public static final int mor_system_version = 2131755513;
		public static final int mor_system_version_format = 2131755514;
		public static final int mor_copy_right = 2131755426;
		public static final int mor_user_id = 2131755528;
		public static final int mor_powered_by = 2131755495;
		public static final int mor_info_about_viewer = 2131755450;
		public static final int mor_info_title = 2131755454;
		public static final int mor_info_author = 2131755451;
		public static final int mor_info_publisher = 2131755453;
		public static final int mor_info_license = 2131755452;

		/**
		 * The two resist entries, 2131755341 and 2131755342, follow mor_bookmark_isnot_exist
		 * (2131755340) in sorted order. The whole mor_bookmark_ stretch runs from
		 * mor_bookmark_change at 2131755336 to mor_bookmark_resist_duplicate at 2131755342.
		 */
		public static final int mor_bookmark_resist_completed = 2131755341;
		public static final int mor_bookmark_resist_duplicate = 2131755342;

		/**
		 * mor_table_title is 2131755515. The index tab entries are numbered bookmark 2131755446,
		 * marker 2131755447, memo 2131755448 and toc 2131755449, so toc is written first but
		 * numbered last, and marker is numbered below memo.
		 */
		public static final int mor_table_title = 2131755515;
		public static final int mor_index_tab_toc = 2131755449;
		public static final int mor_index_tab_bookmark = 2131755446;
		public static final int mor_index_tab_memo = 2131755448;
		public static final int mor_index_tab_marker = 2131755447;

		public static final int mor_title_is_empty = 2131755521;

		public static final int mor_input_userdata_memo_label = 2131755455;
		public static final int mor_input_userdata_title_label = 2131755456;

		/**
		 * The thirteen mor_button entries are written in three blocks but take every value from
		 * 2131755343 (cancel) to 2131755355 (yes) exactly once. In sorted order delete_cancel
		 * (2131755347) follows delete (2131755346), and go_to_store (2131755349) falls between
		 * download (2131755348) and no (2131755350).
		 */
		public static final int mor_button_cancel = 2131755343;
		public static final int mor_button_ok = 2131755351;
		public static final int mor_button_delete = 2131755346;
		public static final int mor_button_yes = 2131755355;
		public static final int mor_button_no = 2131755350;
		public static final int mor_button_save = 2131755354;

        public static final int mor_button_delete_cancel = 2131755347;
        public static final int mor_button_go_to_store = 2131755349;
        public static final int mor_button_quit = 2131755352;

		public static final int mor_button_download = 2131755348;
		public static final int mor_button_close = 2131755344;
		public static final int mor_button_continue = 2131755345;
		public static final int mor_button_retry = 2131755353;

		public static final int mor_application_name_format = 2131755334;

		public static final int mor_change_marker_color = 2131755356;

		/**
		 * The memo titles sort as edit_title 2131755464, regist_title 2131755466 and view_title
		 * 2131755467. mor_memo_isnot_exist takes 2131755465, between edit and regist.
		 */
		public static final int mor_memo_regist_title = 2131755466;
		public static final int mor_memo_edit_title = 2131755464;
		public static final int mor_menu_invert = 2131755479;
		public static final int mor_change_memo = 2131755357;

		/**
		 * Completion strings are numbered by verb first. The regist_ entries are marker 2131755499
		 * and memo 2131755500. The remove_ entries are bookmark 2131755501, marker 2131755502 and
		 * memo 2131755503.
		 */
		public static final int mor_remove_memo_completed = 2131755503;
		public static final int mor_remove_bookmark_completed = 2131755501;

		public static final int mor_regist_memo_completed = 2131755500;

		public static final int mor_zoom_mode_end_pop = 2131755541;

		public static final int mor_zoom_title = 2131755542;

		public static final int mor_memo_view_title = 2131755467;

		/**
		 * Each context title carries its own kind's prefix, so the three land in separate parts of
		 * the range: bookmark 2131755337, marker 2131755458 and memo 2131755463.
		 */
		public static final int mor_bookmark_context_title = 2131755337;
		public static final int mor_memo_context_title = 2131755463;
		public static final int mor_marker_context_title = 2131755458;

		public static final int mor_memo_contents_is_empty = 2131755462;

		/**
		 * StringId.mor_marker_menu_delete (2131755460) names text, while
		 * ViewId.mor_marker_menu_delete (2131296626) names a view. The int type does not stop the
		 * wrong one being passed, and findViewById given the string number returns null unless
		 * some view carries 2131755460.
		 */
		public static final int mor_marker_menu_delete = 2131755460;

		public static final int mor_marker_menu_title = 2131755461;

		/**
		 * The three isnot_exist entries sit beside their own kind's other entries: bookmark
		 * 2131755340, marker 2131755459 and memo 2131755465.
		 */
		public static final int mor_marker_isnot_exist = 2131755459;
		public static final int mor_memo_isnot_exist = 2131755465;
		public static final int mor_bookmark_isnot_exist = 2131755340;

		public static final int mor_bookmark_change = 2131755336;

		public static final int mor_remove_marker_completed = 2131755502;
		public static final int mor_regist_marker_completed = 2131755499;

		/**
		 * The eight select_menu strings hold 2131755504 to 2131755511 in sorted order, with
		 * audiobook first and web last. audiobook_here, at 2131755505, follows audiobook because a
		 * longer name with the same start sorts after it. ViewId repeats these names with
		 * unrelated values: ViewId.mor_select_menu_web is 2131296717.
		 */
		public static final int mor_select_menu_web = 2131755511;
		public static final int mor_select_menu_share = 2131755510;
		public static final int mor_select_menu_audiobook = 2131755504;
		public static final int mor_select_menu_audiobook_here = 2131755505;
		public static final int mor_select_menu_bookmark = 2131755506;
		public static final int mor_select_menu_honbun = 2131755507;
		public static final int mor_select_menu_marker = 2131755508;
		public static final int mor_select_menu_memo = 2131755509;

		/**
		 * The four mor_error entries take 2131755427 to 2131755430 in sorted order:
		 * not_searchable, not_supported, share_length, web_search_length.
		 */
		public static final int mor_error_web_search_length = 2131755430;
		public static final int mor_error_share_length = 2131755429;
		public static final int mor_error_not_supported = 2131755428;
		public static final int mor_error_not_searchable = 2131755427;

		/**
		 * The five tap_area strings take 2131755516 to 2131755520 in sorted order: back, help,
		 * horizontal, initialize, vertical. ViewId uses the same five names for views at
		 * 2131296742, 2131296743, 2131296745, 2131296746 and 2131296747.
		 */
		public static final int mor_tap_area_back = 2131755516;
		public static final int mor_tap_area_help = 2131755517;

		public static final int mor_tap_area_initialize = 2131755519;

		public static final int mor_tap_area_vertical = 2131755520;

		public static final int mor_tap_area_horizontal = 2131755518;

		public static final int mor_help_index_filename = 2131755443;

		/**
		 * The mor_menu_ strings run from mor_menu_audio_label at 2131755468 to
		 * mor_menu_snapshot_one at 2131755493. Within that run config is 2131755473, help
		 * 2131755475, info 2131755478, orientation 2131755480 and search 2131755482.
		 */
		public static final int mor_menu_config = 2131755473;

		public static final int mor_menu_orientation = 2131755480;

		public static final int mor_menu_help = 2131755475;

		public static final int mor_help_title = 2131755445;

		public static final int mor_help_message = 2131755444;

		public static final int mor_menu_search = 2131755482;

		public static final int mor_share_quote_format = 2131755512;

		public static final int mor_menu_info = 2131755478;

		public static final int mor_content_list_unread = 2131755425;

		/**
		 * The ten content_description entries take every value from 2131755415 to 2131755424, and
		 * here the written order matches the numbers. search_result_list_hide and _show come
		 * before search_return, because result sorts before return.
		 */
		public static final int mor_content_description_add_bookmark = 2131755415;
		public static final int mor_content_description_bookshelf = 2131755416;
		public static final int mor_content_description_index = 2131755417;
		public static final int mor_content_description_menu = 2131755418;
		public static final int mor_content_description_search_close = 2131755419;
		public static final int mor_content_description_search_next = 2131755420;
		public static final int mor_content_description_search_previous = 2131755421;
		public static final int mor_content_description_search_result_list_hide = 2131755422;
		public static final int mor_content_description_search_result_list_show = 2131755423;
		public static final int mor_content_description_search_return = 2131755424;

		public static final int mor_audio_position_format = 2131755335;

		public static final int mor_checkbox_dont_show_again = 2131755358;

		public static final int mor_userdata_action_open = 2131755529;

		/**
		 * The seven overwrite_alert entries take 2131755531 to 2131755537 in sorted order: and,
		 * body, bookmark, comma, marker, memo, title, so title is written first but numbered last.
		 * userdata_action_open (2131755529), action_remove (2131755530) and
		 * userdata_position_note_format (2131755538) complete the run, so every value from
		 * 2131755529 to 2131755538 is a mor_userdata entry.
		 */
		public static final int mor_userdata_overwrite_alert_title = 2131755537;
		public static final int mor_userdata_overwrite_alert_body = 2131755532;
		public static final int mor_userdata_overwrite_alert_bookmark = 2131755533;
		public static final int mor_userdata_overwrite_alert_memo = 2131755536;
		public static final int mor_userdata_overwrite_alert_marker = 2131755535;
		public static final int mor_userdata_overwrite_alert_comma = 2131755534;
		public static final int mor_userdata_overwrite_alert_and = 2131755531;

		public static final int mor_userdata_action_remove = 2131755530;

		/**
		 * The two font_is_downloadable alerts are 2131755317 for the plain format and 2131755318
		 * for the offline format. mor_alert_title_additional_font is written between them but
		 * numbered 2131755332.
		 */
		public static final int mor_alert_font_is_downloadable_offline_format = 2131755318;

		public static final int mor_alert_title_additional_font = 2131755332;
		public static final int mor_alert_font_is_downloadable_format = 2131755317;



		public static final int mor_bookmark_date_format = 2131755338;

		public static final int mor_userdata_position_note_format = 2131755538;

		public static final int mor_menu_history_back = 2131755476;
		public static final int mor_menu_history_forward = 2131755477;

		/**
		 * Each gesture_guide pair is numbered by sorted suffix. fast_forward_pause (2131755437)
		 * comes before fast_forward_resume (2131755438), the reverse of the written order, and
		 * long_press (2131755439) comes before long_press_select (2131755440). next_page and
		 * slider_function follow at 2131755441 and 2131755442.
		 */
		public static final int mor_gesture_guide_fast_forward_resume = 2131755438;
		public static final int mor_gesture_guide_fast_forward_pause = 2131755437;

		public static final int mor_gesture_guide_long_press_select = 2131755440;
		public static final int mor_gesture_guide_long_press = 2131755439;

		public static final int mor_gesture_guide_next_page = 2131755441;

		public static final int mor_gesture_guide_slider_function = 2131755442;

		/**
		 * mor_alert_error_invalid_network (2131755314) sorts before mor_alert_error_md5
		 * (2131755315), and mor_alert_error_unknown_format follows at 2131755316.
		 */
		public static final int mor_alert_error_md5 = 2131755315;

		public static final int mor_alert_error_invalid_network = 2131755314;

		public static final int mor_menu_download_font_format = 2131755474;

		public static final int mor_toc_current_position_format = 2131755527;

		/**
		 * The six menu_slider strings take 2131755486 to 2131755491: bookmark, cancel, marker,
		 * memo, toc, usage. ViewId reuses all six names for views with different numbers, from
		 * mor_menu_slider_bookmark at 2131296652 to mor_menu_slider_usage at 2131296666.
		 */
		public static final int mor_menu_slider_cancel = 2131755487;
		public static final int mor_menu_slider_usage = 2131755491;

		public static final int mor_menu_slider_toc = 2131755490;
		public static final int mor_menu_slider_bookmark = 2131755486;
		public static final int mor_menu_slider_memo = 2131755489;
		public static final int mor_menu_slider_marker = 2131755488;

		public static final int mor_menu_quick_access_position_note_format = 2131755481;

		public static final int mor_license_ftl_header = 2131755457;


		/**
		 * The five audio menu labels take 2131755468 to 2131755472 in this order: audio_label,
		 * audio_label_paused, audio_speed_value_format, audiobook_label, audiobook_label_paused.
		 * The audio_ names sort before the audiobook_ names because an underscore sorts before the
		 * letter b.
		 */
		public static final int mor_menu_audio_label = 2131755468;

		public static final int mor_menu_audio_label_paused = 2131755469;

		public static final int mor_menu_audio_speed_value_format = 2131755470;

		public static final int mor_menu_audiobook_label = 2131755471;

		public static final int mor_menu_audiobook_label_paused = 2131755472;

		/**
		 * The four mor_common entries take 2131755359 to 2131755362 in sorted order:
		 * audiosync_prefix, position_label, position_value_format, preview_format.
		 * audiosync_prefix is written third but is the lowest value.
		 */
		public static final int mor_common_position_label = 2131755360;
		public static final int mor_common_position_value_format = 2131755361;
		public static final int mor_common_audiosync_prefix = 2131755359;
		public static final int mor_common_preview_format = 2131755362;

		/**
		 * Every value from 2131755522 to 2131755526 is a mor_toast entry: audio_stop and
		 * audiobook_stop first, then download_font_done_format, download_font_on_delete and
		 * download_font_start_format. The three download_font toasts are written in the reverse
		 * order.
		 */
		public static final int mor_toast_audio_stop = 2131755522;

		public static final int mor_alert_invalid_content = 2131755319;

		/**
		 * mor_menu_search_hint is 2131755483, just below the two hit_count formats at 2131755484
		 * and 2131755485, because hint sorts before hit_count.
		 */
		public static final int mor_menu_search_hit_count_format = 2131755484;

		public static final int mor_menu_search_hit_count_selected_format = 2131755485;

		public static final int mor_menu_search_hint = 2131755483;

		public static final int mor_toast_audiobook_stop = 2131755523;

		/**
		 * mor_alert_audio_failed holds 2131755305, the lowest value in this class. The mor_alert_
		 * entries continue without a gap up to mor_alert_video_failed at 2131755333.
		 */
		public static final int mor_alert_audio_failed = 2131755305;

		/**
		 * mor_alert_message_unlicensed (2131755328) and its retry entry (2131755329) come after
		 * the seven licensing_error entries at 2131755321 to 2131755327, because licensing sorts
		 * before unlicensed.
		 */
		public static final int mor_alert_message_unlicensed = 2131755328;

		public static final int mor_menu_snapshot_all = 2131755492;

		public static final int mor_menu_snapshot_one = 2131755493;

		public static final int mor_note_title = 2131755494;

		/**
		 * The three download_font_start_confirm formats take 2131755310 to 2131755312 in this
		 * order: bold_font_format, no_pair_bold_font_format, no_pair_non_bold_font_format.
		 */
		public static final int mor_alert_download_font_start_confirm_bold_font_format = 2131755310;

		public static final int mor_alert_download_font_start_confirm_no_pair_bold_font_format = 2131755311;
		public static final int mor_alert_download_font_start_confirm_no_pair_non_bold_font_format = 2131755312;

		public static final int mor_toast_download_font_start_format = 2131755526;
		public static final int mor_toast_download_font_on_delete = 2131755525;
		public static final int mor_toast_download_font_done_format = 2131755524;

		/**
		 * The seven licensing_error entries are consecutive in sorted order: the bare one at
		 * 2131755321, then check_in_progress, invalid_package_name, invalid_public_key,
		 * missing_permission and non_matching_uid, and not_market_managed at 2131755327.
		 */
		public static final int mor_alert_message_licensing_error = 2131755321;
		public static final int mor_alert_message_licensing_error_check_in_progress = 2131755322;
		public static final int mor_alert_message_licensing_error_invalid_package_name = 2131755323;
		public static final int mor_alert_message_licensing_error_invalid_public_key = 2131755324;
		public static final int mor_alert_message_licensing_error_missing_permission = 2131755325;
		public static final int mor_alert_message_licensing_error_non_matching_uid = 2131755326;
		public static final int mor_alert_message_licensing_error_not_market_managed = 2131755327;
		public static final int mor_alert_message_unlicensed_retry = 2131755329;
		public static final int mor_alert_invalid_param = 2131755320;
		public static final int mor_alert_no_storage = 2131755330;

		/**
		 * These alerts sort as confirm_remove_memo 2131755306, connect_to_site 2131755307,
		 * create_new_mail 2131755308, dial_the_number 2131755309, duplicate_memo_position
		 * 2131755313, error_unknown_format 2131755316 and video_failed 2131755333. Their written
		 * order says nothing about their numbers.
		 */
		public static final int mor_alert_dial_the_number = 2131755309;
		public static final int mor_alert_error_unknown_format = 2131755316;
		public static final int mor_alert_confirm_remove_memo = 2131755306;
		public static final int mor_alert_create_new_mail = 2131755308;
		public static final int mor_alert_connect_to_site = 2131755307;
		public static final int mor_alert_video_failed = 2131755333;
		public static final int mor_alert_duplicate_memo_position = 2131755313;

        /**
         * The read_aloud entries take 2131755496 to 2131755498 in sorted order: dialog_title,
         * out_of_area_dialog_text, selected_area_dialog_text. mor_alert_storage_permission_denied
         * is written beside them but numbered 2131755331.
         */
        public static final int mor_read_aloud_dialog_title = 2131755496;
        public static final int mor_read_aloud_out_of_area_dialog_text = 2131755497;
        public static final int mor_read_aloud_selected_area_dialog_text = 2131755498;
        public static final int mor_alert_storage_permission_denied = 2131755331;
	}
	//-----------------------------------------------
	// DimenID
	//-----------------------------------------------
	public static final class DimenId {
		/**
		 * Dimension IDs are read through Resources, and the three getters give different results.
		 * getDimension returns pixels as a float, getDimensionPixelOffset truncates, and
		 * getDimensionPixelSize rounds and keeps any non-zero size at least one pixel. A size of
		 * 10.6 pixels reads as 10.6, 10 and 11, so widths meant to line up should use the same
		 * getter. The 94 fields of this class cover every value from 2131165378 to 2131165471
		 * once.
		 */
		public static final int mor_color_icon_padding = 2131165379;
		public static final int mor_color_icon_size = 2131165380;
		/**
		 * mor_config_bottom_margin (2131165386) and mor_config_width (2131165391) bracket the four
		 * config_item padding IDs at 2131165387 to 2131165390. mor_config_bar_height sits below
		 * them at 2131165385 because bar sorts before bottom.
		 */
		public static final int mor_config_bottom_margin = 2131165386;
		public static final int mor_config_width = 2131165391;
		public static final int mor_gesture_guide_height = 2131165406;
		public static final int mor_gesture_guide_width = 2131165407;
		public static final int mor_index_list_width = 2131165408;
		public static final int mor_index_tab_height = 2131165409;
		public static final int mor_menu_list_width = 2131165413;
		public static final int mor_menu_position_popup_layout_size = 2131165414;
		public static final int mor_menu_position_popup_offset = 2131165415;
		public static final int mor_menu_position_popup_padding = 2131165416;
		public static final int mor_pinchfontsize_layout_height = 2131165426;
		public static final int mor_pinchfontsize_layout_width = 2131165427;
		public static final int mor_search_list_toggle_button_width = 2131165434;
		public static final int mor_search_list_width = 2131165435;
		public static final int mor_selectable_roundrect_radius = 2131165438;
		public static final int mor_selectmenu_layout_width = 2131165444;
		public static final int mor_sheet_nodo_width = 2131165445;
		public static final int mor_sheet_selection_mark_size = 2131165446;
		public static final int mor_sheet_status_bar_margin = 2131165447;
		public static final int mor_sheet_status_bar_margin_material = 2131165448;
		/**
		 * The four paddings are written Top, Bottom, Left, Right but numbered Bottom 2131165387,
		 * Left 2131165388, Right 2131165389, Top 2131165390. View.setPadding takes left, top,
		 * right, bottom, which matches neither order, so each argument has to be matched by name.
		 */
		public static final int mor_config_item_paddingTop = 2131165390;
		public static final int mor_config_item_paddingBottom = 2131165387;
		public static final int mor_config_item_paddingLeft = 2131165388;
		public static final int mor_config_item_paddingRight = 2131165389;
		public static final int mor_config_bar_height = 2131165385;
		public static final int mor_divider_length = 2131165394;
		public static final int mor_window_padding_side = 2131165471;
		/**
		 * dialog_padding_horizontal is 2131165392 and dialog_padding_vertical 2131165393, so the
		 * written order, vertical first, is reversed in the numbers.
		 */
		public static final int mor_dialog_padding_vertical = 2131165393;
		public static final int mor_dialog_padding_horizontal = 2131165392;

		/**
		 * seekbar_paddingRight is written first but is 2131165437, one above seekbar_paddingLeft
		 * at 2131165436.
		 */
		public static final int mor_seekbar_paddingRight = 2131165437;
		public static final int mor_seekbar_paddingLeft = 2131165436;

		public static final int mor_selectmenu_button_height = 2131165439;
		/**
		 * TextView.setTextSize(float) reads its argument as scaled pixels, while getDimension
		 * already returns pixels. A value read from this ID therefore goes through
		 * setTextSize(TypedValue.COMPLEX_UNIT_PX, size). The one-argument form scales it a second
		 * time: 36 pixels at a scaled density of 3 would become 108. The selectmenu IDs take
		 * 2131165439 to 2131165444, with button_textSize before button_width.
		 */
		public static final int mor_selectmenu_button_textSize = 2131165440;
		public static final int mor_selectmenu_colorpicker_width = 2131165442;
		public static final int mor_selectmenu_layout_margin = 2131165443;
		public static final int mor_selectmenu_button_width = 2131165441;
		/**
		 * The taparea IDs take 2131165451 to 2131165457 in sorted order: button_area_image_size,
		 * button_margin, control_layout_height, control_layout_width, control_textsize,
		 * image_margin, layout_margin. control_textsize is a pixel value like the other textSize
		 * dimensions.
		 */
		public static final int mor_taparea_layout_margin = 2131165457;
		public static final int mor_taparea_button_margin = 2131165452;
		public static final int mor_taparea_control_layout_height = 2131165453;
		public static final int mor_taparea_control_layout_width = 2131165454;
		public static final int mor_taparea_control_textsize = 2131165455;
		public static final int mor_taparea_button_area_image_size = 2131165451;
		public static final int mor_taparea_image_margin = 2131165456;
		/**
		 * Each bar height has a _negative partner one value higher: status_bar_height 2131165449
		 * with 2131165450, and navigation_bar_height 2131165424 with 2131165425.
		 */
		public static final int mor_status_bar_height = 2131165449;
		public static final int mor_navigation_bar_height = 2131165424;
		public static final int mor_status_bar_height_negative = 2131165450;
		public static final int mor_navigation_bar_height_negative = 2131165425;
		/**
		 * The eleven fastforward IDs take every value from 2131165395 (bar_height) to 2131165405
		 * (text_left_layout_width). indicator_layout_height and indicator_layout_width, at
		 * 2131165399 and 2131165400, sit between indicator_height and indicator_width, because
		 * layout sorts before width.
		 */
		public static final int mor_fastforward_indicator_height = 2131165398;
		public static final int mor_fastforward_indicator_width = 2131165401;

		public static final int mor_fastforward_bar_height = 2131165395;
		public static final int mor_fastforward_stroke_width = 2131165402;
		public static final int mor_fastforward_indicator_arrow_size = 2131165397;
		public static final int mor_fastforward_indicator_arrow_margin = 2131165396;
		public static final int mor_fastforward_indicator_layout_width = 2131165400;
		public static final int mor_fastforward_indicator_layout_height = 2131165399;
		public static final int mor_fastforward_text_divider_width = 2131165404;
		public static final int mor_fastforward_text_divider_margin = 2131165403;
		public static final int mor_fastforward_text_left_layout_width = 2131165405;

		/**
		 * The five menu_slider dimensions take 2131165418 to 2131165422 in this order:
		 * function_button_height, usage_height, usage_image_margin, usage_margin,
		 * usage_text_margin.
		 */
		public static final int mor_menu_slider_function_button_height = 2131165418;
		public static final int mor_menu_slider_usage_height = 2131165419;
		public static final int mor_menu_slider_usage_margin = 2131165421;
		public static final int mor_menu_slider_usage_text_margin = 2131165422;
		public static final int mor_menu_slider_usage_image_margin = 2131165420;

		/**
		 * The search dimensions take 2131165428 to 2131165435 in this order: clear_button_height,
		 * clear_button_layout_width, clear_button_margin, clear_button_width, edittext_margin,
		 * edittext_textsize, list_toggle_button_width, list_width. clear_button_layout_width,
		 * written further down, fills 2131165429.
		 */
		public static final int mor_search_edittext_margin = 2131165432;
		public static final int mor_search_clear_button_height = 2131165428;
		public static final int mor_search_clear_button_width = 2131165431;
		public static final int mor_search_clear_button_margin = 2131165430;

		/**
		 * mor_menu_history_button_padding, at 2131165411, opens the mor_menu_ dimensions, and
		 * mor_menu_top_message_height at 2131165423 closes them. The quick_access padding is
		 * 2131165417, directly below the slider entries.
		 */
		public static final int mor_menu_history_button_padding = 2131165411;
		public static final int mor_menu_quick_access_layout_padding = 2131165417;
		public static final int mor_menu_label_padding = 2131165412;
		public static final int mor_menu_top_message_height = 2131165423;
		public static final int mor_search_clear_button_layout_width = 2131165429;

		/**
		 * mor_list_item_height is 2131165410, between mor_index_tab_height (2131165409) and
		 * mor_menu_history_button_padding (2131165411).
		 */
		public static final int mor_list_item_height = 2131165410;

		//マーカー
		public static final int mor_userdata_marker_round = 2131165462;

		/**
		 * Together with mor_userdata_marker_round (2131165462) above, the userdata IDs fill
		 * 2131165458 to 2131165470. The order is the three bookmark_icon entries,
		 * margin_between_position_and_preview at 2131165461, the marker entry, then eight memo
		 * entries from background_round at 2131165463 to shadow_radius at 2131165470.
		 */
		public static final int mor_userdata_memo_shadow_offset_x = 2131165468;
		public static final int mor_userdata_memo_shadow_offset_y = 2131165469;
		public static final int mor_userdata_memo_shadow_radius = 2131165470;
		public static final int mor_userdata_memo_background_round = 2131165463;
		public static final int mor_userdata_memo_label_background_round = 2131165465;
		public static final int mor_userdata_memo_margin = 2131165467;
		public static final int mor_userdata_memo_label_padding = 2131165466;
		public static final int mor_userdata_memo_icon_padding = 2131165464;

        /**
         * The bookmark icon IDs are written size, top_margin, right_margin but numbered
         * right_margin 2131165458, size 2131165459, top_margin 2131165460.
         */
        public static final int mor_userdata_bookmark_icon_size = 2131165459;
        public static final int mor_userdata_bookmark_icon_top_margin = 2131165460;
        public static final int mor_userdata_bookmark_icon_right_margin = 2131165458;

		public static final int mor_userdata_margin_between_position_and_preview = 2131165461;

		/**
		 * mor_audio_menu_toggle_layout_height holds 2131165378, the lowest value in this class;
		 * mor_window_padding_side, at 2131165471, holds the highest.
		 */
		public static final int mor_audio_menu_toggle_layout_height = 2131165378;

        /**
         * mor_search_edittext_textsize (2131165433) is read in pixels, so it goes to setTextSize
         * with TypedValue.COMPLEX_UNIT_PX, just like the selectmenu text size.
         */
        public static final int mor_search_edittext_textsize = 2131165433;

		/**
		 * The four mor_common dimensions take 2131165381 to 2131165384 in sorted order:
		 * image_button_height, image_button_width, shadow_length, toolbar_height. shadow_length is
		 * written first but is the third value.
		 */
		public static final int mor_common_shadow_length = 2131165383;
        public static final int mor_common_image_button_width = 2131165382;
        public static final int mor_common_image_button_height = 2131165381;
        public static final int mor_common_toolbar_height = 2131165384;
	}
	
	//-----------------------------------------------
	// DrawableId
	//-----------------------------------------------
	public static final class DrawableId {
		/**
		 * Drawable IDs go to Context.getDrawable or Resources.getDrawable. Drawables loaded from
		 * one ID can share internal state, so a drawable whose tint or alpha is about to change
		 * must be mutate()d first, or the change can show wherever that ID is drawn. The 127
		 * fields of this class cover every value from 2131230934 to 2131231060 once.
		 */
		public static final int mor_btn_audio_play = 2131230946;
		public static final int mor_btn_audio_stop = 2131230947;
		/**
		 * The btn_audio IDs are interdict 2131230945, play 2131230946 and stop 2131230947. The
		 * video pair is interdict 2131230951 and play 2131230952, and the three btn_roundrect IDs
		 * at 2131230948 to 2131230950 sit between the two groups.
		 */
		public static final int mor_btn_audio_interdict = 2131230945;
		public static final int mor_btn_video_play = 2131230952;
		public static final int mor_btn_video_interdict = 2131230951;
		/**
		 * The shadow family takes 2131231038 to 2131231042 in this order: mor_shadow,
		 * shadow_bottom, shadow_bottom_inverse, shadow_top, shadow_white.
		 */
		public static final int mor_shadow = 2131231038;
		/**
		 * mor_icon is 2131231013. It sorts between mor_ic_text (2131231012) and
		 * mor_image_caption_indicator (2131231014) because ic_ sorts before ico.
		 */
		public static final int mor_icon = 2131231013;
		public static final int mor_search_hint = 2131231037;
		public static final int mor_oval_red = 2131231026;
	
		public static final int mor_memo_indicator = 2131231024;

		public static final int mor_shadow_bottom = 2131231039;
		/**
		 * The splash drawables take 2131231044 to 2131231047 in the order splash_m, splash_mb,
		 * splash_mw, splash_p. splash_p is written beside splash_m but numbered after the mb and
		 * mw entries written much further down.
		 */
		public static final int mor_splash_m = 2131231044;
		public static final int mor_splash_p = 2131231047;
		/**
		 * mor_mcbvimgmark2 is 2131231023, one above mor_mcbvimgmark at 2131231022. The three
		 * mcbvbg entries take 2131231019 to 2131231021.
		 */
		public static final int mor_mcbvimgmark2 = 2131231023;

		public static final int mor_shadow_bottom_inverse = 2131231040;
		/**
		 * mor_font_bold (2131230953) sorts before mor_font_normal (2131230954), the reverse of the
		 * written order.
		 */
		public static final int mor_font_normal = 2131230954;
		public static final int mor_font_bold = 2131230953;


		/**
		 * The three tap_area images are next 2131231053, none 2131231054 and previous 2131231055.
		 * The four tap_area_arrow IDs take 2131231048 to 2131231051, and tap_area_help_image holds
		 * 2131231052.
		 */
		public static final int mor_tap_area_previous = 2131231055;
		public static final int mor_tap_area_next = 2131231053;
		public static final int mor_tap_area_none = 2131231054;

		public static final int mor_mcbvbg1 = 2131231019;
		public static final int mor_mcbvbg2 = 2131231020;
		public static final int mor_mcbvbg3 = 2131231021;

		/**
		 * img_link_b is 2131231015 and img_link_w 2131231016, so the w entry written first has the
		 * higher value.
		 */
		public static final int mor_img_link_w = 2131231016;
		public static final int mor_img_link_b = 2131231015;
		/**
		 * mor_pageselector is 2131231027, with its left2right and right2left forms at 2131231028
		 * and 2131231029.
		 */
		public static final int mor_pageselector = 2131231027;

        /**
         * The roundrect drawables take 2131231032 to 2131231036 in sorted order: accent_color,
         * black, popup, popup_light, white. mor_btn_roundrect with its default and pressed entries
         * is a separate group at 2131230948 to 2131230950.
         */
        public static final int mor_roundrect_white = 2131231036;
		public static final int mor_roundrect_black = 2131231033;
		public static final int mor_mcbvimgmark = 2131231022;

        /**
         * The arrows are numbered left_black 2131231048, left_white 2131231049, right_black
         * 2131231050, right_white 2131231051. The numbers sort by side first and colour second,
         * while the lines are written by colour first.
         */
        public static final int mor_tap_area_arrow_left_black = 2131231048;
        public static final int mor_tap_area_arrow_right_black = 2131231050;
        public static final int mor_tap_area_arrow_left_white = 2131231049;
        public static final int mor_tap_area_arrow_right_white = 2131231051;

        public static final int mor_shadow_white = 2131231042;
        public static final int mor_btn_roundrect = 2131230948;
        public static final int mor_btn_roundrect_default = 2131230949;
        public static final int mor_btn_roundrect_pressed = 2131230950;

        /**
         * mor_audio_menu holds 2131230934, the lowest value in this class. The tab_background
         * variants take 2131230936 to 2131230940, with the plain one first, then clickable,
         * clickable_light, light and pressed.
         */
        public static final int mor_audio_menu = 2131230934;
        public static final int mor_audio_menu_light = 2131230935;
        public static final int mor_audio_menu_tab_background = 2131230936;
        public static final int mor_audio_menu_tab_background_clickable = 2131230937;
        public static final int mor_audio_menu_tab_background_clickable_light = 2131230938;
        public static final int mor_audio_menu_tab_background_light = 2131230939;
        public static final int mor_audio_menu_tab_background_pressed = 2131230940;
        public static final int mor_audiobook_menu = 2131230941;
        public static final int mor_audiobook_menu_light = 2131230942;
        public static final int mor_background_audio_menu_tab_collapse = 2131230943;
        public static final int mor_background_slider_function = 2131230944;
        /**
         * Many mor_ic_ icons come as a plain and a _light pair one value apart, for example
         * mor_ic_close 2131230964 and mor_ic_close_light 2131230965. mor_ic_bookmark_light
         * (2131230962) is two above mor_ic_bookmark because mor_ic_bookmark_fill takes 2131230961.
         * The mor_ic_ entries fill 2131230955 to 2131231012.
         */
        public static final int mor_ic_about = 2131230955;
        public static final int mor_ic_arrow_back = 2131230956;
        public static final int mor_ic_arrow_back_light = 2131230957;
        public static final int mor_ic_audio_menu_collapse_light = 2131230958;
        public static final int mor_ic_audio_menu_expand_light = 2131230959;
        public static final int mor_ic_bookmark = 2131230960;
        public static final int mor_ic_bookmark_fill = 2131230961;
        public static final int mor_ic_bookmark_light = 2131230962;
        public static final int mor_ic_camera = 2131230963;
        public static final int mor_ic_close = 2131230964;
        public static final int mor_ic_close_light = 2131230965;
        public static final int mor_ic_delete = 2131230966;
        public static final int mor_ic_delete_light = 2131230967;
        public static final int mor_ic_edit = 2131230968;
        public static final int mor_ic_edit_light = 2131230969;
        public static final int mor_ic_expand_less = 2131230970;
        public static final int mor_ic_expand_less_light = 2131230971;
        public static final int mor_ic_expand_more = 2131230972;
        public static final int mor_ic_expand_more_light = 2131230973;
        public static final int mor_ic_file_download = 2131230974;
        public static final int mor_ic_file_download_light = 2131230975;
        public static final int mor_ic_fullscreen = 2131230976;
        public static final int mor_ic_fullscreen_exit = 2131230977;
        public static final int mor_ic_help = 2131230978;
        public static final int mor_ic_invert = 2131230979;
        public static final int mor_ic_list = 2131230980;
        public static final int mor_ic_list_light = 2131230981;
        public static final int mor_ic_menu = 2131230982;
        public static final int mor_ic_menu_light = 2131230983;
        public static final int mor_ic_navigate_next = 2131230984;
        public static final int mor_ic_navigate_next_light = 2131230985;
        public static final int mor_ic_navigate_previous = 2131230986;
        public static final int mor_ic_navigate_previous_light = 2131230987;
        public static final int mor_ic_pause = 2131230988;
        public static final int mor_ic_pause_light = 2131230989;
        public static final int mor_ic_play_arrow = 2131230990;
        public static final int mor_ic_play_arrow_light = 2131230991;
        public static final int mor_ic_replay_3_light = 2131230992;
        public static final int mor_ic_screen_rotation = 2131230993;
        public static final int mor_ic_search = 2131230994;
        public static final int mor_ic_search_return = 2131230995;
        public static final int mor_ic_search_return_light = 2131230996;
        /**
         * The seven select icon pairs take 2131230997 to 2131231010: audiobook, bookmark, marker,
         * memo, search, search_web, share. search_web (2131231007) follows search_light
         * (2131231006) because l sorts before w.
         */
        public static final int mor_ic_select_audiobook = 2131230997;
        public static final int mor_ic_select_audiobook_light = 2131230998;
        public static final int mor_ic_select_bookmark = 2131230999;
        public static final int mor_ic_select_bookmark_light = 2131231000;
        public static final int mor_ic_select_marker = 2131231001;
        public static final int mor_ic_select_marker_light = 2131231002;
        public static final int mor_ic_select_memo = 2131231003;
        public static final int mor_ic_select_memo_light = 2131231004;
        public static final int mor_ic_select_search = 2131231005;
        public static final int mor_ic_select_search_light = 2131231006;
        public static final int mor_ic_select_search_web = 2131231007;
        public static final int mor_ic_select_search_web_light = 2131231008;
        public static final int mor_ic_select_share = 2131231009;
        public static final int mor_ic_select_share_light = 2131231010;
        public static final int mor_ic_stop_light = 2131231011;
        public static final int mor_ic_text = 2131231012;
        public static final int mor_image_caption_indicator = 2131231014;
        public static final int mor_left_drawer_background = 2131231017;
        public static final int mor_left_drawer_background_light = 2131231018;
        public static final int mor_ng = 2131231025;
        public static final int mor_pageselector_left2right = 2131231028;
        public static final int mor_pageselector_right2left = 2131231029;
        public static final int mor_right_drawer_background = 2131231030;
        public static final int mor_right_drawer_background_light = 2131231031;
        public static final int mor_roundrect_accent_color = 2131231032;
        public static final int mor_roundrect_popup = 2131231034;
        public static final int mor_roundrect_popup_light = 2131231035;
        public static final int mor_shadow_top = 2131231041;
        public static final int mor_slider_usage_arrow = 2131231043;
        public static final int mor_splash_mb = 2131231045;
        public static final int mor_splash_mw = 2131231046;
        public static final int mor_tap_area_help_image = 2131231052;
        /**
         * The text_color entries sit in this class at 2131231056 to 2131231060, the top of the
         * drawable range. None of them appears in ColorId, whose values start at 2131099794.
         */
        public static final int mor_text_color_btn_roundrect = 2131231056;
        public static final int mor_text_color_search_result_list_index = 2131231057;
        public static final int mor_text_color_slider_function = 2131231058;
        public static final int mor_text_color_slider_function_light = 2131231059;
        public static final int mor_text_color_white_clickable = 2131231060;
	}

	public static final class LayoutId {
		/**
		 * Layout IDs go to LayoutInflater.inflate or Activity.setContentView. Inflating with a
		 * null parent leaves the root's layout_ attributes unapplied, so a root whose size matters
		 * is inflated against its parent with attachToRoot false when it is added later. The 45
		 * fields of this class cover every value from 2131492992 to 2131493036 once.
		 */
		public static final int mor_book_info = 2131492994;
		public static final int mor_help = 2131493010;
		/**
		 * mor_config_divider is 2131493000. It comes after mor_config (2131492997) and the two
		 * config_display_font_download layouts (2131492998, 2131492999), because display sorts
		 * before divider. The config_item layouts follow at 2131493001 to 2131493005.
		 */
		public static final int mor_config_divider = 2131493000;
		public static final int mor_config = 2131492997;
		public static final int mor_config_item_separator = 2131493004;

		/**
		 * LayoutId.mor_fast_forward (2131493008) shares its name with StringId.mor_fast_forward
		 * (2131755431), but the two numbers are unrelated. An inflater given the string number
		 * does not get this layout.
		 */
		public static final int mor_fast_forward = 2131493008;

		public static final int mor_viewer_info = 2131493034;

		public static final int mor_license = 2131493018;

		/**
		 * mor_bookmark_dialog is 2131492995 and mor_checkbox_dialog 2131492996, directly after
		 * mor_book_info at 2131492994.
		 */
		public static final int mor_bookmark_dialog = 2131492995;
		public static final int mor_checkbox_dialog = 2131492996;

		public static final int mor_index_list = 2131493012;
		public static final int mor_content_list = 2131493006;

		public static final int mor_progress = 2131493028;

		/**
		 * The memo layouts take 2131493021 to 2131493023 in sorted order: memo_dialog,
		 * memo_dialog_title, memo_edit_dialog. mor_marker_menu sits just below them at 2131493020.
		 */
		public static final int mor_memo_dialog_title = 2131493022;
		public static final int mor_memo_edit_dialog = 2131493023;
		public static final int mor_memo_dialog = 2131493021;
		public static final int mor_marker_menu = 2131493020;
		public static final int mor_zoom_panel = 2131493036;

		/**
		 * mor_search is 2131493029 and mor_search_result_list_item 2131493030, so mor_select_menu,
		 * written first, follows both at 2131493031. mor_menu is 2131493024, with its
		 * position_popup and slider_function layouts at 2131493025 and 2131493026.
		 */
		public static final int mor_select_menu = 2131493031;
		public static final int mor_search = 2131493029;
		public static final int mor_search_result_list_item = 2131493030;
		public static final int mor_menu = 2131493024;

		public static final int mor_tap_area = 2131493032;
		public static final int mor_menu_position_popup = 2131493025;
		public static final int mor_menu_slider_function = 2131493026;
		public static final int mor_content_list_item = 2131493007;
		/**
		 * The config_item layouts are checkbox 2131493001, radiobutton 2131493002, seekbar
		 * 2131493003, separator 2131493004 and textview 2131493005. ViewId also has
		 * mor_config_item_checkbox, seekbar and textview, at 2131296537, 2131296543 and
		 * 2131296544, so the class decides whether a number names a layout or a view.
		 */
		public static final int mor_config_item_checkbox = 2131493001;
		public static final int mor_config_item_radiobutton = 2131493002;
		public static final int mor_config_item_seekbar = 2131493003;
		public static final int mor_config_item_textview = 2131493005;


		/**
		 * mor_audio_menu (2131492992) and mor_audiobook_menu (2131492993) are the two lowest
		 * layout values. The index_list_item layouts take 2131493013 to 2131493016 as bookmark,
		 * marker, memo, toc. mor_index_list_tab follows at 2131493017, after mor_index_list at
		 * 2131493012.
		 */
		public static final int mor_audio_menu = 2131492992;
		public static final int mor_index_list_tab = 2131493017;
		public static final int mor_index_list_item_toc = 2131493016;
		public static final int mor_index_list_item_bookmark = 2131493013;
		public static final int mor_index_list_item_memo = 2131493015;
		public static final int mor_index_list_item_marker = 2131493014;

		public static final int mor_image_caption = 2131493011;

		public static final int mor_audiobook_menu = 2131492993;
		public static final int mor_config_display_font_download = 2131492998;
		public static final int mor_config_display_font_download_item = 2131492999;
		/**
		 * mor_floatwindow is 2131493009 and mor_main 2131493019. mor_pinch_font_size, at
		 * 2131493027, sits between mor_menu_slider_function (2131493026) and mor_progress
		 * (2131493028).
		 */
		public static final int mor_floatwindow = 2131493009;
		public static final int mor_main = 2131493019;
		public static final int mor_pinch_font_size = 2131493027;
		public static final int mor_video_controller = 2131493033;
		/**
		 * mor_web_layout holds 2131493035, one below mor_zoom_panel's 2131493036, which is the
		 * highest layout value. ViewId.mor_web_layout is a different number, 2131296769.
		 */
		public static final int mor_web_layout = 2131493035;
	}

	//-----------------------------------------------
	// ViewId
	//-----------------------------------------------
	public static final class ViewId {

		/**
		 * View IDs are matched with findViewById, which searches the view it is called on and that
		 * view's descendants and returns null when none carries the ID. A lookup against the wrong
		 * or not yet inflated layout therefore yields null, not an exception. Every field in this
		 * file is a constant variable, so it can be a case label in a switch on View.getId(). A
		 * class that reads a field keeps its own copy of the number, so changing a value here
		 * means rebuilding every class that uses it.
		 */
		public static final int mor_main_float_window_layer = 2131296622;

		/**
		 * Digits sort before the underscore, so the textview IDs run textview 2131296544,
		 * textview1 2131296545 and textview2 2131296546, then textview_max 2131296547,
		 * textview_min 2131296548 and textview_value 2131296549. The written order, textview1,
		 * min, max, value, is not the numeric one.
		 */
		public static final int mor_config_item_textview1 = 2131296545;
		public static final int mor_config_item_textview_min = 2131296548;
		public static final int mor_config_item_textview_max = 2131296547;
		public static final int mor_config_item_textview_value = 2131296549;
		public static final int mor_config_item_imageview = 2131296538;
		public static final int mor_config_item_seekbar = 2131296543;
		public static final int mor_config_item_radiogroup = 2131296542;
		/**
		 * radiobutton1 and radiobutton2 are 2131296540 and 2131296541. radiogroup comes after them
		 * at 2131296542 because the b of radiobutton sorts before the g of radiogroup.
		 */
		public static final int mor_config_item_radiobutton1 = 2131296540;
		public static final int mor_config_item_radiobutton2 = 2131296541;
		public static final int mor_config_item_checkbox = 2131296537;


		/**
		 * mor_config_default (2131296535) and mor_config_font_download_layout (2131296536) sit
		 * just below the config_item views, which take 2131296537 (checkbox) to 2131296549
		 * (textview_value). navigation_next, at 2131296539, falls between imageview and
		 * radiobutton1.
		 */
		public static final int mor_config_default = 2131296535;
		public static final int mor_config_item_navigation_next = 2131296539;
		/**
		 * The fast_forward views take 2131296560 to 2131296568, from bar to text_layout. The two
		 * fastforward views, spelled without the middle underscore, follow at 2131296569 and
		 * 2131296570, because an underscore sorts before the letter f.
		 */
		public static final int mor_fast_forward_headline = 2131296561;
		public static final int mor_fast_forward_page = 2131296566;
		public static final int mor_fast_forward_percent = 2131296567;
		public static final int mor_fast_forward_indicator_text = 2131296564;
		public static final int mor_fast_forward_indicator = 2131296562;
		public static final int mor_fast_forward_bar = 2131296560;
		public static final int mor_fast_forward_layout = 2131296565;
		public static final int mor_fast_forward_indicator_layout = 2131296563;
		public static final int mor_fast_forward_text_layout = 2131296568;
		public static final int mor_fastforward_text_left_layout = 2131296570;
		public static final int mor_fastforward_text_divider = 2131296569;

		/**
		 * mor_image_index is 2131296594. It comes after the five image_caption views at 2131296589
		 * to 2131296593 because caption sorts before index.
		 */
		public static final int mor_image_index = 2131296594;

		/**
		 * The contents_item views take 2131296557 to 2131296559 in sorted order: label, now,
		 * position. They follow every mor_content_ view, such as mor_content_list at 2131296555,
		 * because an underscore sorts before the s of contents.
		 */
		public static final int mor_contents_item_position = 2131296559;
		public static final int mor_contents_item_label = 2131296557;
		public static final int mor_contents_item_now = 2131296558;

		public static final int mor_content_list = 2131296555;

		/**
		 * ViewId.mor_tap_area_back (2131296742) names a view, while StringId.mor_tap_area_back
		 * (2131755516) names text, so each lookup needs the number from its own class.
		 */
		public static final int mor_tap_area_back = 2131296742;

        /**
         * text (2131297097) and list (2131296502) have no mor_ prefix and lie outside the mor_
         * view range, which runs from mor_audio_menu_layout at 2131296511 to
         * mor_zoom_panel_top_shadow at 2131296779. A layout has to give its view exactly one of
         * these names for findViewById to match it.
         */
        public static final int text = 2131297097;
		public static final int list = 2131296502;

        /**
         * mor_color_picker is 2131296527. It sits between the checkbox_dialog views (2131296525,
         * 2131296526) and mor_config_bar_back (2131296528).
         */
        public static final int mor_color_picker = 2131296527;

        /**
         * mor_audio_menu_layout holds 2131296511, the lowest mor_ view value. The five audio and
         * audiobook menu buttons follow at 2131296518 to 2131296522, with pause before stop in
         * each menu and three_rewind after the audio stop button.
         */
        public static final int mor_audio_menu_layout = 2131296511;
        public static final int mor_bookmark_dialog_delete = 2131296512;
        public static final int mor_bookmark_dialog_label = 2131296513;
        public static final int mor_bookmark_item_position = 2131296514;
        public static final int mor_bookmark_item_text = 2131296515;
        public static final int mor_bookmark_item_title = 2131296516;
        public static final int mor_bottom_search_panel = 2131296517;
        public static final int mor_btn_audio_menu_pause = 2131296518;
        public static final int mor_btn_audio_menu_stop = 2131296519;
        public static final int mor_btn_audio_menu_three_rewind = 2131296520;
        public static final int mor_btn_audiobook_menu_pause = 2131296521;
        public static final int mor_btn_audiobook_menu_stop = 2131296522;
        public static final int mor_btn_transition_left = 2131296523;
        public static final int mor_btn_transition_right = 2131296524;
        public static final int mor_checkbox_dialog_check = 2131296525;
        public static final int mor_checkbox_dialog_text = 2131296526;
        /**
         * The config_bar and config_content views take 2131296528 to 2131296534 in this order:
         * bar_back, bar_icon, bar_layout, bar_text, content_body, content_footer, content_layout.
         */
        public static final int mor_config_bar_back = 2131296528;
        public static final int mor_config_bar_icon = 2131296529;
        public static final int mor_config_bar_layout = 2131296530;
        public static final int mor_config_bar_text = 2131296531;
        public static final int mor_config_content_body = 2131296532;
        public static final int mor_config_content_footer = 2131296533;
        public static final int mor_config_content_layout = 2131296534;
        public static final int mor_config_font_download_layout = 2131296536;
        public static final int mor_config_item_textview = 2131296544;
        public static final int mor_config_item_textview2 = 2131296546;
        public static final int mor_content_cover = 2131296550;
        public static final int mor_content_item_cover = 2131296551;
        public static final int mor_content_item_description = 2131296552;
        public static final int mor_content_item_name = 2131296553;
        public static final int mor_content_item_size = 2131296554;
        public static final int mor_content_name = 2131296556;
        /**
         * The floatwindow views take 2131296572 to 2131296576 as close, content, layout, title,
         * title_layout. They come just after mor_float_video_layout (2131296571), because the
         * underscore after float sorts before the w of floatwindow.
         */
        public static final int mor_float_video_layout = 2131296571;
        public static final int mor_floatwindow_close = 2131296572;
        public static final int mor_floatwindow_content = 2131296573;
        public static final int mor_floatwindow_layout = 2131296574;
        public static final int mor_floatwindow_title = 2131296575;
        public static final int mor_floatwindow_title_layout = 2131296576;
        /**
         * The eleven font_item views take every value from 2131296577 (button_layout) to
         * 2131296587 (status). delete_cancel (2131296580) follows delete (2131296579), and
         * name_layout (2131296584) follows name (2131296583).
         */
        public static final int mor_font_item_button_layout = 2131296577;
        public static final int mor_font_item_cancel = 2131296578;
        public static final int mor_font_item_delete = 2131296579;
        public static final int mor_font_item_delete_cancel = 2131296580;
        public static final int mor_font_item_download = 2131296581;
        public static final int mor_font_item_icon = 2131296582;
        public static final int mor_font_item_name = 2131296583;
        public static final int mor_font_item_name_layout = 2131296584;
        public static final int mor_font_item_progress = 2131296585;
        public static final int mor_font_item_size = 2131296586;
        public static final int mor_font_item_status = 2131296587;
        public static final int mor_help_webview = 2131296588;
        public static final int mor_image_caption = 2131296589;
        public static final int mor_image_caption_image = 2131296590;
        public static final int mor_image_caption_indicator = 2131296591;
        public static final int mor_image_caption_label = 2131296592;
        public static final int mor_image_caption_scroll = 2131296593;
        /**
         * The info views take 2131296595 to 2131296609, from about_viewer to viewer_version. Each
         * of the three label views sits one value above its partner, for example info_author at
         * 2131296596 and info_author_label at 2131296597.
         */
        public static final int mor_info_about_viewer = 2131296595;
        public static final int mor_info_author = 2131296596;
        public static final int mor_info_author_label = 2131296597;
        public static final int mor_info_colophon = 2131296598;
        public static final int mor_info_copyright = 2131296599;
        public static final int mor_info_cover = 2131296600;
        public static final int mor_info_license = 2131296601;
        public static final int mor_info_publisher = 2131296602;
        public static final int mor_info_publisher_label = 2131296603;
        public static final int mor_info_root = 2131296604;
        public static final int mor_info_system_version = 2131296605;
        public static final int mor_info_title = 2131296606;
        public static final int mor_info_title_label = 2131296607;
        public static final int mor_info_user_id = 2131296608;
        public static final int mor_info_viewer_version = 2131296609;
        /**
         * The collapse, expand and expand_toggle layouts come as an audio set and an audiobook
         * set. The audio set, which adds position and rate, takes 2131296610 to 2131296614. The
         * audiobook set, which adds rate only, takes 2131296615 to 2131296618.
         */
        public static final int mor_layout_audio_menu_collapse = 2131296610;
        public static final int mor_layout_audio_menu_expand = 2131296611;
        public static final int mor_layout_audio_menu_expand_toggle = 2131296612;
        public static final int mor_layout_audio_menu_position = 2131296613;
        public static final int mor_layout_audio_menu_rate = 2131296614;
        public static final int mor_layout_audiobook_menu_collapse = 2131296615;
        public static final int mor_layout_audiobook_menu_expand = 2131296616;
        public static final int mor_layout_audiobook_menu_expand_toggle = 2131296617;
        public static final int mor_layout_audiobook_menu_rate = 2131296618;
        /**
         * The two license views and mor_license_rootview take 2131296619 to 2131296621.
         */
        public static final int mor_license_freetype = 2131296619;
        public static final int mor_license_hts = 2131296620;
        public static final int mor_license_rootview = 2131296621;
        public static final int mor_marker_item_color = 2131296623;
        public static final int mor_marker_item_position = 2131296624;
        public static final int mor_marker_item_text = 2131296625;
        public static final int mor_marker_menu_delete = 2131296626;
        public static final int mor_marker_menu_title = 2131296627;
        public static final int mor_memo_dialog_comment = 2131296628;
        public static final int mor_memo_dialog_label = 2131296629;
        public static final int mor_memo_dialog_percentage = 2131296630;
        public static final int mor_memo_dialog_text = 2131296631;
        public static final int mor_memo_dialog_title_delete = 2131296632;
        public static final int mor_memo_dialog_title_edit = 2131296633;
        public static final int mor_memo_item_content = 2131296634;
        public static final int mor_memo_item_position = 2131296635;
        public static final int mor_memo_item_text = 2131296636;
        public static final int mor_memo_item_title = 2131296637;
        /**
         * mor_menu (2131296638) opens the mor_menu_ views, which run to mor_menu_top_layout at
         * 2131296668. The slider views take 2131296652 to 2131296667 within that run.
         */
        public static final int mor_menu = 2131296638;
        public static final int mor_menu_add_bookmark_btn = 2131296639;
        public static final int mor_menu_bottom_layout = 2131296640;
        public static final int mor_menu_download_font_layout = 2131296641;
        public static final int mor_menu_download_font_text = 2131296642;
        public static final int mor_menu_history_back_btn = 2131296643;
        public static final int mor_menu_history_forward_btn = 2131296644;
        public static final int mor_menu_home_btn = 2131296645;
        public static final int mor_menu_layout = 2131296646;
        public static final int mor_menu_list = 2131296647;
        public static final int mor_menu_page_selector = 2131296648;
        public static final int mor_menu_position_mark = 2131296649;
        public static final int mor_menu_position_text = 2131296650;
        public static final int mor_menu_show_index_btn = 2131296651;
        public static final int mor_menu_slider_bookmark = 2131296652;
        public static final int mor_menu_slider_cancel = 2131296653;
        public static final int mor_menu_slider_function_layout = 2131296654;
        public static final int mor_menu_slider_marker = 2131296655;
        public static final int mor_menu_slider_memo = 2131296656;
        /**
         * The eight quick_access views take 2131296657 to 2131296664 in this order: label_text,
         * layout, position_label, position_line, position_mark, position_text, preview_text,
         * title_text.
         */
        public static final int mor_menu_slider_quick_access_label_text = 2131296657;
        public static final int mor_menu_slider_quick_access_layout = 2131296658;
        public static final int mor_menu_slider_quick_access_position_label = 2131296659;
        public static final int mor_menu_slider_quick_access_position_line = 2131296660;
        public static final int mor_menu_slider_quick_access_position_mark = 2131296661;
        public static final int mor_menu_slider_quick_access_position_text = 2131296662;
        public static final int mor_menu_slider_quick_access_preview_text = 2131296663;
        public static final int mor_menu_slider_quick_access_title_text = 2131296664;
        public static final int mor_menu_slider_toc = 2131296665;
        public static final int mor_menu_slider_usage = 2131296666;
        public static final int mor_menu_slider_usage_text = 2131296667;
        public static final int mor_menu_top_layout = 2131296668;
        public static final int mor_popup_layout = 2131296669;
        public static final int mor_powered_by = 2131296670;
        public static final int mor_processing_progress = 2131296671;
        public static final int mor_root_layout = 2131296672;
        /**
         * The mor_search_ views run from mor_search at 2131296673 to mor_search_word at
         * 2131296698. The result_list_item views fill 2131296685 to 2131296692, with
         * separator_selected one above separator.
         */
        public static final int mor_search = 2131296673;
        public static final int mor_search_clear = 2131296674;
        public static final int mor_search_current_position = 2131296675;
        public static final int mor_search_distribution = 2131296676;
        public static final int mor_search_headline = 2131296677;
        public static final int mor_search_hit_count = 2131296678;
        public static final int mor_search_left = 2131296679;
        public static final int mor_search_position_line = 2131296680;
        public static final int mor_search_preview = 2131296681;
        public static final int mor_search_progress_layout = 2131296682;
        public static final int mor_search_result_list = 2131296683;
        public static final int mor_search_result_list_hide_layout = 2131296684;
        public static final int mor_search_result_list_item_dot = 2131296685;
        public static final int mor_search_result_list_item_headline = 2131296686;
        public static final int mor_search_result_list_item_index = 2131296687;
        public static final int mor_search_result_list_item_left_layout = 2131296688;
        public static final int mor_search_result_list_item_position = 2131296689;
        public static final int mor_search_result_list_item_preview = 2131296690;
        public static final int mor_search_result_list_item_separator = 2131296691;
        public static final int mor_search_result_list_item_separator_selected = 2131296692;
        public static final int mor_search_result_list_layout = 2131296693;
        public static final int mor_search_result_list_show = 2131296694;
        public static final int mor_search_result_list_show_layout = 2131296695;
        public static final int mor_search_return = 2131296696;
        public static final int mor_search_right = 2131296697;
        public static final int mor_search_word = 2131296698;
        /**
         * The three seekbars are audio_menu_position 2131296699, audio_menu_rate 2131296700 and
         * audiobook_menu_rate 2131296701. The text_audio_menu and text_audiobook_menu views take
         * 2131296748 to 2131296756.
         */
        public static final int mor_seekbar_audio_menu_position = 2131296699;
        public static final int mor_seekbar_audio_menu_rate = 2131296700;
        public static final int mor_seekbar_audiobook_menu_rate = 2131296701;
        /**
         * Apart from audiobook, each select_menu item's _layout view is one value above the item
         * itself, for example bookmark 2131296706 and bookmark_layout 2131296707. audiobook_layout
         * is 2131296705 because the two audiobook_here views take 2131296703 and 2131296704. The
         * marker item also has a _wrapper view at 2131296712, and the group fills 2131296702 to
         * 2131296718.
         */
        public static final int mor_select_menu_audiobook = 2131296702;
        public static final int mor_select_menu_audiobook_here = 2131296703;
        public static final int mor_select_menu_audiobook_here_layout = 2131296704;
        public static final int mor_select_menu_audiobook_layout = 2131296705;
        public static final int mor_select_menu_bookmark = 2131296706;
        public static final int mor_select_menu_bookmark_layout = 2131296707;
        public static final int mor_select_menu_honbun = 2131296708;
        public static final int mor_select_menu_honbun_layout = 2131296709;
        public static final int mor_select_menu_marker = 2131296710;
        public static final int mor_select_menu_marker_layout = 2131296711;
        public static final int mor_select_menu_marker_wrapper = 2131296712;
        public static final int mor_select_menu_memo = 2131296713;
        public static final int mor_select_menu_memo_layout = 2131296714;
        public static final int mor_select_menu_share = 2131296715;
        public static final int mor_select_menu_share_layout = 2131296716;
        public static final int mor_select_menu_web = 2131296717;
        public static final int mor_select_menu_web_layout = 2131296718;
        public static final int mor_sheet_layout = 2131296719;
        /**
         * The numbered tap_area pairs run 01 to 03 and 05 to 12, eleven in all, each with _image
         * one below _layout: 01 is 2131296720 and 2131296721, 12 is 2131296740 and 2131296741. The
         * step from 03 to 05 is one pair, so the number in a name cannot be turned into a value by
         * arithmetic; 05 starts at 2131296726.
         */
        public static final int mor_tap_area_01_image = 2131296720;
        public static final int mor_tap_area_01_layout = 2131296721;
        public static final int mor_tap_area_02_image = 2131296722;
        public static final int mor_tap_area_02_layout = 2131296723;
        public static final int mor_tap_area_03_image = 2131296724;
        public static final int mor_tap_area_03_layout = 2131296725;
        public static final int mor_tap_area_05_image = 2131296726;
        public static final int mor_tap_area_05_layout = 2131296727;
        public static final int mor_tap_area_06_image = 2131296728;
        public static final int mor_tap_area_06_layout = 2131296729;
        public static final int mor_tap_area_07_image = 2131296730;
        public static final int mor_tap_area_07_layout = 2131296731;
        public static final int mor_tap_area_08_image = 2131296732;
        public static final int mor_tap_area_08_layout = 2131296733;
        public static final int mor_tap_area_09_image = 2131296734;
        public static final int mor_tap_area_09_layout = 2131296735;
        public static final int mor_tap_area_10_image = 2131296736;
        public static final int mor_tap_area_10_layout = 2131296737;
        public static final int mor_tap_area_11_image = 2131296738;
        public static final int mor_tap_area_11_layout = 2131296739;
        public static final int mor_tap_area_12_image = 2131296740;
        public static final int mor_tap_area_12_layout = 2131296741;
        public static final int mor_tap_area_help = 2131296743;
        public static final int mor_tap_area_help_image = 2131296744;
        public static final int mor_tap_area_horizontal = 2131296745;
        public static final int mor_tap_area_initialize = 2131296746;
        public static final int mor_tap_area_vertical = 2131296747;
        /**
         * The nine text views for the audio and audiobook menus take 2131296748 to 2131296756. In
         * each menu rate_max sorts before rate_min, and both come after rate.
         */
        public static final int mor_text_audio_menu_label = 2131296748;
        public static final int mor_text_audio_menu_position = 2131296749;
        public static final int mor_text_audio_menu_rate = 2131296750;
        public static final int mor_text_audio_menu_rate_max = 2131296751;
        public static final int mor_text_audio_menu_rate_min = 2131296752;
        public static final int mor_text_audiobook_menu_label = 2131296753;
        public static final int mor_text_audiobook_menu_rate = 2131296754;
        public static final int mor_text_audiobook_menu_rate_max = 2131296755;
        public static final int mor_text_audiobook_menu_rate_min = 2131296756;
        public static final int mor_top_search_panel = 2131296757;
        /**
         * The video controller views take 2131296758 to 2131296766 in this order:
         * composite_position, current_position, fullscreen, play, seekbar, the three switch_layout
         * views, total_position. mor_video_layout follows at 2131296767.
         */
        public static final int mor_video_controller_composite_position = 2131296758;
        public static final int mor_video_controller_current_position = 2131296759;
        public static final int mor_video_controller_fullscreen = 2131296760;
        public static final int mor_video_controller_play = 2131296761;
        public static final int mor_video_controller_seekbar = 2131296762;
        public static final int mor_video_controller_switch_layout = 2131296763;
        public static final int mor_video_controller_switch_layout_long = 2131296764;
        public static final int mor_video_controller_switch_layout_short = 2131296765;
        public static final int mor_video_controller_total_position = 2131296766;
        public static final int mor_video_layout = 2131296767;
        public static final int mor_view_audio_menu_center = 2131296768;
        public static final int mor_web_layout = 2131296769;
        public static final int mor_web_layout_left = 2131296770;
        public static final int mor_web_layout_right = 2131296771;
        /**
         * The zoom views take 2131296772 to 2131296779, from mor_zoom_close to
         * mor_zoom_panel_top_shadow, which is the highest mor_ view value.
         */
        public static final int mor_zoom_close = 2131296772;
        public static final int mor_zoom_panel = 2131296773;
        public static final int mor_zoom_panel_bottom_layout = 2131296774;
        public static final int mor_zoom_panel_position_layout = 2131296775;
        public static final int mor_zoom_panel_title = 2131296776;
        public static final int mor_zoom_panel_top_content = 2131296777;
        public static final int mor_zoom_panel_top_layout = 2131296778;
        public static final int mor_zoom_panel_top_shadow = 2131296779;
    }

	//-----------------------------------------------
	// StyleID
	//-----------------------------------------------
	public static final class StyleId {
		/**
		 * Style names use underscores where the resource XML uses dots, so Dalvozo_Theme_Light is
		 * written Dalvozo.Theme.Light there. This first one, 2131820783, is 0x7F1100EF. Values
		 * follow name order: Dalvozo_Theme is 2131820818, Dalvozo_Theme_Base 2131820819 and
		 * Dalvozo_Theme_Light 2131820825. A theme applied with setTheme affects only views
		 * inflated after the call, so it has to be set before the content view is inflated.
		 */
		public static final int Dalvozo = 2131820783;
		/**
		 * The Dalvozo_Animation styles take 2131820784 to 2131820790: the bare one, then Activity,
		 * Dialog, Dialog_Fade, DrawerDialog and its Left and Right forms. An API that expects a
		 * style resource, such as Window.setWindowAnimations, takes a value from here.
		 * AnimationUtils.loadAnimation instead needs a value from AnimId.
		 */
		public static final int Dalvozo_Animation = 2131820784;
		public static final int Dalvozo_Animation_Activity = 2131820785;
		public static final int Dalvozo_Animation_Dialog = 2131820786;
		public static final int Dalvozo_Animation_Dialog_Fade = 2131820787;
		public static final int Dalvozo_Animation_DrawerDialog = 2131820788;
		public static final int Dalvozo_Animation_DrawerDialog_Left = 2131820789;
		public static final int Dalvozo_Animation_DrawerDialog_Right = 2131820790;
		/**
		 * Dalvozo_Common, Dalvozo_Config and their children take 2131820791 to 2131820800. The
		 * four DownloadFont children follow their parent at 2131820796 to 2131820799 in the order
		 * Button, Icon, Name, Size.
		 */
		public static final int Dalvozo_Common = 2131820791;
		public static final int Dalvozo_Common_ImageButton = 2131820792;
		public static final int Dalvozo_Config = 2131820793;
		public static final int Dalvozo_Config_Divider = 2131820794;
		public static final int Dalvozo_Config_DownloadFont = 2131820795;
		public static final int Dalvozo_Config_DownloadFont_Button = 2131820796;
		public static final int Dalvozo_Config_DownloadFont_Icon = 2131820797;
		public static final int Dalvozo_Config_DownloadFont_Name = 2131820798;
		public static final int Dalvozo_Config_DownloadFont_Size = 2131820799;
		public static final int Dalvozo_Config_Item = 2131820800;
		/**
		 * Dalvozo_Index with its Item child, and Dalvozo_Menu with its three children, take
		 * 2131820801 to 2131820806.
		 */
		public static final int Dalvozo_Index = 2131820801;
		public static final int Dalvozo_Index_Item = 2131820802;
		public static final int Dalvozo_Menu = 2131820803;
		public static final int Dalvozo_Menu_PageSelector = 2131820804;
		public static final int Dalvozo_Menu_QuickAccessLabel = 2131820805;
		public static final int Dalvozo_Menu_SliderButton = 2131820806;
		/**
		 * Dalvozo_TapArea and its four children take 2131820812 to 2131820816, directly after the
		 * SelectMenu styles written further down.
		 */
		public static final int Dalvozo_TapArea = 2131820812;
		public static final int Dalvozo_TapArea_AreaImage = 2131820813;
		public static final int Dalvozo_TapArea_AreaLayout = 2131820814;
		public static final int Dalvozo_TapArea_Button = 2131820815;
		public static final int Dalvozo_TapArea_ControlLayout = 2131820816;
		/**
		 * Dalvozo_TextAppearance_ExtraSmall (2131820817) is a style ID and can go straight to
		 * TextView.setTextAppearance. AttrId.mcbookTextAppearanceExtraSmall (2130969049) is a
		 * different number that has to be resolved through the theme first.
		 */
		public static final int Dalvozo_TextAppearance_ExtraSmall = 2131820817;
		/**
		 * Dalvozo_Theme (2131820818) and Dalvozo_Theme_Light (2131820825) are the two top-level
		 * theme values. The six IDs between them, 2131820819 to 2131820824, are the Base, Dialog
		 * and DrawerDialog themes, whose names sort between Theme and Theme_Light.
		 */
		public static final int Dalvozo_Theme = 2131820818;
		public static final int Dalvozo_Theme_Light = 2131820825;
        /**
         * Written after Dalvozo_Theme_Light but numbered 2131820807 to 2131820811 by name. That
         * places them between Dalvozo_Menu_SliderButton (2131820806) and Dalvozo_TapArea
         * (2131820812).
         */
        public static final int Dalvozo_SelectMenu = 2131820807;
        public static final int Dalvozo_SelectMenu_Button = 2131820808;
        public static final int Dalvozo_SelectMenu_ColorPicker = 2131820809;
        public static final int Dalvozo_SelectMenu_Layout = 2131820810;
        public static final int Dalvozo_SelectMenu_Text = 2131820811;
		/**
		 * Dalvozo_Theme_Base_Light is 2131820820, one above Dalvozo_Theme_Base, while
		 * Dalvozo_Theme_Light is 2131820825. Code asking for a light theme has to name the exact
		 * one it needs.
		 */
		public static final int Dalvozo_Theme_Base = 2131820819;
		public static final int Dalvozo_Theme_Base_Light = 2131820820;
		/**
		 * These dialog themes can be passed as the themeResId of the Dialog(Context, int)
		 * constructor. Dalvozo_Theme_Dialog is 2131820821 and Dalvozo_Theme_Light_Dialog
		 * 2131820826.
		 */
		public static final int Dalvozo_Theme_Dialog = 2131820821;
		public static final int Dalvozo_Theme_Light_Dialog = 2131820826;
		/**
		 * Dalvozo_Theme_DrawerDialog_Right is written before the plain DrawerDialog theme but is
		 * 2131820824, above DrawerDialog at 2131820822 and DrawerDialog_Left at 2131820823.
		 */
		public static final int Dalvozo_Theme_DrawerDialog_Right = 2131820824;
		/**
		 * The light drawer themes take 2131820827 to 2131820829 in the order DrawerDialog, Left,
		 * Right. That ends at the highest value in this class and in the file.
		 */
		public static final int Dalvozo_Theme_Light_DrawerDialog = 2131820827;
		public static final int Dalvozo_Theme_Light_DrawerDialog_Left = 2131820828;
		public static final int Dalvozo_Theme_Light_DrawerDialog_Right = 2131820829;
		public static final int Dalvozo_Theme_DrawerDialog = 2131820822;
		public static final int Dalvozo_Theme_DrawerDialog_Left = 2131820823;
    }

	//-----------------------------------------------
	// ANIMATION ID DEFINE
	//-----------------------------------------------
	public static final class AnimId {
        /**
         * Animation IDs go to AnimationUtils.loadAnimation or to
         * Activity.overridePendingTransition(enterAnim, exitAnim), where 0 in place of an ID means
         * no animation for that side. The 28 fields of this class cover every value from
         * 2130771984 to 2130772011 once, and 2130771984 is the lowest value in the file.
         */
        public static final int mor_menu_slide_in_top = 2130771991;
        public static final int mor_menu_slide_out_top = 2130771993;
		/**
		 * The menu slides are numbered in_bottom 2130771990, in_top 2130771991, out_bottom
		 * 2130771992 and out_top 2130771993, while the top pair is written first.
		 */
		public static final int mor_menu_slide_in_bottom = 2130771990;
		public static final int mor_menu_slide_out_bottom = 2130771992;
        /**
         * The audio_menu slides follow the same pattern six values lower, 2130771984 to
         * 2130771987, because audio_menu sorts before fade and menu.
         */
        public static final int mor_audio_menu_slide_in_top = 2130771985;
        public static final int mor_audio_menu_slide_out_top = 2130771987;
		public static final int mor_audio_menu_slide_in_bottom = 2130771984;
		public static final int mor_audio_menu_slide_out_bottom = 2130771986;

		public static final int mor_show_splash_m = 2130771996;
		public static final int mor_show_splash_p = 2130771997;
		/**
		 * mor_fade_in is 2130771988 and mor_fade_out 2130771989, between the audio_menu slides and
		 * the menu slides.
		 */
		public static final int mor_fade_in = 2130771988;
		public static final int mor_fade_out = 2130771989;
        /**
         * mor_popup_enter and mor_popup_exit are 2130771994 and 2130771995.
         * PopupWindow.setAnimationStyle takes a style resource, not an animation resource, so
         * these two belong with calls such as loadAnimation rather than that setter.
         */
        public static final int mor_popup_enter = 2130771994;
        public static final int mor_popup_exit = 2130771995;
		/**
		 * The from_ slides are in_from_left_to_right 2130771999, in_from_right_to_left 2130772000,
		 * out_from_left_to_right 2130772005 and out_from_right_to_left 2130772006. Each sits just
		 * after the matching slide_in_bottom or slide_out_bottom, because from sorts after bottom
		 * and before left.
		 */
		public static final int mor_slide_in_from_left_to_right = 2130771999;
		public static final int mor_slide_in_from_right_to_left = 2130772000;
		public static final int mor_slide_in_bottom = 2130771998;
		public static final int mor_slide_out_from_left_to_right = 2130772005;
		public static final int mor_slide_out_from_right_to_left = 2130772006;
		/**
		 * slide_in_right (2130772002) is written before slide_in_left (2130772001) but numbered
		 * after it, and the same holds for slide_out_right and slide_out_left.
		 */
		public static final int mor_slide_in_right = 2130772002;
		public static final int mor_slide_in_left = 2130772001;
		public static final int mor_slide_in_top = 2130772003;
		public static final int mor_slide_out_bottom = 2130772004;
		public static final int mor_slide_out_left = 2130772007;
		public static final int mor_slide_out_right = 2130772008;
		public static final int mor_slide_out_top = 2130772009;
        /**
         * mor_zoom_image_enter and mor_zoom_image_exit hold 2130772010 and 2130772011, the highest
         * animation values.
         */
        public static final int mor_zoom_image_enter = 2130772010;
        public static final int mor_zoom_image_exit = 2130772011;
	}


	//-----------------------------------------------
	// ColorId
	//-----------------------------------------------
	public static final class ColorId {

        /**
         * Colour IDs are read with Context.getColor or ContextCompat.getColor, which return a
         * packed ARGB int. Passing the ID itself to a setter that expects a colour, such as
         * View.setBackgroundColor, paints the ID's bits instead of the resource's colour. The 16
         * fields of this class cover every value from 2131099794 to 2131099809 once.
         */
        public static final int mor_accent = 2131099794;
        public static final int mor_config_bar_background = 2131099795;
        /**
         * Each _light colour is one above its plain partner: config_bar_background 2131099795 and
         * 2131099796, config_bar_top 2131099797 and 2131099798, disabled 2131099799 and
         * 2131099800, menu_background 2131099802 and 2131099803, status_bar 2131099807 and
         * 2131099808.
         */
        public static final int mor_config_bar_background_light = 2131099796;
        public static final int mor_config_bar_top = 2131099797;
        public static final int mor_config_bar_top_light = 2131099798;
        public static final int mor_disabled = 2131099799;
        public static final int mor_disabled_light = 2131099800;
        public static final int mor_divider = 2131099801;
        public static final int mor_menu_background = 2131099802;
        public static final int mor_menu_background_light = 2131099803;
        /**
         * The transparent menu background pair is 2131099804 and 2131099805, directly after the
         * opaque pair at 2131099802 and 2131099803.
         */
        public static final int mor_menu_background_transparent = 2131099804;
        public static final int mor_menu_background_transparent_light = 2131099805;
        public static final int mor_pressed_background = 2131099806;
        public static final int mor_status_bar = 2131099807;
        public static final int mor_status_bar_light = 2131099808;
        /**
         * mor_taparea_background holds 2131099809, the highest colour value.
         */
        public static final int mor_taparea_background = 2131099809;
	}

	//-----------------------------------------------
	// RawId
	//-----------------------------------------------
	public static final class RawId {
		/**
		 * Raw IDs are opened with Resources.openRawResource, which returns an InputStream the
		 * caller owns and must close, and throws Resources.NotFoundException for a number with no
		 * resource behind it. The 484 fields of this class cover every value from 2131689494 to
		 * 2131689977 once. The named files here sit at the top of that range, from mor_001_pit at
		 * 2131689956 upward.
		 */
		public static final int mor_help = 2131689971;
		/**
		 * In sorted order the named raw files are mor_config 2131689968, mor_data 2131689969,
		 * mor_ftl_license 2131689970, mor_help 2131689971, mor_hts_engine_api_copyright
		 * 2131689972, mor_key 2131689973 and mor_play_video 2131689974.
		 */
		public static final int mor_config = 2131689968;
		public static final int mor_play_video = 2131689974;
		public static final int mor_key = 2131689973;
		public static final int mor_ftl_license = 2131689970;

		/**
		 * mor_vt, mor_vt1 and mor_vt2 take 2131689975 to 2131689977, the highest raw values.
		 */
		public static final int mor_vt = 2131689975;
		public static final int mor_vt1 = 2131689976;
		public static final int mor_vt2 = 2131689977;

		/**
		 * The four pit, tmh, tmv triples are consecutive in the order 001, 006, 007, 051. Counting
		 * from zero, triple k starts at 2131689956 plus 3k, so the 051 triple, with k = 3, is
		 * 2131689965, 2131689966 and 2131689967.
		 */
		public static final int mor_001_pit = 2131689956;
		public static final int mor_001_tmh = 2131689957;
		public static final int mor_001_tmv = 2131689958;

		public static final int mor_006_pit = 2131689959;
		public static final int mor_006_tmh = 2131689960;
		public static final int mor_006_tmv = 2131689961;

		public static final int mor_007_pit = 2131689962;
		public static final int mor_007_tmh = 2131689963;
		public static final int mor_007_tmv = 2131689964;

		public static final int mor_051_pit = 2131689965;
		public static final int mor_051_tmh = 2131689966;
		public static final int mor_051_tmv = 2131689967;

        public static final int mor_data = 2131689969;
        public static final int mor_hts_engine_api_copyright = 2131689972;

	    /**
	     * Each mor_001_NNN_dat ID equals 2131689494 plus twice NNN, and its __ partner is one
	     * more. NNN = 100 gives 2131689694 and 2131689695. The 231 pairs from 000 to 230 fill
	     * 2131689494 to 2131689955.
	     */
	    public static final int mor_001_000_dat = 2131689494;
        public static final int mor_001_000_dat__ = 2131689495;
        public static final int mor_001_001_dat = 2131689496;
        public static final int mor_001_001_dat__ = 2131689497;
        public static final int mor_001_002_dat = 2131689498;
        public static final int mor_001_002_dat__ = 2131689499;
        public static final int mor_001_003_dat = 2131689500;
        public static final int mor_001_003_dat__ = 2131689501;
        public static final int mor_001_004_dat = 2131689502;
        public static final int mor_001_004_dat__ = 2131689503;
        public static final int mor_001_005_dat = 2131689504;
        public static final int mor_001_005_dat__ = 2131689505;
        public static final int mor_001_006_dat = 2131689506;
        public static final int mor_001_006_dat__ = 2131689507;
        public static final int mor_001_007_dat = 2131689508;
        public static final int mor_001_007_dat__ = 2131689509;
        public static final int mor_001_008_dat = 2131689510;
        public static final int mor_001_008_dat__ = 2131689511;
        public static final int mor_001_009_dat = 2131689512;
        public static final int mor_001_009_dat__ = 2131689513;
        public static final int mor_001_010_dat = 2131689514;
        public static final int mor_001_010_dat__ = 2131689515;
        public static final int mor_001_011_dat = 2131689516;
        public static final int mor_001_011_dat__ = 2131689517;
        public static final int mor_001_012_dat = 2131689518;
        public static final int mor_001_012_dat__ = 2131689519;
        public static final int mor_001_013_dat = 2131689520;
        public static final int mor_001_013_dat__ = 2131689521;
        public static final int mor_001_014_dat = 2131689522;
        public static final int mor_001_014_dat__ = 2131689523;
        public static final int mor_001_015_dat = 2131689524;
        public static final int mor_001_015_dat__ = 2131689525;
        public static final int mor_001_016_dat = 2131689526;
        public static final int mor_001_016_dat__ = 2131689527;
        public static final int mor_001_017_dat = 2131689528;
        public static final int mor_001_017_dat__ = 2131689529;
        public static final int mor_001_018_dat = 2131689530;
        public static final int mor_001_018_dat__ = 2131689531;
        public static final int mor_001_019_dat = 2131689532;
        public static final int mor_001_019_dat__ = 2131689533;
        public static final int mor_001_020_dat = 2131689534;
        public static final int mor_001_020_dat__ = 2131689535;
        public static final int mor_001_021_dat = 2131689536;
        public static final int mor_001_021_dat__ = 2131689537;
        public static final int mor_001_022_dat = 2131689538;
        public static final int mor_001_022_dat__ = 2131689539;
        public static final int mor_001_023_dat = 2131689540;
        public static final int mor_001_023_dat__ = 2131689541;
        public static final int mor_001_024_dat = 2131689542;
        public static final int mor_001_024_dat__ = 2131689543;
        public static final int mor_001_025_dat = 2131689544;
        public static final int mor_001_025_dat__ = 2131689545;
        public static final int mor_001_026_dat = 2131689546;
        public static final int mor_001_026_dat__ = 2131689547;
        public static final int mor_001_027_dat = 2131689548;
        public static final int mor_001_027_dat__ = 2131689549;
        public static final int mor_001_028_dat = 2131689550;
        public static final int mor_001_028_dat__ = 2131689551;
        public static final int mor_001_029_dat = 2131689552;
        public static final int mor_001_029_dat__ = 2131689553;
        public static final int mor_001_030_dat = 2131689554;
        public static final int mor_001_030_dat__ = 2131689555;
        public static final int mor_001_031_dat = 2131689556;
        public static final int mor_001_031_dat__ = 2131689557;
        public static final int mor_001_032_dat = 2131689558;
        public static final int mor_001_032_dat__ = 2131689559;
        public static final int mor_001_033_dat = 2131689560;
        public static final int mor_001_033_dat__ = 2131689561;
        public static final int mor_001_034_dat = 2131689562;
        public static final int mor_001_034_dat__ = 2131689563;
        public static final int mor_001_035_dat = 2131689564;
        public static final int mor_001_035_dat__ = 2131689565;
        public static final int mor_001_036_dat = 2131689566;
        public static final int mor_001_036_dat__ = 2131689567;
        public static final int mor_001_037_dat = 2131689568;
        public static final int mor_001_037_dat__ = 2131689569;
        public static final int mor_001_038_dat = 2131689570;
        public static final int mor_001_038_dat__ = 2131689571;
        public static final int mor_001_039_dat = 2131689572;
        public static final int mor_001_039_dat__ = 2131689573;
        public static final int mor_001_040_dat = 2131689574;
        public static final int mor_001_040_dat__ = 2131689575;
        public static final int mor_001_041_dat = 2131689576;
        public static final int mor_001_041_dat__ = 2131689577;
        public static final int mor_001_042_dat = 2131689578;
        public static final int mor_001_042_dat__ = 2131689579;
        public static final int mor_001_043_dat = 2131689580;
        public static final int mor_001_043_dat__ = 2131689581;
        public static final int mor_001_044_dat = 2131689582;
        public static final int mor_001_044_dat__ = 2131689583;
        public static final int mor_001_045_dat = 2131689584;
        public static final int mor_001_045_dat__ = 2131689585;
        /**
         * The same rule gives mor_001_046_dat as 2131689494 + 92 = 2131689586, with its __ partner
         * at 2131689587.
         */
        public static final int mor_001_046_dat = 2131689586;
        public static final int mor_001_046_dat__ = 2131689587;
        public static final int mor_001_047_dat = 2131689588;
        public static final int mor_001_047_dat__ = 2131689589;
        public static final int mor_001_048_dat = 2131689590;
        public static final int mor_001_048_dat__ = 2131689591;
        public static final int mor_001_049_dat = 2131689592;
        public static final int mor_001_049_dat__ = 2131689593;
        public static final int mor_001_050_dat = 2131689594;
        public static final int mor_001_050_dat__ = 2131689595;
        public static final int mor_001_051_dat = 2131689596;
        public static final int mor_001_051_dat__ = 2131689597;
        public static final int mor_001_052_dat = 2131689598;
        public static final int mor_001_052_dat__ = 2131689599;
        public static final int mor_001_053_dat = 2131689600;
        public static final int mor_001_053_dat__ = 2131689601;
        public static final int mor_001_054_dat = 2131689602;
        public static final int mor_001_054_dat__ = 2131689603;
        public static final int mor_001_055_dat = 2131689604;
        public static final int mor_001_055_dat__ = 2131689605;
        public static final int mor_001_056_dat = 2131689606;
        public static final int mor_001_056_dat__ = 2131689607;
        public static final int mor_001_057_dat = 2131689608;
        public static final int mor_001_057_dat__ = 2131689609;
        public static final int mor_001_058_dat = 2131689610;
        public static final int mor_001_058_dat__ = 2131689611;
        public static final int mor_001_059_dat = 2131689612;
        public static final int mor_001_059_dat__ = 2131689613;
        public static final int mor_001_060_dat = 2131689614;
        public static final int mor_001_060_dat__ = 2131689615;
        public static final int mor_001_061_dat = 2131689616;
        public static final int mor_001_061_dat__ = 2131689617;
        public static final int mor_001_062_dat = 2131689618;
        public static final int mor_001_062_dat__ = 2131689619;
        public static final int mor_001_063_dat = 2131689620;
        public static final int mor_001_063_dat__ = 2131689621;
        public static final int mor_001_064_dat = 2131689622;
        public static final int mor_001_064_dat__ = 2131689623;
        public static final int mor_001_065_dat = 2131689624;
        public static final int mor_001_065_dat__ = 2131689625;
        public static final int mor_001_066_dat = 2131689626;
        public static final int mor_001_066_dat__ = 2131689627;
        public static final int mor_001_067_dat = 2131689628;
        public static final int mor_001_067_dat__ = 2131689629;
        public static final int mor_001_068_dat = 2131689630;
        public static final int mor_001_068_dat__ = 2131689631;
        public static final int mor_001_069_dat = 2131689632;
        public static final int mor_001_069_dat__ = 2131689633;
        public static final int mor_001_070_dat = 2131689634;
        public static final int mor_001_070_dat__ = 2131689635;
        public static final int mor_001_071_dat = 2131689636;
        public static final int mor_001_071_dat__ = 2131689637;
        public static final int mor_001_072_dat = 2131689638;
        public static final int mor_001_072_dat__ = 2131689639;
        public static final int mor_001_073_dat = 2131689640;
        public static final int mor_001_073_dat__ = 2131689641;
        public static final int mor_001_074_dat = 2131689642;
        public static final int mor_001_074_dat__ = 2131689643;
        public static final int mor_001_075_dat = 2131689644;
        public static final int mor_001_075_dat__ = 2131689645;
        public static final int mor_001_076_dat = 2131689646;
        public static final int mor_001_076_dat__ = 2131689647;
        public static final int mor_001_077_dat = 2131689648;
        public static final int mor_001_077_dat__ = 2131689649;
        public static final int mor_001_078_dat = 2131689650;
        public static final int mor_001_078_dat__ = 2131689651;
        public static final int mor_001_079_dat = 2131689652;
        public static final int mor_001_079_dat__ = 2131689653;
        public static final int mor_001_080_dat = 2131689654;
        public static final int mor_001_080_dat__ = 2131689655;
        public static final int mor_001_081_dat = 2131689656;
        public static final int mor_001_081_dat__ = 2131689657;
        public static final int mor_001_082_dat = 2131689658;
        public static final int mor_001_082_dat__ = 2131689659;
        public static final int mor_001_083_dat = 2131689660;
        public static final int mor_001_083_dat__ = 2131689661;
        public static final int mor_001_084_dat = 2131689662;
        public static final int mor_001_084_dat__ = 2131689663;
        public static final int mor_001_085_dat = 2131689664;
        public static final int mor_001_085_dat__ = 2131689665;
        public static final int mor_001_086_dat = 2131689666;
        public static final int mor_001_086_dat__ = 2131689667;
        public static final int mor_001_087_dat = 2131689668;
        public static final int mor_001_087_dat__ = 2131689669;
        public static final int mor_001_088_dat = 2131689670;
        public static final int mor_001_088_dat__ = 2131689671;
        public static final int mor_001_089_dat = 2131689672;
        public static final int mor_001_089_dat__ = 2131689673;
        public static final int mor_001_090_dat = 2131689674;
        public static final int mor_001_090_dat__ = 2131689675;
        public static final int mor_001_091_dat = 2131689676;
        public static final int mor_001_091_dat__ = 2131689677;
        public static final int mor_001_092_dat = 2131689678;
        public static final int mor_001_092_dat__ = 2131689679;
        public static final int mor_001_093_dat = 2131689680;
        public static final int mor_001_093_dat__ = 2131689681;
        public static final int mor_001_094_dat = 2131689682;
        public static final int mor_001_094_dat__ = 2131689683;
        public static final int mor_001_095_dat = 2131689684;
        public static final int mor_001_095_dat__ = 2131689685;
        public static final int mor_001_096_dat = 2131689686;
        public static final int mor_001_096_dat__ = 2131689687;
        public static final int mor_001_097_dat = 2131689688;
        public static final int mor_001_097_dat__ = 2131689689;
        public static final int mor_001_098_dat = 2131689690;
        public static final int mor_001_098_dat__ = 2131689691;
        public static final int mor_001_099_dat = 2131689692;
        public static final int mor_001_099_dat__ = 2131689693;
        public static final int mor_001_100_dat = 2131689694;
        public static final int mor_001_100_dat__ = 2131689695;
        public static final int mor_001_101_dat = 2131689696;
        public static final int mor_001_101_dat__ = 2131689697;
        public static final int mor_001_102_dat = 2131689698;
        public static final int mor_001_102_dat__ = 2131689699;
        public static final int mor_001_103_dat = 2131689700;
        public static final int mor_001_103_dat__ = 2131689701;
        public static final int mor_001_104_dat = 2131689702;
        public static final int mor_001_104_dat__ = 2131689703;
        public static final int mor_001_105_dat = 2131689704;
        public static final int mor_001_105_dat__ = 2131689705;
        public static final int mor_001_106_dat = 2131689706;
        public static final int mor_001_106_dat__ = 2131689707;
        public static final int mor_001_107_dat = 2131689708;
        public static final int mor_001_107_dat__ = 2131689709;
        public static final int mor_001_108_dat = 2131689710;
        public static final int mor_001_108_dat__ = 2131689711;
        public static final int mor_001_109_dat = 2131689712;
        public static final int mor_001_109_dat__ = 2131689713;
        public static final int mor_001_110_dat = 2131689714;
        public static final int mor_001_110_dat__ = 2131689715;
        public static final int mor_001_111_dat = 2131689716;
        public static final int mor_001_111_dat__ = 2131689717;
        public static final int mor_001_112_dat = 2131689718;
        public static final int mor_001_112_dat__ = 2131689719;
        public static final int mor_001_113_dat = 2131689720;
        public static final int mor_001_113_dat__ = 2131689721;
        public static final int mor_001_114_dat = 2131689722;
        public static final int mor_001_114_dat__ = 2131689723;
        public static final int mor_001_115_dat = 2131689724;
        public static final int mor_001_115_dat__ = 2131689725;
        public static final int mor_001_116_dat = 2131689726;
        public static final int mor_001_116_dat__ = 2131689727;
        public static final int mor_001_117_dat = 2131689728;
        public static final int mor_001_117_dat__ = 2131689729;
        public static final int mor_001_118_dat = 2131689730;
        public static final int mor_001_118_dat__ = 2131689731;
        public static final int mor_001_119_dat = 2131689732;
        public static final int mor_001_119_dat__ = 2131689733;
        public static final int mor_001_120_dat = 2131689734;
        public static final int mor_001_120_dat__ = 2131689735;
        public static final int mor_001_121_dat = 2131689736;
        public static final int mor_001_121_dat__ = 2131689737;
        public static final int mor_001_122_dat = 2131689738;
        public static final int mor_001_122_dat__ = 2131689739;
        public static final int mor_001_123_dat = 2131689740;
        public static final int mor_001_123_dat__ = 2131689741;
        public static final int mor_001_124_dat = 2131689742;
        public static final int mor_001_124_dat__ = 2131689743;
        public static final int mor_001_125_dat = 2131689744;
        public static final int mor_001_125_dat__ = 2131689745;
        public static final int mor_001_126_dat = 2131689746;
        public static final int mor_001_126_dat__ = 2131689747;
        public static final int mor_001_127_dat = 2131689748;
        public static final int mor_001_127_dat__ = 2131689749;
        public static final int mor_001_128_dat = 2131689750;
        public static final int mor_001_128_dat__ = 2131689751;
        public static final int mor_001_129_dat = 2131689752;
        public static final int mor_001_129_dat__ = 2131689753;
        public static final int mor_001_130_dat = 2131689754;
        public static final int mor_001_130_dat__ = 2131689755;
        public static final int mor_001_131_dat = 2131689756;
        public static final int mor_001_131_dat__ = 2131689757;
        public static final int mor_001_132_dat = 2131689758;
        public static final int mor_001_132_dat__ = 2131689759;
        public static final int mor_001_133_dat = 2131689760;
        public static final int mor_001_133_dat__ = 2131689761;
        public static final int mor_001_134_dat = 2131689762;
        public static final int mor_001_134_dat__ = 2131689763;
        public static final int mor_001_135_dat = 2131689764;
        public static final int mor_001_135_dat__ = 2131689765;
        public static final int mor_001_136_dat = 2131689766;
        public static final int mor_001_136_dat__ = 2131689767;
        public static final int mor_001_137_dat = 2131689768;
        public static final int mor_001_137_dat__ = 2131689769;
        public static final int mor_001_138_dat = 2131689770;
        public static final int mor_001_138_dat__ = 2131689771;
        public static final int mor_001_139_dat = 2131689772;
        public static final int mor_001_139_dat__ = 2131689773;
        public static final int mor_001_140_dat = 2131689774;
        public static final int mor_001_140_dat__ = 2131689775;
        public static final int mor_001_141_dat = 2131689776;
        public static final int mor_001_141_dat__ = 2131689777;
        public static final int mor_001_142_dat = 2131689778;
        public static final int mor_001_142_dat__ = 2131689779;
        public static final int mor_001_143_dat = 2131689780;
        public static final int mor_001_143_dat__ = 2131689781;
        public static final int mor_001_144_dat = 2131689782;
        public static final int mor_001_144_dat__ = 2131689783;
        public static final int mor_001_145_dat = 2131689784;
        public static final int mor_001_145_dat__ = 2131689785;
        /**
         * For NNN = 146 the rule gives 2131689494 + 292 = 2131689786, and mor_001_146_dat__ is
         * 2131689787.
         */
        public static final int mor_001_146_dat = 2131689786;
        public static final int mor_001_146_dat__ = 2131689787;
        public static final int mor_001_147_dat = 2131689788;
        public static final int mor_001_147_dat__ = 2131689789;
        public static final int mor_001_148_dat = 2131689790;
        public static final int mor_001_148_dat__ = 2131689791;
        public static final int mor_001_149_dat = 2131689792;
        public static final int mor_001_149_dat__ = 2131689793;
        public static final int mor_001_150_dat = 2131689794;
        public static final int mor_001_150_dat__ = 2131689795;
        public static final int mor_001_151_dat = 2131689796;
        public static final int mor_001_151_dat__ = 2131689797;
        public static final int mor_001_152_dat = 2131689798;
        public static final int mor_001_152_dat__ = 2131689799;
        public static final int mor_001_153_dat = 2131689800;
        public static final int mor_001_153_dat__ = 2131689801;
        public static final int mor_001_154_dat = 2131689802;
        public static final int mor_001_154_dat__ = 2131689803;
        public static final int mor_001_155_dat = 2131689804;
        public static final int mor_001_155_dat__ = 2131689805;
        public static final int mor_001_156_dat = 2131689806;
        public static final int mor_001_156_dat__ = 2131689807;
        public static final int mor_001_157_dat = 2131689808;
        public static final int mor_001_157_dat__ = 2131689809;
        public static final int mor_001_158_dat = 2131689810;
        public static final int mor_001_158_dat__ = 2131689811;
        public static final int mor_001_159_dat = 2131689812;
        public static final int mor_001_159_dat__ = 2131689813;
        public static final int mor_001_160_dat = 2131689814;
        public static final int mor_001_160_dat__ = 2131689815;
        public static final int mor_001_161_dat = 2131689816;
        public static final int mor_001_161_dat__ = 2131689817;
        public static final int mor_001_162_dat = 2131689818;
        public static final int mor_001_162_dat__ = 2131689819;
        public static final int mor_001_163_dat = 2131689820;
        public static final int mor_001_163_dat__ = 2131689821;
        public static final int mor_001_164_dat = 2131689822;
        public static final int mor_001_164_dat__ = 2131689823;
        public static final int mor_001_165_dat = 2131689824;
        public static final int mor_001_165_dat__ = 2131689825;
        public static final int mor_001_166_dat = 2131689826;
        public static final int mor_001_166_dat__ = 2131689827;
        public static final int mor_001_167_dat = 2131689828;
        public static final int mor_001_167_dat__ = 2131689829;
        public static final int mor_001_168_dat = 2131689830;
        public static final int mor_001_168_dat__ = 2131689831;
        public static final int mor_001_169_dat = 2131689832;
        public static final int mor_001_169_dat__ = 2131689833;
        public static final int mor_001_170_dat = 2131689834;
        public static final int mor_001_170_dat__ = 2131689835;
        public static final int mor_001_171_dat = 2131689836;
        public static final int mor_001_171_dat__ = 2131689837;
        public static final int mor_001_172_dat = 2131689838;
        public static final int mor_001_172_dat__ = 2131689839;
        public static final int mor_001_173_dat = 2131689840;
        public static final int mor_001_173_dat__ = 2131689841;
        public static final int mor_001_174_dat = 2131689842;
        public static final int mor_001_174_dat__ = 2131689843;
        public static final int mor_001_175_dat = 2131689844;
        public static final int mor_001_175_dat__ = 2131689845;
        public static final int mor_001_176_dat = 2131689846;
        public static final int mor_001_176_dat__ = 2131689847;
        public static final int mor_001_177_dat = 2131689848;
        public static final int mor_001_177_dat__ = 2131689849;
        public static final int mor_001_178_dat = 2131689850;
        public static final int mor_001_178_dat__ = 2131689851;
        public static final int mor_001_179_dat = 2131689852;
        public static final int mor_001_179_dat__ = 2131689853;
        public static final int mor_001_180_dat = 2131689854;
        public static final int mor_001_180_dat__ = 2131689855;
        public static final int mor_001_181_dat = 2131689856;
        public static final int mor_001_181_dat__ = 2131689857;
        public static final int mor_001_182_dat = 2131689858;
        public static final int mor_001_182_dat__ = 2131689859;
        public static final int mor_001_183_dat = 2131689860;
        public static final int mor_001_183_dat__ = 2131689861;
        public static final int mor_001_184_dat = 2131689862;
        public static final int mor_001_184_dat__ = 2131689863;
        public static final int mor_001_185_dat = 2131689864;
        public static final int mor_001_185_dat__ = 2131689865;
        public static final int mor_001_186_dat = 2131689866;
        public static final int mor_001_186_dat__ = 2131689867;
        public static final int mor_001_187_dat = 2131689868;
        public static final int mor_001_187_dat__ = 2131689869;
        public static final int mor_001_188_dat = 2131689870;
        public static final int mor_001_188_dat__ = 2131689871;
        public static final int mor_001_189_dat = 2131689872;
        public static final int mor_001_189_dat__ = 2131689873;
        public static final int mor_001_190_dat = 2131689874;
        public static final int mor_001_190_dat__ = 2131689875;
        public static final int mor_001_191_dat = 2131689876;
        public static final int mor_001_191_dat__ = 2131689877;
        public static final int mor_001_192_dat = 2131689878;
        public static final int mor_001_192_dat__ = 2131689879;
        public static final int mor_001_193_dat = 2131689880;
        public static final int mor_001_193_dat__ = 2131689881;
        public static final int mor_001_194_dat = 2131689882;
        public static final int mor_001_194_dat__ = 2131689883;
        public static final int mor_001_195_dat = 2131689884;
        public static final int mor_001_195_dat__ = 2131689885;
        public static final int mor_001_196_dat = 2131689886;
        public static final int mor_001_196_dat__ = 2131689887;
        public static final int mor_001_197_dat = 2131689888;
        public static final int mor_001_197_dat__ = 2131689889;
        public static final int mor_001_198_dat = 2131689890;
        public static final int mor_001_198_dat__ = 2131689891;
        public static final int mor_001_199_dat = 2131689892;
        public static final int mor_001_199_dat__ = 2131689893;
        public static final int mor_001_200_dat = 2131689894;
        public static final int mor_001_200_dat__ = 2131689895;
        public static final int mor_001_201_dat = 2131689896;
        public static final int mor_001_201_dat__ = 2131689897;
        public static final int mor_001_202_dat = 2131689898;
        public static final int mor_001_202_dat__ = 2131689899;
        public static final int mor_001_203_dat = 2131689900;
        public static final int mor_001_203_dat__ = 2131689901;
        public static final int mor_001_204_dat = 2131689902;
        public static final int mor_001_204_dat__ = 2131689903;
        public static final int mor_001_205_dat = 2131689904;
        public static final int mor_001_205_dat__ = 2131689905;
        public static final int mor_001_206_dat = 2131689906;
        public static final int mor_001_206_dat__ = 2131689907;
        public static final int mor_001_207_dat = 2131689908;
        public static final int mor_001_207_dat__ = 2131689909;
        public static final int mor_001_208_dat = 2131689910;
        public static final int mor_001_208_dat__ = 2131689911;
        public static final int mor_001_209_dat = 2131689912;
        public static final int mor_001_209_dat__ = 2131689913;
        public static final int mor_001_210_dat = 2131689914;
        public static final int mor_001_210_dat__ = 2131689915;
        public static final int mor_001_211_dat = 2131689916;
        public static final int mor_001_211_dat__ = 2131689917;
        public static final int mor_001_212_dat = 2131689918;
        public static final int mor_001_212_dat__ = 2131689919;
        public static final int mor_001_213_dat = 2131689920;
        public static final int mor_001_213_dat__ = 2131689921;
        public static final int mor_001_214_dat = 2131689922;
        public static final int mor_001_214_dat__ = 2131689923;
        public static final int mor_001_215_dat = 2131689924;
        public static final int mor_001_215_dat__ = 2131689925;
        public static final int mor_001_216_dat = 2131689926;
        public static final int mor_001_216_dat__ = 2131689927;
        public static final int mor_001_217_dat = 2131689928;
        public static final int mor_001_217_dat__ = 2131689929;
        public static final int mor_001_218_dat = 2131689930;
        public static final int mor_001_218_dat__ = 2131689931;
        public static final int mor_001_219_dat = 2131689932;
        public static final int mor_001_219_dat__ = 2131689933;
        public static final int mor_001_220_dat = 2131689934;
        public static final int mor_001_220_dat__ = 2131689935;
        public static final int mor_001_221_dat = 2131689936;
        public static final int mor_001_221_dat__ = 2131689937;
        public static final int mor_001_222_dat = 2131689938;
        public static final int mor_001_222_dat__ = 2131689939;
        public static final int mor_001_223_dat = 2131689940;
        public static final int mor_001_223_dat__ = 2131689941;
        public static final int mor_001_224_dat = 2131689942;
        public static final int mor_001_224_dat__ = 2131689943;
        public static final int mor_001_225_dat = 2131689944;
        public static final int mor_001_225_dat__ = 2131689945;
        public static final int mor_001_226_dat = 2131689946;
        public static final int mor_001_226_dat__ = 2131689947;
        public static final int mor_001_227_dat = 2131689948;
        public static final int mor_001_227_dat__ = 2131689949;
        public static final int mor_001_228_dat = 2131689950;
        public static final int mor_001_228_dat__ = 2131689951;
        public static final int mor_001_229_dat = 2131689952;
        public static final int mor_001_229_dat__ = 2131689953;
        /**
         * mor_001_230_dat is 2131689954, which is 2131689494 + 460. Its __ partner, 2131689955, is
         * the last of the pairs, and the next raw value, 2131689956, belongs to mor_001_pit.
         */
        public static final int mor_001_230_dat = 2131689954;
        public static final int mor_001_230_dat__ = 2131689955;

    }

	//-----------------------------------------------
	// AttributeId< stylableプロパティID
	//-----------------------------------------------
	public static final class AttrId {
		/**
		 * Attribute IDs name theme slots, not resources. Theme.resolveAttribute(id, typedValue,
		 * true) or obtainStyledAttributes looks each one up in the current theme. resolveAttribute
		 * returns false when the theme sets no value, so the caller has to handle that case. The
		 * 47 fields of this class cover every value from 2130969003 to 2130969049 once.
		 */
		public static final int mcbookBackIcon = 2130969009;
		public static final int mcbookDisabledColor = 2130969015;
		public static final int mcbookExpandLessIcon = 2130969017;
		public static final int mcbookExpandMoreIcon = 2130969018;
		/**
		 * mcbookFullscreenExitIcon (2130969020) sorts before mcbookFullscreenIcon (2130969021),
		 * because E sorts before I, the reverse of the written order.
		 */
		public static final int mcbookFullscreenIcon = 2130969021;
		public static final int mcbookFullscreenExitIcon = 2130969020;
		public static final int mcbookLeftDrawerBackground = 2130969023;
		public static final int mcbookLeftDrawerDialogStyle = 2130969024;
		public static final int mcbookPlayIcon = 2130969032;
		public static final int mcbookPauseIcon = 2130969031;
		public static final int mcbookPopupBackground = 2130969033;
		/**
		 * mcbookRightDrawerDialogStyle is 2130969036, one after mcbookRightDrawerBackground at
		 * 2130969035. The left pair is 2130969023 and 2130969024.
		 */
		public static final int mcbookRightDrawerDialogStyle = 2130969036;
		public static final int mcbookSelectableItemBackground = 2130969045;
        /**
         * mcbookAccentColor holds 2130969003, the lowest attribute value. The five audio
         * attributes follow at 2130969004 to 2130969008 in the order AudioBookIcon,
         * AudioCollapseIcon, AudioExpandIcon, AudioIcon, AudioTabBackground.
         */
        public static final int mcbookAccentColor = 2130969003;
        public static final int mcbookAudioBookIcon = 2130969004;
        public static final int mcbookAudioCollapseIcon = 2130969005;
        public static final int mcbookAudioExpandIcon = 2130969006;
        public static final int mcbookAudioIcon = 2130969007;
        public static final int mcbookAudioTabBackground = 2130969008;
        public static final int mcbookCloseIcon = 2130969011;
        public static final int mcbookConfigBarBackground = 2130969012;
        public static final int mcbookConfigBarTop = 2130969013;
        public static final int mcbookDeleteIcon = 2130969014;
        public static final int mcbookEditIcon = 2130969016;
        public static final int mcbookFileDownloadIcon = 2130969019;
        public static final int mcbookIndexIcon = 2130969022;
        public static final int mcbookMenuBackground = 2130969025;
        public static final int mcbookMenuBackgroundTransparent = 2130969026;
        public static final int mcbookMenuIcon = 2130969027;
        public static final int mcbookNavigateNextIcon = 2130969028;
        public static final int mcbookNavigatePreviousIcon = 2130969029;
        public static final int mcbookPageSelectorStyle = 2130969030;
        public static final int mcbookReplay3Icon = 2130969034;
        public static final int mcbookRightDrawerBackground = 2130969035;
        public static final int mcbookSearchReturnIcon = 2130969037;
        /**
         * The seven select-menu icon attributes take 2130969038 to 2130969044 in the order
         * AudioBook, Bookmark, Marker, Memo, SearchText, SearchWeb, Share.
         */
        public static final int mcbookSelectMenuAudioBookIcon = 2130969038;
        public static final int mcbookSelectMenuBookmarkIcon = 2130969039;
        public static final int mcbookSelectMenuMarkerIcon = 2130969040;
        public static final int mcbookSelectMenuMemoIcon = 2130969041;
        public static final int mcbookSelectMenuSearchTextIcon = 2130969042;
        public static final int mcbookSelectMenuSearchWebIcon = 2130969043;
        public static final int mcbookSelectMenuShareIcon = 2130969044;
        public static final int mcbookSelectableItemBackgroundBorderless = 2130969046;
        public static final int mcbookSliderFunctionTextColor = 2130969047;
        public static final int mcbookStopIcon = 2130969048;
        /**
         * mcbookTextAppearanceExtraSmall holds 2130969049, the highest attribute value. If the
         * theme points it at a style, resolving it gives a style ID for setTextAppearance.
         * StyleId.Dalvozo_TextAppearance_ExtraSmall, 2131820817, can be used as it is.
         */
        public static final int mcbookTextAppearanceExtraSmall = 2130969049;

        /**
         * mcbookBookmarkIcon is written last but is 2130969010, between mcbookBackIcon
         * (2130969009) and mcbookCloseIcon (2130969011).
         */
        public static final int mcbookBookmarkIcon = 2130969010;
    }
}
