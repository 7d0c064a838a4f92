/*
 * Hosts the coin shop or the VIP offer, chosen by intent extras. onCreate first shows the
 * signed-in user's coin balance in the toolbar. It then adds BuyCoinsFragment for a "BUY_COINS"
 * extra and VipFragment for "BECOME_VIP", each into the content container with its own tag and
 * toolbar title. onVipPurchased refreshes the balance through the same display method.
 */
package fenrotix.apps.fennelin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fennelin.core.ViewIds;
import app.fennelin.addvideo.BaseActivity;
import app.fennelin.core.billing.BuyCoinsFragment;
import app.billing.ui.VipFragment;
import app.util.UserUtils;

import java.util.HashMap;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fenrotix.apps.fennelin.R;

public final class MoneyActivity extends BaseActivity {

    /**
     * Both fragments are built with the activity, one instance each, and are added only when their
     * extra is present.
     */
    public final FragmentManager fragmentManager = getSupportFragmentManager();
    public final Fragment buyCoinsFragment = new BuyCoinsFragment();
    public final Fragment vipFragment = new VipFragment();
    public HashMap _$_findViewCache;

    @Override
    public void onBackCompat() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money_activity);
        updateCoinsDisplay();

        // The two checks are independent. With both extras, both fragments go into the same
        // container, and the VIP title, set last, is the one shown.
        if (getIntent().hasExtra("BUY_COINS")) {
            TextView title = (TextView) _$_findCachedViewById(ViewIds.toolbar).findViewById(ViewIds.title);
            title.setText(getString(R.string.buy_coins));
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag matches the extra name, so the fragment can be found again by that name.
            transaction.add(R.id.content, buyCoinsFragment, "BUY_COINS");
            transaction.commit();
        }

        if (getIntent().hasExtra("BECOME_VIP")) {
            TextView title = (TextView) _$_findCachedViewById(ViewIds.toolbar).findViewById(ViewIds.title);
            title.setText(getString(R.string.become_vip));
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content, vipFragment, "BECOME_VIP");
            transaction.commit();
        }

    }

    // Shows the coin balance in the toolbar only for signed-in users
    public final void updateCoinsDisplay() {
        // The coin text and icon are looked up inside the toolbar view. When signed out they are
        // set to GONE, so they take no space.
        if (UserUtils.signedIn) {
            TextView coins = (TextView) _$_findCachedViewById(ViewIds.toolbar).findViewById(ViewIds.coins);
            coins.setVisibility(View.VISIBLE);
            View coinImg = _$_findCachedViewById(ViewIds.toolbar).findViewById(ViewIds.coin_img);
            coinImg.setVisibility(View.VISIBLE);
            // The text is rewritten only when signed in; when signed out, the old text stays but
            // is hidden.
            coins.setText(String.valueOf(UserUtils.user.getCoins()));

        } else {
            TextView coins = (TextView) _$_findCachedViewById(ViewIds.toolbar).findViewById(ViewIds.coins);
            coins.setVisibility(View.GONE);
            View coinImg = _$_findCachedViewById(ViewIds.toolbar).findViewById(ViewIds.coin_img);
            coinImg.setVisibility(View.GONE);

        }
    }

    // Called once a VIP purchase is verified: the server may have changed the balance
    public final void onVipPurchased() {
        updateCoinsDisplay();
    }

    /**
     * Same id cache as in the other activities: findViewById runs only on a miss, and its result
     * is stored by id.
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
