/*
 * Static info screen built on the menu-only base activity. It inflates its layout, hides the cart
 * button and total once in onCreate, and lets the navigation button open or close the sliding
 * menu. The base class's refresh, spinner and enable hooks do nothing here.
 */
package com.valberen.android;

import android.os.Bundle;
import android.view.View;

/**
 * Simple info screen that provides the sliding Menu.
 */
public class AppetizeInfoActivity extends MenuBaseActivity {
    public static final String TAG = AppetizeInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appetize_info);

        findViewById(R.id.action_cart_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cart_total).setVisibility(View.INVISIBLE);
    }

    public void onActionBtnClick(View view) {
        switch (view.getId()) {
            case R.id.action_navigation_btn:
                if (mSlider.isOpen()) {
                    // Only the menu is closed, because this base activity offers no cart.
                    mSlider.closeMenu();
                } else {
                    mSlider.openMenu();
                }
                break;
        }
    }

    @Override
    protected void updateScreen() {
    }

    @Override
    protected void toggleSpinner(int visibility) {
    }

    @Override
    protected void enableDisableMainView(boolean enable) {
    }
}
