/*
 * Hosts the tariff screen in a fragment container. On first creation TariffFragment becomes the
 * root, built with the intent's data URI; after recreation, fragments the manager has restored are
 * kept instead. Back finishes the activity once no fragments are left. Login state changes are
 * ignored.
 */
package de.quaneza.mobile.tariff;

import android.os.Bundle;

import de.quaneza.mobile.BaseActivity;
import de.quaneza.mobile.R;
import de.quaneza.mobile.data.auth.AuthStore;
import de.quaneza.mobile.navigation.FragmentRouter;

public class TariffActivity extends BaseActivity {

    private FragmentRouter router;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Checked after the default back handling has popped a fragment, so removing the last one
        // also closes the activity.
        if (!router.hasFragments()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tariff_activity);
        router = new FragmentRouter(R.id.container, getSupportFragmentManager());

        if (!router.hasFragments()) {
            TariffFragment fragment = TariffFragment.Companion.newInstance(true, this.getIntent().getData());
            router.replaceAsRoot(fragment);
        }
    }

    @Override
    public void handleLoggedInState(AuthStore.LoginState loginState) {
        // not required
    }
}
