/*
 * Builds the launcher alone and checks that its onCreate ran all three loading steps, filled the
 * static typeface and milestone handler, and that pressing Play records an Intent for
 * MainActivity.
 */
package com.alrotra.brickbreaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void launcherLoadsWhatTheGameReadsAndPlayOpensTheGame() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(3, IntroActivity.loadState);
        assertNotNull(IntroActivity.typeface);
        assertNotNull(IntroActivity.stageMilestoneHandler);
        intro.findViewById(R.id.playButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

}
