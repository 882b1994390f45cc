// Stand-in for the UniversalVideoView library's UniversalMediaController: an overlay with the title
// at the top and, at the bottom, play/pause, a seek bar with the time, and a fullscreen switch for
// the UniversalVideoView it is given.
package com.universalvideoview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class UniversalMediaController extends FrameLayout {
    private final TextView title;
    private final Button playPause;
    private final SeekBar seekBar;
    private final TextView time;
    private final Button fullscreenButton;
    private UniversalVideoView player;
    private boolean fullscreen;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (player != null && player.isPlaying()) postDelayed(this, 500);
        }
    };

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0x80000000);
        playPause = new Button(context);
        playPause.setOnClickListener(v -> {
            if (player == null) return;
            if (player.isPlaying()) player.pause();
            else player.start();
        });
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        time = new TextView(context);
        time.setTextColor(Color.WHITE);
        fullscreenButton = new Button(context);
        fullscreenButton.setOnClickListener(v -> {
            if (player != null) player.setFullscreen(!fullscreen);
        });
        bar.addView(playPause);
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(time);
        bar.addView(fullscreenButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setFullscreenState(false);
        refresh();
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    void setMediaPlayer(UniversalVideoView player) {
        this.player = player;
        refresh();
    }

    void setFullscreenState(boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenButton.setText(fullscreen ? "Exit full" : "Full");
    }

    /** Shows the player's state and position; repeats every half second while it plays. */
    void refresh() {
        removeCallbacks(ticker);
        boolean playing = player != null && player.isPlaying();
        playPause.setText(playing ? "Pause" : "Play");
        int duration = player != null ? Math.max(0, player.getDuration()) : 0;
        int position = player != null ? player.getCurrentPosition() : 0;
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        time.setText(String.format(Locale.US, "%d:%02d / %d:%02d", position / 60000, position / 1000 % 60,
                duration / 60000, duration / 1000 % 60));
        if (playing) postDelayed(ticker, 500);
    }
}
