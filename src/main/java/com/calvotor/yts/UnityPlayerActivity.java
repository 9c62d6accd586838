/*
 * Player activity that YTSAppActivity launches, inheriting all behavior from
 * UnityPlayerNativeActivity.
 */
package com.calvotor.yts;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
