// Stand-in for the image-indicator library's auto-play manager: turns an ImageIndicatorView's pages
// on its own. a(true) enables it, a(int) sets how many rounds through all pages it plays, a(long,
// long) the delay before the first turn and between turns (ms), and a() starts it.
package com.panxw.android.imageindicator;

import android.os.Handler;
import android.os.Looper;

public class a {

    private final ImageIndicatorView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled;
    private int rounds = 1;
    private long startDelay;
    private long interval;
    private int played;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            int count = view.getPageCount();
            if (count < 2) {
                return;
            }
            int next = (view.getCurrentPage() + 1) % count;
            view.showPage(next);
            if (next == 0) {
                played++;
            }
            if (played < rounds) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public a(ImageIndicatorView view) {
        this.view = view;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    public void a(int rounds) {
        this.rounds = rounds;
    }

    public void a(long startDelay, long interval) {
        this.startDelay = startDelay;
        this.interval = interval;
    }

    /** Starts turning the pages if enabled. */
    public void a() {
        handler.removeCallbacks(turn);
        played = 0;
        if (enabled) {
            handler.postDelayed(turn, startDelay);
        }
    }
}
