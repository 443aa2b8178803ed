// Stand-in for the ViewAnimator library (not served by any registry here): the listener that the app uses.
package com.github.florent37.viewanimator;

public interface AnimationListener {
    interface Stop {
        void onStop();
    }
}
