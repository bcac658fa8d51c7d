/*
 * Extends the base activity and implements the HTTP data callback with an empty body, leaving
 * subclasses to override it.
 */
package com.elvarix.act.card;

import android.os.Bundle;

import com.elvarix.act.BaseActivity;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

public class BaseCardActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void OnReceivedData(String data) {

    }
}
