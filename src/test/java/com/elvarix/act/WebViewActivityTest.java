/*
 * Opens WebViewActivity directly with its two extras and checks the loaded page, the header title
 * and the back button.
 */
package com.elvarix.act;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvarix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Articles and doctor reports open in WebViewActivity: the page of the "url" extra under the "title" extra. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebViewActivityTest {

    @Test
    public void opensTheUrlUnderTheTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://127.0.0.1/a/1").putExtra("title", "控糖饮食");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.act_web_view);
        // The WebView shadow records the last URL passed to loadUrl.
        assertEquals("http://127.0.0.1/a/1", shadowOf(webView).getLastLoadedUrl());
        assertEquals("控糖饮食", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());

        activity.findViewById(R.id.header_left).performClick();
        // The header's left button closes the screen.
        assertEquals(true, activity.isFinishing());
    }
}
