/*
 * An ImageView built in code whose picture switches between the play and pause images.
 */
package com.telritra.quickbrowser.views;

import android.content.Context;
import android.widget.ImageView;

import com.telritra.quickbrowser.R;

/**
 * The floating read-aloud button; its picture tells playing from paused.
 */
public class BookSpeakerIcon extends ImageView {

    public BookSpeakerIcon(Context context) {
        super(context);
        setBackgroundResource(R.drawable.bg_speaker_icon);
        setPlaying(false);
    }

    public void setPlaying(boolean playing) {
        // Playing shows the pause picture and stopped shows the play picture; the icon starts
        // stopped.
        setImageResource(playing ? R.drawable.ic_pause_circle2 : R.drawable.ic_play_circle2);
    }
}
