/*
 * Robolectric tests that run the real game through Host: each test opens the launcher, presses
 * Play, opens MainActivity and waits for its surface to be set up. Some tests then watch frames
 * posted by the game thread; most pause the activity and call the view's steps (moveBalls,
 * checkCollisions, launchBall, drawFrame) directly, so results do not depend on timing. Helpers
 * build a board with one standing brick, clear a stage, and read the strings drawn on a canvas
 * from its shadow. The static state in MainActivity and Brick is shared by every test, so each
 * test sets the values it asserts on, and leave() ends the threads unless the test already did.
 */
package com.alrotra.brickbreaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** The game as the player starts it: launcher, Play, then MainActivity with its surface created. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowGameSurfaceView.class)
public class GameTest {

    ActivityController<MainActivity> game;
    MainSurfaceView view;
    /**
     * The holder that the shadow gives the view; it counts posted frames and keeps the last
     * canvas.
     */
    Host.Holder holder;

    @Before
    public void start() throws InterruptedException {
        game = Host.startGame();
        view = game.get().findViewById(R.id.surfaceView);
        holder = (Host.Holder) view.getHolder();
    }

    @After
    public void leave() throws InterruptedException {
        // Skipped when the test already left the game, which clears running.
        if (MainActivity.running) {
            Host.leave(game);
        }
    }

    // Stops the game loop and the launch timer, so the test drives the view's own steps
    void pause() throws InterruptedException {
        game.pause();
        // Gives the threads time to see the paused flag and finish a frame in progress before the
        // test touches shared state.
        Thread.sleep(50);
        // Anything scored while the game ran before the pause is dropped, so the counts a test
        // asserts start from zero.
        MainActivity.score = 0;
        MainActivity.bricksBroken = 0;
    }

    // Leaves one brick standing, with a plain ball touching its left side and moving right
    Brick lastBrickWithBallBeside() {
        // Keeps the first standing brick in array order and marks every other brick broken,
        // including ones that were already broken.
        Brick last = null;
        for (int j = 0; j < Brick.totalBricks; j++) {
            if (last == null && !view.bricks[j].broken) {
                last = view.bricks[j];
            } else {
                view.bricks[j].broken = true;
            }
        }
        Ball ball = view.balls[0];
        ball.idle = false;
        ball.powered = false;
        // Radius width/60 with the centre half a radius left of the brick's left edge, so the
        // circle overlaps the brick by half its radius and checkCollisions sees a hit from the
        // left; e.g. width 480 gives radius 8 and a centre 4 px left of the edge.
        ball.radius = view.width / 60f;
        ball.x = last.x - last.width / 2 - ball.radius / 2;
        ball.y = last.y;
        // Speed 3 right and 1 down, so a side bounce shows as speedX turning to -3 while speedY
        // stays 1.
        ball.speedX = 3;
        ball.speedY = 1;
        return last;
    }

    // Breaks the stage's last brick
    Brick clearStage() {
        Brick last = lastBrickWithBallBeside();
        // One short of all breakable bricks, so breaking this brick clears the stage.
        MainActivity.bricksBroken = Brick.breakableBricks - 1;
        view.checkCollisions();
        return last;
    }

    List<String> texts(Canvas canvas) {
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        // Collects every string drawn on that canvas in draw order; the HUD test reads the list
        // from its end.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    void touch(int action, float x) {
        // Down time and event time are 0 and y is fixed at 300, since the swipe tests only check
        // how the paddle follows x.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 300, 0));
    }

    @Test
    public void gameScreenIsSetUpOnceTheSurfaceExistsAndFramesAreDrawn() throws InterruptedException {
        // startGame already waited for this, so it only confirms setup finished before the test
        // body.
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
        assertEquals(view.width * 0.5f, view.paddle.x, 0.01f);
        assertTrue(Brick.breakableBricks > 0);
        assertNotNull(view.balls[view.balls.length - 1]);
        // Waits for three more frames from the game thread, so the checked frame was drawn after
        // setup, then looks for the HUD text in it.
        int frames = holder.frames;
        Host.idleUntil(() -> holder.frames > frames + 2, 2000);
        assertTrue(texts(holder.lastFrame).contains("Stage 1"));
    }

