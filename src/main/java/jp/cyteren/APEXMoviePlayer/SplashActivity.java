/*
 * Shows a splash layout for half a second and then opens MainActivity. Before that, it sets
 * AppConf.RestartTransfer when the saved preferences record a transfer still under way.
 */
package jp.cyteren.APEXMoviePlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import jp.cyteren.APEXMoviePlayer.controller.AppConf;

public class SplashActivity extends Activity {

	static final String TAG = "SplashActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		
		// 移行中ならば自動再開すべくONにする
		SharedPreferences pref = this.getSharedPreferences(AppConf.APP_CONF, Activity.MODE_PRIVATE);
		// Read straight from preferences, ahead of MainActivity, so the flag is already set when
		// AppConf.loadAppConf runs its storage check.
		if (pref.getBoolean(AppConf.PREF_KEY_UNDER_TRANSFER, false)){
			AppConf.RestartTransfer = true;
		}
		
		// Splash Window
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		// Send Handler
		Handler dh = new Handler();
		dh.postDelayed(new splashHandler(), 500);
	}
	
	class splashHandler implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(getApplication(), MainActivity.class);
			startActivity(intent);
			// Finishing removes the splash from the back stack, so Back from MainActivity does not
			// return here.
			SplashActivity.this.finish();
		}
	}
	
}
