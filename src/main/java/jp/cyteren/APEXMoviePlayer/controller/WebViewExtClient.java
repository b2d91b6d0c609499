package jp.cyteren.APEXMoviePlayer.controller;

import android.webkit.WebViewClient;

/**
 * WebViewClient shared by the info, help and policy screens.
 */
public class WebViewExtClient extends WebViewClient {

	public WebViewExtClient() {
		super();
	}
}
