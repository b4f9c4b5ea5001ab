/*
 * Holds one vendor counter's settings as a plain data object, with wait-time formatting, fee and
 * delivery flags, and Parcel support so it can be passed between Android components. Fields arrive
 * through the full constructor, the setters or readFromParcel. Getters then present them, mostly
 * turning null strings into "" and integer flags into booleans. writeToParcel and readFromParcel
 * must handle the same fields in the same order, because a Parcel is read back by position. equals
 * and hashCode compare most display and setup fields. compareTo sorts counters by name in reverse
 * order.
 */
package com.valberen.android.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valberen.android.R;

import java.util.Date;

public class Counter implements Comparable<Counter>, Parcelable {
	
	/**
	 * Values stored in vendor_type; getFirstScreenBasedOnVendorType maps each one to a
	 * first-screen key.
	 */
	public static final int VendorTypeMerch =  0;
	public static final int VendorTypeFood =   1;
	
	public static final String FIRST_SCREEN_MERCH = "MERCH";
	public static final String FIRST_SCREEN_FOOD =  "FOOD";
	public static final String COUNTER =  "counter";
	public static final String FIRST_SCREEN_DRINKS =  "DRINKS";
	public static final String FIRST_SCREEN_ALCOHOL =  "ALCOHOL";

	/**
	 * Returned by deliveryType, which derives them from fast_pass_lane and not from a field of
	 * their own.
	 */
	public static final String DeliveryTypeDelivery = "DELIVERY";
	public static final String DeliveryTypePickup =  "PICKUP";

	private long id;
	private String username;
	private String printer_ip;
	private long stadium_id;
	private String name;
	private String staff_members;
	private int order_capacity;
	private int fast_pass_lane;
	private int status;
	private String status_description;
	private Date created_on;
	private int wait_h;
	private int wait_m;
	private int wait_s;
	private String welcome_text;
	private String first_screen;
	private int login_required;
	private String image_url;
	private int tip_enabled;
	/**
	 * -1 marks the vendor type as unset, so getFirstScreenBasedOnVendorType returns null until a
	 * value of 0 or 1 is set.
	 */
	private int vendor_type = -1;
	private String receipt_text;
	private String pickup_location;
	private int promo_enabled = 0;
	/**
	 * Starts as "" for the no-arg constructor, but the full constructor and readFromParcel can
	 * still store null here.
	 */
	private String additional_info  = "";
	private String drink_limit;
	/**
	 * Kept as a string and parsed only by isFeeEnabled, so a value that is not an integer reads as
	 * "no fee".
	 */
	private String fee;
	private String fee_in_percent;
	private double convince_fee;
	private String fee_text;
	private String is_drink_limit_per_event;
	
	public Counter() {
		super();
	}

	/**
	 * Copies each argument into the field of matching meaning; the parameter named screen becomes
	 * first_screen. No value is checked or defaulted here.
	 */
	public Counter(long id, String username, String printer_ip,
			long stadium_id, String name, String staff_members,
			int order_capacity, int fast_pass_lane, int status,
			String status_description, Date created_on, int wait_h,
			int wait_m, int wait_s, String welcome_text, String screen,int login_required,String image_url
			,int tip_enabled,int vendor_type,String receipt_text,String pickup_location,int promo_enabled
			,String additional_info,String drink_limit,String fee,
			String fee_in_percent,double convince_fee,String fee_text,String is_drink_limit_per_event) {
		super();
		this.id = id;
		this.username = username;
		this.printer_ip = printer_ip;
		this.stadium_id = stadium_id;
		this.name = name;
		this.staff_members = staff_members;
		this.order_capacity = order_capacity;
		this.fast_pass_lane = fast_pass_lane;
		this.status = status;
		this.status_description = status_description;
		this.created_on = created_on;
		this.wait_h = wait_h;
		this.wait_m = wait_m;
		this.wait_s = wait_s;
		this.welcome_text = welcome_text;
		this.first_screen = screen;
		this.login_required = login_required;
		this.image_url = image_url;
		this.tip_enabled = tip_enabled;
		this.vendor_type = vendor_type;
		this.receipt_text = receipt_text;
		this.pickup_location = pickup_location;
		this.promo_enabled = promo_enabled;
		this.additional_info = additional_info;
		this.drink_limit = drink_limit;
		this.fee = fee;
		this.fee_in_percent = fee_in_percent;
		this.convince_fee = convince_fee;
		this.fee_text = fee_text;
		this.is_drink_limit_per_event = is_drink_limit_per_event;
	}
	
