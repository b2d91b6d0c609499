/*
 * Keeps one shared set of Cast objects for the app: a media router, a route selector for this
 * app's receiver, a route button and a Cast listener. Other code reaches them through static
 * getters. init must run before those getters return anything but null, and before
 * setMediaRouteButtonColor is called. The API client and the chosen device are handed in from
 * outside through setters; isConnectedCast and getCastIP then read them. Application status
 * changes from the listener are passed on to a Runnable registered with
 * setRunOnReceiverStatusChanged.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.cyteren.APEXMoviePlayer.R;

public class CastManager {
	static final String TAG = "CastManager";
	/**
	 * Built eagerly when the class loads. The private constructor means this is the only instance.
	 */
	private static CastManager mInstance = new CastManager();
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;
	private GoogleApiClient mApiClient;
	private Cast.Listener mCastClientListener;
	private Context mContext;
	private CastDevice mSelectedDevice;
	private MediaRouteButton mMediaRouteBtn;
	private Runnable mRunOnReceiverStatusChanged;
	
	
	private CastManager(){
		Log.d(TAG, "[CastController] Constructor");
	}
	
	
	public static CastManager getInstance(){
		return mInstance;
	}
	
	
	/**
	 * Each call replaces the router, selector, button and listener, so objects handed out earlier
	 * stay tied to the previous call. The button is built on the given context, while the router
	 * uses the application context.
	 */
	public void init(Context context){
		mContext = context;

		mMediaRouter = MediaRouter.getInstance(context.getApplicationContext());

		// 状態確認用 selector
		mMediaRouteSelector = new MediaRouteSelector.Builder()
			.addControlCategory(CastMediaControlIntent.categoryForCast(
							context.getResources().getString(R.string.chromecast_receiverid)))
			.build();

		// MediaRouteButton生成
		mMediaRouteBtn = new MediaRouteButton(context);
		// The selector limits the routes the button offers to Cast devices that can run the
		// receiver whose id comes from resources.
		mMediaRouteBtn.setRouteSelector(mMediaRouteSelector);
	
		mCastClientListener = new CastListener();
	}

	public static MediaRouteButton getMediaRouteButton(){
		return mInstance.mMediaRouteBtn;
	}

    /**
     * Skipped while connected so the indicator shown then is not replaced. Otherwise it takes the
     * MediaRouter theme's externalRouteEnabledDrawable, tints it and installs it as the button's
     * indicator.
     */
    public static void setMediaRouteButtonColor(int color) {
        if(isConnectedCast())
            return;

		Context wrapper = new ContextThemeWrapper(
                mInstance.mContext.getApplicationContext(), R.style.Theme_MediaRouter);
        TypedArray a = wrapper.obtainStyledAttributes(null,
                androidx.mediarouter.R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = a.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The TypedArray is recycled only after the drawable has been read out of it.
        a.recycle();
        DrawableCompat.setTint(drawable, color);
		mInstance.mMediaRouteBtn.setRemoteIndicatorDrawable(drawable);
    }

	public static MediaRouter getMediaRouter(){
		return mInstance.mMediaRouter;
	}
	
	
	public static MediaRouteSelector getMediaRouteSelector(){
		return mInstance.mMediaRouteSelector;
	}

	
	public static GoogleApiClient getApiClient(){
		return mInstance.mApiClient;
	}
	
	
	public static void setApiClient(GoogleApiClient apiclient){
		mInstance.mApiClient = apiclient;
	}
	
	
	/**
	 * Returns false when no client has been set yet, as well as when the client reports it is not
	 * connected.
	 */
	public static boolean isConnectedCast(){
		if(mInstance.mApiClient == null || mInstance.mApiClient.isConnected() == false)
			return false;
		return true;
	}

	
	public static void setCastDevice(CastDevice device){
		mInstance.mSelectedDevice = device;
	}
	
	
	/**
	 * Returns null until setCastDevice has been given a device; after that it returns the device
	 * IP as a host address string.
	 */
	public static String getCastIP(){
		if(mInstance.mSelectedDevice == null)
			return null;
		return mInstance.mSelectedDevice.getIpAddress().getHostAddress();
	}

	
	public static void setRunOnReceiverStatusChanged(Runnable run){
		mInstance.mRunOnReceiverStatusChanged = run;
	}
	
	
	public static Cast.Listener getCastListener(){
		return mInstance.mCastClientListener;
	}

	
	/**
	 * Only the status-change callback does work. It runs the registered Runnable if one is set.
	 * The volume and disconnect callbacks only log.
	 */
	private class CastListener extends Cast.Listener {
		@Override
		public void onApplicationStatusChanged() {
			if(mInstance.mRunOnReceiverStatusChanged != null)
				mInstance.mRunOnReceiverStatusChanged.run();
		}

		@Override
		public void onVolumeChanged() {
			Log.d(TAG, "onVolumeChanged");
		}

		@Override
		public void onApplicationDisconnected(int statusCode) {
			Log.d(TAG, "onApplicationDisconnected");
		}
	}
}
