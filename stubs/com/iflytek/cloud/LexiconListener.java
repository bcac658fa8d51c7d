// Stand-in for iFlytek MSC's com.iflytek.cloud.LexiconListener: the answer to SpeechRecognizer.updateLexicon.
package com.iflytek.cloud;

public interface LexiconListener {
	void onLexiconUpdated(String lexiconId, SpeechError error);
}
