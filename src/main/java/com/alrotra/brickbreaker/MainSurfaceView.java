/*
 * Runs a brick-breaker game on a SurfaceView. The first surfaceCreated starts two things: a
 * background task that waits for loading and then builds the paints, paddle, balls and bricks, and
 * a game thread that, once the game is ready, moves the paddle from swipe input, moves the balls,
 * checks collisions and draws each frame while holding the holder lock. A separate timer thread
 * takes the same lock to launch one idle ball per second. Score, stage, brick count and the
 * running flag are static fields of MainActivity shared across these threads. The number of active
 * ball slots is bricksBroken / 5 + 1, and a stage ends when bricksBroken reaches
 * Brick.breakableBricks, after which the HUD plays an animation and rebuilds the stage.
 */
package com.alrotra.brickbreaker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.text.DecimalFormat;
import java.util.Random;

public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * touchX holds the last seen X so the next move event can measure how far the finger
     * travelled; touchY is stored but not used for movement.
     */
    float touchX, touchY;
    int activePointerId;
    /**
     * Distance in game pixels that movePaddle applies on every frame until a new move event
     * replaces it; movePaddle ignores values below 2.
     */
    static float swipeSpeed;

    Context context;
    private SurfaceHolder holder;

    private Thread gameThread = null;
    /**
     * Divisor between view pixels and game pixels: 1 on API 26 and up, 2 below, where the surface
     * buffer is fixed at half size; width, height and text sizes are all divided by it.
     */
    int density = 1;
    int width, height;
    Paint backgroundPaint, burstPaint, ballPaint, strokeTextPaint, brickPaint, textPaint, trailPaint;
    SoundPool soundPool;
    int paddleSoundId, brickSoundId, clearSoundId;
    Random random;
    /**
     * Stays true until the first surfaceCreated, so the start task and the game thread are started
     * once even if the surface is created again.
     */
    boolean startPending = true;
    /**
     * Set only by StartTask.onPostExecute; until then the game loop keeps spinning without locking
     * a canvas.
     */
    boolean gameReady = false;
    /**
     * Frames of screen shake left; drawFrame uses it as both a countdown and the shake amplitude,
     * so the shake shrinks as it ends.
     */
    float shakeFrames;
    /**
     * Starts at 160 on stage clear and drops by one per frame in drawHud; reaching 0 triggers the
     * next stage.
     */
    int stageClearFrames = 0;
    /**
     * LEFT and RIGHT come from move events and CENTER from lifting the finger; movePaddle moves
     * only on LEFT or RIGHT.
     */
    enum Direction {LEFT, CENTER, RIGHT}
    Direction swipeDirection;
    Paddle paddle;
    /**
     * Room for 400 bricks; createBricks uses at most 20 columns by 16 rows, and Brick.totalBricks
     * bounds every loop over this array.
     */
    Brick[] bricks = new Brick[20 * 20];
    /**
     * One random radius factor per firework dot; 30 dots at 12 degrees apart fill the full circle
     * in drawHud.
     */
    int[] burstOffsets;
    /**
     * 100 ball slots, of which only the first bricksBroken / 5 + 1 are moved, drawn, checked or
     * launched.
     */
    Ball[] balls = new Ball[20 * 5];
    /**
     * Reused for every text drawn per frame to avoid building new builders in the draw loop.
     */
    StringBuilder textBuilder = new StringBuilder(100);
    /**
     * While true, both the game loop and the launch timer skip their work.
     */
    boolean paused;
    /**
     * Waits off the UI thread for loading to finish, then builds the game objects on the UI thread
     * in onPostExecute.
     */
    public class StartTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... values) {

            // Only waits when the game is running and not yet built.
            if(MainActivity.running && !gameReady) {

                int i = 0;
                // Polls once a second and gives up after 10 tries, so the game starts after at
                // most about ten seconds even if loadState never reaches 3.
                do {

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    i++;

                } while(IntroActivity.loadState != 3 && i != 10);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Checked again because the activity may have stopped during the wait.
            if(MainActivity.running && !gameReady) {

                // Pick random distances for the stage clear burst
                burstOffsets = new int[30];
                for (int i = 0; i < burstOffsets.length; i++) {
                    // Each offset is 0 to 29 and scales how far one firework dot flies.
                    burstOffsets[i] = random.nextInt(30);
                }

                // Initialize all of the paint objects
                initPaints();

                // Create the paddle
                createPaddle();

                // Reset the balls
                resetBalls();

                // Set up the bricks
                createBricks();

                // Started after resetBalls so the timer always finds Ball objects in every slot.
                startLaunchTimer();
                // Zero broken bricks means a single active ball slot at the start.
                MainActivity.bricksBroken = 0;
                gameReady = true;

                // onPostExecute runs on the UI thread, so it may change the loading view directly.
                MainActivity.loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Background colors, cycled per stage
    final String[] palette = {"#3E49BB", "#FF9A00", "#32C12C", "#7F4FC9", "#EC4C32", "#009888", "#526EFF", "#9E9E9E", "#87C735", "#682CBF", "#7C5547", "#00A5F9", "#5F7D8E", "#FF5500", "#00BCD9", "#D40C00", "#50342C"};
    /**
     * Only chooses the density divisor, loads sounds and registers for surface callbacks; the view
     * has no size yet, so the game objects are built later from surfaceCreated.
     */
    public MainSurfaceView(Context c, AttributeSet attrs) {
        super(c, attrs);

        context = c;

        setFocusable(true);

        // Render at half resolution below API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            density = 1;
        }
        else {
            density = 2;
        }

        random = new Random();

        loadSounds();

        // Initialize the drawing surface
        holder = this.getHolder();
        // Registering the callback is what lets surfaceCreated start the start task and the game
        // thread.
        holder.addCallback(this);

    }

    /**
     * Walks the active slots and relaunches the first idle ball it finds. For example, with 12
     * bricks broken, 12 / 5 + 1 = 3 slots, so only balls 0 to 2 are considered; if all three are
     * in play nothing happens until one drops off the bottom.
     */
    public void launchBall() {

        // Launch a ball
        for (int i = 0; i < (MainActivity.bricksBroken / 5) + 1; i++) {

            // Guards against more than 100 active slots once 500 or more bricks are broken in a
            // stage.
            if(i < balls.length) {

                if(balls[i].idle) {

                    // Position the ball at the launch point
                    balls[i].x = (float)width / 2;
                    // Same point that drawPaddle marks as the launch circle.
                    balls[i].y = height * 0.6f;
                    balls[i].radius = (float)width / 60;

                    // Launch the ball straight down
                    balls[i].angle = Math.toRadians(90);
                    // Speed is always width * 0.015 per frame; at 90 degrees with y pointing down,
                    // cos is near 0 and sin is 1, so the ball drops straight toward the paddle.
                    balls[i].speedX = (float)(width * 0.015f * Math.cos(balls[i].angle));
                    balls[i].speedY = (float)(width * 0.015f * Math.sin(balls[i].angle));

                    // Randomly power up the ball
                    balls[i].powered = (random.nextInt(100) > 90);

                    // Mark the ball as in play
                    balls[i].idle = false;

                    // Reset the trail
                    for (int r = 0; r < balls[i].trail.length; r += 2) {
                        balls[i].trail[r] = balls[i].x;
                        balls[i].trail[r + 1] = balls[i].y;
                    }

                    // Only one ball is launched per call
                    return;

                }
            }
        }

    }

    /**
     * For each active ball, tests every brick still standing. A hit breaks the brick, starts its
     * sparks and floating score, plays a sound, adds the stage number to the score and may bounce
     * the ball. The paddle test sits in the else branch, so it runs once for every standing brick
     * the ball misses; the speedY > 0 guard makes only the first of those bounce, because the
     * bounce turns speedY negative.
     */
    void checkCollisions() {

        // For each ball
        for (int i = 0; i < (MainActivity.bricksBroken / 5) + 1; i++) {

            if (i < balls.length) {

                // If the ball is in play
                if (!balls[i].idle) {

                    // For each brick
                    for (int j = 0; j < Brick.totalBricks; j++) {

                        // If the brick hasn't been destroyed
                        if (!bricks[j].broken) {

                            // If the ball is touching the brick
                            if (circleHitsRect(balls[i].x, balls[i].y, balls[i].radius, bricks[j].x - (bricks[j].width / 2),bricks[j].y - (bricks[j].height / 2), bricks[j].width, bricks[j].height)) {

                                // Powered hits shake the screen for 13 to 15 frames.
                                if(balls[i].powered) {
                                    shakeFrames = 13 + random.nextInt(3);
                                }

                                // Pop some sparks for effect
                                for (int s = 0; s < bricks[j].sparks.length; s++) {

                                    bricks[j].sparks[s].x = bricks[j].x;
                                    bricks[j].sparks[s].y = bricks[j].y;
                                    // Sparks start with x speed -3 to 3 and y speed -10 to -5 in
                                    // units of width * 0.001, so they fly up and outward before
                                    // gravity in drawBricks pulls them down.
                                    bricks[j].sparks[s].speedX = random.nextInt(7) - 3;
                                    bricks[j].sparks[s].speedX *= width * 0.001f;
                                    bricks[j].sparks[s].speedY = random.nextInt(6) - 10;
                                    bricks[j].sparks[s].speedY *= width * 0.001f;
                                    bricks[j].sparks[s].rotation = 0;
                                    bricks[j].sparks[s].clockwise = random.nextBoolean();
                                    // The cast truncates width / 10 before it is multiplied,
                                    // giving a half size of one to three tenths of the brick
                                    // width.
                                    bricks[j].sparks[s].halfSize = (int)(bricks[j].width / 10) * (random.nextInt(3) + 1);
                                }

                                // drawBricks lowers this by 4 per frame, so the floating score
                                // shows for 50 frames.
                                bricks[j].scoreFrames = 200;
                                bricks[j].sparking = true;

                                // Make the brick invisible
                                bricks[j].broken = true;

                                // Play brick destruction sound
                                soundPool.play(brickSoundId, 0.7f, 0.7f, 0, 0, 1);

                                // Increment the brick count
                                MainActivity.bricksBroken++;

                                // Pulse the score display
                                paddle.scorePulse = 5;

                                // Increase the player's score
                                MainActivity.score += MainActivity.stage;

                                // If the ball is not powered up
                                if (!balls[i].powered) {

                                    // If the ball hit the side of the brick
                                    if (balls[i].x < bricks[j].x - (bricks[j].width / 2) || balls[i].x > bricks[j].x + (bricks[j].width / 2)) {

                                        // Reverse the x direction
                                        balls[i].speedX = -balls[i].speedX;

                                    }

                                    if (balls[i].y < bricks[j].y - (bricks[j].height / 2) || balls[i].y > bricks[j].y + (bricks[j].height / 2)) {

                                        // Reverse the y direction
                                        balls[i].speedY = -balls[i].speedY;

                                    }

                                }

                                // Checked after every broken brick so the stage ends on the frame
                                // the last brick falls.
                                checkStageClear();

                            } else if (circleHitsRect(balls[i].x, balls[i].y, balls[i].radius, paddle.x - (paddle.width / 2), paddle.y - (paddle.height / 2), paddle.width, paddle.height)) {

                                // Only counts when the ball center is above the paddle top, so a
                                // ball that has already slipped past the top edge does not bounce.
                                if (balls[i].y < paddle.y - (paddle.height / 2)) {

                                    if (balls[i].speedY > 0) {

                                        // Bounce off the paddle at an angle based on where it was hit
                                        balls[i].angle = Math.atan2(paddle.y - balls[i].y, paddle.x - balls[i].x);
                                        balls[i].speedX = -(float) (width * 0.015f * Math.cos(balls[i].angle));
                                        balls[i].speedY = -(float) (width * 0.015f * Math.sin(balls[i].angle));

                                        soundPool.play(paddleSoundId, 0.5f, 0.5f, 0, 0, 1);

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Called on the game thread after each broken brick. Once bricksBroken reaches the count of
     * standing bricks from createBricks, it starts the 160-frame clear animation and plays the
     * clear sound.
     */
    public void checkStageClear() {

        if(MainActivity.bricksBroken >= Brick.breakableBricks) {

            stageClearFrames = 160;
            soundPool.play(clearSoundId, 1, 1, 0, 0, 1);

            // Fires on stages 5, 10, 15 and so on. The handler is posted to the UI thread because
            // this runs on the game thread, and the cast requires the context to be an Activity.
            if(MainActivity.stage % 5 == 0 && IntroActivity.stageMilestoneHandler != null) {

                ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    IntroActivity.stageMilestoneHandler.onStageMilestone();

                }
                });

            }

        }

    }

    void drawBackground(Canvas canvas) {

        canvas.drawPaint(backgroundPaint);

    }

    /**
     * For each active ball in play, draws its trail, then the filled ball in cyan when powered or
     * white otherwise, then a black outline.
     */
    void drawBalls(Canvas canvas) {

        for (int i = 0; i < (MainActivity.bricksBroken / 5) + 1; i++) {

            if (i < balls.length) {

                if (!balls[i].idle) {

                    ballPaint.setStyle(Paint.Style.FILL);

                    if(balls[i].powered) {
                        ballPaint.setColor(getResources().getColor(R.color.cyan));
                    }
                    else {
                        ballPaint.setColor(getResources().getColor(R.color.white));
                    }

                    // The trail holds x,y pairs, newest first; joining them draws a fading tail
                    // behind the ball.
                    Path line = new Path();
                    line.moveTo(balls[i].trail[0], balls[i].trail[1]);
                    for (int r = 2; r < balls[i].trail.length; r += 2) {
                        line.lineTo(balls[i].trail[r], balls[i].trail[r + 1]);
                    }
                    canvas.drawPath(line, trailPaint);

                    // Draw the ball
                    canvas.drawCircle(balls[i].x, balls[i].y, balls[i].radius, ballPaint);

                    ballPaint.setStyle(Paint.Style.STROKE);
                    ballPaint.setColor(getResources().getColor(R.color.black));
                    // Draw the ball outline
                    canvas.drawCircle(balls[i].x, balls[i].y, balls[i].radius, ballPaint);

                }

            }

        }

    }

    /**
     * Besides drawing, this advances state every frame. It moves and rotates the sparks of broken
     * bricks and counts down their floating score text, so skipping a call would freeze those
     * effects.
     */
    void drawBricks(Canvas canvas) {

        // Fills come first and outlines second, so each brick needs one color change per pass
        // instead of two per brick.
        brickPaint.setStyle(Paint.Style.FILL);
        brickPaint.setColor(getResources().getColor(R.color.yellow));
        for (int i = 0; i < Brick.totalBricks; i++) {

            if (!bricks[i].broken) {

                // Draw the brick
                canvas.drawRect(bricks[i].x - (bricks[i].width / 2), bricks[i].y - (bricks[i].height / 2), bricks[i].x + (bricks[i].width / 2), bricks[i].y + (bricks[i].height / 2), brickPaint);

            }

        }

        brickPaint.setStyle(Paint.Style.STROKE);
        brickPaint.setColor(getResources().getColor(R.color.black));
        for (int i = 0; i < Brick.totalBricks; i++) {

            if (!bricks[i].broken) {

                // Draw the brick outline
                canvas.drawRect(bricks[i].x - (bricks[i].width / 2), bricks[i].y - (bricks[i].height / 2), bricks[i].x + (bricks[i].width / 2), bricks[i].y + (bricks[i].height / 2), brickPaint);

            }

        }

        // Sparks keep falling after a brick breaks and stop being drawn once their y reaches the
        // bottom of the game area.
        for (int i = 0; i < Brick.totalBricks; i++) {

            if(bricks[i].sparking) {

                for (int s = 0; s < bricks[i].sparks.length; s++) {

                    // If the spark is on screen
                    if(bricks[i].sparks[s].y < height) {

                        // Calculate the sparks new position
                        bricks[i].sparks[s].x += bricks[i].sparks[s].speedX;
                        bricks[i].sparks[s].y += bricks[i].sparks[s].speedY;

                        // Add some gravity to the environment
                        bricks[i].sparks[s].speedY += width * 0.0005f;

                        // Save the canvas before rotating
                        canvas.save();

                        // Rotation advances 6 degrees per frame and wraps at 360; the canvas
                        // rotates around the spark center so the square spins in place.
                        bricks[i].sparks[s].rotation = (bricks[i].sparks[s].rotation + 6) % 360;
                        // Rotate the spark clockwise or counter-clockwise
                        if(bricks[i].sparks[s].clockwise) {
                            canvas.rotate(bricks[i].sparks[s].rotation, bricks[i].sparks[s].x, bricks[i].sparks[s].y);
                        }
                        else {
                            canvas.rotate(-bricks[i].sparks[s].rotation, bricks[i].sparks[s].x, bricks[i].sparks[s].y);
                        }

                        brickPaint.setStyle(Paint.Style.FILL);
                        brickPaint.setColor(getResources().getColor(R.color.yellow));
                        canvas.drawRect(bricks[i].sparks[s].x - bricks[i].sparks[s].halfSize,bricks[i].sparks[s].y - bricks[i].sparks[s].halfSize,bricks[i].sparks[s].x + bricks[i].sparks[s].halfSize,bricks[i].sparks[s].y + bricks[i].sparks[s].halfSize,brickPaint);
                        brickPaint.setStyle(Paint.Style.STROKE);
                        brickPaint.setColor(getResources().getColor(R.color.black));
                        canvas.drawRect(bricks[i].sparks[s].x - bricks[i].sparks[s].halfSize,bricks[i].sparks[s].y - bricks[i].sparks[s].halfSize,bricks[i].sparks[s].x + bricks[i].sparks[s].halfSize,bricks[i].sparks[s].y + bricks[i].sparks[s].halfSize,brickPaint);

                        // Restore back to the unrotated canvas
                        canvas.restore();

                    }

                }

            }

            // The text rises by width * 0.0003 for each unit scoreFrames has dropped from 200,
            // reaching 0.06 * width above the brick at the end. Below 60 the alpha equals
            // scoreFrames, so it fades through 56, 52 and so on down to 4.
            if(bricks[i].scoreFrames > 0) {

                textPaint.setColor(getResources().getColor(R.color.black));
                strokeTextPaint.setTextSize((getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.7f) / density);
                textPaint.setTextSize((getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.7f) / density);
                strokeTextPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextAlign(Paint.Align.CENTER);
                if(bricks[i].scoreFrames < 60) {

                    strokeTextPaint.setAlpha(bricks[i].scoreFrames);
                    textPaint.setAlpha(bricks[i].scoreFrames);

                }
                // Draw the text
                textBuilder.setLength(0);
                // Shows the stage number because that is what each brick adds to the score.
                textBuilder.append("+").append(new DecimalFormat("###,###").format(MainActivity.stage));
                canvas.drawText(textBuilder.toString(), bricks[i].x, bricks[i].y - (width * 0.0003f) * (200 - bricks[i].scoreFrames), strokeTextPaint);
                canvas.drawText(textBuilder.toString(), bricks[i].x, bricks[i].y - (width * 0.0003f) * (200 - bricks[i].scoreFrames), textPaint);
                // Alpha is put back to full because the same paints draw the HUD text.
                strokeTextPaint.setAlpha(255);
                textPaint.setAlpha(255);

                bricks[i].scoreFrames -= 4;

            }

        }

    }

    /**
     * Draws the black launch circle at the point launchBall uses, then the white paddle with a
     * black outline.
     */
    void drawPaddle(Canvas canvas) {
        ballPaint.setStyle(Paint.Style.FILL);
        ballPaint.setColor(getResources().getColor(R.color.black));
        // Draw the launch point
        canvas.drawCircle(((float)width/2), height * 0.6f, ((float)width / 40), ballPaint);
        ballPaint.setStyle(Paint.Style.FILL);
        ballPaint.setColor(getResources().getColor(R.color.white));
        // Draw the paddle
        canvas.drawRect(paddle.x - (paddle.width / 2), paddle.y - (paddle.height / 2), paddle.x + (paddle.width / 2), paddle.y + (paddle.height / 2), ballPaint);
        ballPaint.setStyle(Paint.Style.STROKE);
        ballPaint.setColor(getResources().getColor(R.color.black));
        // Draw the paddle outline
        canvas.drawRect(paddle.x - (paddle.width / 2), paddle.y - (paddle.height / 2), paddle.x + (paddle.width / 2), paddle.y + (paddle.height / 2), ballPaint);

    }

    /**
     * Drawn after drawFrame restores the canvas, so the HUD is neither shaken nor clipped. While a
     * stage clear runs, it draws the firework dots and the growing stage clear text, then advances
     * the stage when the countdown ends. It always draws the stage label at the left and the score
     * at the right.
     */
    void drawHud(Canvas canvas) {

        // If the player destroyed all of the bricks
        if(stageClearFrames > 0) {

            // Update the fireworks
            for (int i = 0; i < burstOffsets.length; i++) {

                // Alternate between colors
                if(i % 2 == 0) {
                    burstPaint.setColor(getResources().getColor(R.color.gold));
                }
                else {
                    burstPaint.setColor(getResources().getColor(R.color.white));
                }

                if(stageClearFrames < 60) {
                    burstPaint.setAlpha(stageClearFrames);
                }
                // Calculate the position on the burst circle
                double angle = Math.toRadians(i * 12);
                double x = ( (float)width / 2 ) + ((width * 0.0006f * burstOffsets[i] * (160 - stageClearFrames) ) * Math.cos(angle));
                double y = ((float)height / 2) + ((width * 0.0006f * burstOffsets[i] * (160 - stageClearFrames) ) * Math.sin(angle));

                canvas.drawCircle((float)x, (float)y, (width * 0.03f), burstPaint);

            }

            strokeTextPaint.setColor(getResources().getColor(R.color.black));
            textPaint.setColor(getResources().getColor(R.color.gold));
            // The integer division stageClearFrames / 2 makes the factor 0.01 * (160 - 80) = 0.8
            // of the font size at the start and 1.6 on the last frame, when 1 / 2 is 0.
            strokeTextPaint.setTextSize((getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.01f * (160 - (stageClearFrames / 2))) / density);
            textPaint.setTextSize((getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.01f * (160 - (stageClearFrames / 2))) / density);
            strokeTextPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextAlign(Paint.Align.CENTER);

            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.stage_clear));

            canvas.drawText(textBuilder.toString(), ((float)width / 2), (float)height / 2, strokeTextPaint);
            canvas.drawText(textBuilder.toString(), ((float)width / 2), (float)height / 2, textPaint);

            // The countdown drops before the check, so the stage advances right after the frame
            // drawn at 1.
            stageClearFrames--;

            // Go to the next level if ending animation has finished
            if (stageClearFrames == 0) {

                // Runs on the game thread inside the holder lock, so the launch timer cannot
                // launch a ball while the slots are replaced.
                resetBalls();
                createBricks();

                MainActivity.stage++;
                // Resetting to 0 also brings the active ball slots back to one.
                MainActivity.bricksBroken = 0;

                // The background color cycles through the 17-entry palette by stage number.
                backgroundPaint.setColor(Color.parseColor(palette[MainActivity.stage % palette.length]));

            }

        }

        // Draw the stage number
        strokeTextPaint.setColor(getResources().getColor(R.color.black));
        textPaint.setColor(getResources().getColor(R.color.white));
        strokeTextPaint.setTextSize((getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.80f) / density);
        textPaint.setTextSize((getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.80f) / density);
        strokeTextPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textBuilder.setLength(0);
        textBuilder.append(context.getString(R.string.stage)).append(" ").append(MainActivity.stage);

        canvas.drawText(textBuilder.toString(), (width * 0.05f), (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f) / density, strokeTextPaint);
        canvas.drawText(textBuilder.toString(), (width * 0.05f), (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f) / density, textPaint);

        // Each brick hit sets scorePulse to 5; decrementing first gives multipliers 1.2, 1.15,
        // 1.1, 1.05 and then 1.0.
        float textSizeMultiplier = 1;
        if(paddle.scorePulse > 0) {

            paddle.scorePulse--;
            textSizeMultiplier = 1 + (paddle.scorePulse * 0.05f);

        }

        // Draw the score
        strokeTextPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setColor(getResources().getColor(R.color.black));
        strokeTextPaint.setTextSize((getResources().getDimensionPixelSize(R.dimen.myFontSize) * textSizeMultiplier) / density);
        textPaint.setTextSize((getResources().getDimensionPixelSize(R.dimen.myFontSize) * textSizeMultiplier) / density);
        strokeTextPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        textBuilder.setLength(0);
        // The pattern groups thousands, so 12345 is drawn as 12,345 with the locale's separator.
        textBuilder.append(new DecimalFormat("###,###").format(MainActivity.score));
        canvas.drawText(textBuilder.toString(), (width * 0.95f), (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f) / density, strokeTextPaint);
        canvas.drawText(textBuilder.toString(), (width * 0.95f), (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f) / density, textPaint);

    }

    /**
     * Replaces all 100 slots, not only the active ones, so every launch starts from a fresh Ball.
     */
    public void resetBalls() {

        // For each ball
        for(int i = 0; i < balls.length; i++) {

            // Reset the ball and mark it idle
            balls[i] = new Ball();
            balls[i].idle = true;

        }

    }

    /**
     * Starts a new thread on each call that, once a second, launches at most one ball until the
     * game stops running.
     */
    void startLaunchTimer() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                while(MainActivity.running) {

                    // Launch a ball unless paused. The holder lock keeps it out of the game
                    // thread's frame, which moves, collides and resets the balls.
                    if(!paused) {
                        synchronized (holder) {
                            launchBall();
                        }
                    }

                    // Wait 1 second
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        }).start();

    }

    /**
     * Create the brick layout for a new stage
     */
    public void createBricks() {

        // Set up the bricks
        int cols = random.nextInt(6) + 15;
        // There are 15 to 20 columns, and rows are 0.7 or 0.8 times the column count, truncated.
        // For example, 17 columns give 11 or 13 rows.
        int rows = (int)(cols * ((random.nextInt(2) + 7) * 0.1f));
        // Every brick loop in this class stops at this bound, so bricks left over from a larger
        // earlier stage are ignored.
        Brick.totalBricks = cols * rows;
        Brick.breakableBricks = 0;
        // Picks a full row and a full column to leave empty. nextInt(cols - 4) + 2 gives 2 to cols
        // - 3, which keeps the gap inside the border that is cleared below.
        int randomCol = random.nextInt(cols - 4) + 2;
        int randomRow = random.nextInt(rows - 4) + 2;
        for (int r = 0; r < rows; r++) {

            for (int c = 0; c < cols; c++) {

                bricks[(r * cols) + c] = new Brick();

                // Bricks are square, and integer division floors their size. For example, width
                // 540 with 17 columns gives 31-pixel bricks.
                bricks[(r * cols) + c].width = (width / cols);
                bricks[(r * cols) + c].height = (width / cols);
                // x and y are brick centers, as the drawing and collision code expect.
                bricks[(r * cols) + c].x = (bricks[(r * cols) + c].width * c) + (bricks[(r * cols) + c].width / 2);
                bricks[(r * cols) + c].y = (bricks[(r * cols) + c].height * r) + (bricks[(r * cols) + c].height / 2);
                // About 9 bricks in 100 start missing; broken bricks are neither drawn nor hit.
                bricks[(r * cols) + c].broken = (random.nextInt(100) > 90);

                if(r == randomRow || c == randomCol) {
                    bricks[(r * cols) + c].broken = true;
                }

                // The top two rows and the two outermost columns on each side are always empty.
                if(r <= 1 || c <= 1 || c >= cols - 2) {
                    bricks[(r * cols) + c].broken = true;
                }

                bricks[(r * cols) + c].sparking = false;

                // Only standing bricks count, because checkStageClear compares bricksBroken
                // against this number.
                if(!bricks[(r * cols) + c].broken) {
                    Brick.breakableBricks++;
                }

                bricks[(r * cols) + c].scoreFrames = 0;

                for(int s = 0; s < bricks[(r * cols) + c].sparks.length; s++) {

                    bricks[(r * cols) + c].sparks[s] = new Spark();

                }

            }

        }

    }

    /**
     * Create the movable paddle
     */
    public void createPaddle() {

        // The paddle is centered at three quarters of the height, a quarter of the width wide and
        // height / 50 thick.
        paddle = new Paddle();

        paddle.x = width * 0.5f;
        paddle.y = height * 0.75f;
        paddle.width = width / 4.0f;
        paddle.height = height / 50.0f;

    }

    /**
     * Initialize all of the paint objects
     */
    void initPaints() {

        // Text sizes are divided by density to match the half-size buffer below API 26, and stroke
        // widths scale with the game width.
        Typeface tf = IntroActivity.typeface;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.black));
        textPaint.setTypeface(tf);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) / density);
        strokeTextPaint = new Paint();
        strokeTextPaint.setAntiAlias(true);
        strokeTextPaint.setColor(getResources().getColor(R.color.white));
        strokeTextPaint.setTypeface(tf);
        strokeTextPaint.setTextAlign(Paint.Align.CENTER);
        strokeTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) / density);
        strokeTextPaint.setStyle(Paint.Style.STROKE);
        // The stroked text is drawn first and the filled text on top, which gives outlined
        // lettering.
        strokeTextPaint.setStrokeWidth(width * 0.008f);

        ballPaint = new Paint();
        ballPaint.setAntiAlias(true);
        ballPaint.setStrokeWidth(width * 0.002f);

        trailPaint = new Paint();
        trailPaint.setAntiAlias(true);
        trailPaint.setColor(getResources().getColor(R.color.white));
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeWidth(width * 0.01f);
        trailPaint.setAlpha(120);

        brickPaint = new Paint();
        brickPaint.setAntiAlias(true);
        brickPaint.setStrokeWidth(width * 0.002f);

        burstPaint = new Paint();
        burstPaint.setAntiAlias(true);
        burstPaint.setStrokeWidth(width * 0.002f);

        backgroundPaint = new Paint();
        // Uses the same palette index as drawHud so a rebuilt stage keeps its color.
        backgroundPaint.setColor(Color.parseColor(palette[MainActivity.stage % palette.length]));

    }

    /**
     * The rectangle is given by its top-left corner and size. The circle center is clamped onto
     * the rectangle and the distance to that point is compared with the radius. For example, a
     * circle at (10,5) with radius 3 and a rectangle at (12,0) sized 5 by 10 gives the closest
     * point (12,5) and distance 2, so it is a hit. A center inside the rectangle gives distance 0,
     * and touching exactly counts.
     */
    boolean circleHitsRect(float cx, float cy, float cr, float rx, float ry, float rw, float rh) {

        float dx, dy;

        // Calculate the closest point on the rectangle to the circles center
        float closestX = cx;
        float closestY = cy;
        if (cx < rx) {
            // Left edge
            closestX = rx;
        } else if (cx > rx + rw) {
            // Right edge
            closestX = rx + rw;
        }
        if (cy < ry) {
            // Top edge
            closestY = ry;
        } else if (cy > ry + rh) {
            // Bottom edge
            closestY = ry + rh;
        }

        // Calculate the distance between the circle's center and this closest point
        dx = cx - closestX;
        dy = cy - closestY;

        // If the distance is not more than the circle's radius, an intersection occurs
        return (float) Math.sqrt(dx * dx + dy * dy) <= cr;

    }

    void loadSounds() {

        // Set up the SoundPool
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        paddleSoundId = soundPool.load(context, R.raw.paddle, 1);
        brickSoundId = soundPool.load(context, R.raw.brick, 1);
        clearSoundId = soundPool.load(context, R.raw.complete, 1);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // getAction is not masked, so secondary-pointer events carry index bits and match none of
        // the cases.
        final int action = event.getAction();
        float dx = 0;
        switch (action) {

            case MotionEvent.ACTION_DOWN: {

                touchX = event.getX();
                touchY = event.getY();

                break;

            }
            case MotionEvent.ACTION_MOVE: {

                // When the first pointer's id differs from activePointerId, the speed is zeroed so
                // the paddle stops.
                if(activePointerId != event.getPointerId(0)) {
                    swipeSpeed = 0;
                    break;
                }
                float prevX = touchX;
                touchX = event.getX();
                touchY = event.getY();

                dx = Math.abs(prevX - touchX);
                // Raw view pixels are converted to game pixels and boosted by 1.3. For example, a
                // 20-pixel move at density 2 gives 10 * 1.3 = 13 pixels per frame.
                swipeSpeed = (dx / density) * 1.3f;

                // An unchanged X keeps the previous direction.
                if (touchX < prevX) {

                    swipeDirection = Direction.LEFT;

                } else if (touchX > prevX) {

                    swipeDirection = Direction.RIGHT;

                }

                break;

            }
            case MotionEvent.ACTION_UP: {

                swipeDirection = Direction.CENTER;
                break;

            }
        }
        // Returning true keeps move and up events of the gesture coming to this view.
        return true;

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Recomputed here as well because the view's size may settle after the surface callbacks.
        width = (getWidth() / density);
        height = (getHeight() / density);

        // Render at half resolution below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // A fixed-size buffer makes the system scale the half-resolution surface up to the
            // view.
            holder.setFixedSize(width, height);
        }

    }

    /**
     * Bounces active balls off the left, right and top walls, moves them, records the new position
     * at the head of the trail and retires a ball once it is wholly below the bottom. There is no
     * bottom wall, so a missed ball waits for the launch timer.
     */
    public void moveBalls() {

        // For each ball
        for (int i = 0; i < (MainActivity.bricksBroken / 5) + 1; i++) {

            if(i < balls.length) {

                if (!balls[i].idle) {

                    // Check if the ball hit a side
                    if(balls[i].x - (balls[i].radius) + balls[i].speedX <= 0) {

                        // Reverse the x speed
                        balls[i].speedX = -balls[i].speedX;

                    }
                    else if(balls[i].x + (balls[i].radius) + balls[i].speedX >= width) {

                        // Reverse the x speed
                        balls[i].speedX = -balls[i].speedX;

                    }

                    // Move the ball
                    balls[i].x += balls[i].speedX;

                    if(balls[i].y - (balls[i].radius) + balls[i].speedY <= 0) {

                        // Reverse the y speed
                        balls[i].speedY = -balls[i].speedY;

                    }

                    // Move the ball
                    balls[i].y += balls[i].speedY;

                    // Moves every x,y pair back one slot, dropping the oldest, so indices 0 and 1
                    // are free for the new position; this relies on the trail having an even
                    // length.
                    for (int j = balls[i].trail.length - 1; j >= 3; j--) {
                        balls[i].trail[j] = balls[i].trail[j - 2];
                        balls[i].trail[j-1] = balls[i].trail[j-3];
                    }

                    balls[i].trail[1] = balls[i].y;
                    balls[i].trail[0] = balls[i].x;

                    // The ball retires only when its top edge reaches the bottom, so it slides
                    // fully out of view first.
                    if(balls[i].y - (balls[i].radius) >= height) {
                        balls[i].idle = true;
                    }

                }

            }

        }

    }

    /**
     * Applies the current swipe speed every frame and clamps the paddle to the screen. For
     * example, a 135-pixel paddle on a 540-pixel width keeps its center between 67.5 and 472.5.
     */
    public void movePaddle() {

        if(swipeSpeed >= 2) {

            // Move the paddle left or right
            if (swipeDirection == Direction.LEFT) {

                // Move the paddle
                paddle.x -= swipeSpeed;
                if(paddle.x - (paddle.width / 2) < 0) {
                    paddle.x = (paddle.width / 2);
                }

            } else if (swipeDirection == Direction.RIGHT) {

                // Move the paddle
                paddle.x += swipeSpeed;
                if(paddle.x + (paddle.width / 2) > width) {
                    paddle.x = width - (paddle.width / 2);
                }

            }

        }

    }

    /**
     * The shake offset on each axis lies within plus or minus 0.0004 * width * shakeFrames; at 15
     * frames on a 540-pixel width that is about 3.2 pixels. The background is drawn first and the
     * balls last, so the balls sit on top. Restoring before the HUD removes the shake and the clip
     * for the text.
     */
    public void drawFrame(Canvas canvas) {
        canvas.save();

        // Shake the screen
        if(shakeFrames > 0) {
            canvas.translate((random.nextFloat() - 0.5f) * (width * 0.0008f) * shakeFrames, (random.nextFloat() - 0.5f) * (width * 0.0008f) * shakeFrames);
            shakeFrames--;
        }

        // Clip drawing to the game area
        canvas.clipRect(0, 0, width, height, Region.Op.INTERSECT);

        drawBackground(canvas);
        drawPaddle(canvas);
        drawBricks(canvas);
        drawBalls(canvas);

        canvas.restore();
        drawHud(canvas);
    }

    /**
     * Each loop pass locks a canvas, runs one update and draw step under the holder lock shared
     * with the launch timer, and always unlocks in finally. The update still runs inside the lock
     * when lockCanvas returns null; only the drawing is skipped.
     */
    @Override
    public void run() {
        while (MainActivity.running) {

            Canvas c = null;

            try {

                if (gameReady) {

                    if(!paused) {

                        if(holder.getSurface().isValid()) {

                            // Use a hardware canvas from API 26.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Hardware canvases are used from API 26, which matches the
                                // full-resolution density of 1 chosen in the constructor.
                                c = holder.lockHardwareCanvas();
                            }
                            else {
                                c = holder.lockCanvas();
                            }

                            synchronized (holder) {

                                movePaddle();
                                moveBalls();
                                checkCollisions();

                                if(c != null) {
                                    drawFrame(c);
                                }

                            }

                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // do this in a finally so that if an exception is thrown during the above, we don't leave the Surface in an inconsistent state
                if (c != null) {

                    holder.unlockCanvasAndPost(c);

                }

                // Wait a while before trying to lock the canvas again
                try {
                    // A 1 ms sleep lets other threads, such as the launch timer waiting on the
                    // lock, get in between frames.
                    Thread.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        // Zero sizes are ignored so width and height never drop to 0 and break the layout math.
        if (w > 0 && h > 0) {

            width = getWidth() / density;
            height = getHeight() / density;

            // Render at half resolution below API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                surfaceHolder.setFixedSize(width, height);
            }

        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        width = getWidth() / density;
        height = getHeight() / density;

        // Render at half resolution below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            surfaceHolder.setFixedSize(width, height);
        }

        // Only the first creation starts the start task and the game thread; later creations just
        // refresh the size.
        if (startPending) {
            new StartTask().execute();
            gameThread = new Thread(this);
            gameThread.start();
            startPending = false;
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

}
