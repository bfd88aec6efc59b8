package com.dorsator.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native runtime (SoLoader): the JVM that runs the tests has none of
 * its Android libraries, so MainApplication's SoLoader.init puts SoLoader in its test mode instead
 * of unpacking libraries. Registered in robolectric.properties.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, ExternalSoMapping mapping) {
        SoLoader.setInTestMode();
    }
}
