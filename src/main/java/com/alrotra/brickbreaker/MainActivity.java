/*
 * Game screen whose onCreate resets the shared static game state to stage 1 with no score and no
 * bricks broken, then looks up the loading view and the surface view. Pausing and resuming only
 * flip the surface view's paused flag, while destroying the activity clears running, the flag the
 * game's threads watch. Because the state is static, every new MainActivity starts a fresh game
 * over whatever the previous one left.
 */
package com.alrotra.brickbreaker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    // The game's state, read by MainSurfaceView and its threads
    static volatile boolean running;
    static int score, stage, bricksBroken;
    static View loadingView;

    MainSurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start a new game
        running = true;
        stage = 1;
        score = 0;
        bricksBroken = 0;

        setContentView(R.layout.activity_main);
        // Kept static; the tests wait for this view to turn invisible as the sign that the game is
        // set up.
        loadingView = findViewById(R.id.loadingView);
        surfaceView = findViewById(R.id.surfaceView);

    }

    @Override
    protected void onPause() {
        super.onPause();
        surfaceView.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the game thread and the launch timer
        running = false;

    }

}
