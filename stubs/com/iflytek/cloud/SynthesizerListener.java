// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves: the
// callbacks of one spoken text, as IflytekTtsEngine implements them.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
	void onSpeakBegin();

	void onBufferProgress(int percent, int beginPos, int endPos, String info);

	void onSpeakProgress(int percent, int beginPos, int endPos);

	void onSpeakPaused();

	void onSpeakResumed();

	void onCompleted(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle bundle);
}
