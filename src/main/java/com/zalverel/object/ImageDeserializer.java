/*
 * Gson deserializer that builds an ImageStructure from any of three JSON shapes the API may send:
 * an object with url, width and height keys, an array [url, width, height], or a bare string url.
 * Any exception is logged and the partly filled structure is still returned, never null.
 */
package com.zalverel.object;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class ImageDeserializer implements JsonDeserializer<Image.ImageStructure> {
    /**
     * A JSON null becomes "", keeping url non-null for the length checks in Image.
     */
    private String getNullAsEmptyString(JsonElement jsonElement){
        return jsonElement.isJsonNull() ? "" : jsonElement.getAsString();
    }

    @Override
    public Image.ImageStructure deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Image.ImageStructure imageStructure = new Image.ImageStructure();

        try {
            // Missing keys are skipped, so their fields keep the defaults: url "", width and
            // height 0.
            if(json instanceof JsonObject){
                JsonElement jsonElement = ((JsonObject) json).get(IMAGE_FIELDS.URL);
                if(jsonElement != null){
                    imageStructure.url = getNullAsEmptyString(jsonElement);
                }
                jsonElement = ((JsonObject) json).get(IMAGE_FIELDS.WIDTH);
                if(jsonElement != null){
                    imageStructure.width = jsonElement.getAsInt();
                }
                jsonElement = ((JsonObject) json).get(IMAGE_FIELDS.HEIGHT);
                if(jsonElement != null){
                    imageStructure.height = jsonElement.getAsInt();
                }
            }else if(json instanceof JsonArray){
                // Positional form, e.g. ["x.jpg", 300, 200] gives url x.jpg, width 300, height
                // 200. A shorter array throws after the url is set, and the catch keeps that url.
                imageStructure.url = getNullAsEmptyString(((JsonArray) json).get(0));
                imageStructure.width = ((JsonArray) json).get(1).getAsInt();
                imageStructure.height = ((JsonArray) json).get(2).getAsInt();
            }else if(json instanceof JsonPrimitive){
                // A primitive false arrives as the text "false" and means no image, so url stays
                // "".
                if(!json.getAsString().equals("false")) imageStructure.url = json.getAsString();
            }

        } catch (Exception e) {
            // Swallowing the error keeps one malformed image from failing the whole Gson parse.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return imageStructure;
    }

    public static class IMAGE_FIELDS {
        public static String URL = "url";
        public static String WIDTH = "width";
        public static String HEIGHT = "height";
    }
}
