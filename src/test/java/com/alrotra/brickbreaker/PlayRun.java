/*
 * Plays the game without asserting anything: it starts the game through Host, then for the chosen
 * number of seconds runs 20 ticks a second, each steering the paddle with a synthetic swipe and
 * letting main-looper posts run for 50 ms. Every 20 ticks it prints the stage, score, bricks
 * broken, balls in play and paddle x. At the end it leaves the game and writes the last screen
 * bitmap to a PNG file.
 */
package com.alrotra.brickbreaker;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Plays the game as a player would, under Robolectric: mvn test -Dtest=PlayRun [-Dplay.seconds=N].
 * It steers toward the lowest ball with swipes and prints the game once a second.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowGameSurfaceView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PlayRun {

    @Test
    public void play() throws Exception {
        ActivityController<MainActivity> game = Host.startGame();
        MainSurfaceView view = game.get().findViewById(R.id.surfaceView);
        System.out.println("loading view hidden: " + (MainActivity.loadingView.getVisibility() == View.INVISIBLE));

        long start = System.currentTimeMillis(), seconds = Long.getLong("play.seconds", 10);
        for (int tick = 1; tick <= seconds * 20; tick++) {
            // Swipe so the lowest ball in play meets the paddle left of its centre, or lift the finger
            Ball lowest = null;
            for (Ball ball : view.balls) {
                // Only balls in play still above the paddle count, and the one with the largest y
                // is the nearest to it.
                if (!ball.idle && ball.y < view.paddle.y && (lowest == null || ball.y > lowest.y)) {
                    lowest = ball;
                }
            }
            long now = System.currentTimeMillis() - start;
            // Aims a quarter paddle width right of the ball, so the ball meets the paddle left of
            // its centre; with no such ball the target is the paddle's own x and the finger lifts.
            float x = view.paddle.x, target = lowest == null ? x : lowest.x + view.paddle.width / 4;
            // Within 10 px the finger lifts; otherwise a fresh down at the paddle and a 6 px move
            // toward the target make each tick a short swipe.
            if (Math.abs(target - x) < 10) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, now, MotionEvent.ACTION_UP, x, 500, 0));
            } else {
                view.dispatchTouchEvent(MotionEvent.obtain(0, now, MotionEvent.ACTION_DOWN, x, 500, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(0, now, MotionEvent.ACTION_MOVE, x + Math.signum(target - x) * 6, 500, 0));
            }
            // Each tick takes about 50 ms plus the looper's work, so 20 ticks come close to one
            // second.
            Host.idleUntil(() -> false, 50);
            if (tick % 20 == 0) {
                int inPlay = 0;
                for (Ball ball : view.balls) {
                    inPlay += ball.idle ? 0 : 1;
                }
                System.out.printf("%2ds stage %d, score %d, bricks broken %d, balls in play %d, paddle x %.0f%n",
                        tick / 20, MainActivity.stage, MainActivity.score, MainActivity.bricksBroken, inPlay, view.paddle.x);
            }
        }

        Host.leave(game);
        // Read after leaving the game, so the bitmap holds whatever the last frame drew.
        Bitmap screen = ((Host.Holder) view.getHolder()).screen;
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("game left; last frame in target/screen.png");
    }

}
