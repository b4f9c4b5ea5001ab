/*
 * Process-wide rotation of registered banners. getBannerManager lazily creates the single instance
 * and its list; addBanner appends, and getNextBanner returns the banners in round-robin order.
 * With nothing registered it falls back to a new banner carrying the default disclosure text from
 * Preferences, or returns null when that text is null. The two setters write global Preferences
 * flags, not manager state.
 */
package com.valberen.android;

import java.util.ArrayList;

public class BannerManager {

    private static BannerManager mBannerManager;              /* Singleton instance */

    private ArrayList<Banner> mBanners;                       /* Banners Arraylist */
    /**
     * Starts at -1 so the first call advances to index 0.
     */
    private int mCurrentPosition = -1;                        /* Array Position of currently loaded Banner */

    protected BannerManager() {
    }
    public static BannerManager getBannerManager() {
        if (mBannerManager == null) {
            mBannerManager = new BannerManager();
            mBannerManager.mBanners = new ArrayList<Banner>();
        }
        return mBannerManager;
    }

    public void addBanner(Banner banner) {
        mBanners.add(banner);
    }

    public Banner getNextBanner() {
        if (mBanners == null || mBanners.size() == 0) {
            if (Preferences.chaseBannerDefaultDisclosureText != null) {
                return new Banner() {
                    @Override
                    public void customizeChaseBanner() {
                        setDisclosureText(Preferences.chaseBannerDefaultDisclosureText);
                    }
                };
            } else {
                return null;
            }
        }

        // Move to Next Banner (Cycle!)
        mCurrentPosition++;
        // With 3 banners the positions run 0, 1, 2, then wrap to 0 when the index equals the size.
        if (mCurrentPosition == mBanners.size()) {
            mCurrentPosition = 0;
        }
        try {
            return mBanners.get(mCurrentPosition);

        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public void setChaseBannersEnabled(boolean enable_flag){
        Preferences.enableChaseBanners = enable_flag;
    }
    public void setChaseBannersClickable(boolean enable_flag) {
        Preferences.isChaseBannerClickable = enable_flag;
    }
}
