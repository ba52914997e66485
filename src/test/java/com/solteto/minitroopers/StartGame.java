/*
 * Starts GameActivity through Robolectric's full setup and prints the last URL its WebView loaded,
 * its user agent, and whether the page, progress bar and error panel are visible.
 */
package com.solteto.minitroopers;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android would and prints what its screen holds; run by README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WebView game = activity.findViewById(R.id.game);
        System.out.println("loaded:      " + shadowOf(game).getLastLoadedUrl());
        System.out.println("user agent:  " + game.getSettings().getUserAgentString());
        System.out.println("page:        " + shown(game));
        System.out.println("progress:    " + shown(activity.findViewById(R.id.progress)));
        System.out.println("error panel: " + shown(activity.findViewById(R.id.error_view)));
    }

    /**
     * Only VISIBLE prints as "visible"; INVISIBLE and GONE both print as "hidden".
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
