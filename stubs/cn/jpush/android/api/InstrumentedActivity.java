// Stand-in for JPush's cn.jpush.android.api.InstrumentedActivity: a plain Activity (the real one reports
// the activity's life cycle to the push service, which is absent here).
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
