/*
 * Hosts a five-tab home screen, swapping one fragment per tab into a shared container and showing
 * red-dot badges on tabs. A tab press runs through setTabChecked, which stores the checked state
 * in the tab view's tag, swaps its icon and calls switchFragByTabId. switchFragByTabId creates
 * each tab's fragment once, caches it in fragMap and then only hides or shows it. Change callbacks
 * registered with Config in onCreate, and removed in onDestroy, post messages to a main-thread
 * Handler that raises the doctor tab's dot unless that tab is on screen. priviousTagId links these
 * steps and must be updated after each setTabChecked(..., true).
 */
package com.elvarix.act;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.frag.HomeAddFrag;
import com.elvarix.act.frag.HomeDataFrag;
import com.elvarix.act.frag.HomeDoctorFrag;
import com.elvarix.act.frag.HomeKnowledgeFrag;
import com.elvarix.act.frag.HomeMeFrag;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.OnDoctorInfoChanged;
import com.elvarix.utils.OnDoctorQAChanged;
import com.elvarix.utils.OnPlansChanged;
import com.elvarix.utils.OnReportReceived;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends BaseActivity implements OnDoctorInfoChanged, OnDoctorQAChanged, OnPlansChanged,
		OnReportReceived {

	private RadioGroup home_tab_group = null;

	/**
	 * Tab view ids in index order, matching the TAB_*_INDEX constants and, slot for slot, the
	 * badge ids in tabMsgs.
	 */
	private int[] radioTabs = { R.id.home_tab_data, R.id.home_tab_doctor, R.id.home_tab_add, R.id.home_tab_find,
			R.id.home_tab_mine };

	private int[] tabMsgs = { R.id.home_msg_data, R.id.home_msg_doctor, R.id.home_msg_add, R.id.home_msg_find,
			R.id.home_msg_mine };

	public static final int TAB_DATA_INDEX = 0;
	public static final int TAB_DOCTOR_INDEX = 1;
	public static final int TAB_ADD_INDEX = 2;
	public static final int TAB_FIND_INDEX = 3;
	public static final int TAB_ME_INDEX = 4;

	/**
	 * Intent extra key holding a tab index from 0 to 4, not a view id.
	 */
	public static final String tab_index_selected_tag = "tab_index_selected";

	private View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The tag holds the tab's checked flag, so pressing the tab that is already checked
			// does nothing. setTabChecked runs before priviousTagId is reassigned, which lets
			// switchFragByTabId see the new id as a change.
			if (!(Boolean) v.getTag()) {

				setTabChecked(v.getId(), true);
				if (priviousTagId != -1)
					setTabChecked(priviousTagId, false);
				priviousTagId = v.getId();
			}
		}

	};

	private android.widget.RadioGroup.OnCheckedChangeListener mTabChangedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switchFragByTabId(checkedId);
		}

	};

	private Map<Integer, Fragment> fragMap = new HashMap<Integer, Fragment>();

	private Fragment currentFrag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ZionApplication.initStatusBar(this);

		setContentView(R.layout.act_home);
		ZionApplication.addActivity(this);
		// 注册医生变化回调接口
		Config.addDoctorInfoChangedListeners(this);
		Config.addDoctorQAChangedListeners(this);
		Config.addPlansChangedListeners(this);
		Config.addReportReceivedListeners(this);
		initWidgets();

		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);

		AlarmUtil.initFirstTask(this);

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Index 1 is the doctor tab's badge.
		if (Config.getDoesDoctorAlert())
			showRedPoint(1);
		else
			hideRedPoint(1);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("tg", "HomeActivity.onDestroy()");
		// 移除回调接口
		Config.delDoctorInfoChangedListeners(this);
		Config.delDoctorQAChangedListeners(this);
		Config.delPlansChangedListeners(this);
		Config.delReportReceivedListeners(this);
		Config.setQuit(this);
	}

	private void initWidgets() {
		// Drops fragments the manager already holds under a tab tag, such as ones it restored from
		// saved state, so that fragMap and the container start out empty together.
		cleanFrags();
		findViewById(R.id.home_tab_add).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				gotoVoiceIn();
				// Returning false leaves the long press unconsumed, so the tab's click listener
				// can still fire when the finger lifts.
				return false;
			}
		});
		for (int tabId : radioTabs) {
			findViewById(tabId).setOnClickListener(this.mTabClickListener);
			findViewById(tabId).setTag(false);
		}

		// Without the extra this falls back to index 2, the add tab. An index outside 0 to 4
		// throws ArrayIndexOutOfBoundsException.
		int tab = radioTabs[getIntent().getIntExtra(tab_index_selected_tag, TAB_ADD_INDEX)];
		setTabChecked(tab, true);
		// Set only after the first setTabChecked, because switchFragByTabId returns early when the
		// id equals priviousTagId. At first launch it is still -1.
		priviousTagId = tab;
	}

	private void setTabChecked(int tabId, boolean isChecked) {
		View view = findViewById(tabId);
		view.setTag(isChecked);

		if (isChecked) {
			switchFragByTabId(tabId);
			// The add tab has no case in either switch, so its image is never swapped.
			switch (tabId) {
			case R.id.home_tab_data:
				((ImageView) view.findViewById(R.id.home_tab_data_image)).setBackgroundResource(R.drawable.plan_selected);
				break;
			case R.id.home_tab_doctor:
				((ImageView) view.findViewById(R.id.home_tab_doctor_image))
						.setBackgroundResource(R.drawable.doctor_selected);
				break;
			case R.id.home_tab_find:
				((ImageView) view.findViewById(R.id.home_tab_find_image))
						.setBackgroundResource(R.drawable.knowledge_selected);
				break;
			case R.id.home_tab_mine:
				((ImageView) view.findViewById(R.id.home_tab_mine_image)).setBackgroundResource(R.drawable.me_selected);
				break;
			}
		} else {
			switch (tabId) {
			case R.id.home_tab_data:
				((ImageView) view.findViewById(R.id.home_tab_data_image))
						.setBackgroundResource(R.drawable.plan_unselected);
				break;
			case R.id.home_tab_doctor:
				((ImageView) view.findViewById(R.id.home_tab_doctor_image))
						.setBackgroundResource(R.drawable.doctor_unselected);
				break;
			case R.id.home_tab_find:
				((ImageView) view.findViewById(R.id.home_tab_find_image))
						.setBackgroundResource(R.drawable.knowledge_unselected);
				break;
			case R.id.home_tab_mine:
				((ImageView) view.findViewById(R.id.home_tab_mine_image)).setBackgroundResource(R.drawable.me_unselected);
				break;
			}
		}

	}

	private void gotoVoiceIn() {
		Intent intent = new Intent(HomeActivity.this, VoiceInputActivity.class);
		startActivityForResult(intent, VOICE_INPUT_ACTIVITY);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Commits asynchronously, but the map and currentFrag are reset at once.
	 */
	private void cleanFrags() {
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int tagId : radioTabs) {
			Fragment frag = fm.findFragmentByTag(String.valueOf(tagId));
			if (frag != null)
				ft.remove(frag);
		}
		ft.commit();
		fragMap.clear();
		currentFrag = null;
	}

	private int priviousTagId = -1;
	private boolean isDoctorFragShown = false;

	private void switchFragByTabId(int tagId) {
		// Re-selecting the current tab neither re-commits nor clears its badge.
		if (priviousTagId == tagId) {
			return;
		} else {
			if (R.id.home_tab_doctor == tagId) {
				isDoctorFragShown = true;
			} else {
				isDoctorFragShown = false;
			}

			// Finds the tab's index to clear the badge at the same position. For example, the
			// doctor tab id matches at i = 1 and hides home_msg_doctor.
			for (int i = 0; i < this.tabMsgs.length; i++) {
				if (this.radioTabs[i] == tagId) {
					hideRedPoint(i);
					break;
				}
			}

			FragmentManager fm = this.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (currentFrag != null)
				ft.hide(currentFrag);
			Fragment frag = fragMap.get(tagId);
			if (frag == null) {
				frag = generateFragByTabId(tagId);
				fragMap.put(tagId, frag);
				// The tag String.valueOf(tagId) is the same key cleanFrags searches for.
				ft.add(R.id.home_container, frag, String.valueOf(tagId));

			} else {
				ft.show(frag);

			}

			currentFrag = frag;
			ft.commit();
		}
	}

	private Fragment generateFragByTabId(int tagId) {
		// Returns null for an id outside the five tabs.
		Fragment frag = null;
		switch (tagId) {
		case R.id.home_tab_data:
			frag = new HomeDataFrag();
			break;
		case R.id.home_tab_doctor:
			frag = new HomeDoctorFrag();
			break;
		case R.id.home_tab_add:
			frag = new HomeAddFrag();
			break;
		case R.id.home_tab_find:
			frag = new HomeKnowledgeFrag();
			break;
		case R.id.home_tab_mine:
			frag = new HomeMeFrag();
			break;
		default:
			break;
		}
		return frag;
	}

	private void showRedPoint(int position) {
		findViewById(this.tabMsgs[position]).setVisibility(View.VISIBLE);
	}

	private void hideRedPoint(int position) {
		// INVISIBLE keeps the badge's space in the layout, unlike GONE.
		findViewById(this.tabMsgs[position]).setVisibility(View.INVISIBLE);
	}

	public void feedBack(View view) {
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.startFeedbackActivity();
	}

	@Override
	public void OnReceivedRecordList() {
	}

	@Override
	public void OnReceivedUnreadChat() {
		// 未读消息过来的时候，显示到首页
		Message message = handler.obtainMessage();
		message.what = 6;
		message.sendToTarget();
	}

	@Override
	public void OnReceivedChatListOfRecord(String record_uid) {

	}

	@Override
	public void OnReadChat(String chat_uid, boolean success) {

	}

	@Override
	public void OnSendChat(String chat_uid, boolean success) {

	}

	/**
	 * Created on the main thread, so listener calls made from other threads reach the views here.
	 * Message codes 10, 2 and 6 all lead to the same doctor-badge check.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:

				if (isOkToShowDoctorRedPoint())
					showRedPoint(1);
				break;

			case 2:
				if (isOkToShowDoctorRedPoint())
					showRedPoint(1);
				break;
			case 6:

				if (isOkToShowDoctorRedPoint())
					showRedPoint(1);
				break;

			default:
				break;
			}
		}
	};

	private boolean isOkToShowDoctorRedPoint() {
		return !(isDoctorFragShown);
	}

	@Override
	public void onDoctorInfoChanged() {
	}

	@Override
	public void onPlansChanged() {
		Message message = handler.obtainMessage();
		message.what = 2;
		message.sendToTarget();
	}

	@Override
	public void onReportReceived() {
		Message message = handler.obtainMessage();
		message.what = 10;
		message.sendToTarget();
	}

	/**
	 * Request code used by gotoVoiceIn and matched in onActivityResult.
	 */
	public static final int VOICE_INPUT_ACTIVITY = 10023;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both results switch to the first tab. For example, if the mine tab is checked and voice
		// input returns RESULT_OK, the mine tab is unchecked, the data tab is checked and
		// HomeDataFrag is shown. If the data tab is already checked, nothing is unchecked and
		// switchFragByTabId returns early.
		boolean toFirstTab = (requestCode == 100 && resultCode == 300)
				|| (requestCode == VOICE_INPUT_ACTIVITY && resultCode == Activity.RESULT_OK);
		if (toFirstTab && priviousTagId != -1 && priviousTagId != radioTabs[0])
			setTabChecked(priviousTagId, false);
		if (requestCode == 100 && resultCode == 300) {
			setTabChecked(radioTabs[0], true);
			priviousTagId = radioTabs[0];
		}
		if (requestCode == VOICE_INPUT_ACTIVITY && resultCode == Activity.RESULT_OK) {
			setTabChecked(radioTabs[0], true);
			priviousTagId = radioTabs[0];
		}
	}

	private long mFirstBackPressedTime = 0l;

	@Override
	public void onBackPressed() {
		long time = System.currentTimeMillis();
		// The first press, or any press more than 1000 ms after the last recorded one, only shows
		// a toast and records its time. For example, presses at 5000 and 5800 ms exit, while
		// presses at 5000 and 6200 ms show the toast twice.
		if (time - mFirstBackPressedTime > 1000l) {
			UiHelper.toastLong(this, "再按一次返回键退出医随访");
			mFirstBackPressedTime = time;
		} else {
			ZionApplication.exitApplication();
		}
	}
}
