/*
 * Callback that IntroActivity sets to toast the cleared stage.
 */
package com.alrotra.brickbreaker;

public interface StageMilestoneHandler {

    // Called on the UI thread when every fifth stage is cleared
    void onStageMilestone();

}
