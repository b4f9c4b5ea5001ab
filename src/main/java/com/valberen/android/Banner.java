/*
 * Abstract base for a banner shown in an activity's chaseBanner ImageView. initChaseBanner binds
 * the view, clears the disclosure text and takes clickability from Preferences. It then calls the
 * subclass's customizeChaseBanner, and setupChaseBanner applies the values that method set to the
 * view. Setters called after initChaseBanner change only fields, not the view.
 */
package com.valberen.android;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

public abstract class Banner implements BannerProxy {

    /**
     * Banner and its properties, attributes, control elements
     */
    private Activity activity;
    private ImageView bannerImageView = null;

    private String html_page = "" ;                 /* HTML page wrapping the disclosure text */
    private String disclosureText = "";             /* Disclosure text of the banner */
    /**
     * Stays 0 unless a subclass sets it during customizeChaseBanner.
     */
    private int imageResId = 0;                     /* ResourceId of Banner image */
    private boolean isClickable = false;            /* Determines whether or not the banner is clickable */
    private boolean isVisible = true;              /* Determines whether the ImageView is visible or not */

    public Banner() {
    }

    public void setDisclosureText(String str) {
        this.disclosureText = str;
        // Keeps the raw text and a wrapped page with a fixed grey background and font; for
        // example, "Terms apply" becomes the paragraph inside the body.
        String format = "<html><head><title></title></head><body id=\"body-id\" style=\"background: #ebebeb; font-family:'Helvetica Neue'; font-size:10pt;\"><p> %s </p></body></html>";
        html_page = String.format(format, str);
    }
    public String getDisclosureText() {
        return  this.disclosureText;
    }
    public String getHtmlPage() {
        return  this.html_page;
    }

    public void initChaseBanner(Activity activity) {
        this.activity = activity;
        bannerImageView = (ImageView)this.activity.findViewById(R.id.chaseBanner);
        // Resets the text so a reused banner shows only what customizeChaseBanner sets now. The
        // global clickable flag is read before customizing, so a subclass can override it.
        html_page = "";
        disclosureText = "";
        isClickable = Preferences.isChaseBannerClickable;
        customizeChaseBanner();
        setupChaseBanner();
    }

    private void setupChaseBanner() {
        // findViewById returns null when the layout lacks the view; each step is then skipped and
        // only the fields keep the values.
        if (bannerImageView != null) {
            bannerImageView.setImageResource(imageResId);
        }

        if (bannerImageView != null) {
            if (isVisible) {
                bannerImageView.setVisibility(View.VISIBLE);
            } else {
                bannerImageView.setVisibility(View.GONE);
            }
        }
        if (bannerImageView != null) {
            bannerImageView.setClickable(isClickable);
        }
    }

    public void setBannerImageResID(int resourceId) {
        this.imageResId = resourceId;
    }

    public void setBannerVisibility(boolean visible) {
        isVisible = visible;
    }

    public void setBannerClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

    public abstract void customizeChaseBanner();
}
