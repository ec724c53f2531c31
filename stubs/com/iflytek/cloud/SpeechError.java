// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves: the error
// a synthesizer reports when it cannot speak a text.
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int code;

	public SpeechError(int code, String description) {
		super(description);
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}
}
