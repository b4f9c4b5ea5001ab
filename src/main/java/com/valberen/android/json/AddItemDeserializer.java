/*
 * Builds an AdditionalItem from one JSON object, reading each field by its Response key and using
 * a default when the key is absent: -1 for ids and status, null for texts, 0 for cost and false
 * for the icon flag.
 */
package com.valberen.android.json;

import com.valberen.android.data.AdditionalItem;
import com.valberen.android.http.Response;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AddItemDeserializer implements JsonDeserializer<AdditionalItem> {

  
  @Override
  public AdditionalItem deserialize(JsonElement json, Type type, JsonDeserializationContext context)
      throws JsonParseException {

    // Throws ClassCastException when the element is not a JSON object, such as an array.
    JsonObject jobject = (JsonObject) json;

    // Boxed so that an absent key stays null and maps to a default; a present key holding JSON
    // null still makes getAsInt throw.
    Integer need_icon = jobject.has(Response.NEED_ICON) ? jobject.get(Response.NEED_ICON)
        .getAsInt() : null;
    Integer status = jobject.has(Response.STATUS) ? jobject.get(Response.STATUS).getAsInt() : null;

    AdditionalItem additionalItem =
        new AdditionalItem(jobject.has(Response.ID) ? jobject.get(Response.ID).getAsLong() : -1L,
            (jobject.has(Response.FND_ID) ? jobject.get(Response.FND_ID).getAsLong() : -1L),
            (jobject.has(Response.NAME) ? jobject.get(Response.NAME).getAsString() : null),
            (jobject.has(Response.IMAGE) ? jobject.get(Response.IMAGE).getAsString() : null),
            (need_icon == null ? false : (need_icon.intValue() == 1)), (jobject
                .has(Response.COST) ? jobject.get(Response.COST).getAsDouble() : 0),
            (status == null ? -1 : status.intValue()),
            (jobject.has(Response.STATUS_DESC) ? jobject.get(Response.STATUS_DESC).getAsString()
                : null), (jobject.has(Response.IMAGE_URL) ? jobject.get(Response.IMAGE_URL)
                .getAsString() : null));
    return additionalItem;
  }
}
