/*
 * Feeds a dictation-style JSON result to JsonParser and checks the joined text.
 */
package com.elvarix.act.help;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** IatHelper turns each dictation result into text through JsonParser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonParserTest {

    @Test
    public void joinsTheFirstCandidateOfEachWord() {
        String json = "{\"sn\":1,\"ls\":true,\"ws\":["
                + "{\"bg\":0,\"cw\":[{\"w\":\"血糖\",\"sc\":0},{\"w\":\"雪糖\",\"sc\":0}]},"
                + "{\"bg\":0,\"cw\":[{\"w\":\"六点五\",\"sc\":0}]},"
                + "{\"bg\":0,\"cw\":[{\"w\":\"。\",\"sc\":0}]}]}";
        // From each word only the first candidate is kept, so the alternative in the first word is
        // dropped.
        assertEquals("血糖六点五。", JsonParser.parseIatResult(json));
        // Input that cannot be parsed gives an empty string rather than an exception.
        assertEquals("", JsonParser.parseIatResult("not json"));
    }
}
