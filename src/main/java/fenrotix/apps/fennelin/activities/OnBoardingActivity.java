/*
 * Shows full-screen onboarding slides to users who are not signed in and sends signed-in users
 * straight to MainActivity. For the slides it starts a coroutine on the main dispatcher, fills the
 * pager from FragmentPageAdapter and binds the dot indicator to it. Skip logs the current slide
 * and also moves on to MainActivity, closing this screen.
 */
package fenrotix.apps.fennelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import app.fennelin.core.ViewIds;
import app.fennelin.addvideo.BaseActivity;
import app.fennelin.core.addvideo.OnBoardingLaunchBlock;
import app.pager.FragmentPageAdapter;
import app.util.UserUtils;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import java.util.HashMap;

import fenrotix.apps.fennelin.R;

public final class OnBoardingActivity extends BaseActivity {
    public HashMap _$_findViewCache;

    @Override
    public void onBackCompat() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        // The fullscreen flag hides the status bar; with the action bar hidden too, the layout
        // fills the screen.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.on_boarding_activity);
        // Signed-in users skip the onboarding slides
        if (UserUtils.signedIn) {
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(intent);
            // The layout is already set before this redirect; finish closes onboarding so pressing
            // back does not return here.
            finish();
        } else {
            // The coroutine runs in GlobalScope, so it is not cancelled when this activity is
            // destroyed.
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, new OnBoardingLaunchBlock(this, null));
            ViewPager viewPager = (ViewPager) _$_findCachedViewById(ViewIds.view_pager);
            viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), 0, 2));
            WormDotsIndicator wormDotsIndicator = (WormDotsIndicator) _$_findCachedViewById(ViewIds.dots_indicator);
            wormDotsIndicator.setViewPager(viewPager);
        }
    }

    public final void onSkipClicked(View view) {
        Bundle parameters = new Bundle();
        ViewPager viewPager = (ViewPager) _$_findCachedViewById(ViewIds.view_pager);
        // getCurrentItem is zero-based, so skipping from the first slide logs 0.
        parameters.putInt("Current_slide", viewPager.getCurrentItem());
        getFirebaseAnalytics().logEvent("Skip_Clicked", parameters);
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Id-keyed view cache: a miss calls findViewById and stores the result for later calls.
     */
    public View _$_findCachedViewById(int i) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }
        View view = (View) _$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            _$_findViewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }


}
