// Stand-in for Umeng's feedback (com.umeng.fb.FeedbackAgent): no feedback service or screen here; it only logs.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
		Log.d("FeedbackAgent", "startFeedbackActivity: no feedback service");
	}
}