    @Test
    public void whilePausedNothingIsDrawnOrLaunchedAndResumeGoesOn() throws InterruptedException {
        pause();
        // resetBalls leaves ball 0 idle; while paused, 1.2 s pass with no frame posted and no
        // launch clearing the idle flag.
        view.resetBalls();
        int frames = holder.frames;
        Thread.sleep(1200);
        assertEquals(frames, holder.frames);
        assertTrue(view.balls[0].idle);
        // After resume the loop and the launch timer go on, so within 2 s ball 0 is launched and
        // the frame count rises.
        game.resume();
        Host.idleUntil(() -> !view.balls[0].idle && holder.frames > frames, 2000);
        assertFalse(view.balls[0].idle);
        assertTrue(holder.frames > frames);
    }

    @Test
    public void leavingTheGameEndsItsThreads() throws InterruptedException {
        // Two live threads run MainSurfaceView code while the game is on, and none remain once the
        // game is left.
        assertEquals(2, Host.gameThreads());
        Host.leave(game);
        assertFalse(MainActivity.running);
        assertEquals(0, Host.gameThreads());
    }

    @Test
    public void oneIdleBallIsLaunchedStraightDownFromTheLaunchPointPerFiveBricksBroken() throws InterruptedException {
        // The launch timer waits while the game thread holds the holder for a frame
        synchronized (holder) {
            view.resetBalls();
            // The assert after this wait shows no launch happened while the lock was held.
            Thread.sleep(1300);
            assertTrue(view.balls[0].idle);
        }
        pause();
        // With the threads paused, balls launch only through these direct calls.
        view.resetBalls();
        view.launchBall();
        Ball ball = view.balls[0];
        assertFalse(ball.idle);
        // The launch point is the horizontal centre at 60% of the height, moving straight down at
        // width*0.015 per step; e.g. a 480-wide view launches from x 240 with speedY 7.2.
        assertEquals(view.width / 2f, ball.x, 0.01f);
        assertEquals(view.height * 0.6f, ball.y, 0.01f);
        assertEquals(0, ball.speedX, 0.01f);
        assertEquals(view.width * 0.015f, ball.speedY, 0.01f);
        // With bricksBroken 0 only one ball may be in play, so a second launch leaves ball 1 idle.
        view.launchBall();
        assertTrue(view.balls[1].idle);
        // Five bricks broken allow a second ball, so ball 1 launches, and the next call leaves
        // ball 2 idle.
        MainActivity.bricksBroken = 5;
        view.launchBall();
        assertFalse(view.balls[1].idle);
        view.launchBall();
        assertTrue(view.balls[2].idle);
    }

