/*
 * Checks the chase banner on the saved-card screen. Each test starts from a null BannerManager
 * singleton, and cardScreen opens the screen with a vendor fetched from the stub server as its
 * "counter" extra. A click on the banner opens the terms page with the banner's or the default
 * disclosure text, or starts nothing when neither exists.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.valberen.android.data.Counter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Sponsor banners a host adds through BannerManager, on a screen that shows chaseBanner. */
public class BannerTest extends HostTestCase {

	@Before
	public void noBanners() throws Exception {
		// Clearing the singleton keeps added banners and the enabled flag from carrying over
		// between tests.
		setStatic(BannerManager.class, "mBannerManager", null);
	}

	/** The saved-card screen as a host starts it for a vendor. */
	private EditPaymentProfileActivity cardScreen(long vendorId) throws Exception {
		// The vendor is read from the stub server and parsed as the app parses it.
		Intent i = new Intent(app(), EditPaymentProfileActivity.class)
				.putExtra("counter", fetch("/venues/1/vendors/" + vendorId, Counter.class));
		return Robolectric.buildActivity(EditPaymentProfileActivity.class, i).setup().get();
	}

	@Test
	public void anAddedBannerShowsAndOpensItsDisclosurePage() throws Exception {
		BannerManager banners = BannerManager.getBannerManager();
		// customizeChaseBanner is where the banner sets its disclosure text and image.
		banners.addBanner(new Banner() {
			@Override
			public void customizeChaseBanner() {
				setDisclosureText("Team card: 5% back on merchandise");
				setBannerImageResID(R.drawable.appetize_card_details_title);
			}
		});
		banners.setChaseBannersEnabled(true);
		EditPaymentProfileActivity a = cardScreen(12);
		View banner = a.findViewById(R.id.chaseBanner);
		assertEquals(View.VISIBLE, banner.getVisibility());

		banner.performClick();
		Intent terms = shadowOf(a).getNextStartedActivity();
		assertEquals(ChaseTermsOfServiceActivity.class.getName(), terms.getComponent().getClassName());
		// The terms activity is built from the very intent the click started.
		ChaseTermsOfServiceActivity page = Robolectric.buildActivity(ChaseTermsOfServiceActivity.class, terms).setup().get();
		WebView web = (WebView) page.findViewById(R.id.chaseTermsWebView);
		// the page is loaded as HTML, whole: as URL-encoded data (loadData) it would end at the '#' of its colour
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("background: #ebebeb") && html.contains("Team card: 5% back on merchandise </p>"));
	}

	@Test
	public void withoutBannersTheDefaultTextOrNothing() throws Exception {
		BannerManager.getBannerManager().setChaseBannersEnabled(true);
		// With banners enabled but none added, vendor 11's screen hides the banner.
		assertEquals(View.GONE, cardScreen(11).findViewById(R.id.chaseBanner).getVisibility());

		Preferences.chaseBannerDefaultDisclosureText = "Terms apply";
		EditPaymentProfileActivity a = cardScreen(12);
		a.findViewById(R.id.chaseBanner).performClick();
		// Vendor 12's banner falls back to the default disclosure text, passed to the terms page
		// in html_page.
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("html_page").contains("Terms apply"));

		Preferences.chaseBannerDefaultDisclosureText = null;
		EditPaymentProfileActivity none = cardScreen(12);
		none.findViewById(R.id.chaseBanner).performClick();
		// With no default text either, the click starts nothing.
		assertNull(shadowOf(none).getNextStartedActivity());
	}
}
