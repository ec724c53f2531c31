// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves: its log
// switch. The stand-in writes no log, so there is nothing to switch.
package com.iflytek.cloud;

public class Setting {
	public static void setShowLog(boolean show) {
	}
}
