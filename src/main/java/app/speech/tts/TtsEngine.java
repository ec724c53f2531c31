/*
 * Defines the shared text-to-speech engine and lets only one TtsSession use it at a time.
 * getInstance lazily creates one process-wide engine, and requestSession grants it to a client by
 * priority, either confirming at once or waiting for the init result that arrives through
 * onInitResult. The per-session methods forward to the abstract playback operations only when the
 * caller is the current session. The onSpeak hooks called by subclasses update state and relay
 * each event to that session.
 */
package app.speech.tts;

import android.content.Context;

import app.ui.core.AppException;

import app.ui.core.util.AppContext;

import app.ui.core.util.Logger;

public abstract class TtsEngine {
	/**
	 * Filled lazily by getInstance while holding lock.
	 */
	public static TtsEngine instance;
	public static final Object lock = new Object();
	/**
	 * The one session allowed to drive playback; null when none is held or after a failed init.
	 */
	public TtsSession session;
	/**
	 * Becomes true on a successful init result; requestSession checks it to decide whether to
	 * confirm a new session at once or wait.
	 */
	public boolean initialized;
	/**
	 * Holds one of the TtsSession STATE_ constants, written by the onSpeak hooks and by the
	 * subclass stop.
	 */
	public int state = TtsSession.STATE_IDLE;
	
	public void onSpeakStart() {
		try {
			state = TtsSession.STATE_SPEAKING;
			if(session != null)
				session.notifyStarted();
	    } catch (Throwable e) {
	        Logger.error(e);
	    }
	}
	
	public void onSpeakCompleted(int code) {
		try {
			state = TtsSession.STATE_IDLE;
			if(session != null)
				session.notifyCompleted(code);
	    } catch (Throwable e) {
	        Logger.error(e);
	    }		
	}
	
	public void onSpeakPause() {
		try {
			state = TtsSession.STATE_PAUSED;
			if(session != null)
				session.notifyPaused();
	    } catch (Throwable e) {
	        Logger.error(e);
	    }		
	}
	
	public void onSpeakResume() {
		try {
			state = TtsSession.STATE_SPEAKING;
			if(session != null)
				session.notifyResumed();
	    } catch (Throwable e) {
	        Logger.error(e);
	    }
	}
	
