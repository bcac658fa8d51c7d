// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechRecognizer (dictation). Hears the text of the setting named
// in SpeechUtility and answers it in iFlytek's dictation JSON; callbacks come on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;

public class SpeechRecognizer {
	private final Handler mSession = Heard.mainHandler();
	private boolean mPunctuation = true;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			Heard.mainHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return recognizer;
	}

	/** Of the parameters only asr_ptt (punctuation, "0" or "1") changes what is answered; "params" null resets. */
	public boolean setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			mPunctuation = true;
		} else if ("asr_ptt".equals(key)) {
			mPunctuation = !"0".equals(value);
		}
		return true;
	}

	/** One session: begin of speech, then end of speech and the whole text as the last result, or error 10118. */
	public int startListening(final RecognizerListener listener) {
		cancel();
		final String text = Heard.text(mPunctuation);
		mSession.post(new Runnable() {
			@Override
			public void run() {
				listener.onBeginOfSpeech();
			}
		});
		if (text.isEmpty()) {
			mSession.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(Heard.nothingHeard());
				}
			});
		} else {
			mSession.post(new Runnable() {
				@Override
				public void run() {
					listener.onEndOfSpeech();
				}
			});
			mSession.post(new Runnable() {
				@Override
				public void run() {
					listener.onResult(new RecognizerResult(Heard.dictation(text)), true);
				}
			});
		}
		return 0;
	}

	/** Ends recording; the session's result still comes (here it is already on its way). */
	public void stopListening() {
	}

	/** Drops the session: no more callbacks from it. */
	public void cancel() {
		mSession.removeCallbacksAndMessages(null);
	}

	public void destroy() {
		cancel();
	}

	/** Takes the words (nothing is recognised here that they could help) and answers success. */
	public int updateLexicon(final String lexiconName, String lexiconContents, final LexiconListener listener) {
		Heard.mainHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onLexiconUpdated(lexiconName, null);
			}
		});
		return 0;
	}
}
