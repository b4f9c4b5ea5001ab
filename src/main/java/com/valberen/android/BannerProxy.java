/*
 * Package-private hook that Banner implements abstractly for subclasses.
 */
package com.valberen.android;

interface BannerProxy {
    void customizeChaseBanner();
}