	public void onInitResult(boolean succ) {
		try {
			Logger.debug(succ + "");
			if(succ) {
				Logger.debug("success");
				this.initialized = true;
				if(this.session != null)
					this.session.postResult(TtsResultCode.RESULT_OK);
			} else {
				Logger.error("failed");
				// The session is cleared before the error is posted, so a failed init leaves the
				// engine free for the next request.
				TtsSession fail = session;
				session = null;
				if(fail != null)
					fail.postResult(TtsResultCode.RESULT_ERROR);
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
	
	public static TtsEngine getInstance() {
		synchronized (lock) {
			// The concrete engine is always IflytekTtsEngine; the lock keeps two concurrent first
			// calls from creating two instances.
			if (instance == null)
				instance = new IflytekTtsEngine();
			return instance;
		}
	}
	
	public boolean isCurrentSpeaking(TtsSession session) {
		if(session == null) {
			Logger.error("");
			return false;
		}
		// Compares by identity: only the exact current session object can ask whether speech is
		// playing, and any other session gets false.
		if(this.session == session)
			return this.isSpeaking();
		else
			Logger.error("");
		return false;
	}
	
	public int getState() {
		return state;
	}
	
	public abstract void init(Context context);
	
	public abstract boolean isReady();

	public abstract boolean isAvailable();
	
	public abstract boolean isSpeaking();
	
	public abstract void initEngine();
	
	public void releaseSession(TtsSession session) {
		// A session that is no longer current is ignored here, so releasing a preempted session
		// cannot stop the one that replaced it.
		if(this.session == session) {
			this.session = null;
			this.stop();
		}
	}
	
	public void stopSession(TtsSession session) {
		if(session == null) {
			Logger.error("");
			return;
		}
		if(this.session == session) {
			this.stop();
			return;
		}
		Logger.error("");
	}
	
	public void pauseSession(TtsSession session) {
		if(session == null) {
			Logger.error("");
			return;
		}
		if(this.session == session) {
			this.pause();
			return;
		}
		Logger.error("");
	}
	
	public void resumeSession(TtsSession session) {
		if(session == null) {
			Logger.error("");
			return;
		}
		if(this.session == session) {
			this.resume();
			return;
		}
		Logger.error("");
	}
	
	public void speakSession(TtsSession session, String text) {
		if(session == null) {
			Logger.error("");
			return;
		}
		if(this.session == session) {
			this.speak(text);
			return;
		} else {
			// A caller that has lost the engine is told through a posted onSessionError with
			// RESULT_PREEMPTED, and nothing is spoken.
			Logger.error("occupied");
			session.postError(TtsResultCode.RESULT_PREEMPTED);
		}
	}

	public abstract void pause();

	public abstract void resume();

	public abstract int getSpeed();

	public abstract void setSpeed(int speed);

	public abstract int getVoiceIndex();
	
	public abstract String[] getVoiceNames();

	public abstract void setVoice(int index);

	public void requestSession(TtsSession.SessionClient client) {
		TtsSession preempted = null;
		try {
			if(client == null) {
				Logger.error("bad client");
				return;
			}
			checkEnabled();
			// Starts engine creation without waiting for it; the new session is still installed
			// below and gets confirmed later through onInitResult.
			if(!initialized)
				initEngine();
			TtsSession newSession = new TtsSession(client, this);
			if(this.session != null) {
				// Only a strictly higher priority keeps the engine. Example: holder 6 against
				// requester 5 refuses the request, while holder 5 against requester 5 lets the
				// newcomer take over.
				if(this.session.getPriority() > newSession.getPriority()) {
					Logger.debug("already occupied by higher priority client");
					newSession.postResult(TtsResultCode.RESULT_PREEMPTED);
					return;
				}
				preempted = this.session;
				this.session = null;
				// The displaced session hears through onSessionError if it had already been
				// confirmed, or through onSessionDone with a null session if it was still waiting
				// for init.
				if(initialized)
					preempted.postError(TtsResultCode.RESULT_PREEMPTED);
				else
					preempted.postResult(TtsResultCode.RESULT_PREEMPTED);
			}	
			this.session = newSession;
			if(initialized) {
				Logger.debug("already inited, notify result");
				this.session.postResult(TtsResultCode.RESULT_OK);
			} else {
				Logger.debug("wait for init finish");
			}
		} catch (Throwable e) {
			Logger.debug(e);
			// Any failure here, including the AppException from checkEnabled, reaches the client
			// as RESULT_ERROR through onSessionDone with a null session.
			this.notifyFailure(client, TtsResultCode.RESULT_ERROR);
		}
	}

	public Context getContext() {
		return AppContext.getContext();
	}
	
	/**
	 * Throws when the subclass reports itself unavailable; requestSession turns this into an error
	 * result.
	 */
	public void checkEnabled() throws Exception {
		if (!isAvailable())
			throw new AppException("disable");
	}
	
	public abstract void setParams(TtsParams params);
	
    public abstract void speak(String text);
    
	public abstract void stop();
	
    /**
     * Used when no TtsSession exists to carry the result; it reaches the client through a posted
     * runnable, the same way TtsSession does.
     */
    private void notifyFailure(final TtsSession.SessionClient client, final int code) {
    	if(client != null) {
	        try {
	            AppContext.post(new Runnable() {
	                @Override
	                public void run() {
	                    try {
	                    	client.onSessionDone(null, code);
	                    } catch (Throwable e) {
	                        Logger.error(e);
	                    }
	                }
	            });
	        } catch (Throwable e) {
	            Logger.error(e);
	        }
    	}
    }
}
