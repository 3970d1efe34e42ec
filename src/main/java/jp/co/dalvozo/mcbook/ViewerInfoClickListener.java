/*
 * Shows an information dialog built from a layout. It holds an application title with its version,
 * the system and viewer versions from string resources, the user id from the document's viewer
 * info, and a view that opens the license. Nothing is kept once the dialog is shown.
 */
package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.ResourceIds.LayoutId;
import jp.co.dalvozo.mcbook.ResourceIds.StringId;
import jp.co.dalvozo.mcbook.ResourceIds.ViewId;
import jp.co.dalvozo.mecl.ViewerInfo;

final class ViewerInfoClickListener implements View.OnClickListener {
    final MainActivity activity;

    ViewerInfoClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        View infoView = View.inflate(this.activity.dialogContext, LayoutId.mor_viewer_info, null);
        String appLabel = null;
        ViewerInfo viewerInfo = this.activity.bookSession.meclWrapper.getViewerInfo();
        PackageManager packageManager = this.activity.getPackageManager();
        String versionName;
        try {
            // If the package lookup throws NameNotFoundException, versionName becomes null and
            // appLabel stays null.
            PackageInfo packageInfo = packageManager.getPackageInfo(this.activity.getPackageName(), 1);
            appLabel = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        // A missing label becomes the empty string. The title uses the name-and-version format
        // only when versionName is known, and otherwise shows just the label.
        if (appLabel == null) {
            appLabel = "";
        }
        ((TextView) infoView.findViewById(ViewId.mor_info_title)).setText(versionName != null ? this.activity.getString(StringId.mor_application_name_format, appLabel, versionName) : appLabel);
        ((TextView) infoView.findViewById(ViewId.mor_info_system_version)).setText(this.activity.getString(StringId.mor_system_version_format, this.activity.getString(StringId.mor_system_version)));
        ((TextView) infoView.findViewById(ViewId.mor_info_viewer_version)).setText(this.activity.getString(StringId.mor_viewer_version_format, this.activity.getString(StringId.mor_viewer_version)));
        // A non-negative id is printed after the user id label, padded to eight digits with the
        // Japanese locale, so 1234 gives 00001234. A negative id shows Unknown after the label.
        int userId = viewerInfo.getUserId();
        ((TextView) infoView.findViewById(ViewId.mor_info_user_id)).setText(userId >= 0 ? String.format(Constants.japaneseLocale, "%s %08d", new Object[]{this.activity.getString(StringId.mor_user_id), Integer.valueOf(userId)}) : String.format(Constants.japaneseLocale, "%s Unknown", new Object[]{this.activity.getString(StringId.mor_user_id)}));
        // The license view opens the license through its own listener, while the close button has
        // no listener and just dismisses the dialog.
        infoView.findViewById(ViewId.mor_info_license).setOnClickListener(new LicenseClickListener(this.activity));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.dialogContext);
        builder.setPositiveButton(StringId.mor_button_close, null);
        builder.setView(infoView);
        builder.show();
    }
}
