// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves: its log
// switch. The stand-in writes no log of its own, so the switch is only kept.
package com.iflytek.cloud;

public class Setting {
	static boolean showLog = true;

	public static void setShowLog(boolean show) {
		showLog = show;
	}
}
