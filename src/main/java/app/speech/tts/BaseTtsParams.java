package app.speech.tts;

import app.ui.core.util.StringUtil;

import app.ui.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseTtsParams extends HashMap<String, String> {

	public BaseTtsParams() {
		super();
	}

	public BaseTtsParams(Map<? extends String, ? extends String> map) {
		super(map);
	}

	public abstract int getSpeed();

	// Returns the value stored under key as an int, or defaultValue when it is missing or unparsable
	public int getInt(String key, int defaultValue) {
		int ret = defaultValue;
		try {
			String v = get(key);
			if (StringUtil.isNotEmpty(v))
				ret = Integer.parseInt(v);
		} catch (Throwable e) {
			Logger.error(e);
		}
		return ret;
	}

	public abstract void setSpeed(int speed);

	public abstract int getVoiceIndex();

	public abstract void setVoiceIndex(int index);
}
