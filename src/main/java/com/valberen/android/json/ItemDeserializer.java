/*
 * Builds an Item from one JSON object, reading each field by its Response key with a per-field
 * default when the key is absent. The added_on text becomes a Date through one parser shared by
 * every call. Two constructor arguments are fixed values rather than JSON reads.
 */
package com.valberen.android.json;

import com.valberen.android.data.Item;
import com.valberen.android.http.Response;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ItemDeserializer implements JsonDeserializer<Item> {

  /**
   * Built once from Response.DATE_FORMAT and reused by getDate for every item.
   */
  private static final SimpleDateFormat FORMATTER = new SimpleDateFormat(Response.DATE_FORMAT);

  @Override
  public Item deserialize(JsonElement json, Type type, JsonDeserializationContext context)
      throws JsonParseException {
    
    JsonObject jobject = (JsonObject) json;

    
    // Only is_alcohol is read inside a try: any failure, such as a non-numeric string, leaves it
    // 0, while a bad value in any other field throws out of deserialize.
    int isAlcohol = 0;
    try {
    	isAlcohol = jobject.has(Response.IS_ALCOHOL)?jobject.get(Response.IS_ALCOHOL).getAsInt():0;

    	
    } catch (Exception e){
    	
    }
    
    
    // Defaults when a key is absent: -1 for ids, show_desc, status and group_id; "0.00" for cost;
    // 0 for the counts and sold_out; false for the flags; null for texts. need_icon is true only
    // for 1, and the fixed 0 and null arguments are passed whatever the JSON holds.
    Item item =
        new Item(jobject.has(Response.ID) ? jobject.get(Response.ID).getAsLong() : -1L,
            jobject.has(Response.COUNTER_ID)?jobject.get(Response.COUNTER_ID).getAsLong():-1L,
            (jobject.has(Response.NAME) ? jobject.get(Response.NAME).getAsString() : null),
            (jobject.has(Response.IMAGE) ? jobject.get(Response.IMAGE).getAsString() : null),
            (jobject.has(Response.DESCRIPTION) ? jobject.get(Response.DESCRIPTION).getAsString()
                : null),
            (jobject.has(Response.SHOW_DESC) ? jobject.get(Response.SHOW_DESC).getAsInt() : -1),
            (jobject.has(Response.COST) ? jobject.get(Response.COST).getAsString() : "0.00"),
            (jobject.has(Response.SERVING_TIME) ? jobject.get(Response.SERVING_TIME).getAsString()
                : null),
            (jobject.has(Response.TYPE) ? jobject.get(Response.TYPE).getAsString() : null),
            isAlcohol,
            (jobject.has(Response.STATUS)?jobject.get(Response.STATUS).getAsInt():-1),
            (jobject.has(Response.STATUS_DESC) ? jobject.get(Response.STATUS_DESC).getAsString()
                : null),
            (jobject.has(Response.ADDED_ON) ? getDate(jobject.get(Response.ADDED_ON).getAsString())
                : null),
            (jobject.has(Response.SHOW_IN_BROWSE) ? jobject.get(Response.SHOW_IN_BROWSE)
                .getAsBoolean() : false),
            (jobject.has(Response.IMAGE_URL) ? jobject.get(Response.IMAGE_URL).getAsString() : null),
            (jobject.has(Response.ADDITIONAL_ITEM_COUNT)?jobject.get(Response.ADDITIONAL_ITEM_COUNT).getAsInt():0),
            (jobject.has(Response.QUANTITY)?jobject.get(Response.QUANTITY).getAsInt():0),
            (jobject.has(Response.TOTAL)?jobject.get(Response.TOTAL).getAsInt():0),
            (jobject.has(Response.ADD_ITEM)?jobject.get(Response.ADD_ITEM).getAsInt():0),
            (jobject.has(Response.NEED_ICON)?(jobject.get(Response.NEED_ICON).getAsInt() == 1):false),
            0,
            (jobject.has(Response.SOLD_OUT)?jobject.get(Response.SOLD_OUT).getAsInt():0),
            null,
            (jobject.has(Response.GROUPID)?jobject.get(Response.GROUPID).getAsInt():-1),
            (jobject.has(Response.MIXER_ICON_URL)?jobject.get(Response.MIXER_ICON_URL).getAsString():null),
            (jobject.has(Response.CATEGORY_NAME)?jobject.get(Response.CATEGORY_NAME).getAsString():null),
            (jobject.has(Response.ORIGINAL_BUNDLE_COST)?jobject.get(Response.ORIGINAL_BUNDLE_COST).getAsString():null)


        );
    return item;


  }

  /**
   * Returns null when the text does not fit DATE_FORMAT, after printing the stack trace. parse
   * reads from the start and may accept text that has extra characters after the match.
   */
  private Date getDate(String addedOn) {
    Date date = null;
    try {
      date = FORMATTER.parse(addedOn);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }
}