    @Test
    public void swipeMovesThePaddleAtTheSwipeSpeedKeptOnScreen() throws InterruptedException {
        pause();
        float x = view.paddle.x;
        touch(MotionEvent.ACTION_DOWN, 100);
        // Down at 100 then a move to 90 is a 10 px swipe left; the test expects one movePaddle
        // step to move the paddle 13 px left.
        touch(MotionEvent.ACTION_MOVE, 90);
        view.movePaddle();
        assertEquals(x - 13, view.paddle.x, 0.01f);
        // Once the finger lifts, further steps leave the paddle where it is.
        touch(MotionEvent.ACTION_UP, 90);
        view.movePaddle();
        assertEquals(x - 13, view.paddle.x, 0.01f);
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 110);
        // A rightward swipe held for 100 steps drives the paddle to the right edge, where its
        // centre stops half a paddle width from the edge.
        for (int i = 0; i < 100; i++) {
            view.movePaddle();
        }
        assertEquals(view.width - view.paddle.width / 2, view.paddle.x, 0.01f);
        // Moving back from 110 to 100 reverses the swipe, and the paddle ends with its left edge
        // at 0.
        touch(MotionEvent.ACTION_MOVE, 100);
        for (int i = 0; i < 100; i++) {
            view.movePaddle();
        }
        assertEquals(view.paddle.width / 2, view.paddle.x, 0.01f);
    }

    @Test
    public void ballsBounceOffTheSidesTopAndPaddleAndGoIdleBelowTheBottom() throws InterruptedException {
        pause();
        Ball ball = view.balls[0];
        ball.idle = false;
        ball.radius = 5;
        // Radius 5 at x 6 with speedX -3 is one step from crossing the left wall; the test expects
        // moveBalls to flip speedX to 3.
        ball.x = 6;
        ball.y = view.height / 2f;
        ball.speedX = -3;
        view.moveBalls();
        assertEquals(3, ball.speedX, 0);
        // The same check against the right wall, now moving right at 3.
        ball.x = view.width - 6;
        view.moveBalls();
        assertEquals(-3, ball.speedX, 0);
        // And against the top, moving up at 3.
        ball.y = 6;
        ball.speedY = -3;
        view.moveBalls();
        assertEquals(3, ball.speedY, 0);

        // Hit left of the paddle's centre, it goes up and to the left
        Paddle paddle = view.paddle;
        ball.x = paddle.x - paddle.width / 4;
        // The ball centre sits 2 px above the paddle's top edge and a quarter paddle width left of
        // its centre, so radius 5 reaches into the paddle.
        ball.y = paddle.y - paddle.height / 2 - 2;
        view.checkCollisions();
        assertTrue(ball.speedX < 0 && ball.speedY < 0);
        // The new velocity's length is the launch speed, width*0.015, so the bounce changes the
        // direction and not the speed.
        assertEquals(view.width * 0.015f, Math.hypot(ball.speedX, ball.speedY), 0.01f);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.paddle));

        // Below the bottom edge and moving down, the ball goes idle instead of bouncing.
        ball.y = view.height + 2;
        ball.speedY = 3;
        view.moveBalls();
        assertTrue(ball.idle);
    }

    @Test
    public void hitBrickBreaksAndScoresTheStagePlainBallBouncesPoweredGoesThrough() throws InterruptedException {
        pause();
        // At stage 3 the brick is worth 3 points, as both the score and the drawn "+3" label show
        // below.
        MainActivity.stage = 3;
        Brick brick = lastBrickWithBallBeside();
        Ball ball = view.balls[0];
        view.checkCollisions();
        assertTrue(brick.broken && brick.sparking);
        assertEquals(3, MainActivity.score);
        assertEquals(1, MainActivity.bricksBroken);
        // The paddle's score pulse starts at 5 frames on a brick hit.
        assertEquals(5, view.paddle.scorePulse);
        // A plain ball hitting from the left reverses only speedX.
        assertEquals(-3, ball.speedX, 0);
        assertEquals(1, ball.speedY, 0);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.brick));
        Canvas canvas = new Canvas(holder.screen);
        // One frame after the hit, the broken brick's "+3" label is drawn.
        view.drawFrame(canvas);
        assertTrue(texts(canvas).contains("+3"));

        // A fresh layout gives a new standing brick for the powered case; the score carries on
        // from 3.
        view.createBricks();
        brick = lastBrickWithBallBeside();
        // A powered ball breaks the brick but keeps speedX at 3, passing through, and the hit sets
        // at least 13 frames of shake.
        ball.powered = true;
        view.checkCollisions();
        assertTrue(brick.broken);
        assertEquals(6, MainActivity.score);
        assertEquals(3, ball.speedX, 0);
        assertTrue(view.shakeFrames >= 13);
    }

    @Test
    public void breakingTheLastBrickClearsTheStageAndTheNextComesAfterTheAnimation() throws InterruptedException {
        pause();
        MainActivity.stage = 3;
        Brick last = clearStage();
        // Breaking the last brick starts a 160-frame clear animation.
        assertEquals(160, view.stageClearFrames);
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.complete));
        Canvas canvas = new Canvas(holder.screen);
        // After 159 frames the clear banner has been drawn and the stage is still 3; the 160th
        // frame moves to stage 4, resets bricksBroken, idles the balls and builds a new layout.
        for (int frame = 0; frame < 159; frame++) {
            view.drawFrame(canvas);
        }
        assertTrue(texts(canvas).contains(view.context.getString(R.string.stage_clear)));
        assertEquals(3, MainActivity.stage);
        view.drawFrame(canvas);
        assertEquals(4, MainActivity.stage);
        assertEquals(0, MainActivity.bricksBroken);
        assertTrue(view.balls[0].idle);
        assertFalse(Arrays.asList(view.bricks).contains(last));
        // The background for stage 4 uses palette entry 4.
        assertEquals(Color.parseColor(view.palette[4]), view.backgroundPaint.getColor());
    }

    @Test
    public void clearingEveryFifthStageCallsTheMilestoneHandler() throws InterruptedException {
        pause();
        MainActivity.stage = 4;
        // Clearing stage 4 must not toast, even after main-looper posts run for 50 ms.
        clearStage();
        Host.idleUntil(() -> false, 50);
        assertNull(ShadowToast.getLatestToast());
        Canvas canvas = new Canvas(holder.screen);
        // 160 frames finish the animation and move the game to stage 5.
        for (int frame = 0; frame < 160; frame++) {
            view.drawFrame(canvas);
        }
        // Clearing stage 5 calls the handler that startGame's IntroActivity set, and the test runs
        // main-looper posts until its toast appears.
        clearStage();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null, 1000);
        assertEquals("Stage 5 cleared!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hudDrawsTheStageAtTopLeftAndTheScoreAtTopRight() throws InterruptedException {
        pause();
        MainActivity.stage = 12;
        MainActivity.score = 12345;
        Canvas canvas = new Canvas(holder.screen);
        view.drawFrame(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // The stage text is third from last and the score is last; the draw between them is not
        // checked.
        int last = shadow.getTextHistoryCount() - 1;
        assertEquals("Stage 12", shadow.getDrawnTextEvent(last - 2).text);
        assertEquals(view.width * 0.05f, shadow.getDrawnTextEvent(last - 2).x, 0.01f);
        // The score is drawn with thousands grouping, the stage at 5% and the score at 95% of the
        // width.
        assertEquals("12,345", shadow.getDrawnTextEvent(last).text);
        assertEquals(view.width * 0.95f, shadow.getDrawnTextEvent(last).x, 0.01f);
    }

    @Test
    public void circleHitsRectCountsTouchingEdgesAndCorners() {
        // The nearest rectangle corner (3,4) is exactly 5 from (0,0), so radius 5 touches it and
        // 4.9 misses.
        assertTrue(view.circleHitsRect(0, 0, 5, 3, 4, 10, 10));
        assertFalse(view.circleHitsRect(0, 0, 4.9f, 3, 4, 10, 10));
        // A centre inside counts, circles touching an edge from outside count, and circles 0.1
        // further off do not.
        assertTrue(view.circleHitsRect(5, 5, 1, 0, 0, 10, 10));
        assertTrue(view.circleHitsRect(15, 5, 5, 0, 0, 10, 10));
        assertFalse(view.circleHitsRect(5, 15.1f, 5, 0, 0, 10, 10));
        assertTrue(view.circleHitsRect(-5, 5, 5, 0, 0, 10, 10));
        assertFalse(view.circleHitsRect(5, -5.1f, 5, 0, 0, 10, 10));
    }

    @Test
    public void createBricksLeavesTheBorderARowAndAColumnEmptyAndCountsTheRest() throws InterruptedException {
        pause();
        for (int layout = 0; layout < 30; layout++) {
            view.createBricks();
            int cols = 0;
            // Counts columns as the bricks sharing the first brick's y, as the array is filled row
            // by row.
            while (view.bricks[cols].y == view.bricks[0].y) {
                cols++;
            }
            int rows = Brick.totalBricks / cols;
            assertTrue(cols >= 15 && cols <= 20);
            // Rows are 0.7 or 0.8 of the column count, truncated; e.g. 17 columns give 11 or 13
            // rows.
            assertTrue(rows == (int) (cols * 0.7f) || rows == (int) (cols * 0.8f));
            int standing = 0;
            boolean[] rowStanding = new boolean[rows], colStanding = new boolean[cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    if (!view.bricks[r * cols + c].broken) {
                        // Standing bricks keep off the top two rows and the two columns at each
                        // side.
                        assertTrue(r > 1 && c > 1 && c < cols - 2);
                        rowStanding[r] = colStanding[c] = true;
                        standing++;
                    }
                }
            }
            assertEquals(standing, Brick.breakableBricks);
            // Inside the border at least one row and one column stand empty.
            assertTrue(anyEmpty(rowStanding, 2, rows - 3) && anyEmpty(colStanding, 2, cols - 3));
        }
    }

    // Whether any line from..to has no standing brick
    boolean anyEmpty(boolean[] standing, int from, int to) {
        for (int i = from; i <= to; i++) {
            if (!standing[i]) {
                return true;
            }
        }
        return false;
    }

}
