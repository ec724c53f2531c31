/*
 * Represents one client's claim on the shared TtsEngine. Playback calls forward to engine methods
 * that act only while this object is the engine's current session, and the engine calls the notify
 * methods to relay playback events to the client. postResult and postError deliver outcomes
 * through AppContext.post. A successful result first applies the client's parameters and then
 * passes this session to the client through onSessionDone.
 */
package app.speech.tts;

import app.ui.core.util.AppContext;

import app.ui.core.util.Logger;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class TtsSession {
	public SessionClient client;
	public TtsEngine engine;
	
	public TtsSession(@NonNull SessionClient client, @NonNull TtsEngine engine) {
		this.client = client;
		this.engine = engine;
	}
	
	/**
	 * Delegates to the client, so priority is read again each time requestSession compares it.
	 */
	public int getPriority() {
		return client.getPriority();
	}
	
	public void postError(final int code) {
		try {
	        AppContext.post(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                	handleError(code);
	                } catch (Throwable e) {
	                    Logger.error(e);
	                }
	            }
	        });
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
	
	public void postResult(final int code) {
		try {
	        AppContext.post(new Runnable() {
	            @Override
	            public void run() {
	                try {
	                	handleResult(code);
	                } catch (Throwable e) {
	                    Logger.error(e);
	                }
	            }
	        });
		} catch (Throwable e) {
			Logger.error(e);
		}		
	}
	
	public int getState() {
		return engine.getState();
	}
	
	public void notifyCompleted(int code) {
		client.onSessionResult(this, code);
	}
	
	public void onVolumeChanged(int volume) {
	}
	
	public int getVoiceIndex() {
		return engine.getVoiceIndex();
	}
	
	/**
	 * Null text is dropped with a log. Otherwise the engine speaks only if this is still its
	 * session, and a displaced session gets RESULT_PREEMPTED instead.
	 */
	public void speak(String text) {
		if(text == null) {
			Logger.error("");
			return;
		}
		engine.speakSession(this, text);
	}
	
	public int getSpeed() {
		return engine.getSpeed();
	}
	
	public void notifyPaused() {
		client.onSessionPaused(this);
	}
	
	public void notifyStarted() {
		client.onSessionStarted(this);
	}
	
	public void notifyResumed() {
		client.onSessionResumed(this);
	}
	
	public void notifyProgress(int percent, int beginPos, int endPos) {
	    client.onSessionProgress(this, percent, beginPos, endPos);		
	}
	
	public void notifyEventBundle(int eventType, int arg1, int arg2, Bundle bundle) {
	    client.onSessionEvent(this, eventType, arg1, arg2, bundle);		
	}
	
	public void notifyEventText(int percent, int beginPos, int endPos, String info) {
	    client.onSessionText(this, percent, beginPos, endPos, info);		
	}
	
	public boolean isSpeaking() {
		return engine.isCurrentSpeaking(this);
	}
	
	public void handleError(int code) {
		client.onSessionError(this, code);
	}
	
	public void handleResult(int code) {
		if(code == TtsResultCode.RESULT_OK) {
			// Parameters are applied only on success and before the client is told, so the first
			// speak already uses the client's speed and voice.
			engine.setParams(client.getParams());
		}
		// A failure code comes with a null session, so a client has to check the code before using
		// the first argument.
		client.onSessionDone(code == TtsResultCode.RESULT_OK ? this : null, code);
	}
	
	public void pause() {
		engine.pauseSession(this);
	}
	
	public void resume() {
		engine.resumeSession(this);
	}
	
	public void stop() {
		engine.stopSession(this);
	}
	
	public void setSpeed(int speed) {
		engine.setSpeed(speed);
	}
	
	public void setVoice(int index) {
		engine.setVoice(index);
	}
	
	/**
	 * Frees the engine only while this is still its current session, which also stops playback;
	 * any exception is logged rather than thrown.
	 */
	public void release() {
		try {
			engine.releaseSession(this);
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Values held in TtsEngine.state and returned by getState.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_SPEAKING = 1;
	public static final int STATE_PAUSED = 2;

	/**
	 * The engine queries getPriority and getParams; the other methods are callbacks that reach the
	 * client as the session's requests and playback progress.
	 */
	public interface SessionClient {
		public int getPriority();
	    void onSessionResumed(TtsSession session);
	    void onSessionStarted(TtsSession session);
		void onSessionError(TtsSession session, int code);
		void onSessionResult(TtsSession session, int code);
		void onSessionDone(TtsSession session, int code);
		void onSessionPaused(TtsSession session);
		void onSessionEvent(TtsSession session, int eventType, int arg1, int arg2, Bundle bundle);
		void onSessionText(TtsSession session, int percent, int beginPos, int endPos, String info);
		void onSessionProgress(TtsSession session, int percent, int beginPos, int endPos);
		TtsParams getParams();
	}
}
