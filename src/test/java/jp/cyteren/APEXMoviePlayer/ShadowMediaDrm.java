/*
 * Stand-in for the device's Widevine CDM (MediaDrm is a device part that Robolectric lacks): it
 * opens a session and hands the player a key request whose body is the content's init data (the
 * pssh box). Keys never come: the licence stand-in refuses, so provideKeyResponse is not reached.
 */
package jp.cyteren.APEXMoviePlayer;

import android.media.MediaDrm;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {

	@Implementation
	protected byte[] openSessionNative(int level) {
		return new byte[] {1};
	}

	@Implementation
	protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType, HashMap<String, String> optional) {
		MediaDrm.KeyRequest r = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
		ReflectionHelpers.setField(r, "mData", init);
		ReflectionHelpers.setField(r, "mDefaultUrl", "");
		ReflectionHelpers.setField(r, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
		return r;
	}
}
