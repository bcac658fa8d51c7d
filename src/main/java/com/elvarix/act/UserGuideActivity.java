/*
 * Shows a four-page swipeable guide; a tap on the last page leaves it. Touches reach the
 * GestureDetector through onTouchEvent, and the detector calls onFling, which turns pages with
 * direction-specific animations. currentPosition tracks the page index next to the ViewFlipper.
 * Leaving the guide either restores the saved session from shared preferences and opens home, or
 * opens login, and in both cases records the current version code under "version_tag".
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.model.db.UserDataUpContent;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.NetworkInfoUtil;

public class UserGuideActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	
	GestureDetector detector;
	private ViewFlipper mViewFlipperView;
	/**
	 * Index of the page on display, from 0 to 3, kept in step with the flipper so that flings stop
	 * at either end instead of wrapping around.
	 */
	private int currentPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_guide);
		// This activity is the detector's gesture listener and receives its callbacks.
		detector = new GestureDetector(this);

		Log.d("network", "isConnected() = " + NetworkInfoUtil.isConnected(this)
							+ "; isConnectedFast() = " + NetworkInfoUtil.isConnectedFast(this)
							+ "; isWifiActive()=" + NetworkInfoUtil.isWiFiActive(this));
		
		initWidgets();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("welcome", "WelcomeActivity.onDestroy()");
	}
	
	private void initWidgets() {
		mViewFlipperView = (ViewFlipper) findViewById(R.id.welcome_flipper);
		ImageView view1  = new ImageView(this);
		ImageView view2  = new ImageView(this);
		ImageView view3  = new ImageView(this);
		ImageView view4  = new ImageView(this);

		view1.setBackgroundResource(R.drawable.guide_flip_1);
		view2.setBackgroundResource(R.drawable.guide_flip_2);
		view3.setBackgroundResource(R.drawable.guide_flip_3);
		view4.setBackgroundResource(R.drawable.guide_flip_4);
		
		view4.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// The saved "is_there_user_on" flag decides between restoring the session and
				// logging in.
				if(Config.SP.getBoolean("is_there_user_on", false)) {
					gotoHomeDirectly();
				} else {
					gotoLogin();
				}
				// The version code is stored whichever path is taken; commit writes it
				// synchronously.
				Config.getSP().edit().putInt("version_tag", Config.getVersionCode()).commit();
			}
		});
		
		mViewFlipperView.addView(view1);
		mViewFlipperView.addView(view2);
		mViewFlipperView.addView(view3);
		mViewFlipperView.addView(view4);
		mViewFlipperView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
		mViewFlipperView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
	}
	
	private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP together with finish leaves the guide off the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
		finish();
	}
	
	private void gotoHomeDirectly() {
		Config.isLogOn = true;
		// Rebuilds the session from saved values; the "{}" default yields an empty
		// UserDataUpContent.
		Config.setUserInfo(new Gson().fromJson(Config.getSP().getString("userInfo_used_currently", "{}"), UserDataUpContent.class));
		Config.setUserName(Config.getSP().getString("user_account_used", ""));
		Log.d("login","welcome = "+Config.getUserName());
		Config.setUid(Config.getSP().getString("uid_used_currently", ""));
		Config.setToken(Config.getSP().getString("token_used_currently", ""));	
		Log.d("login","init之前="+System.currentTimeMillis());
		// Alarms are set up after the uid and token are restored and before home opens.
		AlarmUtil.initPlanAndEvent(getApplicationContext());
		Log.d("login","init之后="+System.currentTimeMillis());
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("Fling", "Activity onTouchEvent!");
		// Returns the detector's result, which is true once onFling handles a fling.
		return detector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A start x minus end x above 120 pixels is a left swipe, and below -120 is a right swipe.
		// For example, from 400 to 250 gives 150 and shows the next page. Shorter flings are
		// consumed without any page change.
		if (e1.getX() - e2.getX() > 120) {
			mViewFlipperView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			mViewFlipperView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			// The upper bound 3 matches the four pages added in initWidgets.
			if (currentPosition < 3) {  
				currentPosition++;  
				mViewFlipperView.showNext();  
			}  
			return true;
		} else if (e1.getX() - e2.getX() < -120) {
			mViewFlipperView.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			mViewFlipperView.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			if (currentPosition > 0) {
				currentPosition--;
				mViewFlipperView.showPrevious();
			}
			return true;
		}
		
		return true;
	}
}
