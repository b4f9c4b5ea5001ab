package com.valberen.android.data;

import java.util.ArrayList;

/**
 * One entry of the "items" of a /user/cart or /user/checkout reply, filled by Gson. A group id of
 * null or -1 means the item is not part of a group.
 */
public class CartItem {
	private Item item;
	private Integer group_id;
	private ArrayList<AdditionalItem> additional_items;

	public Item getItem() {
		return item;
	}

	public Integer getGroupId() {
		return group_id;
	}

	public ArrayList<AdditionalItem> getAdditionalItems() {
		return additional_items;
	}
}
