/*
 * Holds one venue's settings (ordering options, fee and tax figures, item counts, texts and
 * location strings) and moves them between Android components through a Parcel. writeToParcel and
 * the Parcel constructor (via readFromParcel) must write and read the fields in exactly the same
 * order, and CREATOR rebuilds instances through that constructor. equals compares every field.
 * hashCode mixes every field except is_drink_limit_per_event, so equal objects still hash alike.
 * The event string is split on hyphens into a date-and-place part and a description part, and
 * compareTo sorts instances by name in descending order.
 */
package com.valberen.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Implements Comparable so lists can be sorted by name, and Parcelable so instances can travel in
 * Intents and Bundles; both contracts are met by compareTo, writeToParcel and CREATOR below.
 */
public class Stadium implements Comparable<Stadium>,Parcelable {
    
    public static final String STADIUM = "stadium";

    public static final String VENUE_ID_BUNDLE_PARAM = "venue_id";
    
    private long id;
    private long admin_id;
    private String text_number;
    private String tweet;
    private String twitter_rss;
    private String event;
    private String links;
    private String ticket_url;
    private String info;
    private String name;
    private String welcome_text;
    private String call_number;
    private String drink_limit;
    /**
     * Kept as a raw int with no boolean helper; callers interpret the value themselves.
     */
    private int is_open;
    private int fee;
    private int fee_in_percent;
    private double tax_percentage;
    private double convince_fee;
    private String tip_status;
    private int status;
    private String receipt_text;
    private String fee_text;
    /**
     * Starts at 1, so an instance from the no-argument constructor reports isSeatRequired() as
     * true until set otherwise; the full and Parcel constructors overwrite this default.
     */
    private int seat_required=1;
    private String first_screen;
    private String pickup_text;
    private String pickup_location;
    private String seat_geek;
    private int counter_count;
    private long default_vendor_id;
    private int food_count;
    private int drink_count;
    private int mixer_count;
    private int merch_count;
    private String status_description;
    private Date created_on;
    private String image_url;
    private String tel;
    private String notification_check_interval;
    private String latitude;
    private String longitude;
    private String distance;
    /**
     * Starts at 0, so isPromoEnabled() is false on a no-argument instance; this class has no
     * setter for it, so only the full constructor or a Parcel can change it.
     */
    private int promo_enabled = 0;
    /**
     * Starts at 1, so isAlcoholEnabled() is true on a no-argument instance; like promo_enabled it
     * has no setter here and changes only through the full constructor or a Parcel.
     */
    private int alcohol_enabled = 1;
    /**
     * Defaults to 0; it takes part in equals and the Parcel round trip but not in hashCode or
     * toString.
     */
    private int is_drink_limit_per_event;
    
    public Stadium() {
    }
    
