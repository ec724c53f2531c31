// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves: the
// interface IflytekTtsEngine implements to hear that a synthesizer is ready (0) or failed.
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
