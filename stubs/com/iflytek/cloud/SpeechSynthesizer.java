// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves: a
// synthesizer that plays no sound. It walks through each text on the main looper, a phrase at
// a time, paced by the text's length and the "speed" parameter (0..100, 50 is normal), and
// reports begin, progress and completion as the real service does; an empty text completes
// with an error. stopSpeaking ends a text without a completion callback.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
	static final int ERROR_NO_UTILITY = 1;
	static final int ERROR_EMPTY_TEXT = 2;
	static final String BREAKS = "，。！？；：、,.!?;:\n";
	static final int MAX_PHRASE = 30;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> params = new HashMap<String, String>();
	private final Runnable step = this::step;
	private SynthesizerListener listener;
	private String text;
	private int from, pos;
	private boolean begun, speaking, paused;

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
		final int code = SpeechUtility.utility != null ? 0 : ERROR_NO_UTILITY;
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(() -> listener.onInit(code));
		return new SpeechSynthesizer();
	}

	public int startSpeaking(String text, final SynthesizerListener listener) {
		stopSpeaking();
		if (text == null || text.trim().isEmpty()) {
			handler.post(() -> listener.onCompleted(new SpeechError(ERROR_EMPTY_TEXT, "empty text")));
			return ERROR_EMPTY_TEXT;
		}
		this.listener = listener;
		this.text = text;
		from = pos = 0;
		begun = false;
		speaking = true;
		handler.post(step);
		return 0;
	}

	private void step() {
		if (!begun) {
			begun = true;
			listener.onSpeakBegin();
			listener.onBufferProgress(100, 0, text.length(), null);
		}
		if (pos >= text.length()) {
			speaking = false;
			listener.onCompleted(null);
			return;
		}
		from = pos;
		do
			pos++;
		while (pos < text.length() && pos - from < MAX_PHRASE && BREAKS.indexOf(text.charAt(pos - 1)) < 0);
		listener.onSpeakProgress(pos * 100 / text.length(), from, pos);
		handler.postDelayed(step, (pos - from) * charMillis());
	}

	// 150 ms a character at the normal speed, 100 ms at the fastest, 300 ms at the slowest
	private long charMillis() {
		int speed = 50;
		try {
			speed = Math.max(0, Math.min(100, Integer.parseInt(params.get("speed"))));
		} catch (NumberFormatException e) {
			// not set or not a number: normal speed
		}
		return 15000 / (50 + speed);
	}

	public boolean isSpeaking() {
		return speaking && !paused;
	}

	public void pauseSpeaking() {
		if (!speaking || paused)
			return;
		paused = true;
		handler.removeCallbacks(step);
		pos = from; // the phrase cut short is spoken again on resume
		handler.post(listener::onSpeakPaused);
	}

	public void resumeSpeaking() {
		if (!speaking || !paused)
			return;
		paused = false;
		handler.post(listener::onSpeakResumed);
		handler.post(step);
	}

	public void stopSpeaking() {
		handler.removeCallbacksAndMessages(null);
		speaking = paused = false;
	}

	public String getParameter(String key) {
		return params.get(key);
	}

	// "params" with a null value clears every parameter, as the real SDK does
	public boolean setParameter(String key, String value) {
		if ("params".equals(key) && value == null)
			params.clear();
		else if (value == null)
			params.remove(key);
		else
			params.put(key, value);
		return true;
	}
}
