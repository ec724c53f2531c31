// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves: the
// service login done once at the app's start. It takes any "appid=..." parameter; until it has
// been created, a synthesizer fails its initialisation as the real service would.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	static SpeechUtility utility;

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		if (params != null && params.startsWith("appid="))
			utility = new SpeechUtility();
		return utility;
	}
}
