/*
 * Test support that lets the game run under Robolectric. The SurfaceView shadow hands out one
 * Holder per view whose surface is always valid, whose lockCanvas draws on a Bitmap of the view's
 * size and whose unlockCanvasAndPost records the frame and sleeps 16 ms. startGame walks from the
 * launcher's Play button into MainActivity, calls create so the registered callbacks get
 * surfaceCreated, then runs main-looper posts until the loading view is hidden. leave and
 * gameThreads let tests end the game and confirm its threads are gone.
 */
package com.alrotra.brickbreaker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the Android host's part, which Robolectric does not give: a SurfaceView shadow
 * whose holder has a valid surface with canvases on a Bitmap, posted at about 60 frames a second
 * like a display, and the player's way into the game (launcher, Play, surface creation).
 */
public class Host {

    @Implements(SurfaceView.class)
    public static class ShadowGameSurfaceView extends ShadowSurfaceView {

        /**
         * One holder per view, so the view and the tests see the same frames and bitmap.
         */
        final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {

        final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        Bitmap screen;
        volatile Canvas lastFrame;
        volatile int frames;

        // Creates the surface as the system does once the view is laid out
        void create(View view) {
            // Needs the view laid out with a non-zero size, since createBitmap rejects a zero
            // width or height.
            screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            // Iterates a copy, so a callback that adds or removes callbacks during surfaceCreated
            // does not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // Each lock gives a new Canvas over the same bitmap, so pixels build up from frame to
            // frame while each canvas keeps its own drawn-text history.
            return new Canvas(screen);
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = canvas;
            frames++;
            try {
                // The sleep paces the posting thread near 60 frames a second and gives other
                // threads time between frames.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }

    }

    /** Starts the launcher, presses Play, opens the game and creates its surface; waits until the game is set up. */
    static ActivityController<MainActivity> startGame() throws InterruptedException {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.playButton).performClick();
        // Uses the Intent that the Play click recorded, because Robolectric does not start the
        // next activity by itself.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
        MainSurfaceView view = game.get().findViewById(R.id.surfaceView);
        ((Holder) view.getHolder()).create(view);
        // Waits up to 15 s for setup to hide the loading view, and returns even if it never does.
        idleUntil(() -> MainActivity.loadingView.getVisibility() == View.INVISIBLE, 15000);
        return game;
    }

    /** Leaves the game as the player does and waits until its threads have ended. */
    static void leave(ActivityController<MainActivity> game) throws InterruptedException {
        game.pause().stop().destroy();
        // Waits up to 5 s and returns without failing if threads remain.
        idleUntil(() -> gameThreads() == 0, 5000);
    }

    /** The live threads running the game's code: the game loop and the launch timer. */
    static long gameThreads() {
        // Counts threads with any stack frame in MainSurfaceView or its nested classes, whose
        // class names share that prefix.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(MainSurfaceView.class.getName()))).count();
    }

    /** Runs the main looper's posts until done holds or the time is up. */
    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // done is checked before each pass, so a condition already true returns at once; with done
        // always false this just runs posts for the given time.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the main looper's posted work from this thread, since under Robolectric that
            // work runs only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

}
