/*
 * Result codes given to session clients: zero means success and negative values mean failure.
 */
package app.speech.tts;

public class TtsResultCode {
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_PREEMPTED = -10;
}
