/*
 * Holds one brick's rectangle, break and spark state, score-label frames and sparks, plus
 * layout-wide counts.
 */
package com.alrotra.brickbreaker;

public class Brick {

    // The bricks in the current layout, and how many of them start out standing
    static int totalBricks, breakableBricks;

    float x, y, width, height;
    boolean broken, sparking;
    int scoreFrames;
    Spark[] sparks = new Spark[6];

}
