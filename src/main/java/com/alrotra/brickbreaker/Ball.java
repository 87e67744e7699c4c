/*
 * Holds one ball's position, size, velocity, angle and play flags as plain fields.
 */
package com.alrotra.brickbreaker;

public class Ball {

    float x, y, radius, speedX, speedY;
    double angle;
    boolean powered, idle;
    // The last positions as x,y pairs, newest first
    float[] trail = new float[20];

}
