/*
 * Shows the path from the "audiopath" extra in a bare TextView, then creates a MediaPlayer for
 * that file and starts it at once. The player is held in mPlayer from onCreate until onDestroy
 * releases it.
 */
package com.lorvibex.videoeditor;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Plays the audio file given in the extra "audiopath" and shows its path.
 */
public class PreviewAudioActivity extends BaseActivity {

    private MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String audioPath = getIntent().getStringExtra("audiopath");
        TextView textView = new TextView(this);
        textView.setText(audioPath);
        setContentView(textView);

        // MediaPlayer.create returns null when the file can't be prepared, so a missing path and
        // an unplayable file both end in the toast below and leave mPlayer null.
        mPlayer = audioPath == null ? null : MediaPlayer.create(this, Uri.fromFile(new File(audioPath)));
        if (mPlayer != null) {
            mPlayer.start();
        } else {
            Toast.makeText(this, "audio can`t be played", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because mPlayer stays null when playback never began.
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroy();
    }
}
