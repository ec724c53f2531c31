/*
 * Implements the engine on top of the speech SDK's SpeechSynthesizer. init registers the app id
 * with the SDK, initEngine creates the synthesizer asynchronously, and InitCallback sets ready and
 * reports through onInitResult, so the playback and parameter methods expect the synthesizer to
 * exist already. SynthesizerCallback turns SDK playback events into the base-class hooks, which
 * update state and notify the current session. Voices are addressed by an index into voiceNames,
 * which is loaded once from a string-array resource of SDK voice identifiers.
 */
package app.speech.tts;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.ui.core.util.StringUtil;

import app.ui.core.util.AppContext;

import app.ui.core.util.Logger;

import com.telritra.quickbrowser.R;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class IflytekTtsEngine extends TtsEngine {
	
	/**
	 * Set only by InitCallback on a success code; it is what stops initEngine from creating the
	 * synthesizer again.
	 */
	public boolean ready;
	/**
	 * Null until initEngine has run; the playback and parameter methods use it without a check, so
	 * initEngine must come first.
	 */
	public SpeechSynthesizer synthesizer;
	/**
	 * One listener instance serves every speak call, and it routes events to whichever session is
	 * current at the time.
	 */
	public SynthesizerListener listener;
	/**
	 * SDK voice identifiers in resource order; a position in this list is the index that setVoice
	 * and getVoiceIndex exchange.
	 */
	public List<String> voiceNames;

	public IflytekTtsEngine() {
		this.listener = new SynthesizerCallback();
		this.voiceNames = new ArrayList<String>();
		try {
		    this.voiceNames.clear();
			// If loading the resource fails, voiceNames stays empty, and setVoice then logs an
			// exception instead of choosing a voice.
			Resources res = AppContext.getContext().getResources();
			String[] vs = res.getStringArray(R.array.tts_voice_values);
			this.voiceNames.addAll(Arrays.asList(vs));
		} catch (Throwable e) {
		    Logger.error(e);
		}
	}
	
	@Override
	public void init(Context context) {
		try {
			String appId = "YOUR_IFLYTEK_APP_ID";
		    String param = "appid=" + appId;
		    // Registers the app id with the SDK; the returned utility is only logged, and any
		    // failure is swallowed.
		    SpeechUtility speech = SpeechUtility.createUtility(context, param);
			Setting.setShowLog(false);
			Logger.debug("speech utility: " + speech);
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
	
	@Override
	public void initEngine() {
		try {
			// Returns early only after a successful init has been reported; until then, each call
			// creates a new synthesizer and replaces the field.
			if(ready) {
				Logger.debug("already inited");
				return;
			}
			// Creation is asynchronous: readiness arrives later through InitCallback.onInit, not
			// when this call returns.
			Logger.debug("creating...");
	        // 初始化合成对象
	    	synthesizer = SpeechSynthesizer.createSynthesizer(this.getContext(), new InitCallback());
	        Logger.debug("invoked");
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	@Override
	public boolean isReady() {
		return this.ready;
	}

	@Override
	public boolean isSpeaking() {
		return synthesizer.isSpeaking();
	}

	@Override
	public void speak(String text) {
		synthesizer.startSpeaking(text, listener);
	}

	@Override
	public void stop() {
		synthesizer.stopSpeaking();
		// Resets state right away rather than waiting for a callback, so getState reads idle as
		// soon as stop returns.
		state = TtsSession.STATE_IDLE;
	}

	@Override
	public void pause() {
		synthesizer.pauseSpeaking();
	}

	@Override
	public void resume() {
		synthesizer.resumeSpeaking();
	}

	@Override
	public int getSpeed() {
		try {
			// The SDK gives speed as a string. An empty value means unset and is reported as 50,
			// the same default TtsParams uses, while a parse failure falls through to 0.
			String speed = synthesizer.getParameter("speed");
			if(StringUtil.isNotEmpty(speed))
				return Integer.parseInt(speed);
			else {
				Logger.debug("no data");
				return 50;
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
		return 0;
	}

	@Override
	public void setSpeed(int speed) {
		// Clamps to 0..100 before the value is sent as a string, e.g. 130 becomes 100 and -5
		// becomes 0.
		if(speed < 0)
			speed = 0;
		else if(speed > 100)
			speed = 100;
		try {
			boolean result = synthesizer.setParameter("speed", speed + "");
			Logger.debug(String.format("set speed(%s) returns %s", speed, result));
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
	
	@Override
	public int getVoiceIndex() {
		try {
			int result = -1;
			// Maps the current voice_name back to its position in voiceNames; an unset or unknown
			// name gives -1.
			String voice = synthesizer.getParameter("voice_name");
			if(StringUtil.isNotEmpty(voice))
				result = voiceNames.indexOf(voice);
			return result;
		} catch (Throwable e) {
			Logger.error(e);
		}
		return -1;
	}
	
	@Override
	public void setVoice(int index) {
		try {
			// Out-of-range indexes, including the -1 that getVoiceIndex can return, fall back to
			// the first voice.
			if(index < 0 || index >= voiceNames.size())
				index = 0;
			String voice = voiceNames.get(index);
			synthesizer.setParameter("voice_name", voice);
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	@Override
	public String[] getVoiceNames() {
		// These labels come from a different resource array than the identifiers in voiceNames, so
		// an index means the same voice only if both arrays share one order.
		Resources res = this.getContext().getResources();
		return res.getStringArray(R.array.tts_voice_names);
	}
	
	@Override
	public void setParams(TtsParams params) {
		try {
			synthesizer.setParameter("params", null);
			if(params != null) {
				// Works on a copy, so removing voice_index leaves the client's map intact. The
				// index is turned into a voice_name through setVoice, and each remaining entry,
				// such as speed, goes to the SDK unchanged.
				TtsParams ps = new TtsParams(params);
				int voiceIndex = ps.getVoiceIndex();
				ps.remove(TtsParams.VOICE_INDEX);
				this.setVoice(voiceIndex);
				for(Map.Entry<String, String> p : ps.entrySet()) {
					synthesizer.setParameter(p.getKey(), p.getValue());
				}
			}
		} catch (Throwable e) {
			Logger.error(e);
		}		
	}
	
    /**
     * Receives the SDK's creation result. Code 0 counts as success; any other code reports failure
     * and leaves ready unchanged.
     */
    public class InitCallback implements InitListener {
		@Override
		public void onInit(int code) {
			Logger.debug(code + "");
        	boolean succ = code == 0;
        	if(succ)
        		setReady(true);
        	onInitResult(succ);
		}
    }
    
    /**
     * Adapts SDK playback callbacks to the base-class hooks; buffer progress is ignored and events
     * are only logged.
     */
    public class SynthesizerCallback implements SynthesizerListener {

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
		}

		@Override
		public void onCompleted(SpeechError error) {
        	// A null error means normal completion and is reported as 0, the value of RESULT_OK.
        	int code = ( error == null ? 0 : error.getErrorCode());
        	onSpeakCompleted(code);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
			try {
				Logger.debug(String.format("", eventType, arg1, arg2, bundle));
			} catch (Throwable e) {
				Logger.error(e);
			}			
		}

		@Override
		public void onSpeakBegin() {
			try {
				onSpeakStart();
			} catch (Throwable e) {
				Logger.error(e);
			}			
		}

		@Override
		public void onSpeakPaused() {
			onSpeakPause();
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// Progress goes to the session without changing state, and nothing is sent while no
			// session is held.
			if(session != null)
				session.notifyProgress(percent, beginPos, endPos);
		}

		@Override
		public void onSpeakResumed() {
			onSpeakResume();
		}
    }
    
    private boolean setReady(boolean ready) {
    	return this.ready = ready;
    }
}
