package com.valberen.android.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valberen.android.CartSlider;

/**
 * SlidingMenuLayout with the cart as its third child: menu, screen, cart.
 */
public class SlidingMenuCartLayout extends SlidingMenuLayout {

	public SlidingMenuCartLayout(Context context, SlidingListener listener) {
		super(context, listener);
	}

	public boolean isMenuOpen() {
		return isOpen() && isMenu;
	}

	/**
	 * The slide distance in pixels: the menu's width, and the part of the width the open cart
	 * covers.
	 */
	public int getOffset() {
		return m_slidedDX;
	}

	/**
	 * Opening the menu or the cart also tells CartSlider, through a local broadcast, to refresh
	 * its view.
	 */
	@Override
	protected void open(boolean menu) {
		if (isOpen()) return;
		super.open(menu);
		LocalBroadcastManager.getInstance(getContext())
				.sendBroadcast(new Intent(CartSlider.CART_MENU_OPENED_BROADCAST_KEY));
	}
}
