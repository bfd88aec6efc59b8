/*
 * Callback contract for an image load: started, loaded with pixel size and cache flag, cleared, or
 * failed.
 */
package co.velrelia.subsamplingscaleimage;

import android.graphics.drawable.Drawable;

public interface ImageLoadListener {
    void onLoad(int width, int height, boolean isFromCache);

    void onLoadCleared(Drawable data);

    void onLoadFailed(Drawable data);

    void onLoadStarted(Drawable data);
}
