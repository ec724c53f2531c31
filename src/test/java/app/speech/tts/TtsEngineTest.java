/*
 * Robolectric tests cover how the text-to-speech engine hands out sessions. A client asks for a
 * session, receives it through onSessionDone, and then drives speak, pause, resume and stop while
 * its callbacks are recorded. Each client carries a priority, which decides whether a new request
 * takes the session from its holder or is turned away. setUp clears TtsEngine.instance before
 * initialising, so every test starts from a fresh engine and not from one still holding a session.
 */
package app.speech.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.core.util.AppContext;

@RunWith(RobolectricTestRunner.class)
public class TtsEngineTest {

	/** Records what the engine tells a client, as the reader's speaker would hear it. */
	static class Client implements TtsSession.SessionClient {
		final int priority;
		final TtsParams params = new TtsParams();
		final List<String> events = new ArrayList<>();
		TtsSession session;
		/**
		 * The end offset of the latest progress report; it equals the text length once the whole
		 * text has been spoken.
		 */
		int spokenTo;

		Client(int priority) {
			this.priority = priority;
		}

		@Override public int getPriority() { return priority; }
		@Override public TtsParams getParams() { return params; }
		/**
		 * Both a granted and a refused session arrive here, so tests read the session from this
		 * field after request().
		 */
		@Override public void onSessionDone(TtsSession s, int code) { session = s; events.add("done " + code); }
		@Override public void onSessionStarted(TtsSession s) { events.add("started"); }
		@Override public void onSessionPaused(TtsSession s) { events.add("paused"); }
		@Override public void onSessionResumed(TtsSession s) { events.add("resumed"); }
		@Override public void onSessionResult(TtsSession s, int code) { events.add("result " + code); }
		@Override public void onSessionError(TtsSession s, int code) { events.add("error " + code); }
		@Override public void onSessionProgress(TtsSession s, int percent, int begin, int end) { spokenTo = end; }
		@Override public void onSessionEvent(TtsSession s, int type, int a1, int a2, Bundle b) { }
		@Override public void onSessionText(TtsSession s, int percent, int begin, int end, String info) { }
	}

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		TtsEngine.instance = null;
		// what the app's start does (PangleSdk.init)
		TtsEngine.getInstance().init(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Client request(Client client) {
		TtsEngine.getInstance().requestSession(client);
		// Drains the looper so the grant callback has been delivered before request() returns.
		idle();
		return client;
	}

	@Test
	public void sessionTakesSavedSettingsAndSpeaksTextToItsEnd() {
		Client c = new Client(100);
		c.params.setSpeed(80);
		c.params.setVoiceIndex(2);
		request(c);
		assertEquals(80, c.session.getSpeed());
		assertEquals(2, c.session.getVoiceIndex());

		String text = "Once upon a time, there was a reader. It read aloud.";
		c.session.speak(text);
		idle();
		assertTrue(c.session.isSpeaking());
		c.session.pause();
		idle();
		assertEquals(TtsSession.STATE_PAUSED, c.session.getState());
		c.session.resume();
		// A simulated minute lets speaking run to its end, which adds result 0 after resumed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

		assertEquals("[done 0, started, paused, resumed, result 0]", c.events.toString());
		assertEquals(text.length(), c.spokenTo);
		assertFalse(c.session.isSpeaking());
	}

	@Test
	public void higherPriorityPreemptsAndThePreemptedSessionIsTold() {
		Client low = request(new Client(10));
		Client high = request(new Client(100));
		// The low-priority holder loses its session with error -10 as soon as a higher-priority
		// client is granted one.
		assertEquals("[done 0, error -10]", low.events.toString());

		low.session.speak("Not mine any more.");
		idle();
		// Speaking on the lost session only raises the same error again and does not make the new
		// holder speak.
		assertEquals("[done 0, error -10, error -10]", low.events.toString());
		assertFalse(high.session.isSpeaking());

		Client lower = request(new Client(50));
		// A request below the current holder's priority is refused with done -10, and the holder's
		// events stay unchanged.
		assertEquals("[done -10]", lower.events.toString());
		assertEquals("[done 0]", high.events.toString());
	}

	@Test
	public void stopAfterPauseLeavesTheEngineIdle() {
		Client c = request(new Client(100));
		c.session.speak("A sentence to read aloud.");
		idle();
		c.session.pause();
		idle();
		c.session.stop();
		assertEquals(TtsSession.STATE_IDLE, c.session.getState());
		assertFalse(c.session.isSpeaking());
	}
}
