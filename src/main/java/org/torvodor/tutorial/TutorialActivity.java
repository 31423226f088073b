/*
 * A one-screen activity whose close button finishes it. The viewed flag is written inside finish
 * rather than in the click handler.
 */
package org.torvodor.tutorial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.torvodor.wififinder.R;

/**
 * A short introduction. However it is closed, it counts as viewed.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // MainActivity reads TutorialViewed on a fresh start and starts the tutorial only while
        // this flag is false.
        getSharedPreferences("Tutorial", Context.MODE_PRIVATE).edit().putBoolean("TutorialViewed", true).apply();
        super.finish();
    }
}
