/*
 * Turns a React Native source map into an ImageSource built from its "uri" string and any
 * "headers" entries converted to Glide request headers.
 */
package co.velrelia.subsamplingscaleimage;

import android.content.Context;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

public class ImageSourceConverter {
    static ImageSource getImageSource(Context context,ReadableMap map){
        String uri = map.getString("uri");
        return new ImageSource(context,uri,getHeaders(map));
    }

    /**
     * Falls back to Headers.DEFAULT only when the map has no "headers" key; otherwise each entry
     * is read as a string, added to a LazyHeaders builder, and the built result replaces the
     * default.
     */
    static Headers getHeaders(ReadableMap map){
        Headers headers =Headers.DEFAULT;
        if (map.hasKey("headers")){
            ReadableMap murl= map.getMap("headers");
            ReadableMapKeySetIterator iterator =murl.keySetIterator();
            LazyHeaders.Builder builder = new LazyHeaders.Builder();
            while (iterator.hasNextKey()){
                String key =iterator.nextKey();
                String value= murl.getString(key);
                builder.addHeader(key,value);
            }
            headers=builder.build();
        }
        return headers;
    }
}
