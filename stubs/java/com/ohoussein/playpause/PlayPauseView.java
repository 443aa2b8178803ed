// Stand-in for the PlayPauseView library (not served by any registry here): shows the platform's play or
// pause icon, switched by change(), fading the new one in when asked to animate.
package com.ohoussein.playpause;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PlayPauseView extends ImageView {

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        change(true, false);
    }

    public void change(boolean isPlay, boolean withAnimation) {
        setImageResource(isPlay ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        if (withAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200);
        }
    }
}
