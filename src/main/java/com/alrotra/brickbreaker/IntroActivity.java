/*
 * Launcher screen that shows a Play button starting MainActivity and prepares values the game
 * reads through static fields: a bold typeface and a handler that toasts the cleared stage number.
 * Each setup step increments loadState, so a reader can tell when all three are ready. It is set
 * to 0 first, so a second launch counts from scratch instead of adding to the last count.
 */
package com.alrotra.brickbreaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class IntroActivity extends Activity {

    // What the game reads once loaded. loadState counts the loading steps and is 3 when all is
    // loaded.
    static volatile int loadState;
    static Typeface typeface;
    static StageMilestoneHandler stageMilestoneHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadState = 0;

        setContentView(R.layout.activity_intro);
        findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, MainActivity.class));
            }
        });
        loadState++;

        typeface = Typeface.DEFAULT_BOLD;
        loadState++;

        // Show the player which stage was just cleared
        stageMilestoneHandler = new StageMilestoneHandler() {
            @Override
            public void onStageMilestone() {
                // The stage number is read from MainActivity when the toast is shown, not when
                // this handler is created.
                Toast.makeText(getApplicationContext(), getString(R.string.milestone, MainActivity.stage), Toast.LENGTH_SHORT).show();
            }
        };
        loadState++;

    }

}
