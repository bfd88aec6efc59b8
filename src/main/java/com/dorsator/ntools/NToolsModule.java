/*
 * Lets JavaScript ask the user to confirm deleting shared-storage images, with the answer coming
 * back through a promise. createDeleteRequest turns numeric IDs into MediaStore image URIs and
 * launches the system delete request from the current activity. The listener registered in the
 * constructor then settles the promise saved in mPromise when a result arrives with the same
 * request code.
 */
package com.dorsator.ntools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;

public class NToolsModule extends ReactContextBaseJavaModule {
	private static ReactApplicationContext reactContext;
	private Activity reactActivity;
	private static final int DELETE_REQUEST = 467081;
	private Promise mPromise;

	public NToolsModule(ReactApplicationContext context) {
		super(context);
		reactContext = context;
		reactActivity = context.getCurrentActivity();
		// Without this registration, onActivityResult below would never see the outcome of the
		// confirmation.
		reactContext.addActivityEventListener(mActivityEventListener);
	}

  public String getName() {
      return "NTools";
  }

	@ReactMethod
	public void createDeleteRequest(ReadableArray data, Promise promise) {
		Activity currentActivity = getCurrentActivity();
		// Saved so the listener can settle it later; a second call before the first result
		// replaces it.
		mPromise = promise;

		ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
		List<Uri> uris = new ArrayList<Uri>();
		Uri uri;
		PendingIntent deletePendingIntent;

		for (int i = 0; i < data.size(); i++) {
			// Each ID is appended to the external images URI, so ID 42 becomes that URI with /42
			// added.
			uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, data.getInt(i));
			uris.add(uri);
		}

		try {
			deletePendingIntent = MediaStore.createDeleteRequest(contentResolver, uris);
			currentActivity.startIntentSenderForResult(deletePendingIntent.getIntentSender(), DELETE_REQUEST, null, 0, 0, 0);
		} catch (Exception e) {
			promise.reject("E_FAILED_TO_SHOW_CONFIRM", e);
			// Cleared so a later result with this request code cannot touch the rejected promise.
			mPromise = null;
		}
	}

	private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
      // Results for other request codes, or with no pending promise, are ignored.
      if (requestCode == DELETE_REQUEST && mPromise != null) {
        // Any result other than RESULT_OK, including cancel, resolves false instead of rejecting.
        if (resultCode == Activity.RESULT_OK) {
          mPromise.resolve(true);
        } else {
          mPromise.resolve(false);
        }
        // Cleared so each promise is settled only once.
        mPromise = null;
      }
    }
	};
}
