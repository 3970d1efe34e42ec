/*
 * Waits for the help page to finish loading in its WebView, and only then shows that help view in
 * a full-screen dialog with a help title and a close button.
 */
package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.dalvozo.mcbook.ResourceIds.StringId;

final class HelpPageClient extends WebViewClient {
    final View helpView;
    final MainActivity activity;

    HelpPageClient(MainActivity activity, View view) {
        this.activity = activity;
        this.helpView = view;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.dialogContext);
        builder.setTitle(StringId.mor_help_title);
        builder.setView(this.helpView);
        builder.setPositiveButton(StringId.mor_button_close, null);
        AlertDialog create = builder.create();
        // An outside tap does not close the dialog, and -1 for both sizes is MATCH_PARENT, which
        // fills the screen.
        create.setCanceledOnTouchOutside(false);
        create.getWindow().setLayout(-1, -1);
        create.show();
        // Clearing the client means a later page load in the same WebView does not open another
        // dialog.
        webView.setWebViewClient(null);
        super.onPageFinished(webView, str);
    }
}