    /**
     * Assigns every field straight from its parameter, with no checks, and overrides the declared
     * defaults of seat_required, promo_enabled and alcohol_enabled with whatever is passed. The
     * parameters follow the field declaration order, which is also the order the Parcel methods
     * use.
     */
    public Stadium(long id, long admin_id, String text_number, String tweet, String twitter_rss, String event,
            String links, String ticket_url, String info, String name, String welcome_text, String call_number,
            String drink_limit, int is_open, int fee, int fee_in_percent, double tax_percentage, double convince_fee,
            String tip_status, int status, String receipt_text, String fee_text, int seat_required, String first_screen,
            String pickup_text, String pickup_location, String seat_geek, int counter_count, long default_vendor_id,
            int food_count, int drink_count, int mixer_count, int merch_count, String status_description, Date created_on,
            String image_url, String tel, String notification_check_interval, String latitude,String longitude,String distance,int promo_enabled, int alcohol_enabled, int is_drink_limit_per_event) {
        this.id = id;
        this.admin_id = admin_id;
        this.text_number = text_number;
        this.tweet = tweet;
        this.twitter_rss = twitter_rss;
        this.event = event;
        this.links = links;
        this.ticket_url = ticket_url;
        this.info = info;
        this.name = name;
        this.welcome_text = welcome_text;
        this.call_number = call_number;
        this.drink_limit = drink_limit;
        this.is_open = is_open;
        this.fee = fee;
        this.fee_in_percent = fee_in_percent;
        this.tax_percentage = tax_percentage;
        this.convince_fee = convince_fee;
        this.tip_status = tip_status;
        this.status = status;
        this.receipt_text = receipt_text;
        this.fee_text = fee_text;
        this.seat_required = seat_required;
        this.first_screen = first_screen;
        this.pickup_text = pickup_text;
        this.pickup_location = pickup_location;
        this.seat_geek = seat_geek;
        this.counter_count = counter_count;
        this.default_vendor_id = default_vendor_id;
        this.food_count = food_count;
        this.drink_count = drink_count;
        this.mixer_count = mixer_count;
        this.merch_count = merch_count;
        this.status_description = status_description;
        this.created_on = created_on;
        this.image_url = image_url;
        this.tel = tel;
        this.notification_check_interval = notification_check_interval;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.promo_enabled = promo_enabled;
        this.alcohol_enabled = alcohol_enabled;
        this.is_drink_limit_per_event = is_drink_limit_per_event;
    }

