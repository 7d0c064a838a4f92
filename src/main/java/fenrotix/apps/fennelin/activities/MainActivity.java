package fenrotix.apps.fennelin.activities;

import android.os.Bundle;

import app.fennelin.addvideo.BaseActivity;

import fenrotix.apps.fennelin.R;

/**
 * The main screen that onboarding and the language screen open.
 */
public final class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
    }

}
