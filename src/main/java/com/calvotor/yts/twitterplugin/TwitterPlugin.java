/*
 * Signs a user in to Twitter through twitter4j OAuth for Unity and keeps the access token and
 * secret in private SharedPreferences. login reuses a stored token when one exists. Otherwise it
 * fetches a request token and opens TwitterPluginActivity on the authorization URL, and the
 * verifier must then be passed to storeAccessToken(String) to finish asynchronously. nLoginWork_
 * tracks progress: 0 idle or logged out, 1 waiting for authorization, 2 logged in, 3 failed. init
 * must run first so the consumer key and secret are set.
 */
package com.calvotor.yts.twitterplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterPlugin {
	
	public static String callbackURL;
	public static int nLoginWork_ = 0;
	
	private static String consumerKey = null;
	private static String consumerSecret = null;
	
	private static String accessToken = null;
	private static String accessSecret = null;
	
	private static AsyncTwitter twitterInstance_ = null;
	private static RequestToken requestToken_ = null;
	
	/**
	 * 初期化処理（コンシューマキー・シークレットの設定）
	 */
	public static void init(String _consumerKey, String _consumerSecret){
		nLoginWork_ = 0;
		consumerKey = _consumerKey;
		consumerSecret = _consumerSecret;
	}
	
	/**
	 * ログイン処理、新規ログインを行う場合は
	 * ActivityのonActivityResultでstoreAccessTokenを行ってください
	 */
	public static void login(String _callbackURL) {
		callbackURL = _callbackURL;
		
		ConfigurationBuilder cb = new ConfigurationBuilder();

		cb.setUseSSL( true );
		AsyncTwitterFactory factory = new AsyncTwitterFactory(cb.build());
		twitterInstance_ = factory.getInstance();
		twitterInstance_.setOAuthConsumer(consumerKey , consumerSecret);
		
		// Runs after the async token exchange started by storeAccessToken(String): it persists the
		// token, notifies Unity and sets state 2. Any failed async call sets state 3.
		twitterInstance_.addListener(new TwitterAdapter() {
			@Override
			public void gotOAuthAccessToken(AccessToken token) {
				storeAccessToken(token.getToken(), token.getTokenSecret());
				UnityPlayer.UnitySendMessage("TwitterControl","DidLoginSuccess", "message");
				
				// ログイン完了
				setLoginWork(2);
			}
			
			@Override
			public void onException(TwitterException te, TwitterMethod method) {
				setLoginWork(3);
			}
		});
		
		// A stored token skips the browser flow entirely and reports success synchronously.
		if(restoreAccessToken()){
			twitterInstance_.setOAuthAccessToken(new AccessToken(accessToken, accessSecret));
			UnityPlayer.UnitySendMessage("TwitterControl","DidLoginSuccess", "message");
			
			// ログイン完了
			nLoginWork_ = 2;

		}else{
			try {
				Activity player = UnityPlayer.currentActivity;
				
				// Runs on the calling thread; on failure state becomes 3 and no activity opens.
				requestToken_ = twitterInstance_.getOAuthRequestToken();

				Intent intent;
				intent = new Intent(player, TwitterPluginActivity.class);
				intent.putExtra("auth_url", requestToken_.getAuthorizationURL());
				 
				// ログイン処理
				nLoginWork_ = 1;
				// Request code 1 identifies this result in the activity's onActivityResult.
				player.startActivityForResult(intent,1);

			} catch (TwitterException e) {
				e.printStackTrace();

				nLoginWork_ = 3;
			}
		}

	}
	
	public static void logout(){
		Activity player = UnityPlayer.currentActivity;
		
		SharedPreferences pref = player.getSharedPreferences("jp.co.nowpro.twp.oauth", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.remove("token");
		editor.remove("secret");
		
		editor.commit();

		nLoginWork_ = 0;
		if( twitterInstance_ != null )
		{
			// With the instance gone, storeAccessToken(String) cannot be used until login runs
			// again.
			twitterInstance_ = null;
		}
	}

	private static boolean restoreAccessToken(){
		Activity player = UnityPlayer.currentActivity;
		
		SharedPreferences pref = player.getSharedPreferences("jp.co.nowpro.twp.oauth", Activity.MODE_PRIVATE);
		accessToken = pref.getString("token", null);
		accessSecret = pref.getString("secret", null);
		// Both values must be stored, so a token without its secret counts as logged out. The
		// fields are overwritten either way, so getAccessToken reflects storage after this runs.
		return accessToken != null && accessSecret != null;
	}
	
	public static void storeAccessToken(String oauthVerifier){
		// Needs twitterInstance_ and requestToken_ from a login that took the authorization path.
		twitterInstance_.getOAuthAccessTokenAsync(requestToken_,oauthVerifier);
	}
	private static void storeAccessToken(String token, String secret){
		accessToken = token;
		accessSecret = secret;
		Activity player = UnityPlayer.currentActivity;
		
		SharedPreferences pref = player.getSharedPreferences("jp.co.nowpro.twp.oauth", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("token", token);
		editor.putString("secret", secret);
		editor.commit();

	}
	
	/*
	 * ログインワークを取得
	 */
	public static int getLoginWork()
	{
		return nLoginWork_;
	}
	
	
	/*
	 * ログインワークを設定
	 */
	public static void setLoginWork(int nLoginWork)
	{
		nLoginWork_ = nLoginWork;
	}
	
	/**
	 * サインインしているかどうか
	*/
	public static boolean isLogin()
	{
		// Rereads storage on each call, refreshing the cached token fields as a side effect.
		return restoreAccessToken();
	}
	
	public static String getAccessToken() {
		return accessToken;
	}
	
	public static String getAccessSecret() {
		return accessSecret;
	}
}