    /**
     * Field initializers run first, then readFromParcel overwrites every field, so the defaults
     * have no effect on an unparcelled instance.
     */
    public Stadium(Parcel in) {
        readFromParcel(in);
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAdminId() {
        return admin_id;
    }

    public void setAdminId(long admin_id) {
        this.admin_id = admin_id;
    }

    public String getTextNumber() {
        return text_number;
    }

    public void setTextNumber(String text_number) {
        this.text_number = text_number;
    }

    public String getTweet() {
        return tweet;
    }

    public void setTweet(String tweet) {
        this.tweet = tweet;
    }

    public String getTwitterRss() {
        return twitter_rss;
    }

    public void setTwitterRss(String twitter_rss) {
        this.twitter_rss = twitter_rss;
    }

    public String getEvent() {
        return event;
    }
    
    /**
     * Returns the text before the first hyphen of event. For "Sat 7pm Main Arena - Home opener"
     * this is "Sat 7pm Main Arena " with its trailing space kept, because the parts are not
     * trimmed. A null event gives "", and so does an empty event, since splitting "" yields one
     * empty element.
     */
    public String getEventDateAndPlace() {
        String[] comps = getEventComponents();
        if (comps != null && comps.length > 0)
            return comps[0];
        else
            return "";
    }

    /**
     * Returns only the second hyphen-separated piece, so for "A-B-C" the result is "B" and "C" is
     * dropped. An event with no hyphen, or with only a trailing one such as "A-", gives "" because
     * String.split discards trailing empty strings.
     */
    public String getEventDescription() {
        String[] comps = getEventComponents();
        if (comps != null && comps.length > 1)
            return comps[1];
        else
            return "";        
    }

    /**
     * split takes a regular expression, and "-" has no special meaning there, so it splits on each
     * literal hyphen. Returning null for a null event lets both callers fall back to "".
     */
    private String[] getEventComponents() {
        String event = getEvent();
        if (event != null)
            return event.split("-");
        return null;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getLinks() {
        return links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String getTicketUrl() {
        return ticket_url;
    }

    public void setTicketUrl(String ticket_url) {
        this.ticket_url = ticket_url;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWelcomeText() {
        return welcome_text;
    }

    public void setWelcomeText(String welcome_text) {
        this.welcome_text = welcome_text;
    }

    public String getCallNumber() {
        return call_number;
    }

    public void setCallNumber(String call_number) {
        this.call_number = call_number;
    }

    public String getDrinkLimit() {
        return drink_limit;
    }

    public void setDrinkLimit(String drink_limit) {
        this.drink_limit = drink_limit;
    }

    public int getIsOpen() {
        return is_open;
    }

    public void setIsOpen(int is_open) {
        this.is_open = is_open;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public int getFeeInPercent() {
        return fee_in_percent;
    }

    public void setFeeInPercent(int fee_in_percent) {
        this.fee_in_percent = fee_in_percent;
    }

    public double getTaxPercentage() {
        return tax_percentage;
    }

    public void setTaxPercentage(double tax_percentage) {
        this.tax_percentage = tax_percentage;
    }

    public double getConvenienceFee() {
        return convince_fee;
    }

    public void setConvenienceFee(double convince_fee) {
        this.convince_fee = convince_fee;
    }

    public String getTipStatus() {
        return tip_status;
    }

    public void setTipStatus(String tip_status) {
        this.tip_status = tip_status;
    }
    
    /**
     * Only exactly 1 counts as enabled; 0, 2 or any other value gives false.
     */
    public boolean isAlcoholEnabled() {
        return alcohol_enabled == 1;
    }
    
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getReceiptText() {
        return receipt_text;
    }

    public void setReceiptText(String receipt_text) {
        this.receipt_text = receipt_text;
    }

    public String getFeeText() {
        return fee_text;
    }

    public void setFeeText(String fee_text) {
        this.fee_text = fee_text;
    }

    public int getSeatRequired() {
        return seat_required;
    }

    public void setSeatRequired(int seat_required) {
        this.seat_required = seat_required;
    }
    
    /**
     * Both 1 and 2 count as requiring a seat, while 0, negative values and anything from 3 upward
     * give false. Unlike the promo and alcohol checks, this one accepts two values.
     */
    public boolean isSeatRequired() {
        if (getSeatRequired() == 1)
            return true;
        else if (getSeatRequired() == 2)
            return true;
        else
            return false;
    }

    public String getFirstScreen() {
        return first_screen;
    }

    public void setFirstScreen(String first_screen) {
        this.first_screen = first_screen;
    }

    public String getPickupText() {
        return pickup_text;
    }

    /**
     * Returns the raw int with no boolean interpretation; it is set through the full constructor,
     * the Parcel or the setter below.
     */
    public int getIs_drink_limit_per_event() {
		return is_drink_limit_per_event;
	}

	public void setIs_drink_limit_per_event(int is_drink_limit_per_event) {
		this.is_drink_limit_per_event = is_drink_limit_per_event;
	}

	public void setPickupText(String pickup_text) {
        this.pickup_text = pickup_text;
    }
    
    public String getPickupLocation() {
        return pickup_location;
    }

    public void setPickupLocation(String pickup_location) {
        this.pickup_location = pickup_location;
    }

    public String getSeatGeek() {
        return seat_geek;
    }

    public void setSeatGeek(String seat_geek) {
        this.seat_geek = seat_geek;
    }

    public int getCounterCount() {
        return counter_count;
    }

    public void setCounterCount(int counter_count) {
        this.counter_count = counter_count;
    }
    
    public long getDefaultVendorId() {
        return default_vendor_id;
    }

    public void setDefaultVendorId(long default_vendor_id) {
        this.default_vendor_id = default_vendor_id;
    }
    
    public int getFoodCount() {
        return food_count;
    }

    public void setFoodCount(int food_count) {
        this.food_count = food_count;
    }

    public int getDrinkCount() {
        return drink_count;
    }

    public void setDrinkCount(int drink_count) {
        this.drink_count = drink_count;
    }

    public int getMixerCount() {
        return mixer_count;
    }

    public void setMixerCount(int mixer_count) {
        this.mixer_count = mixer_count;
    }

    public int getMerchCount() {
        return merch_count;
    }

    public void setMerchCount(int merch_count) {
        this.merch_count = merch_count;
    }
    
    public String getStatusDescription() {
        return status_description;
    }

    public void setStatusDescription(String status_description) {
        this.status_description = status_description;
    }

    public Date getCreatedOn() {
        return created_on;
    }

    public void setCreatedOn(Date created_on) {
        this.created_on = created_on;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getNotification_check_interval() {
        return notification_check_interval;
    }

    public void setNotification_check_interval(String notification_check_interval) {
        this.notification_check_interval = notification_check_interval;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
    
    public String getDistance() {
    	return distance;
    }
    
    /**
     * Stores the string as given, with no parsing or formatting; distance is then compared, hashed
     * and parcelled like any other string field.
     */
    public void setDistance(String current_distance) {
    	distance = current_distance;    	
    }

    /**
     * Tests for exactly 1, so a value such as 2 from the server reads as disabled.
     */
    public boolean isPromoEnabled(){
        return promo_enabled == 1;
    }

    /**
     * Looks only at fee; fee_in_percent, tax_percentage and convince_fee are not consulted. A fee
     * of 0 or any negative value reports false.
     */
    public boolean isFeeEnabled(){
        if( fee > 0 ){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the usual 31-multiplier fold over the fields in alphabetical order, so changing the
     * order of these lines changes the hash values. Leaving out is_drink_limit_per_event keeps the
     * contract with equals, because objects that differ only in that field are unequal but may
     * share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A long folds into an int by XOR-ing its high 32 bits into its low 32 bits. For admin_id
        // 4294967301 (2^32 + 5) that gives 0x100000005 ^ 0x1 = 0x100000004, which truncates to 4.
        result = prime * result + (int) (admin_id ^ (admin_id >>> 32));
        result = prime * result + ((call_number == null) ? 0 : call_number.hashCode());
        long temp;
        // The double is turned into its exact bit pattern and then folded like a long. This
        // matches equals, which also compares bit patterns rather than using ==.
        temp = Double.doubleToLongBits(convince_fee);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + counter_count;
        result = prime * result + ((created_on == null) ? 0 : created_on.hashCode());
        result = prime * result + (int) (default_vendor_id ^ (default_vendor_id >>> 32));
        result = prime * result + ((distance == null) ? 0 : distance.hashCode());
        result = prime * result + drink_count;
        result = prime * result + ((drink_limit == null) ? 0 : drink_limit.hashCode());
        result = prime * result + ((event == null) ? 0 : event.hashCode());
        result = prime * result + fee;
        result = prime * result + fee_in_percent;
        result = prime * result + ((fee_text == null) ? 0 : fee_text.hashCode());
        result = prime * result + ((first_screen == null) ? 0 : first_screen.hashCode());
        result = prime * result + food_count;
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((image_url == null) ? 0 : image_url.hashCode());
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        result = prime * result + is_open;
        result = prime * result + ((latitude == null) ? 0 : latitude.hashCode());
        result = prime * result + ((links == null) ? 0 : links.hashCode());
        result = prime * result + ((longitude == null) ? 0 : longitude.hashCode());
        result = prime * result + merch_count;
        result = prime * result + mixer_count;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((notification_check_interval == null) ? 0 : notification_check_interval.hashCode());
        result = prime * result + ((pickup_location == null) ? 0 : pickup_location.hashCode());
        result = prime * result + ((pickup_text == null) ? 0 : pickup_text.hashCode());
        result = prime * result + ((receipt_text == null) ? 0 : receipt_text.hashCode());
        result = prime * result + ((seat_geek == null) ? 0 : seat_geek.hashCode());
        result = prime * result + seat_required;
        result = prime * result + status;
        result = prime * result + ((status_description == null) ? 0 : status_description.hashCode());
        temp = Double.doubleToLongBits(tax_percentage);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((tel == null) ? 0 : tel.hashCode());
        result = prime * result + ((text_number == null) ? 0 : text_number.hashCode());
        result = prime * result + ((ticket_url == null) ? 0 : ticket_url.hashCode());
        result = prime * result + ((tip_status == null) ? 0 : tip_status.hashCode());
        result = prime * result + ((tweet == null) ? 0 : tweet.hashCode());
        result = prime * result + ((twitter_rss == null) ? 0 : twitter_rss.hashCode());
        result = prime * result + ((welcome_text == null) ? 0 : welcome_text.hashCode());
        result = prime * result + promo_enabled;
        result = prime * result + alcohol_enabled;
        return result;
    }

    /**
     * Compares every field one by one and returns false at the first difference. When a field is
     * added, it must be checked here and, ideally, mixed into hashCode so that both stay
     * consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so an instance of any subclass never equals a
        // plain Stadium even if every field matches.
        if (getClass() != obj.getClass())
            return false;
        Stadium other = (Stadium) obj;
        if (admin_id != other.admin_id)
            return false;
        if (call_number == null) {
            if (other.call_number != null)
                return false;
        } else if (!call_number.equals(other.call_number))
            return false;
        // Comparing bit patterns makes NaN equal to NaN and treats 0.0 and -0.0 as different,
        // which is the same treatment hashCode gives the doubles.
        if (Double.doubleToLongBits(convince_fee) != Double.doubleToLongBits(other.convince_fee))
            return false;
        if (counter_count != other.counter_count)
            return false;
        if (created_on == null) {
            if (other.created_on != null)
                return false;
        } else if (!created_on.equals(other.created_on))
            return false;
        if (default_vendor_id != other.default_vendor_id)
            return false;
        if (distance == null) {
            if (other.distance != null)
                return false;
        } else if (!distance.equals(other.distance))
            return false;
        if (drink_count != other.drink_count)
            return false;
        if (drink_limit == null) {
            if (other.drink_limit != null)
                return false;
        } else if (!drink_limit.equals(other.drink_limit))
            return false;
        if (event == null) {
            if (other.event != null)
                return false;
        } else if (!event.equals(other.event))
            return false;
        if (fee != other.fee)
            return false;
        if (fee_in_percent != other.fee_in_percent)
            return false;
        if (fee_text == null) {
            if (other.fee_text != null)
                return false;
        } else if (!fee_text.equals(other.fee_text))
            return false;
        if (first_screen == null) {
            if (other.first_screen != null)
                return false;
        } else if (!first_screen.equals(other.first_screen))
            return false;
        if (food_count != other.food_count)
            return false;
        if (id != other.id)
            return false;
        if (image_url == null) {
            if (other.image_url != null)
                return false;
        } else if (!image_url.equals(other.image_url))
            return false;
        if (info == null) {
            if (other.info != null)
                return false;
        } else if (!info.equals(other.info))
            return false;
        if (is_open != other.is_open)
            return false;
        if (latitude == null) {
            if (other.latitude != null)
                return false;
        } else if (!latitude.equals(other.latitude))
            return false;
        if (links == null) {
            if (other.links != null)
                return false;
        } else if (!links.equals(other.links))
            return false;
        if (longitude == null) {
            if (other.longitude != null)
                return false;
        } else if (!longitude.equals(other.longitude))
            return false;
        if (merch_count != other.merch_count)
            return false;
        if (mixer_count != other.mixer_count)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (notification_check_interval == null) {
            if (other.notification_check_interval != null)
                return false;
        } else if (!notification_check_interval.equals(other.notification_check_interval))
            return false;
        if (pickup_location == null) {
            if (other.pickup_location != null)
                return false;
        } else if (!pickup_location.equals(other.pickup_location))
            return false;
        if (pickup_text == null) {
            if (other.pickup_text != null)
                return false;
        } else if (!pickup_text.equals(other.pickup_text))
            return false;
        if (receipt_text == null) {
            if (other.receipt_text != null)
                return false;
        } else if (!receipt_text.equals(other.receipt_text))
            return false;
        if (seat_geek == null) {
            if (other.seat_geek != null)
                return false;
        } else if (!seat_geek.equals(other.seat_geek))
            return false;
        if (seat_required != other.seat_required)
            return false;
        if (status != other.status)
            return false;
        if (status_description == null) {
            if (other.status_description != null)
                return false;
        } else if (!status_description.equals(other.status_description))
            return false;
        if (Double.doubleToLongBits(tax_percentage) != Double.doubleToLongBits(other.tax_percentage))
            return false;
        if (tel == null) {
            if (other.tel != null)
                return false;
        } else if (!tel.equals(other.tel))
            return false;
        if (text_number == null) {
            if (other.text_number != null)
                return false;
        } else if (!text_number.equals(other.text_number))
            return false;
        if (ticket_url == null) {
            if (other.ticket_url != null)
                return false;
        } else if (!ticket_url.equals(other.ticket_url))
            return false;
        if (tip_status == null) {
            if (other.tip_status != null)
                return false;
        } else if (!tip_status.equals(other.tip_status))
            return false;
        if (tweet == null) {
            if (other.tweet != null)
                return false;
        } else if (!tweet.equals(other.tweet))
            return false;
        if (twitter_rss == null) {
            if (other.twitter_rss != null)
                return false;
        } else if (!twitter_rss.equals(other.twitter_rss))
            return false;
        if (welcome_text == null) {
            if (other.welcome_text != null)
                return false;
        } else if (!welcome_text.equals(other.welcome_text))
            return false;
        if (promo_enabled != other.promo_enabled)
            return false;
        if (alcohol_enabled != other.alcohol_enabled)
            return false;
        
        // This field is checked here even though hashCode leaves it out.
        if (is_drink_limit_per_event != other.is_drink_limit_per_event)
        	return false;
        return true;
    }

    /**
     * Lists the fields in declaration order. is_drink_limit_per_event is not included, so two
     * instances that differ only in that field print the same.
     */
    @Override
    public String toString() {
        return "Stadium [id=" + id + ", admin_id=" + admin_id + ", text_number=" + text_number + ", tweet=" + tweet
                + ", twitter_rss=" + twitter_rss + ", event=" + event + ", links=" + links + ", ticket_url=" + ticket_url
                + ", info=" + info + ", name=" + name + ", welcome_text=" + welcome_text + ", call_number=" + call_number
                + ", drink_limit=" + drink_limit + ", is_open=" + is_open + ", fee=" + fee + ", fee_in_percent="
                + fee_in_percent + ", tax_percentage=" + tax_percentage + ", convince_fee=" + convince_fee + ", tip_status="
                + tip_status + ", status=" + status + ", receipt_text=" + receipt_text + ", fee_text=" + fee_text
                + ", seat_required=" + seat_required + ", first_screen=" + first_screen + ", pickup_text=" + pickup_text
                + ", pickup_location=" + pickup_location + ", seat_geek=" + seat_geek + ", counter_count=" + counter_count
                + ", default_vendor_id=" + default_vendor_id + ", food_count=" + food_count + ", drink_count=" + drink_count
                + ", mixer_count=" + mixer_count + ", merch_count=" + merch_count + ", status_description="
                + status_description + ", created_on=" + created_on + ", image_url=" + image_url + ", tel=" + tel
                + ", notification_check_interval=" + notification_check_interval + ", latitude=" + latitude + ", longitude="
                + longitude + ", distance=" + distance + ", promo enabled=" + promo_enabled + ", alcohol_enabled"
                + alcohol_enabled + "]";
    }

    /**
     * Each read must mirror the write at the same position in writeToParcel. A Parcel carries no
     * field names, so one field read out of order or skipped shifts every later value and can
     * mistype them, for example reading half of a long as an int.
     */
    private void readFromParcel(Parcel in){
        id = in.readLong();
        admin_id = in.readLong();
        text_number = in.readString();
        tweet = in.readString();
        twitter_rss = in.readString();
        event = in.readString();
        links = in.readString();
        ticket_url = in.readString();
        info = in.readString();
        name = in.readString();
        welcome_text = in.readString();
        call_number = in.readString();
        drink_limit = in.readString();
        is_open = in.readInt();
        fee = in.readInt();
        fee_in_percent = in.readInt();
        tax_percentage = in.readDouble();
        convince_fee = in.readDouble();
        tip_status = in.readString();
        status = in.readInt();
        receipt_text = in.readString();
        fee_text = in.readString();
        seat_required = in.readInt();
        first_screen = in.readString();
        pickup_text = in.readString();
        pickup_location = in.readString();
        seat_geek = in.readString();
        counter_count = in.readInt();
        default_vendor_id = in.readLong();
        food_count = in.readInt();
        drink_count = in.readInt();
        mixer_count = in.readInt();
        merch_count = in.readInt();
        status_description = in.readString();
        // The Date goes through Java serialization because Parcel has no Date method of its own;
        // the cast relies on writeToParcel having written a Date or null at this position.
        created_on = (Date) in.readSerializable();
        image_url = in.readString();
        tel = in.readString();
        notification_check_interval = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        distance = in.readString();
        promo_enabled = in.readInt();
        alcohol_enabled = in.readInt();
        is_drink_limit_per_event = in.readInt();
        
    }

    /**
     * Returning 0 declares that the parcelled data contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ignores flags and writes every field, the same way whether the target is an IPC call or a
     * saved state. Any new field needs a matching write here and a read in readFromParcel at the
     * same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(admin_id);
        dest.writeString(text_number);
        dest.writeString(tweet);
        dest.writeString(twitter_rss);
        dest.writeString(event);
        dest.writeString(links);
        dest.writeString(ticket_url);
        dest.writeString(info);
        dest.writeString(name);
        dest.writeString(welcome_text);
        dest.writeString(call_number);
        dest.writeString(drink_limit);
        dest.writeInt(is_open);
        dest.writeInt(fee);
        dest.writeInt(fee_in_percent);
        dest.writeDouble(tax_percentage);
        dest.writeDouble(convince_fee);
        dest.writeString(tip_status);
        dest.writeInt(status);
        dest.writeString(receipt_text);
        dest.writeString(fee_text);
        dest.writeInt(seat_required);
        dest.writeString(first_screen);
        dest.writeString(pickup_text);
        dest.writeString(pickup_location);
        dest.writeString(seat_geek);
        dest.writeInt(counter_count);
        dest.writeLong(default_vendor_id);
        dest.writeInt(food_count);
        dest.writeInt(drink_count);
        dest.writeInt(mixer_count);
        dest.writeInt(merch_count);
        dest.writeString(status_description);
        // Matches the readSerializable call in readFromParcel.
        dest.writeSerializable(created_on);
        dest.writeString(image_url);
        dest.writeString(tel);
        dest.writeString(notification_check_interval);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(distance);
        dest.writeInt(promo_enabled);
        dest.writeInt(alcohol_enabled);
        dest.writeInt(is_drink_limit_per_event);
    }

    /**
     * Android looks up a public static field with exactly this name to unmarshal a Parcelable, so
     * renaming or removing it breaks reading Stadium objects from Intents and Bundles.
     */
    public static final Creator<Stadium> CREATOR = new Creator<Stadium>() {
        
        // Lets the framework allocate typed arrays when unparcelling lists or arrays of Stadium.
        @Override
        public Stadium[] newArray(int size) {
            return new Stadium[size];
        }
        
        // Hands the Parcel to the Parcel constructor, which reads the fields at the Parcel's
        // current position.
        @Override
        public Stadium createFromParcel(Parcel source) {
            return new Stadium(source);
        }
    };

    /**
     * Orders by name in reverse natural order, so sorting a list puts "Zenith" before "Arena". Two
     * instances with the same name compare as 0 even when their other fields differ, which matters
     * in sorted sets and maps, where one of them would be treated as a duplicate.
     */
    @Override
    public int compareTo(Stadium another) {
        // A null argument sorts before this instance, because the method returns a positive value.
        if (another == null)
            return 1;
        // The operands are swapped, so the argument's name is compared against this name; that
        // swap is what reverses the order. The comparison is case-sensitive String ordering, so
        // "apex" sorts ahead of "Zenith" in this descending order.
        return another.name.compareTo(name);
    }
}
