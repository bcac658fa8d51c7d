// Stand-in for iFlytek MSC's com.iflytek.cloud.TextUnderstander (semantic understanding of typed text). The app
// creates and releases one but never hands it text, so it never runs.
package com.iflytek.cloud;

import android.content.Context;

public class TextUnderstander {
	private TextUnderstander() {
	}

	public static TextUnderstander createTextUnderstander(Context context, final InitListener listener) {
		if (listener != null) {
			Heard.mainHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return new TextUnderstander();
	}

	public boolean isUnderstanding() {
		return false;
	}

	public void cancel() {
	}

	public void destroy() {
	}
}