	/**
	 * Used by CREATOR; every field comes from the parcel in the order writeToParcel wrote it.
	 */
	public Counter(Parcel in) {
		readFromParcel(in);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Only the value 1 counts as enabled; 2 or -1 give false.
	 */
	public boolean isPromoEnabled() {
		return promo_enabled == 1;
	}

	public void setDrinkLimit(String s) {
		drink_limit = s;
	}

	public String getDrinkLimit() {
		return drink_limit;
	}
	public String getIs_drink_limit_per_event() {
		return is_drink_limit_per_event;
	}

	public void setIs_drink_limit_per_event(String is_drink_limit_per_event) {
		this.is_drink_limit_per_event = is_drink_limit_per_event;
	}

	/**
	 * Returns "" instead of null, so callers can use the result without a null check.
	 * getPrinterIp, getName, getStaffMembers, getStatusDescription, getWelcomeText and
	 * getReceipt_text do the same.
	 */
	public String getUsername() {
		if (username != null) {
			return username;
		}
		return "";
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPrinterIp() {
		if (printer_ip != null) {
			return printer_ip;
		}
		return "";
	}

	public void setPrinterIp(String printerIp) {
		this.printer_ip = printerIp;
	}

	public long getStadiumId() {
		return stadium_id;
	}

	public void setStadiumId(long stadiumId) {
		this.stadium_id = stadiumId;
	}

	public String getName() {
		if (name != null) {
			return name;
		}
		return "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStaffMembers() {
		if (staff_members != null) {
			return staff_members;
		}
		return "";
	}

	public void setStaffMembers(String staffMembers) {
		this.staff_members = staffMembers;
	}

	public int getOrderCapacity() {
		return order_capacity;
	}

	public void setOrderCapacity(int orderCapacity) {
		this.order_capacity = orderCapacity;
	}

	public int getFastPassLane() {
		return fast_pass_lane;
	}
	
	/**
	 * Any non-zero value counts as true here, while deliveryType treats only 1 as pickup.
	 */
	public boolean isFastPassLane() {
		return fast_pass_lane != 0;
	}

	public void setFastPassLane(int fastPassLane) {
		this.fast_pass_lane = fastPassLane;
	}

	/**
	 * Only exactly 1 means login is required.
	 */
	public boolean isLoginRequired() {
		return login_required == 1;
	}

	public void setLoginRequired(int login_required) {
		this.login_required = login_required;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusDescription() {
		if (status_description != null) {
			return status_description;
		}
		return "";
	}
	public int getVendorType() {
		return vendor_type;
	}

	public void setStatusDescription(String statusDescription) {
		this.status_description = statusDescription;
	}

	/**
	 * When no date is stored, a new Date is built on each call, so two calls can return different
	 * times and nothing is written back to the field.
	 */
	public Date getCreatedOn() {
		if (created_on != null) {
			return created_on;
		}
		return new Date();
	}
	
	public void setCreatedOn(Date createdOn) {
		this.created_on = createdOn;
	}

	public int getWaitH() {
		return wait_h;
	}
	public void setWaitH(int waitH) {
		this.wait_h = waitH;
	}
	public int getWaitM() {
		return wait_m;
	}
	
	public void setWaitM(int waitM) {
		this.wait_m = waitM;
	}
	
	public int getWaitS() {
		return wait_s;
	}
	
	public void setWaitS(int waitS) {
		this.wait_s = waitS;
	}
	
	public String getReceipt_text() {
		if(receipt_text == null){
			return "";
		}else{
			return receipt_text;
		}	
	}

	public void setReceipt_text(String value) {
		this.receipt_text = value;
	}
	
	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}
	public String getFeeInPercent() {
		return fee_in_percent;
	}
	public void setFeeInPercent(String fee_in_percent) {
		this.fee_in_percent = fee_in_percent;
	}
	public double getConvenienceFee() {
		return convince_fee;
	}

	public void setConvenienceFee(double convince_fee) {
		this.convince_fee = convince_fee;
	}
	public String getFeeText() {
		return fee_text;
	}

	public void setFeeText(String fee_text) {
		this.fee_text = fee_text;
	}
	/**
	 * Joins the positive parts from largest to smallest unit, each followed by ", ". For example
	 * h=0, m=5, s=30 gives the minute text, ", ", the second text. All zero gives "".
	 */
	public String getWaitTime(Context context) {
		StringBuilder s = new StringBuilder();
		int h = getWaitH();
		if (h > 0) {
			s.append(context.getString(R.string.appetize_wait_hour, h));
			s.append(", ");
		}
		int m = getWaitM();
		// Same check as m > 0; the getter is just called again.
		if (getWaitM() > 0) {
			s.append(context.getString(R.string.appetize_wait_min, m));
			s.append(", ");
		}
		int ss = getWaitS();
		if (ss > 0) {
			s.append(context.getString(R.string.appetize_wait_sec, ss));
			s.append(", ");
		}

		// Removes the last ", "; Math.max keeps the end index at 0 when nothing was added, so an
		// all-zero wait gives "" and no exception.
		return s.substring(0, Math.max(0, s.length() - 2));
	}
	
	public String getWelcomeText() {
		if (welcome_text != null) {
			return welcome_text;
		}
		return "";
	}
	
	public void setWelcomeText(String welcomeText) {
		this.welcome_text = welcomeText;
	}
	
	public String getFirstScreen() {
		return first_screen;
	}
	
	public void setFirstScreen(String screen) {
		this.first_screen = screen;
	}
	
	/**
	 * Lists the units in the opposite order to getWaitTime: seconds first, then minutes, then
	 * hours. When every part is zero it returns null instead of "". For example s=30, m=5 gives
	 * the second text, ", ", the minute text.
	 */
	public String getWaitString(Context context) {
		StringBuilder waitTimeStringBuilder = new StringBuilder();
		if (this.getWaitS() > 0) {
			waitTimeStringBuilder.append(context.getString(R.string.appetize_wait_sec, this.getWaitS()));
			waitTimeStringBuilder.append(", ");
		}
		if (this.getWaitM() > 0) {
			waitTimeStringBuilder.append(context.getString(R.string.appetize_wait_min, this.getWaitM()));
			waitTimeStringBuilder.append(", ");
		}
		if (this.getWaitH() > 0) {
			waitTimeStringBuilder.append(context.getString(R.string.appetize_wait_hour, this.getWaitH()));
			waitTimeStringBuilder.append(", ");
		}
		// remove trailing ", "
		return waitTimeStringBuilder.length() > 3 ? waitTimeStringBuilder.substring(0, waitTimeStringBuilder.length() - 2) : null;
	}
	
	public String getImageUrl() {
		return image_url;
	}
	
	public void setImageUrl(String imageUrl) {
		this.image_url = imageUrl;
	}

	/**
	 * Any positive value enables tips; 0 and negative values do not.
	 */
	public boolean getIsTipEnabled() {
		return tip_enabled > 0;
	}
	
	/**
	 * Maps 0 to MERCH and 1 to FOOD. The default -1 and any other value fall through to null.
	 */
	public String getFirstScreenBasedOnVendorType() {
		if (vendor_type >= 0) {
			if (vendor_type == Counter.VendorTypeMerch) {
				return FIRST_SCREEN_MERCH;
			} else if (vendor_type == Counter.VendorTypeFood) {
				return FIRST_SCREEN_FOOD;
			}
		} 
		return null;
		
	}
	

	/**
	 * Only fast_pass_lane == 1 gives PICKUP. 0, 2 or -1 all give DELIVERY.
	 */
	public String deliveryType() {
		if (fast_pass_lane == 0) //DELIVERY
			return DeliveryTypeDelivery;
		else if (fast_pass_lane == 1) //PICKUP
			return DeliveryTypePickup;
		return DeliveryTypeDelivery;
	}

	public String getAdditionalInfo() {
		return additional_info;
	}

	public void setAdditionalInfo(String val) {
		additional_info = val;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null, "" or decimals, and that is caught,
	 * so "2" gives true while "0", "2.5" and null give false.
	 */
	public boolean isFeeEnabled() {
	
		try {
			 return Integer.parseInt(fee) > 0;
		} catch (NumberFormatException nfe) {
		
		}
		
		return false;
	}

	/**
	 * Same parsing rule as isFeeEnabled: only a whole number above 0, such as "1", counts as a
	 * percentage fee.
	 */
	public boolean isFeeInPercent() {
		
		try {
			return Integer.parseInt(fee_in_percent)>0;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
	/**
	 * Mixes the same fields equals compares, except fee_text and is_drink_limit_per_event. Equal
	 * counters therefore still hash alike. Each step multiplies by 31 and adds the field's hash,
	 * with null counting as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((created_on == null) ? 0 : created_on.hashCode());
		result = prime * result + fast_pass_lane;
		result = prime * result
				+ ((first_screen == null) ? 0 : first_screen.hashCode());
		// Folds the 64-bit id into 32 bits by XOR-ing its high half onto its low half.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + login_required;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + order_capacity;
		result = prime * result
				+ ((printer_ip == null) ? 0 : printer_ip.hashCode());
		result = prime * result + (int) (stadium_id ^ (stadium_id >>> 32));
		result = prime * result
				+ ((staff_members == null) ? 0 : staff_members.hashCode());
		result = prime * result + status;
		result = prime
				* result
				+ ((status_description == null) ? 0 : status_description
						.hashCode());
		result = prime * result
				+ ((username == null) ? 0 : username.hashCode());
		result = prime * result + wait_h;
		result = prime * result + wait_m;
		result = prime * result + wait_s;
		result = prime * result
				+ ((welcome_text == null) ? 0 : welcome_text.hashCode());
		result = prime * result
				+ ((image_url == null) ? 0 : image_url.hashCode());
		result = prime * result + tip_enabled;
		result = prime * result + vendor_type;
		result = prime * result + ((receipt_text == null) ? 0 : receipt_text.hashCode());
		result = prime * result + ((additional_info == null) ? 0 : additional_info.hashCode());
		
		return result;
	}

	/**
	 * Compares field by field and stops at the first difference; null equals only null.
	 * pickup_location, promo_enabled, drink_limit, fee, fee_in_percent and convince_fee are not
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses the exact runtime class, so a subclass instance never equals a plain Counter.
		if (getClass() != obj.getClass())
			return false;
		Counter other = (Counter) obj;
		if (created_on == null) {
			if (other.created_on != null)
				return false;
		} else if (!created_on.equals(other.created_on))
			return false;
		if (fast_pass_lane != other.fast_pass_lane)
			return false;
		if (first_screen == null) {
			if (other.first_screen != null)
				return false;
		} else if (!first_screen.equals(other.first_screen))
			return false;
		if (id != other.id)
			return false;
		if (login_required != other.login_required)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (order_capacity != other.order_capacity)
			return false;
		if (printer_ip == null) {
			if (other.printer_ip != null)
				return false;
		} else if (!printer_ip.equals(other.printer_ip))
			return false;
		if (stadium_id != other.stadium_id)
			return false;
		if (staff_members == null) {
			if (other.staff_members != null)
				return false;
		} else if (!staff_members.equals(other.staff_members))
			return false;
		if (status != other.status)
			return false;
		if (status_description == null) {
			if (other.status_description != null)
				return false;
		} else if (!status_description.equals(other.status_description))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		if (wait_h != other.wait_h)
			return false;
		if (wait_m != other.wait_m)
			return false;
		if (wait_s != other.wait_s)
			return false;
		if (welcome_text == null) {
			if (other.welcome_text != null)
				return false;
		} else if (!welcome_text.equals(other.welcome_text))
			return false;
		if (image_url == null) {
			if (other.image_url != null)
				return false;
		} else if (!image_url.equals(other.image_url))
			return false;
		if (tip_enabled != other.tip_enabled)
			return false;
		if (vendor_type != other.vendor_type)
			return false;
		
		if (receipt_text == null) {
			if (other.receipt_text != null)
				return false;
		} else if (!receipt_text.equals(other.receipt_text))
			return false;
		// These three checks give the same result as the null-safe pattern used for the other
		// string fields.
		if (additional_info != null && other.additional_info == null)
			return false;
		if (additional_info == null && other.additional_info != null)
			return false;
		if (additional_info != null && !additional_info.equals(other.additional_info))
			return false;
		
		if (fee_text == null) {
			if (other.fee_text != null)
				return false;
		} else if (!fee_text.equals(other.fee_text))
			return false;
		if (is_drink_limit_per_event == null) {
			if (other.is_drink_limit_per_event != null)
				return false;
		} else if (!is_drink_limit_per_event.equals(other.is_drink_limit_per_event))
			return false;
		
		return true;
	}

	/**
	 * The output omits the fee, drink-limit, pickup and additional-info fields.
	 */
	@Override
	public String toString() {
		return "Counter [id=" + id + ", username=" + username
				+ ", printer_ip=" + printer_ip + ", stadium_id="
				+ stadium_id + ", name=" + name + ", staff_members="
				+ staff_members + ", order_capacity=" + order_capacity
				+ ", fast_pass_lane=" + fast_pass_lane + ", status="
				+ status + ", status_description=" + status_description
				+ ", created_on=" + created_on + ", wait_h=" + wait_h
				+ ", wait_m=" + wait_m + ", wait_s=" + wait_s
				+ ", welcome_text=" + welcome_text + ", first_screen=" + first_screen
				+ ", login_required=" + login_required 
				+ ", image_url=" + image_url + ", tip_enabled= " + tip_enabled 
				+ ", vendor_type="+ vendor_type +" receipt_text:"+receipt_text +", promo enabled="+promo_enabled
				+"]";
	}
	
	/**
	 * Reads from the parcel in the same positions that writeToParcel wrote to. Adding, removing or
	 * reordering a field on only one side shifts every later value into the wrong field.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readLong();
		username = in.readString();
		printer_ip = in.readString();
		stadium_id = in.readLong();
		name = in.readString();
		staff_members = in.readString();
		order_capacity = in.readInt();
		fast_pass_lane = in.readInt();
		status = in.readInt();
		status_description = in.readString();
		// created_on goes through Serializable because Parcel has no direct Date type; a null date
		// comes back as null.
		created_on = (Date) in.readSerializable();
		wait_h = in.readInt();
		wait_m = in.readInt();
		wait_s = in.readInt();
		welcome_text = in.readString();
		first_screen = in.readString();
		login_required = in.readInt();
		image_url = in.readString();
		tip_enabled = in.readInt();
		vendor_type = in.readInt();
		receipt_text = in.readString();
		pickup_location = in.readString();
		promo_enabled = in.readInt();
		additional_info = in.readString();
		drink_limit = in.readString();
		fee = in.readString();
		fee_in_percent = in.readString();
		convince_fee = in.readDouble();
		fee_text = in.readString();
		is_drink_limit_per_event = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(username);
		dest.writeString(printer_ip);
		dest.writeLong(stadium_id);
		dest.writeString(name);
		dest.writeString(staff_members);
		dest.writeInt(order_capacity);
		dest.writeInt(fast_pass_lane);
		dest.writeInt(status);
		dest.writeString(status_description);
		dest.writeSerializable(created_on);
		dest.writeInt(wait_h);
		dest.writeInt(wait_m);
		dest.writeInt(wait_s);
		dest.writeString(welcome_text);
		dest.writeString(first_screen);	
		dest.writeInt(login_required);
		dest.writeString(image_url);
		dest.writeInt(tip_enabled);
		dest.writeInt(vendor_type);
		dest.writeString(receipt_text);
		dest.writeString(pickup_location);
		dest.writeInt(promo_enabled);
		dest.writeString(additional_info);
		dest.writeString(drink_limit);
		dest.writeString(fee);
		dest.writeString(fee_in_percent);
		dest.writeDouble(convince_fee);
		dest.writeString(fee_text);
		dest.writeString(is_drink_limit_per_event);
	}
	
	/**
	 * Compares another's name against this one, which puts names in reverse order when sorting. A
	 * null argument sorts before this counter.
	 */
	@Override
	public int compareTo(Counter another) {
		if (another == null) {
			return 1;
		}
		return another.name.compareTo(name);
	}

	/**
	 * Android uses this to rebuild Counter objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Counter> CREATOR
			= new Parcelable.Creator<Counter>() {
		public Counter createFromParcel(Parcel in) {
			return new Counter(in);
		}

		public Counter[] newArray(int size) {
			return new Counter[size];
		}
	};

	public String getPickupLocation() {
		return pickup_location;
	}
	
	public void setPickupLocation(String pickup_location) {
		this.pickup_location = pickup_location;
	}

}
