/*
 * Plays a single video full screen. onCreate centers a VideoView in a RelativeLayout, registers
 * listeners, attaches a MediaController and sets the path from the launching intent's data URI.
 * Playback starts once the player is prepared, and the activity finishes when playback completes
 * or when the user confirms the error dialog.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import jp.co.dalvozo.mcbook.video.VideoView;

public class SimpleVideoActivity extends Activity {

    private VideoView videoView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        videoView = new VideoView(this);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(videoView, layoutParams);
        setContentView(relativeLayout);

        // Playback begins here, once the player reports it is prepared; nothing else in this
        // activity calls start.
        videoView.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                }
        );
        videoView.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // The error dialog uses this activity as its context and cannot be
                        // dismissed by back or an outside touch. Its only button finishes the
                        // activity, so the user leaves after a playback error.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SimpleVideoActivity.this);
                        builder.setMessage(getString(ResourceIds.StringId.mor_alert_video_failed));
                        builder.setCancelable(false);
                        builder.setPositiveButton(ResourceIds.StringId.mor_button_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }
                        );
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        // Returning false reports the error as not handled by this listener.
                        return false;
                    }
                }
        );
        videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        finish();
                    }
                }
        );

        videoView.setMediaController(new MediaController(this));
        // Only the path of the intent's data URI is used, so the intent must carry data whose path
        // names a playable file; a missing URI throws NullPointerException here.
        videoView.setVideoPath((getIntent().getData()).getPath());
    }

}
