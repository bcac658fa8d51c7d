package com.elvarix.act.chart;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Passes the chart pages' console messages (their script errors among them) to the log.
 */
public class MyChromeClient extends WebChromeClient {

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Log.d("chart", consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " "
				+ consoleMessage.message());
		return true;
	}
}
