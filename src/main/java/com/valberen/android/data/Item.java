/*
 * Holds one menu item and moves it between three forms: a database row read from a Cursor or
 * written as ContentValues, an Android Parcel, and plain fields used by the rest of the app. The
 * Cursor constructor and getValues cover the same set of columns. readFromParcel and writeToParcel
 * must handle the same fields in the same order, because a Parcel carries no field names. Pricing
 * and type checks build on the type string and the list of additional items, so most helpers
 * expect both to be set. Items sort by name in descending order, and equals compares every
 * instance field.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Item implements Comparable<Item>, Parcelable {
	public static final String ITEM = "item";
	public static final String ALCOHOL_ITEM = "alcohol_item";
	public static final String MIXER_ITEM = "mixer_item";
	public static final String SELECTED_ITEM = "selected_item";
	/**
	 * Shared by the Cursor constructor and getValues, so added_on is written and parsed with the
	 * same text pattern and round-trips through the database.
	 */
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Type values are matched against the type field case-insensitively by isMerch, isFood,
	 * isDrink and isMixer, so "drink" and "DRINK" both count.
	 */
	public static final String MERCH_ITEM = "MERCH";
	public static final String FOOD_ITEM = "FOOD";
	public static final String DRINK_ITEM = "DRINK";
	public static final String ITEM_TYPE_MIXER = "MIXER";
	public static final String ITEM_TYPE_MIXER_BUILT = "MIXER_BUILT";

	private long id;
	private long counter_id;
	private long add_item_id;
	private String name;
	private String image;
	private String description;
	/**
	 * Only the value 1 makes showDesc return true; 0, 2 or any other number hides the description.
	 */
	private int show_desc;
	/**
	 * Kept as decimal text and parsed with BigDecimal only when a price is computed, so it must
	 * hold a plain number such as "12.50".
	 */
	private String cost;
	private String serving_time;
	private String type;
	/**
	 * isAlcohol tolerates null here, but getValues and writeToParcel call getVal on it, so it must
	 * be set before either runs.
	 */
	private MyInteger is_alcohol;
	private int status;
	private String status_description;
	private Date added_on;
	private boolean show_in_browse;
	/**
	 * Stored as an int where only 1 means sold out; setSoldOut writes 1 or 0.
	 */
	private int _sold_out;
	private String image_url;
	/**
	 * Taken from the database column, while the full constructor and writeToParcel use the size of
	 * additional_items instead.
	 */
	private int additional_item_count;
	private int quantity;
	private int total;
	private int add_items;
	private boolean need_icon;
	private ArrayList<AdditionalItem> additional_items;
	/**
	 * Defaults to "Entree" and has no setter; it is read only by equals, hashCode and toString.
	 */
	private String category = "Entree";
	/**
	 * Boxed but defaults to -1; hashCode and writeToParcel unbox it, so it must not be set to null
	 * before those run.
	 */
	private Integer group_id = -1; 
	public int inCart;
	private String mixer_icon_url;
	
	/**
	 * Numeric text read by isClickable; null counts as clickable. In the shown code it is filled
	 * only from a Parcel.
	 */
	private String is_clickable;
	
	private ArrayList<ItemImageDescriptor> images;

	/**
	 * Not among the database columns, so it survives a Parcel round-trip but not a save and reload
	 * through getValues and the Cursor constructor.
	 */
	private long vendor_id;
	private String category_name;

	private String original_bundle_cost;

	/**
	 * Leaves type, is_alcohol and additional_items null, so callers must set them before using the
	 * type checks, pricing or writeToParcel.
	 */
	public Item() {

	}

	/**
	 * Used by CREATOR; all state comes from readFromParcel in the order writeToParcel wrote it.
	 */
	public Item(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * additional_item_count is derived from additional_items.size(), so the list must be non-null,
	 * and the additionalItemCount argument is not stored. is_clickable, images and vendor_id keep
	 * their defaults.
	 */
	public Item(long id, long counterId, String name, String image,
			String description, int showDesc, String cost, String servingTime,
			String type, int isAlcohol, int status, String statusDescription,
			Date addedOn, boolean showInBrowse, String imageUrl,
			int additionalItemCount, int quantity, int total, int addItems,
			boolean needIcon, int inCart, int sold_out,
			ArrayList<AdditionalItem> additional_items, int group_id, String mixer_icon_url, String category_name, String original_bundle_cost) {
		super();
		this.id = id;
		this.counter_id = counterId;
		this.name = name;
		this.image = image;
		this.description = description;
		this.show_desc = showDesc;
		this.cost = cost;
		this.serving_time = servingTime;
		this.type = type;
		this.is_alcohol = new MyInteger(isAlcohol);
		this.status = status;
		this.status_description = statusDescription;
		this.added_on = addedOn;
		this.show_in_browse = showInBrowse;
		this.image_url = imageUrl;
		this.additional_item_count = additional_items.size();
		this.quantity = quantity;
		this.total = total;
		this.add_items = addItems;
		this.need_icon = needIcon;
		this.inCart = inCart;
		this._sold_out = sold_out;
		this.additional_items = additional_items;
		this.group_id = group_id;
		this.mixer_icon_url = mixer_icon_url;
		this.category_name = category_name;
		this.original_bundle_cost = original_bundle_cost;
	}

	/**
	 * Constructor using Cursor
	 * 
	 * @throws ParseException
	 */
	public Item(Cursor c) throws ParseException {
		// Reads columns by the same names getValues writes. Fields with no column, such as
		// vendor_id, inCart, the sold-out flag, images and is_clickable, keep their defaults.
		id = c.getLong(c.getColumnIndex("id"));
		counter_id = c.getLong(c.getColumnIndex("counter_id"));
		add_item_id = c.getLong(c.getColumnIndex("add_item_id"));
		name = c.getString(c.getColumnIndex("name"));
		image = c.getString(c.getColumnIndex("image"));
		description = c.getString(c.getColumnIndex("description"));
		show_desc = c.getInt(c.getColumnIndex("show_desc"));
		cost = c.getString(c.getColumnIndex("cost"));
		serving_time = c.getString(c.getColumnIndex("serving_time"));
		type = c.getString(c.getColumnIndex("type"));
		is_alcohol = new MyInteger(c.getInt(c.getColumnIndex("is_alcohol")));
		status = c.getInt(c.getColumnIndex("status"));
		status_description = c.getString(c
				.getColumnIndex("status_description"));
		String date = c.getString(c.getColumnIndex("added_on"));
		// A null column leaves added_on null. Text that does not match FORMATTER makes parse throw
		// ParseException out of this constructor.
		if (date != null)
			added_on = FORMATTER.parse(date);
		// Booleans are stored as integers, so any non-zero value reads back as true.
		show_in_browse = c.getInt(c.getColumnIndex("show_in_browse")) != 0;
		image_url = c.getString(c.getColumnIndex("image_url"));
		additional_item_count = c.getInt(c
				.getColumnIndex("additional_item_count"));
		quantity = c.getInt(c.getColumnIndex("quantity"));
		total = c.getInt(c.getColumnIndex("total"));
		add_items = c.getInt(c.getColumnIndex("add_items"));
		need_icon = c.getInt(c.getColumnIndex("need_icon")) != 0;
		group_id = c.getInt(c.getColumnIndex("group_id"));
		mixer_icon_url = c.getString(c.getColumnIndex("mixer_icon_url"));
	}

	/**
	 * The caller supplies add_item_id, so the stored value comes from the argument, not from the
	 * field of the same name.
	 */
	public ContentValues getValues(long add_item_id) {
		ContentValues values = new ContentValues();

		values.put("id", id);
		values.put("counter_id", counter_id);
		values.put("add_item_id", add_item_id);
		values.put("name", name);
		values.put("image", image);
		values.put("description", description);
		values.put("show_desc", show_desc);
		values.put("cost", cost);
		values.put("serving_time", serving_time);
		values.put("type", type);
		values.put("is_alcohol", is_alcohol.getVal());
		values.put("status", status);
		values.put("status_description", status_description);
		// When added_on is null the key is left out entirely, which the Cursor constructor later
		// reads back as a null column.
		if (added_on != null)
			values.put("added_on", FORMATTER.format(added_on));
		values.put("show_in_browse", show_in_browse);
		values.put("image_url", image_url);
		values.put("additional_item_count", additional_item_count);
		values.put("quantity", quantity);
		values.put("total", total);
		values.put("add_items", add_items);
		values.put("need_icon", need_icon);
		values.put("group_id", group_id);
		values.put("mixer_icon_url", mixer_icon_url);
		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAddItemId() {
		return add_item_id;
	}

	public void setAddItemId(long add_item_id) {
		this.add_item_id = add_item_id;
	}

	public long getCounterId() {
		return counter_id;
	}

	public void setCounterId(long counterId) {
		this.counter_id = counterId;
	}

	public long getVendorId() {
		return vendor_id;
	}

	public void setVendorId(long vendorId) {
		this.vendor_id = vendorId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean showDesc() {
		return show_desc == 1;
	}

	public void setShowDesc(int showDesc) {
		this.show_desc = showDesc;
	}

	public String getCost() {
		return cost;
	}
	
	/**
	 * For merch and drinks the selected options replace the base price. For other types they add
	 * to it. The base cost and every option cost must parse as numbers, and additional_items must
	 * be non-null.
	 */
	public BigDecimal getCostIncludingSelectedAdditionalItems() {
		BigDecimal baseCost = new BigDecimal(getCost());
		if (isMerch() || isDrink()) {
			// Merch and drinks are priced by the selected option; fall back to the base cost if none is selected
			boolean addItemSelected = false;
			// Starts from zero so that only selected option prices count. Example: merch cost
			// "20.00" with one selected size at "22.00" gives 22.00, not 42.00.
			baseCost = new BigDecimal(0);
			for (AdditionalItem add_item : getAdditionalItems()) {
				if (add_item.isSelected()) {
					addItemSelected = true;
					baseCost = baseCost.add(add_item.getCostBigDecimal());
				}
			}
			// No option was selected, so the base price is used. For the example above that yields
			// 20.00.
			if (!addItemSelected) {
				baseCost = new BigDecimal(getCost());
			}
		} else {
			// Example: food cost "10.00" with selected extras "1.50" and "2.00" gives 13.50.
			// Unselected extras are skipped.
			for (AdditionalItem add_item : getAdditionalItems()) {
				if (add_item.isSelected()) {
					baseCost = baseCost.add(add_item.getCostBigDecimal());
				}
			}
		}
		return baseCost;
	}
	
	public void setCost(String cost) {
		this.cost = cost;
	}

	public String getServingTime() {
		return serving_time;
	}

	public void setServingTime(String servingTime) {
		this.serving_time = servingTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOriginalBundleCost() {
		return original_bundle_cost;
	}

	public void setOriginalBundleCost(String original_bundle_cost) {
		this.original_bundle_cost = original_bundle_cost;
	}

	public boolean isAlcohol() {
		// Only a value of exactly 1 counts as alcoholic; a null wrapper counts as non-alcoholic.
		if(is_alcohol != null) return is_alcohol.getVal() == 1;
		return false;
	}
	
	public void setCategoryName(String category_name) {
		this.category_name = category_name;
	}
	
	public String getCategoryName() {
		return this.category_name;
	}
	
	public boolean isMixer() {
		// Matches both mixer kinds case-insensitively; type must be non-null or the call fails.
		return type.equalsIgnoreCase(ITEM_TYPE_MIXER) || type.equalsIgnoreCase(ITEM_TYPE_MIXER_BUILT);
	}

	public void setIsAlcohol(int isAlcohol) {
		this.is_alcohol = new MyInteger(isAlcohol);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return status_description;
	}

	public void setStatusDescription(String statusDescription) {
		this.status_description = statusDescription;
	}

	public Date getAddedOn() {
		return added_on;
	}

	public void setAddedOn(Date addedOn) {
		this.added_on = addedOn;
	}

	public boolean showInBrowse() {
		return show_in_browse;
	}

	public void setShowInBrowse(boolean showInBrowse) {
		this.show_in_browse = showInBrowse;
	}

	public String getImageUrl() {
		// Prefers the explicit URL and falls back to the first image descriptor. It returns null
		// when both are missing or the list is empty.
		if (null == this.image_url && images != null && images.size() > 0)
			return images.get(0).getImage();
		else
			return image_url;
	}

	public void setImageUrl(String imageUrl) {
		this.image_url = imageUrl;
	}

	public int getAdditionalItemCount() {
		return additional_item_count;
	}

	public void setAdditionalItemCount(int additionalItemCount) {
		this.additional_item_count = additionalItemCount;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getAddItems() {
		return add_items;
	}

	public void setAddItems(int addItems) {
		this.add_items = addItems;
	}

	/**
	 * Null-safe, unlike isMerchWithRequiredSizes and canShowDetails, which call size() on the list
	 * directly.
	 */
	public boolean hasAddItems() {
		if (additional_items == null)
			return false;
		return additional_items.size() > 0;
	}

	public boolean needIcon() {
		return need_icon;
	}

	public void setNeedIcon(boolean needIcon) {
		this.need_icon = needIcon;
	}

	public boolean soldOut() {
		// Only 1 means sold out, matching what setSoldOut writes.
		return _sold_out == 1;
	}

	public void setSoldOut(boolean sold_out) {
		this._sold_out = sold_out ? 1 : 0;
	}

	public ArrayList<AdditionalItem> getAdditionalItems() {
		return additional_items;
	}

	public void setAdditionalItems(ArrayList<AdditionalItem> additional_items) {
		this.additional_items = additional_items;
	}

	public ArrayList<ItemImageDescriptor> getImages() {
		return images;
	}

	public void setImages(ArrayList<ItemImageDescriptor> images) {
		this.images = images;
	}

	/**
	 * Uses the same preference as getImageUrl: explicit URL first, then the first image
	 * descriptor, else null.
	 */
	public String anyItemsImageURL() {
		if (image_url != null)
			return image_url;

		if (images != null && images.size() > 0)
			return images.get(0).getImage();

		return null;
	}

	public Integer getGroupId() {
		return group_id;
	}

	public void setGroupId(Integer group_id) {
		this.group_id = group_id;
	}

	public String getMixerIconUrl() {
		return mixer_icon_url;
	}

	public void setMixerIconUrl(String mixer_icon_url) {
		this.mixer_icon_url = mixer_icon_url;
	}
	
	public boolean isClickable() {
		// Any positive number is clickable. Example: "0" gives false and "3" gives true.
		// Non-numeric text makes parseInt throw NumberFormatException.
		if(is_clickable != null) return Integer.parseInt(is_clickable) > 0;
		return true;
	}

	public boolean isMerchWithRequiredSizes() {
		// True only for merch with at least one additional item, meaning a size must be picked.
		// additional_items must be non-null.
		if (isMerch() && getAdditionalItems().size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean canShowDetails() {
		// Details are worth showing when there are options to choose or when showDesc allows the
		// description.
		if (getAdditionalItems().size() > 0 || showDesc()) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isFood() {
		return type.equalsIgnoreCase(FOOD_ITEM);
	}

	public boolean isDrink() {
		return type.equalsIgnoreCase(DRINK_ITEM);
	}

	public boolean isMerch() {
		return type.equalsIgnoreCase(MERCH_ITEM);
	}	

	@Override
	public int hashCode() {
		// Combines fields with the usual 31-multiplier scheme. Longs are folded by XOR of their
		// upper and lower halves, and booleans map to 1231 or 1237 as Boolean.hashCode does.
		// images, category_name and original_bundle_cost are left out, which still keeps equal
		// items hashing equal.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (int) (this.add_item_id ^ (this.add_item_id >>> 32));
		result = prime * result + add_items;
		result = prime * result
				+ ((added_on == null) ? 0 : added_on.hashCode());
		result = prime * result + additional_item_count;
		result = prime
				* result
				+ ((additional_items == null) ? 0 : additional_items.hashCode());
		result = prime * result
				+ ((category == null) ? 0 : category.hashCode());
		result = prime * result + ((cost == null) ? 0 : cost.hashCode());
		result = prime * result
				+ (int) (this.counter_id ^ (this.counter_id >>> 32));
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + group_id;
		result = prime * result + (int) (this.id ^ (this.id >>> 32));
		result = prime * result + ((image == null) ? 0 : image.hashCode());
		result = prime * result
				+ ((image_url == null) ? 0 : image_url.hashCode());
		result = prime * result + inCart;
		result = prime * result
				+ ((is_alcohol == null) ? 0 : is_alcohol.hashCode());
		result = prime * result
				+ ((mixer_icon_url == null) ? 0 : mixer_icon_url.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (need_icon ? 1231 : 1237);
		result = prime * result + quantity;
		result = prime * result
				+ ((serving_time == null) ? 0 : serving_time.hashCode());
		result = prime * result + show_desc;
		result = prime * result + (show_in_browse ? 1231 : 1237);
		result = prime * result + _sold_out;
		result = prime * result + status;
		result = prime
				* result
				+ ((status_description == null) ? 0 : status_description
						.hashCode());
		result = prime * result + total;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result
				+ ((is_clickable == null) ? 0 : is_clickable.hashCode());
		result = prime * result + (int) (this.vendor_id ^ (this.vendor_id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Item other = (Item) obj;
		if (add_item_id != other.add_item_id)
			return false;
		if (add_items != other.add_items)
			return false;
		if (added_on == null) {
			if (other.added_on != null)
				return false;
		} else if (!added_on.equals(other.added_on))
			return false;
		if (additional_item_count != other.additional_item_count)
			return false;
		if (additional_items == null) {
			if (other.additional_items != null)
				return false;
		} else if (!additional_items.equals(other.additional_items))
			return false;
		if (category == null) {
			if (other.category != null)
				return false;
		} else if (!category.equals(other.category))
			return false;
		if (cost == null) {
			if (other.cost != null)
				return false;
		} else if (!cost.equals(other.cost))
			return false;
		if (counter_id != other.counter_id)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (group_id == null) {
			if (other.group_id != null)
				return false;
		} else if (!group_id.equals(other.group_id))
			return false;
		if (id != other.id)
			return false;
		if (image == null) {
			if (other.image != null)
				return false;
		} else if (!image.equals(other.image))
			return false;
		if (image_url == null) {
			if (other.image_url != null)
				return false;
		} else if (!image_url.equals(other.image_url))
			return false;
		if (inCart != other.inCart)
			return false;
		if (is_alcohol == null) {
			if (other.is_alcohol != null)
				return false;
		} else if (!is_alcohol.equals(other.is_alcohol))
			return false;
		if (mixer_icon_url == null) {
			if (other.mixer_icon_url != null)
				return false;
		} else if (!mixer_icon_url.equals(other.mixer_icon_url))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (need_icon != other.need_icon)
			return false;
		if (quantity != other.quantity)
			return false;
		if (serving_time == null) {
			if (other.serving_time != null)
				return false;
		} else if (!serving_time.equals(other.serving_time))
			return false;
		if (show_desc != other.show_desc)
			return false;
		if (show_in_browse != other.show_in_browse)
			return false;
		if (_sold_out != other._sold_out)
			return false;
		if (status != other.status)
			return false;
		if (status_description == null) {
			if (other.status_description != null)
				return false;
		} else if (!status_description.equals(other.status_description))
			return false;
		if (total != other.total)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (is_clickable == null) {
			if (other.is_clickable != null)
				return false;
		} else if (!is_clickable.equals(other.is_clickable))
			return false;
		if (images == null) {
			if (other.images != null)
				return false;
		} else if (!images.equals(other.images))
			return false;
		if (vendor_id != other.vendor_id)
			return false;
		if (category_name == null) {
			if (other.category_name != null)
				return false;
		} else if (!category_name.equals(other.category_name))
			return false;
		if (original_bundle_cost == null) {
			if (other.original_bundle_cost != null)
				return false;
		} else if (!original_bundle_cost.equals(other.original_bundle_cost))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The is_clickable, images and vendor_id entries use different separators from the rest,
		// so parsing this text should not rely on a uniform "key=value" format.
		return "Item [id=" + id + ", counter_id=" + counter_id
				+ ", add_item_id=" + add_item_id + ", name=" + name + ", image="
				+ image + ", description=" + description + ", show_desc="
				+ show_desc + ", cost=" + cost + ", serving_time="
				+ serving_time + ", type=" + type + ", is_alcohol="
				+ is_alcohol + ", status=" + status + ", status_description="
				+ status_description + ", added_on=" + added_on
				+ ", show_in_browse=" + show_in_browse + ", sold_out="
				+ _sold_out + ", image_url=" + image_url
				+ ", additional_item_count=" + additional_item_count
				+ ", quantity=" + quantity + ", total=" + total
				+ ", add_items=" + add_items + ", need_icon=" + need_icon
				+ ", additional_items=" + additional_items + ", category="
				+ category + ", group_id=" + group_id
				+ ", inCart=" + inCart + ", mixer_icon_url=" + mixer_icon_url
				+ ", is_clickable" + is_clickable + "images:" + images + " vendor_id:" + vendor_id + "]";
	}

	@Override
	public int compareTo(Item another) {
		// Compares the other name against this one, which reverses natural order. Example: for
		// "Apple" and "Beer" it returns a positive number, so "Beer" sorts first. A null argument
		// sorts after this item, and both names must be non-null.
		if (another == null)
			return 1;
		return another.name.compareTo(name);
	}

	/**
	 * Android requires this static field to rebuild Items from a Parcel, including arrays of them.
	 */
	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		public Item createFromParcel(Parcel in) {
			return new Item(in);
		}

		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	/**
	 * Must mirror writeToParcel field for field and type for type; reordering either side shifts
	 * every later value. add_item_id is not carried and stays 0.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readLong();
		counter_id = in.readLong();
		name = in.readString();
		image = in.readString();
		description = in.readString();
		show_desc = in.readInt();
		cost = in.readString();
		serving_time = in.readString();
		type = in.readString();
		is_alcohol = new MyInteger(in.readInt());
		status = in.readInt();
		status_description = in.readString();
		added_on = (Date) in.readSerializable();
		show_in_browse = in.readInt() != 0;
		image_url = in.readString();
		// Receives the list size that writeToParcel wrote, not the original count field.
		additional_item_count = in.readInt();
		quantity = in.readInt();
		total = in.readInt();
		add_items = in.readInt();
		need_icon = in.readInt() != 0;
		inCart = in.readInt();
		_sold_out = in.readInt();
		// Fresh lists are created before reading, so additional_items and images are never null
		// after unparcelling, even when empty.
		additional_items = new ArrayList<AdditionalItem>();
		in.readList(additional_items, AdditionalItem.class.getClassLoader());
		group_id = in.readInt();
		mixer_icon_url = in.readString();
		is_clickable = in.readString();
		images = new ArrayList<ItemImageDescriptor>();
		in.readList(images, ItemImageDescriptor.class.getClassLoader());
		vendor_id = in.readLong();
		category_name = in.readString();
		original_bundle_cost = in.readString();
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(counter_id);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeString(description);
		dest.writeInt(show_desc);
		dest.writeString(cost);
		dest.writeString(serving_time);
		dest.writeString(type);
		dest.writeInt(is_alcohol.getVal());
		dest.writeInt(status);
		dest.writeString(status_description);
		dest.writeSerializable(added_on);
		dest.writeInt(show_in_browse ? 1 : 0);
		dest.writeString(image_url);
		// Writes the list size into the count slot, so a reader's additional_item_count always
		// matches the list it receives.
		dest.writeInt(additional_items.size());
		dest.writeInt(quantity);
		dest.writeInt(total);
		dest.writeInt(add_items);
		dest.writeInt(need_icon ? 1 : 0);
		dest.writeInt(inCart);
		dest.writeInt(_sold_out);
		dest.writeList(additional_items);
		dest.writeInt(group_id);
		dest.writeString(mixer_icon_url);
		dest.writeString(is_clickable);
		dest.writeList(images);
		dest.writeLong(vendor_id);
		dest.writeString(category_name);
		dest.writeString(original_bundle_cost);
	}

}
