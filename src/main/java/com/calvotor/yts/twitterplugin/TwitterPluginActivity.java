/*
 * Shows the authorize page in a WebView and turns its redirect to the callback URL into the
 * activity result that UnityPlayerNativeActivity reads for request code 1.
 */
package com.calvotor.yts.twitterplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Twitter's authorize page (extra "auth_url"). When the page goes to
 * TwitterPlugin.callbackURL, finishes with that URL's oauth_verifier, or cancelled when it has
 * none (access denied).
 */
public class TwitterPluginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(TwitterPlugin.callbackURL)) {
					// Other URLs keep loading inside the WebView, so the sign-in pages work as
					// normal.
					return false;
				}
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// For example, callbackURL?oauth_token=t&oauth_verifier=v finishes with RESULT_OK
				// and extra v, while a callback without oauth_verifier finishes as RESULT_CANCELED
				// with a null extra.
				setResult(verifier == null ? RESULT_CANCELED : RESULT_OK,
						new Intent().putExtra("oauth_verifier", verifier));
				finish();
				// Returning true keeps the WebView from loading the callback URL itself.
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("auth_url"));
	}
}
