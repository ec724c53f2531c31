/*
 * Holds TTS settings as string entries and offers typed accessors for speed and voice index.
 * IflytekTtsEngine passes each entry to the SDK except voice_index, which it first turns into a
 * voice name.
 */
package app.speech.tts;

import app.ui.core.util.StringUtil;

import app.ui.core.util.Logger;

import java.util.Map;

public class TtsParams extends BaseTtsParams {
	public static final String SPEED = "speed";
	public static final String VOICE_INDEX = "voice_index";

	public TtsParams() {
		super();
	}

	public TtsParams(Map<? extends String, ? extends String> map) {
		super(map);
	}

	@Override
	public int getSpeed() {
		return getInt(SPEED, 50);
	}

	@Override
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

	@Override
	public void setSpeed(int speed) {
		// Clamps to the same 0..100 range as the engine, so 150 is stored as "100".
		if(speed < 0)
			speed = 0;
		else if(speed > 100)
			speed = 100;			
		this.put(SPEED, speed + "");
	}
	
	@Override
	public int getVoiceIndex() {
		return getInt(VOICE_INDEX, 0);
	}

	public void setVoiceIndex(int index) {
		this.put(VOICE_INDEX, index + "");
	}
}
