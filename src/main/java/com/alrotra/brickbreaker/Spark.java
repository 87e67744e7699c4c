/*
 * Holds one spark's position, velocity, rotation, spin direction and half-size.
 */
package com.alrotra.brickbreaker;

public class Spark {

    float x, y, speedX, speedY;
    int rotation, halfSize;
    boolean clockwise;

}
