// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechUnderstander (speech plus semantic understanding). Hears the
// text of the setting named in SpeechUtility and answers the semantic JSON that HealthSemantics builds from it;
// callbacks come on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;

public class SpeechUnderstander {
	private final Handler mSession = Heard.mainHandler();
	private boolean mPunctuation = true;
	private boolean mUnderstanding;

	private SpeechUnderstander() {
	}

	public static SpeechUnderstander createUnderstander(Context context, final InitListener listener) {
		SpeechUnderstander understander = new SpeechUnderstander();
		if (listener != null) {
			Heard.mainHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return understander;
	}

	/** Of the parameters only asr_ptt (punctuation, "0" or "1") changes what is answered. */
	public boolean setParameter(String key, String value) {
		if ("asr_ptt".equals(key)) {
			mPunctuation = !"0".equals(value);
		}
		return true;
	}

	/** One session: begin of speech, then end of speech and the understanding, or error 10118. */
	public int startUnderstanding(final SpeechUnderstanderListener listener) {
		cancel();
		mUnderstanding = true;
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
					mUnderstanding = false;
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
					mUnderstanding = false;
					listener.onResult(new UnderstanderResult(HealthSemantics.understand(text)));
				}
			});
		}
		return 0;
	}

	/** Ends recording; the session's result still comes (here it is already on its way). */
	public void stopUnderstanding() {
	}

	public boolean isUnderstanding() {
		return mUnderstanding;
	}

	/** Drops the session: no more callbacks from it. */
	public void cancel() {
		mSession.removeCallbacksAndMessages(null);
		mUnderstanding = false;
	}

	public void destroy() {
		cancel();
	}
}
