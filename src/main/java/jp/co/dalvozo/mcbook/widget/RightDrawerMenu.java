/*
 * Builds and shows a menu as a dialog pinned to the right edge of the screen, full height and a
 * fixed width. The caller sets the two toggles and the click listener before the first show,
 * because buildMenu reads them only when the dialog is first created. Later show calls reuse the
 * dialog and only refresh its items. Which items appear depends on the viewer info's orientation
 * and background flags and on snapshotEnabled.
 */
package jp.co.dalvozo.mcbook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.d.TextConfigItem;
import jp.co.dalvozo.mcbook.d.ConfigItem;
import jp.co.dalvozo.mcbook.d.ConfigScrollView;
import jp.co.dalvozo.mcbook.d.CheckboxConfigItem;
import jp.co.dalvozo.mcbook.d.Setting;
import jp.co.dalvozo.mcbook.content.AppUtils;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mecl.ViewerInfo;

public final class RightDrawerMenu {
    // 検索
    static final int MENU_SEARCH = 1;
    // 画面の向き
    static final int MENU_ORIENTATION = 2;
    // 白黒反転
    static final int MENU_INVERT = 3;
    // 設定
    static final int MENU_CONFIG = 4;
    // スナップショット
    static final int MENU_SNAPSHOT_ONE = 5;
    static final int MENU_SNAPSHOT_ALL = 6;
    // ヘルプ
    static final int MENU_HELP = 7;
    // 概要
    static final int MENU_INFO = 8;

    /**
     * Settings bound to the orientation and invert checkboxes; read only when the menu is built.
     */
    public Setting<Boolean> orientationToggle = null;
    public Setting<Boolean> invertToggle = null;

    /**
     * Shared by every text item in the menu.
     */
    public View.OnClickListener menuClickListener = null;

    private final ViewerInfo viewerInfo;

    public Context context = null;
    public Dialog dialog = null;
    public ConfigScrollView menuView = null;
    /**
     * Fixed to false by the constructor, so the two snapshot items are never added.
     */
    private final boolean snapshotEnabled;

    public RightDrawerMenu(Context context, ViewerInfo info) {
        this.context = context;
        viewerInfo = info;
        snapshotEnabled = false;
    }

    private ConfigScrollView buildMenu(Context context) {
        ConfigScrollView contents = new ConfigScrollView(context);
        ArrayList<ConfigItem> items = new ArrayList<ConfigItem>();

        // 検索
        items.add(new TextConfigItem(MENU_SEARCH, context.getString(R.string.mor_menu_search),
                null, CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_search, context.getTheme()), false, menuClickListener));

        // 画面の向き
        if (viewerInfo.isOrientationValidity()) {
            items.add(new CheckboxConfigItem(MENU_ORIENTATION, context.getString(R.string.mor_menu_orientation),
                    CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_screen_rotation, context.getTheme()), orientationToggle));
        }
        // 白黒反転
        if (viewerInfo.isBackgroundValidity() && viewerInfo.isBgReverseValidity()) {
            // The invert item needs both the background flag and the background-reverse flag.
            items.add(new CheckboxConfigItem(MENU_INVERT, context.getString(R.string.mor_menu_invert),
                    CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_invert, context.getTheme()), invertToggle));
        }

        // 設定
        items.add(new TextConfigItem(MENU_CONFIG, context.getString(R.string.mor_menu_config), null,
                CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_text, context.getTheme()), false, menuClickListener));

        // snapshot
        if (snapshotEnabled) {
            items.add(new TextConfigItem(MENU_SNAPSHOT_ONE, context.getString(R.string.mor_menu_snapshot_one),
                    null, CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_camera, context.getTheme()), false, menuClickListener));
            items.add(new TextConfigItem(MENU_SNAPSHOT_ALL, context.getString(R.string.mor_menu_snapshot_all),
                    null, CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_camera, context.getTheme()), false, menuClickListener));
        }

        // ヘルプ
        items.add(new TextConfigItem(MENU_HELP, context.getString(R.string.mor_menu_help), null,
                CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_help, context.getTheme()), false, menuClickListener));

        // 概要
        items.add(new TextConfigItem(MENU_INFO, context.getString(R.string.mor_menu_info), null,
                CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_about, context.getTheme()), false, menuClickListener));

        // The array keeps insertion order: search, optional orientation and invert, config,
        // optional snapshots, help, info.
        contents.setConfigItems(items.toArray(new ConfigItem[items.size()]));

        return contents;
    }

    /**
     * Does nothing before the first show.
     */
    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void show(boolean anim) {
        if (dialog == null) {
            // Items capture the fields' current values, so toggles or a listener assigned after
            // this are not picked up.
            menuView = buildMenu(context);

            int style = AppUtils.getThemeAttributeResourceId(context, R.attr.mcbookRightDrawerDialogStyle);
            dialog = new Dialog(context, style);
            dialog.setContentView(menuView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            // Back and touches outside the drawer both cancel it.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            // With anim, the first show uses the fade animation. Once it is shown, a posted task
            // switches to the right-drawer animation, and the listener removes itself so the
            // switch happens only once.
            if (anim) {
                dialog.getWindow().setWindowAnimations(R.style.Dalvozo_Animation_Dialog_Fade);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (RightDrawerMenu.this.dialog != null) {
                            // Posted rather than applied directly, so the change runs after the
                            // current show callback returns; the dialog is checked again before
                            // use.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (RightDrawerMenu.this.dialog != null) {
                                        RightDrawerMenu.this.dialog.getWindow().setWindowAnimations(R.style.Dalvozo_Animation_DrawerDialog_Right);
                                    }
                                }
                            });
                            RightDrawerMenu.this.dialog.setOnShowListener(null);
                        }
                    }
                });
            }

            // Width comes from a dimension resource; the height fills the screen and the gravity
            // pins the window to the right.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = context.getResources().getDimensionPixelSize(R.dimen.mor_menu_list_width);
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.RIGHT;
            dialog.getWindow().setAttributes(params);
        }
        // refreshItems runs on every call, including the first.
        menuView.refreshItems();
        dialog.show();
    }

    /**
     * Dismisses the dialog it was given, not whatever the menu's dialog field holds when it runs.
     */
    public static final class DismissRunnable implements Runnable {
        final Dialog dialog;
        final RightDrawerMenu menu;

        public DismissRunnable(RightDrawerMenu menu, Dialog dialog) {
            this.menu = menu;
            this.dialog = dialog;
        }

        @Override
        public final void run() {
            this.dialog.dismiss();
        }
    }
}
