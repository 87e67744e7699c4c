/*
 * Holds the paddle's centre position, size and score-pulse countdown.
 */
package com.alrotra.brickbreaker;

public class Paddle {

    float x, y, width, height;
    // Frames left of the score pulse
    int scorePulse;

}
