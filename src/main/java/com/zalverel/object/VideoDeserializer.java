/*
 * A Gson adapter that reads a video entry as a plain string holding the code and builds full_url
 * from the same YouTube prefix that Video uses. url keeps the default from Video's initializer.
 */
package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class VideoDeserializer implements JsonDeserializer<Video> {

    @Override
    public Video deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
    	
    		Video video = new Video();
        	
            // A null element yields a Video whose code and full_url are both null.
            if (json != null){

            	video.setVideo_code(json.getAsString());
            	video.setFull_url("http://www.youtube.com/watch?feature=player_embedded&v=" + video.getVideo_code());

            }
            
        return video;
    }

}
