/*
 * Shows one event from Config.eventsList as a card in a single-page pager and lets the user move
 * that card between waiting, current, out-of-time, editing and done states. loadData builds the
 * CardEvent list, getItemViewByCardEvent picks a card builder by event type and then status, and
 * each builder fills a container that later state changes clear and refill in place. Save buttons
 * write the edited event to the database, queue an upload record, start the upload service and
 * call Config.notifyEventsChanged. The activity is itself a registered listener and rebuilds its
 * card in onEventsChanged. Cancel buttons copy the snapshot in CardEvent.preEvent back into the
 * event and restore preStatus.
 */
package com.elvarix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.DirectionalViewPager;
import com.elvarix.act.widget.RulerView;
import com.elvarix.act.widget.RulerView.OnValueChangedListener;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.helper.UiHelper.DialogCallback;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.interface_model.CardEvent;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.OnEventsChanged;
import com.elvarix.utils.RelayoutTool;
import com.elvarix.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registered as an events listener in onCreate and removed in onDestroy; onEventsChanged moves any
 * call made off the main thread onto it before touching the list or the pager.
 */
public class CardModeActivity extends BaseActivity implements OnEventsChanged {

	private DirectionalViewPager vp_cards = null;
	private CardPagerAdapter mAdapter = null;

	/**
	 * Rebuilt by every loadData call and read by CardPagerAdapter. After loadData it holds either
	 * no card or exactly the card chosen for selectedIndex.
	 */
	private List<CardEvent> cardEventList = new ArrayList<CardEvent>();

	/**
	 * Card states stored in CardEvent.status. getEventStatus yields WAITING, CURRENT, OUTTIME or
	 * DONE, and EDITING when the due time can't be parsed. Activate and edit buttons set EDITING,
	 * which draws the same going card as CURRENT. MDAdapter receives these states as the literals
	 * 0, 2, 3 and 4.
	 */
	private static final int WAITING = 0;
	private static final int CURRENT = 1;
	private static final int OUTTIME = 2;
	private static final int EDITING = 3;
	private static final int DONE = 4;

	/**
	 * Stored option values, index-aligned with time_contexts_chinese and people_feel_chinese. The
	 * select dialogs show the Chinese arrays and the chosen position indexes these, so each pair
	 * must list the same options in the same order.
	 */
	private String[] contexts;
	private String[] feels;

	/**
	 * Index into Config.eventsList, counting the eType 3 events that get no card; loadData turns
	 * it into a card index.
	 */
	private int selectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_card_mode);
		// Paired with delEventsChangedListeners in onDestroy, so notifications from Config reach
		// onEventsChanged until the activity is destroyed, including those sent by this activity's
		// own save and cancel buttons.
		Config.addEventsChangedListeners(this);
		// RemindHelper is set up with this activity before any card is built, since several going
		// cards call RemindHelper.getRemind when saved.
		RemindHelper.initRange(this);
		initHeader();
		initWidgets();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Config.delEventsChangedListeners(this);
	}

	private void initHeader() {
		setHeaderTitle("卡片模式");
		// The left header button only closes the activity; edits not yet saved stay in the event
		// object that Config.eventsList holds.
		showLeftButton("返回", new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {
		// Defaults to 0, the first event, when the caller sends no extra.
		selectedIndex = getIntent().getIntExtra("selected_event_index", 0);
		
		// Both arrays must be loaded before any card is drawn, because the going cards' dialog
		// callbacks index them by the chosen position.
		contexts = getResources().getStringArray(R.array.time_contexts);
		feels = getResources().getStringArray(R.array.people_feel);
		// The list is filled before the adapter is set, so the adapter already has its card when
		// the pager first asks for pages.
		loadData();
		vp_cards = (DirectionalViewPager) findViewById(R.id.vp_cards);
		vp_cards.setOrientation(1);
		mAdapter = new CardPagerAdapter();
		vp_cards.setAdapter(mAdapter);
		// selectedIndex counts Config.eventsList positions, while the pager now holds only the
		// single card loadData kept.
		vp_cards.setCurrentItem(selectedIndex);
	}

	/**
	 * Rebuilds cardEventList from Config.eventsList, then keeps only the card for selectedIndex,
	 * so the pager holds at most one page. Each EventZion card gets a snapshot in preEvent
	 * and its starting status in preStatus, and the cancel buttons restore both.
	 */
	private void loadData() {
		// Cleared first so repeated calls from onEventsChanged rebuild the list instead of adding
		// to it.
		cardEventList.clear();
		int cardIndex = selectedIndex;
		for (int i = 0; i < Config.eventsList.size(); i++) {
			// events of eType 3 get no card; keep the selected index pointing at the same event
			if (Config.eventsList.get(i).eType == 3) {

				// Example: eventsList holds A (eType 3), B and C, and selectedIndex is 2. At i = 0
				// cardIndex drops to 1, the cards are B and C, and index 1 picks C, the same
				// event. If selectedIndex is 0 and names A itself, cardIndex stays 0 and the card
				// for B is kept instead.
				if (selectedIndex > i)
					cardIndex--;

			} else {
				CardEvent ce = new CardEvent();
				ce.event = Config.eventsList.get(i);

				if (Config.eventsList.get(i) instanceof EventZion) {
					// The copy taken now is the state the cancel buttons return to, so cancel
					// brings the event back to how it was when this CardEvent was built.
					ce.preEvent = EventZion.getCopy( (EventZion) ce.event );
					// The status is judged against the clock at load time only; the card does not
					// change state as time passes while it is shown, only when loadData runs
					// again.
					ce.status = getEventStatus((EventZion) ce.event, System.currentTimeMillis());
					ce.preStatus = ce.status;
					ce.type = ((EventZion) ce.event).type;
				} else if (Config.eventsList.get(i) instanceof FoodContent) {
					// FoodContent events take type 52, which getItemViewByCardEvent routes to the
					// food card whatever status holds; no snapshot is taken because that card has
					// no editing.
					ce.type = 52;
				}

				cardEventList.add(ce);
			}
		}

		// An empty card list keeps no card, and an index past its end picks the last card.
		if (cardEventList.isEmpty())
			return;
		CardEvent selectedEvent = cardEventList.get(Math.min(cardIndex, cardEventList.size() - 1));
		// Only this one CardEvent survives, so the pager shows a single page however many events
		// exist.
		cardEventList.clear();
		cardEventList.add(selectedEvent);

	}

	/**
	 * Picks a card builder from the event type, then from the status, passing no container so each
	 * builder creates a fresh FrameLayout. Types 31 and 32 share the medicine cards, 52 goes to
	 * the food card regardless of status, and any type not listed falls to the examine cards.
	 * CURRENT and EDITING both draw the going card. A status outside the five constants leaves
	 * result null, which instantiateItem logs.
	 */
	private View getItemViewByCardEvent(CardEvent ce) {
		View result = null;
		switch (ce.type) {
		case 21:
			switch (ce.status) {
			case WAITING:
				result = getCard_xuetang_wait(ce, null);
				break;
			case CURRENT:
			case EDITING:
				result = getCard_xuetang_going(ce, null);
				break;
			case OUTTIME:
				result = getCard_xuetang_outtime(ce, null);
				break;
			case DONE:
				result = getCard_xuetang_finish(ce, null);
				break;
			}
			break;
		case 22:
			switch (ce.status) {
			case WAITING:
				result = getCard_xueya_wait(ce, null);
				break;
			case CURRENT:
			case EDITING:
				result = getCard_xueya_going(ce, null);
				break;
			case OUTTIME:
				result = getCard_xueya_outtime(ce, null);
				break;
			case DONE:
				result = getCard_xueya_finish(ce, null);
				break;
			}
			break;
		case 23:
			switch (ce.status) {
			case WAITING:
				result = getCard_xuehongdanbai_wait(ce, null);
				break;
			case CURRENT:
			case EDITING:
				result = getCard_xuehongdanbai_going(ce, null);
				break;
			case OUTTIME:
				result = getCard_xuehongdanbai_outtime(ce, null);
				break;
			case DONE:
				result = getCard_xuehongdanbai_finish(ce, null);
				break;
			}
			break;
		case 25:
			switch (ce.status) {
			case WAITING:
				result = getCard_tixing_wait(ce, null);
				break;
			case CURRENT:
			case EDITING:
				result = getCard_tixing_going(ce, null);
				break;
			case OUTTIME:
				result = getCard_tixing_outtime(ce, null);
				break;
			case DONE:
				result = getCard_tixing_finish(ce, null);
				break;
			}
			break;
		case 31:
		case 32:
			switch (ce.status) {
			case WAITING:
				result = getCard_fuyao_wait(ce, null);
				break;
			case CURRENT:
			case EDITING:
				result = getCard_fuyao_going(ce, null);
				break;
			case OUTTIME:
				result = getCard_fuyao_outtime(ce, null);
				break;
			case DONE:
				result = getCard_fuyao_finish(ce, null);
				break;
			}
			break;
		case 40:
			switch (ce.status) {
			case WAITING:
				result = getCard_sport_wait(ce, null);
				break;
			case CURRENT:
			case EDITING:
				result = getCard_sport_going(ce, null);
				break;
			case OUTTIME:
				result = getCard_sport_outtime(ce, null);
				break;
			case DONE:
				result = getCard_sport_finish(ce, null);
				break;
			}
			break;
		case 52:
			result = getCard_food_finish(ce, null);
			break;
		default:
			switch (ce.status) {
			case WAITING:
				result = getCard_examine_wait(ce, null);
				break;
			case CURRENT:
			case EDITING:
				result = getCard_examine_going(ce, null);
				break;
			case OUTTIME:
				result = getCard_examine_outtime(ce, null);
				break;
			case DONE:
				result = getCard_examine_finish(ce, null);
				break;
			}
			break;
		}
		return result;
	}

	/**
	 * A done event returns DONE without reading any time. Otherwise the due time is parsed as
	 * yyyy-MM-dd HH:mm:ss in the default time zone and now minus due is compared: below minus 30
	 * minutes gives WAITING, below 24 hours gives CURRENT, anything later OUTTIME. Example with a
	 * due time of 10:00: now 9:20 is 40 minutes early, WAITING; 9:45 is CURRENT; 11:00 the next
	 * day is 25 hours late, OUTTIME. An unparsable due time returns EDITING.
	 */
	private int getEventStatus(EventZion event, long now) {
		int result = EDITING;
		if (event.content.isDone) {
			result = DONE;
		} else {
			// A new formatter each call; SimpleDateFormat keeps parse state in the instance, so
			// one shared formatter would not suit calls from different threads.
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar dueTime = Calendar.getInstance();
			try {
				dueTime.setTime(formater.parse(event.content.getDueTime()));
			} catch (ParseException e) {
				e.printStackTrace();
				return EDITING;
			}

			// Both int products stay in range, minus 1,800,000 and 86,400,000 milliseconds, and
			// widen to long when compared with the long difference.
			if ((now - dueTime.getTimeInMillis()) < -30 * 60 * 1000) {
				result = WAITING;
			} else if ((now - dueTime.getTimeInMillis()) < 24 * 3600 * 1000) {
				result = CURRENT;// 当前
			} else {
				result = OUTTIME;
			}
		}
		return result;
	}

	/**
	 * Gives each card a host that outlives its state changes. For null it makes a FrameLayout
	 * filling its parent through AbsListView layout params; for an existing container it only
	 * removes the old card. A transition such as outtime to going therefore redraws inside the
	 * same object the pager holds as the page key, so isViewFromObject keeps matching.
	 */
	private ViewGroup checkContainer(ViewGroup container) {
		if (null == container) {
			container = new FrameLayout(this);

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			container.setLayoutParams(lp);
		} else {
			container.removeAllViews();
		}
		return container;
	}

	/**
	 * Records which event needs uploading, keyed by its duid, uid and type, for the service that
	 * DataExchangeUtil.startUploadDataCenterService starts. A SQLException is printed and
	 * swallowed, so the save flow carries on and the database update already made stays in place.
	 */
	private void putEventToDataUploadRecordCenter(EventZion event) {
		DataUploadRecord up = new DataUploadRecord();
		up.duid = event.duid;
		up.uid = event.uid;
		up.type = event.type;
		try {
			Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Waiting card for type 21: shows the planned time and a title that falls back to a fixed
	 * label when the event has none. Its cancel button deletes the event.
	 */
	private View getCard_xuetang_wait(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		ViewGroup container = checkContainer(viewgroup);
		View view = View.inflate(this, R.layout.item_card_xuetang_wait, null);
		View mWaitingView = (View) view.findViewById(R.id.card_bottom_wait_waiting);
		View mPostponeView = (View) view.findViewById(R.id.card_bottom_wait_postpone);
		View mCancelView = (View) view.findViewById(R.id.card_bottom_wait_cancel);

		// Clicks reach this listener only if the button is enabled, and it is disabled a few lines
		// below; the listener would switch the container to the outtime card.
		mWaitingView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getCard_xuetang_outtime(cardEvent, container);
			}
		});

		mCancelView.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Log.d("event", "wait 取消键");
				// Deletes the stored event, removes it from Config.eventsList by identity, == on
				// the same object rather than equals, and then notifies listeners, so this
				// activity's onEventsChanged reloads without the event.
				AlarmUtil.delEventFromDB((EventZion) cardEvent.event, Config.getDatabaseHelper(CardModeActivity.this));
				for (int i = 0; i < Config.eventsList.size(); i++)
					if (Config.eventsList.get(i) == ce) {
						Config.eventsList.remove(i);
						break;
					}
				Config.notifyEventsChanged();
			}
		});

		// Greyed and disabled, so the waiting card offers no manual move to the next state.
		mWaitingView.setBackgroundResource(R.drawable.shape_grey_circle);
		mWaitingView.setEnabled(false);

		TextView tv_plan_time = (TextView) view.findViewById(R.id.item_card_xuetang_wait_duetime);
		tv_plan_time.setText("计划时间：" + ce.content.getDueTimeDisplay());

		TextView title = (TextView) view.findViewById(R.id.item_card_xuetang_wait_title);
		// A null title shows the fixed label; a non-null title, even an empty one, is shown as
		// stored.
		title.setText(ce.content.title == null ? "测量血糖" : ce.content.title);
		// Rescales the inflated hierarchy by the application's screen width factor. Every card
		// builder does this before adding its view, and MDAdapter does it once for each newly
		// inflated row.
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Out-of-time card for type 21: shows the planned time, the stored context through
	 * Config.getChineseEventContext and the title. The activate button sets EDITING and redraws
	 * the same container as the going card.
	 */
	private View getCard_xuetang_outtime(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		ViewGroup container = checkContainer(viewgroup);
		View view = View.inflate(this, R.layout.item_card_xuetang_outtime, null);
		View mActivateView = (View) view.findViewById(R.id.card_bottom_outtime_activate);

		mActivateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d("tg", "outtime -> going");
				cardEvent.status = EDITING;
				getCard_xuetang_going(cardEvent, container);
			}
		});

		TextView tv_plan_time = (TextView) view.findViewById(R.id.item_card_xuetang_outtime_duetime);
		tv_plan_time.setText("计划时间：" + ce.content.getDueTimeDisplay());

		TextView tv_context = (TextView) view.findViewById(R.id.item_card_xuetang_outtime_context);
		tv_context.setText(Config.getChineseEventContext(ce.content.context));

		TextView title = (TextView) view.findViewById(R.id.item_card_xuetang_outtime_title);
		title.setText(ce.content.title == null ? "测量血糖" : ce.content.title);

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);

		container.addView(view);

		Log.d("tg", "outime here" + container);
		return container;
	}

	/**
	 * Editing card for a glycemicIndex reading. The ruler and the three pickers change the live
	 * event in place; nothing is stored until save, and cancel copies the preEvent snapshot back
	 * over those changes.
	 */
	private View getCard_xuetang_going(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;

		ViewGroup container = checkContainer(viewgroup);
		View view = View.inflate(this, R.layout.item_card_xuetang_going, null);

		TextView tv_plan_time = (TextView) view.findViewById(R.id.item_card_xuetang_going_duetime);
		tv_plan_time.setText("计划时间：" + ce.content.getDueTimeDisplay());

		final TextView tv_measure_value = (TextView) view.findViewById(R.id.item_card_xuetang_going_value);
		// Shows 00.0 until a reading exists; after that the ruler listener writes the value with
		// one decimal.
		tv_measure_value.setText("" + (ce.content.glycemicIndex == null ? "00.0" : ce.content.glycemicIndex));

		final RulerView view_measure_ruler = (RulerView) view.findViewById(R.id.item_card_xuetang_going_ruler);
		// The ruler covers 0 to 30 and starts at 6.5 when no reading exists; in this method only
		// the listener below writes a reading into the event.
		view_measure_ruler.setRange(0, 30);

		if (ce.content.glycemicIndex != null) {
			view_measure_ruler.setValue(ce.content.glycemicIndex);
			// When a reading already exists the done time is set to the due time, so the save
			// check on getDoneTime passes without opening the picker. This runs on every draw of
			// this card and replaces any done time already on the event.
			ce.content.setDoneTimeLong( ce.content.getDueTimeLong() );
		} else {
			view_measure_ruler.setValue(6.5f);
		}

		final View line_measure_time = view.findViewById(R.id.item_card_xuetang_going_donetime_line);
		final TextView tv_measure_time = (TextView) view.findViewById(R.id.item_card_xuetang_going_donetime);
		// An empty line until a done time exists; the picker callback fills it.
		tv_measure_time.setText(ce.content.getDoneTime() == null ? "" : ce.content.getDoneTimeDisplay());

		final View line_measure_time_point = view.findViewById(R.id.item_card_xuetang_going_context_line);
		final TextView tv_measure_time_point = (TextView) view.findViewById(R.id.item_card_xuetang_going_context);
		tv_measure_time_point.setText(ce.content.context == null ? "" : ce.content.getContextString());

		View line_feel = view.findViewById(R.id.item_card_xuetang_going_emotion_line);
		final TextView tv_feel = (TextView) view.findViewById(R.id.item_card_xuetang_going_emotion);
		Log.d("tg", "editing emotion=" + (ce.content.emotion == null ? "" : Config.getChineseEventEmotion(ce.content.emotion.status)));
		tv_feel.setText(ce.content.emotion == null ? "" : Config.getChineseEventEmotion(ce.content.emotion.status));

		View mSaveView = view.findViewById(R.id.card_bottom_going_save);
		View mCancelView = view.findViewById(R.id.card_bottom_going_cancel);

		view_measure_ruler.setOnValueChangedListener(new OnValueChangedListener() {
			@Override
			public void onValueChanged(float value) {
				// Rounds to one decimal: a ruler value of 6.47 becomes round(64.7) = 65, then 6.5,
				// and the double result is narrowed back to float.
				ce.content.glycemicIndex = (float) (Math.round(value * 10) / 10.0);
				tv_measure_value.setText(String.format("%.1f", ce.content.glycemicIndex));
			}
		});

		line_measure_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at the existing done time, or at the current time when none is
				// set.
				long l = ce.content.getDoneTime() == null ? System.currentTimeMillis() : ce.content.getDoneTimeLong();
				UiHelper.showDateTimePickerDialog(CardModeActivity.this, "请选择时间：", l, new DialogCallback() {
					@Override
					public void onDialogDone(Object[] result) {
						// Builds the time from the picker's five integers in the format
						// Utils.isFutureTime is asked to parse; %02d pads, so a minute of 7
						// becomes 07, and seconds are always 00. A future time is refused with a
						// toast and leaves the event unchanged.
						String time = String.format("%4d-%02d-%02d %02d:%02d:00", (Integer) result[0], (Integer) result[1],
								(Integer) result[2], (Integer) result[3], (Integer) result[4]);
						if (!Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", time)) {
							ce.content.setDoneTimeStr(time);
							tv_measure_time.setText(ce.content.getDoneTimeDisplay());
							// An event without a due time takes the done time as its due time, so
							// the planned time has a value once saved.
							if( ce.content.getDueTime() == null )
									ce.content.setDueTimeLong( ce.content.getDoneTimeLong() );
						} else {
							UiHelper.toast(CardModeActivity.this, "请不要选择未来的时间");
						}
					}
				});
			}
		});

		line_measure_time_point.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.showSelectListDialog(CardModeActivity.this, "请选择时间点：", R.array.time_contexts_chinese, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						int position = (Integer) result[0];
						String selectOption = (String) result[1];
						tv_measure_time_point.setText(selectOption);
						// Stores the time_contexts value at the chosen position plus the raw
						// position as measure_time; the Chinese text shown is not stored.
						ce.content.context = contexts[position];
						ce.content.measure_time = position;
					}
				});
			}
		});

		line_feel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UiHelper.showSelectListDialog(CardModeActivity.this, "请选择感受：", R.array.people_feel_chinese, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						Log.d("tg", "emtion set = " + result[1].toString());
						tv_feel.setText(result[1].toString());
						Emotion emotion = new Emotion();
						// Maps the chosen position to the stored value in people_feel; the label
						// shown comes from the parallel Chinese array.
						emotion.status = feels[(Integer) result[0]];
						Log.d("tg", "cardEdit emotion status = " + emotion.status);
						ce.content.emotion = emotion;
					}
				});
			}
		});

		mSaveView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save needs Utils.isEventZionValid and a done time. The steps run in this order:
				// mark done and default the emotion to Fine, update the database, get reminders,
				// queue the upload record and start the upload service, notify listeners, then
				// switch the container to the finish card with status DONE.
				if (Utils.isEventZionValid(ce) && ce.content.getDoneTime() != null ) {
					Log.d("event", "保存血糖事件" + new Gson().toJson(ce));
					ce.content.isDone = true;
					if(ce.content.emotion == null){
						Emotion emotion = new Emotion();
						emotion.status = "Fine";
						ce.content.emotion = emotion;
					}
					AlarmUtil.updateEventToDB(ce, CardModeActivity.this);
					RemindHelper.getRemind(ce);
					putEventToDataUploadRecordCenter(ce);
					DataExchangeUtil.startUploadDataCenterService();
					Config.notifyEventsChanged();
					cardEvent.status = DONE;
					getCard_xuetang_finish(cardEvent, container);
				} else {
					// On an incomplete event the card stays as it is and the edits made so far
					// remain on the event, with isDone still false.
					UiHelper.toast(CardModeActivity.this, "数据不完整，请您补充完整！");
				}
			}
		});

		mCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("tg", "取消事件");
				// Copies the snapshot back into the same event object Config.eventsList holds, so
				// this card's edits are undone in the shared list too, then redraws whichever card
				// preStatus names.
				EventZion.copy( (EventZion) cardEvent.preEvent, (EventZion) cardEvent.event );
				cardEvent.status = cardEvent.preStatus;
				switch (cardEvent.status) {
				case WAITING:
					getCard_xuetang_wait(cardEvent, container);
					break;
				case EDITING:
				case CURRENT:
					getCard_xuetang_going(cardEvent, container);
					break;
				case OUTTIME:
					getCard_xuetang_outtime(cardEvent, container);
					break;
				case DONE:
					getCard_xuetang_finish(cardEvent, container);
					break;
				}
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Read-only view of a saved type 21 reading: value, done time, context and emotion.
	 */
	private View getCard_xuetang_finish(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		Log.d("event", "血糖已完成=" + new Gson().toJson(ce));
		ViewGroup container = checkContainer(viewgroup);
		View view = View.inflate(this, R.layout.item_card_xuetang_finish, null);
		TextView tv_plan_time = (TextView) view.findViewById(R.id.item_card_xuetang_finish_duetime);
		tv_plan_time.setText("计划时间：" + ce.content.getDueTimeDisplay());

		TextView tv_measure_value = (TextView) view.findViewById(R.id.item_card_xuetang_finish_value);
		tv_measure_value.setText("" + ce.content.glycemicIndex);

		TextView tv_measure_time = (TextView) view.findViewById(R.id.item_card_xuetang_finish_donetime);
		tv_measure_time.setText(ce.content.getDoneTimeDisplay());

		TextView tv_context = (TextView) view.findViewById(R.id.item_card_xuetang_finish_context);
		tv_context.setText(ce.content.getContextString());

		TextView tv_feel = (TextView) view.findViewById(R.id.item_card_xuetang_finish_emotion);
		// With no emotion stored a fixed label is shown; saves through the going card always store
		// one, defaulting to Fine.
		tv_feel.setText(ce.content.emotion == null ? "感觉一般" : Config.getChineseEventEmotion(ce.content.emotion.status));

		View mEditView = view.findViewById(R.id.card_bottom_finish_edit);
		View mDeleteView = view.findViewById(R.id.card_bottom_finish_delete);

		mEditView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		mDeleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("tg", "done 删除键");
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Waiting card for medicine events, types 31 and 32. Its dose list is read-only, and its
	 * cancel button deletes the event the same way as the type 21 waiting card.
	 */
	private View getCard_fuyao_wait(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		Log.d("event", "服药waiting=" + new Gson().toJson(ce));
		final ViewGroup container = checkContainer(viewgroup);
		View view = View.inflate(this, R.layout.item_card_fuyao_wait, null);

		TextView mDueTime = (TextView) view.findViewById(R.id.item_card_fuyao_wait_duetime);
		mDueTime.setText("计划时间：" + ce.content.getDueTimeDisplay());

		ListView mMediDoseListView = (ListView) view.findViewById(R.id.item_card_fuyao_wait_list);
		// Status 0 is WAITING, which takes MDAdapter's plain row showing each planned amount.
		mMediDoseListView.setAdapter(new MDAdapter(ce, 0));

		View mWaitingView = view.findViewById(R.id.card_bottom_wait_waiting);
		View mPostponeView = view.findViewById(R.id.card_bottom_wait_postpone);
		View mCancelView = view.findViewById(R.id.card_bottom_wait_cancel);

		mWaitingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cardEvent.status = CURRENT;
				getCard_fuyao_outtime(cardEvent, container);
			}
		});
		mWaitingView.setBackgroundResource(R.drawable.shape_grey_circle);
		mWaitingView.setEnabled(false);

		mCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("event", "wait 取消键");
				// The stored copy is deleted and the event is dropped from Config.eventsList
				// before the notification.
				AlarmUtil.delEventFromDB((EventZion) cardEvent.event, Config.getDatabaseHelper(CardModeActivity.this));
				for (int i = 0; i < Config.eventsList.size(); i++)
					if (Config.eventsList.get(i) == ce) {
						Config.eventsList.remove(i);
						break;
					}
				Config.notifyEventsChanged();
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Out-of-time medicine card; activate sets EDITING and switches the container to the going
	 * card.
	 */
	private View getCard_fuyao_outtime(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		Log.d("event", "服药outtime=" + new Gson().toJson(ce));
		final ViewGroup container = checkContainer(viewgroup);
		View view = View.inflate(this, R.layout.item_card_fuyao_outtime, null);

		TextView mDueTime = (TextView) view.findViewById(R.id.item_card_fuyao_outtime_duetime);
		mDueTime.setText("计划时间：" + ce.content.getDueTimeDisplay());

		ListView mMediDoseListView = (ListView) view.findViewById(R.id.item_card_fuyao_outtime_list);
		// Status 2 is OUTTIME; like every state except EDITING it uses the plain row with planned
		// amounts.
		mMediDoseListView.setAdapter(new MDAdapter(ce, 2));

		View mActivateView = view.findViewById(R.id.card_bottom_outtime_activate);
		mActivateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("tg", "outtime -> going");
				cardEvent.status = EDITING;
				getCard_fuyao_going(cardEvent, container);
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Editing card for a medicine event; MDAdapter with 3, EDITING, gives each dose a row whose
	 * taken amount can be typed or stepped by 0.5.
	 */
	private View getCard_fuyao_going(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		Log.d("event", "服药going=" + new Gson().toJson(ce));
		final ViewGroup container = checkContainer(viewgroup);
		View view = View.inflate(this, R.layout.item_card_fuyao_going, null);

		// Every draw of this card resets each dose's taken amount to its planned amount, including
		// draws from cancel and from the finish card's edit button. Example: a dose planned at 2
		// and saved as 1.5 shows 2 again when edited.
		for (MedicineDose md : ce.content.medicine) {
			md.amountTaken = md.amount;
		}

		TextView mDueTime = (TextView) view.findViewById(R.id.item_card_fuyao_going_duetime);
		mDueTime.setText("计划时间：" + ce.content.getDueTimeDisplay());

		ListView mMediDoseListView = (ListView) view.findViewById(R.id.item_card_fuyao_going_list);
		mMediDoseListView.setAdapter(new MDAdapter(ce, 3));

		View mTimeLineView = view.findViewById(R.id.item_card_fuyao_going_time_line);
		final TextView mTimeView = (TextView) view.findViewById(R.id.item_card_fuyao_going_time);

		// Without a done time the due time is shown and copied into the done time, so the save
		// check on getDoneTime passes if the picker is never opened.
		if( ce.content.getDoneTime() == null	){
			mTimeView.setText( ce.content.getDueTimeDisplay());
			ce.content.setDoneTimeLong(ce.content.getDueTimeLong());
		}
		else
			mTimeView.setText(ce.content.getDoneTimeDisplay());

		mTimeLineView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				long l = ce.content.getDoneTime() == null ? System.currentTimeMillis() : ce.content.getDoneTimeLong();
				UiHelper.showDateTimePickerDialog(CardModeActivity.this, "请选择时间：", l, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						// %d prints the year unpadded where some other cards use %4d; for
						// four-digit years both give the same string.
						String time = String.format("%d-%02d-%02d %02d:%02d:00", (Integer) result[0], (Integer) result[1],
								(Integer) result[2], (Integer) result[3], (Integer) result[4]);
						if (!Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", time)) {
							ce.content.setDoneTimeStr(time);
							mTimeView.setText(ce.content.getDoneTimeDisplay());
							if( ce.content.getDueTime() == null )
								ce.content.setDueTimeLong( ce.content.getDoneTimeLong() );
						} else {
							UiHelper.toast(CardModeActivity.this, "请不要选择未来的时间");
						}
					}
				});
			}
		});

		View mSaveView = view.findViewById(R.id.card_bottom_going_save);
		View mCancelView = view.findViewById(R.id.card_bottom_going_cancel);

		mSaveView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("event", "保存事件=" + new Gson().toJson(ce));
				// Save needs a valid event and a done time; this card's save flow has no
				// RemindHelper.getRemind call, unlike the type 21 card.
				if (Utils.isEventZionValid(ce)&& ce.content.getDoneTime() != null) {
					ce.content.isDone = true;
					if( ce.content.emotion == null && ce.content.getDoneTime() != null ){
						Emotion emotion = new Emotion();
						emotion.status = "Fine";
						ce.content.emotion = emotion;
					}
					Log.d("event", "上传服务器=" + new Gson().toJson(ce));
					AlarmUtil.updateEventToDB(ce, CardModeActivity.this);
					putEventToDataUploadRecordCenter(ce);
					DataExchangeUtil.startUploadDataCenterService();
					Config.notifyEventsChanged();
					cardEvent.status = DONE;
					getCard_fuyao_finish(cardEvent, container);
				} else {
					UiHelper.toast(CardModeActivity.this, "内容不完整，请您补充完整！");
				}
			}
		});

		mCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("tg", "取消事件");
				EventZion.copy( (EventZion) cardEvent.preEvent, (EventZion) cardEvent.event );
				cardEvent.status = cardEvent.preStatus;
				switch (cardEvent.status) {
				case WAITING:
					getCard_fuyao_wait(cardEvent, container);
					break;
				case EDITING:
				case CURRENT:
					getCard_fuyao_going(cardEvent, container);
					break;
				case OUTTIME:
					getCard_fuyao_outtime(cardEvent, container);
					break;
				case DONE:
					getCard_fuyao_finish(cardEvent, container);
					break;
				}
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Read-only medicine card after saving: planned time, done time and each dose's taken amount.
	 */
	private View getCard_fuyao_finish(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		Log.d("event", "ss服药已完成=" + new Gson().toJson(ce));
		ViewGroup container = checkContainer(viewgroup);
		View view = View.inflate(this, R.layout.item_card_fuyao_finish, null);

		TextView mDueTime = (TextView) view.findViewById(R.id.item_card_fuyao_finish_duetime);
		mDueTime.setText("计划时间：" + ce.content.getDueTimeDisplay());

		TextView mDoneTimeView = (TextView) view.findViewById(R.id.item_card_fuyao_finish_donetime);
		mDoneTimeView.setText(ce.content.getDoneTimeDisplay());

		ListView mMediDoseListView = (ListView) view.findViewById(R.id.item_card_fuyao_finish_list);
		// Status 4 is DONE, so each plain row shows amountTaken in place of the planned amount.
		mMediDoseListView.setAdapter(new MDAdapter(ce, 4));

		View mEditView = view.findViewById(R.id.card_bottom_finish_edit);
		View mDeleteView = view.findViewById(R.id.card_bottom_finish_delete);

		mEditView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Switching to the going card resets every taken amount to the planned amount, as
				// noted in getCard_fuyao_going.
				cardEvent.status = EDITING;
				getCard_fuyao_going(cardEvent, container);
			}
		});

		mDeleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("tg", "done 删除键");
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Waiting card for type 22, showing only the planned time; the waiting button is greyed and
	 * disabled as on the other waiting cards.
	 */
	private View getCard_xueya_wait(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		View view = View.inflate(this, R.layout.item_card_xueya_wait, null);
		TextView mDuetimeView = (TextView) view.findViewById(R.id.item_card_xueya_wait_duetime);
		mDuetimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());

		View mWaitingView = view.findViewById(R.id.card_bottom_wait_waiting);
		View mPostponeView = view.findViewById(R.id.card_bottom_wait_postpone);
		View mCancelView = view.findViewById(R.id.card_bottom_wait_cancel);

		mWaitingView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cardEvent.status = CURRENT;
				getCard_xueya_outtime(cardEvent, container);
			}
		});

		mWaitingView.setBackgroundResource(R.drawable.shape_grey_circle);
		mWaitingView.setEnabled(false);
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Out-of-time card for type 22; activate sets EDITING and switches the container to the going
	 * card.
	 */
	private View getCard_xueya_outtime(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		View view = View.inflate(this, R.layout.item_card_xueya_outtime, null);
		TextView mDuetimeView = (TextView) view.findViewById(R.id.item_card_xueya_outtime_duetime);
		mDuetimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());

		View mActivateView = view.findViewById(R.id.card_bottom_outtime_activate);

		mActivateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d("tg", "outtime -> going");
				cardEvent.status = EDITING;
				getCard_xueya_going(cardEvent, container);
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Editing card for three integer readings plus done time and emotion.
	 */
	private View getCard_xueya_going(final CardEvent cardEvent, ViewGroup viewgroup) {
		Log.d("event", "事件");
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		View view = View.inflate(this, R.layout.item_card_xueya_going, null);
		final TextView tv_plan_time = (TextView) view.findViewById(R.id.item_card_xueya_going_dueTime);

		final View shousuoya_line = view.findViewById(R.id.item_card_xueya_going_shousuoya_line);
		final TextView tv_shousuoya = (TextView) view.findViewById(R.id.item_card_xueya_going_shousuoya);

		final View shuzhangya_line = view.findViewById(R.id.item_card_xueya_going_shuzhangya_line);
		final TextView tv_shuzhangya = (TextView) view.findViewById(R.id.item_card_xueya_going_shuzhangya);

		final View heartRate_line = view.findViewById(R.id.item_card_xueya_going_heartRate_line);
		final TextView tv_heartRate = (TextView) view.findViewById(R.id.item_card_xueya_going_heartRate);

		final View doneTime_line = view.findViewById(R.id.item_card_xueya_going_doneTime_line);
		final TextView tv_doneTime = (TextView) view.findViewById(R.id.item_card_xueya_going_doneTime);

		final View emotion_line = view.findViewById(R.id.item_card_xueya_going_emotion_line);
		final TextView tv_emotion = (TextView) view.findViewById(R.id.item_card_xueya_going_emotion);

		tv_plan_time.setText("计划时间：" + ce.content.getDueTimeDisplay());
		// Fields are filled from the event only when it is done; otherwise the layout's own text
		// stays until the user enters values.
		if (ce.content.isDone) {
			tv_shousuoya.setText( "" + ce.content.systolicPressure);
			tv_shuzhangya.setText( "" + ce.content.diastolicPressure);
			tv_heartRate.setText( "" + ce.content.heartRate);
			tv_doneTime.setText(ce.content.getDoneTimeDisplay());
			tv_emotion.setText(Emotion.getEmotionString(ce.content.emotion == null ? null : ce.content.emotion.status));
		}

		View mSaveView = view.findViewById(R.id.card_bottom_going_save);
		View mCancelView = view.findViewById(R.id.card_bottom_going_cancel);

		// Each number line opens an input dialog prefilled with the stored value. An empty answer
		// clears the field to null and shows a prompt; anything else goes through
		// Integer.parseInt, which throws NumberFormatException on text that isn't an integer, so
		// this relies on the dialog returning digits.
		shousuoya_line.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String s1 = ce.content.systolicPressure == null ?  "" : ""+ce.content.systolicPressure;
				UiHelper.showInputDialog(CardModeActivity.this, "请输入测量值：(mmHg)", 0, s1, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						final String s = result[0].toString();
						if( s == null || s.length() == 0  ){
							UiHelper.toast(CardModeActivity.this, "请输入数值");
							tv_shousuoya.setText("请输入");
							ce.content.systolicPressure = null;
						}
						else{
							tv_shousuoya.setText(result[0].toString());
							ce.content.systolicPressure = Integer.parseInt(result[0].toString());
						}
					}
				});
			}
		});
		shuzhangya_line.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String s1 = ce.content.diastolicPressure == null ?  "" : ""+ce.content.diastolicPressure;
				UiHelper.showInputDialog(CardModeActivity.this, "请输入测量值：(mmHg)", 0, s1, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						String s = result[0].toString();
						if( s == null || s.length() == 0  ){
							UiHelper.toast(CardModeActivity.this, "请输入数值");
							tv_shuzhangya.setText("请输入");
							ce.content.diastolicPressure = null;
						}
						else{
							tv_shuzhangya.setText(result[0].toString());
							ce.content.diastolicPressure = Integer.parseInt(result[0].toString());
						}
					}
				});
			}
		});
		heartRate_line.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String s1 = ce.content.heartRate == null ?  "" : ""+ce.content.heartRate;
				UiHelper.showInputDialog(CardModeActivity.this, "请输入测量值：", 0, s1, new DialogCallback() {
					@Override
					public void onDialogDone(Object[] result) {
						String s = result[0].toString();
						if( s == null || s.length() == 0  ){
							UiHelper.toast(CardModeActivity.this, "请输入数值");
							tv_heartRate.setText("请输入");
							ce.content.heartRate = null;
						}
						else{
								tv_heartRate.setText(result[0].toString());
							ce.content.heartRate = Integer.parseInt(result[0].toString());
						}
					}
				});
			}
		});

		doneTime_line.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				long l = ce.content.getDoneTime() == null ? System.currentTimeMillis() : ce.content.getDoneTimeLong();
				UiHelper.showDateTimePickerDialog(CardModeActivity.this, "请选择时间：", l, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						String time = String.format("%d-%02d-%02d %02d:%02d:00", (Integer) result[0], (Integer) result[1],
								(Integer) result[2], (Integer) result[3], (Integer) result[4]);
						if (!Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", time)) {
							ce.content.setDoneTimeStr(time);
							tv_doneTime.setText(ce.content.getDoneTimeDisplay());
							if( ce.content.getDueTime() == null )
								ce.content.setDueTimeLong( ce.content.getDoneTimeLong() );
						} else {
							UiHelper.toast(CardModeActivity.this, "请不要选择未来的时间");
						}
					}
				});
			}
		});

		emotion_line.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				UiHelper.showSelectListDialog(CardModeActivity.this, "请选择感受：", R.array.people_feel_chinese, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						tv_emotion.setText(result[1].toString());
						Emotion emotion = new Emotion();
						// Reloads people_feel into a local that shadows the field; both come from
						// the same resource, so the mapping is the same.
						String[] feels = getResources().getStringArray(R.array.people_feel);
						emotion.status = feels[(Integer) result[0]];
						ce.content.emotion = emotion;
					}
				});
			}
		});

		mSaveView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save here checks only Utils.isEventZionValid, without requiring a done time; the
				// default emotion of Fine is set only when a done time exists.
				if (Utils.isEventZionValid(ce)) {
					ce.content.isDone = true;
					if( ce.content.emotion == null && ce.content.getDoneTime() != null){
						Emotion emotion = new Emotion();
						emotion.status = "Fine";
						ce.content.emotion = emotion;
					}
					Log.d("event", "上传服务器=" + new Gson().toJson(ce));
					AlarmUtil.updateEventToDB(ce, CardModeActivity.this);
					RemindHelper.getRemind(ce);
					putEventToDataUploadRecordCenter(ce);
					DataExchangeUtil.startUploadDataCenterService();
					Config.notifyEventsChanged();
					cardEvent.status = DONE;
					getCard_xueya_finish(cardEvent, container);
				} else {
					UiHelper.toast(CardModeActivity.this, "内容不完整，请您补充完整！");
				}
			}
		});

		mCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("tg", "取消事件");
				EventZion.copy( (EventZion) cardEvent.preEvent, (EventZion) cardEvent.event );
				cardEvent.status = cardEvent.preStatus;
				switch (cardEvent.status) {
				case WAITING:
					getCard_xueya_wait(cardEvent, container);
					break;
				case EDITING:
				case CURRENT:
					getCard_xueya_going(cardEvent, container);
					break;
				case OUTTIME:
					getCard_xueya_outtime(cardEvent, container);
					break;
				case DONE:
					getCard_xueya_finish(cardEvent, container);
					break;
				}
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	private View getCard_xueya_finish(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		View view = View.inflate(this, R.layout.item_card_xueya_finish, null);
		TextView mDuetimeView = (TextView) view.findViewById(R.id.item_card_xueya_finish_duetime);
		mDuetimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());

		TextView mSSyaView = (TextView) view.findViewById(R.id.item_card_xueya_finish_shousuoya);
		mSSyaView.setText("" + ce.content.systolicPressure);

		TextView mSZYaView = (TextView) view.findViewById(R.id.item_card_xueya_finish_shuzhangya);
		mSZYaView.setText("" + ce.content.diastolicPressure);

		TextView mHeartRateView = (TextView) view.findViewById(R.id.item_card_xueya_finish_heartrate);
		mHeartRateView.setText("" + ce.content.heartRate);

		TextView mDoneTimeView = (TextView) view.findViewById(R.id.item_card_xueya_finish_donetime);
		mDoneTimeView.setText(ce.content.getDoneTimeDisplay());

		TextView mEmotionView = (TextView) view.findViewById(R.id.item_card_xueya_finish_emotion);
		mEmotionView.setText(ce.content.emotion == null ? "感觉一般" : Config.getChineseEventEmotion(ce.content.emotion.status));

		View mEditView = view.findViewById(R.id.card_bottom_finish_edit);
		View mDeleteView = view.findViewById(R.id.card_bottom_finish_delete);

		mEditView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// EDITING redraws the going card, which fills its fields from the event because
				// isDone is still true.
				cardEvent.status = EDITING;
				getCard_xueya_going(cardEvent, container);
			}
		});

		mDeleteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d("tg", "done 删除键");
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);

		return container;
	}

	/**
	 * Waiting card for type 23, showing the planned time with the waiting button greyed and
	 * disabled.
	 */
	private View getCard_xuehongdanbai_wait(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		ViewGroup container = checkContainer(viewgroup);

		View view = View.inflate(this, R.layout.item_card_xuehongdanbai_wait, null);
		TextView mDueTime = (TextView) view.findViewById(R.id.item_card_xuehongdanbai_wait_duetime);
		mDueTime.setText("计划时间：" + ce.content.getDueTimeDisplay());

		View mWaitingView = view.findViewById(R.id.card_bottom_wait_waiting);
		View mPostponeView = view.findViewById(R.id.card_bottom_wait_postpone);
		View mCancelView = view.findViewById(R.id.card_bottom_wait_cancel);

		mWaitingView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cardEvent.status = CURRENT;
				getCard_xuehongdanbai_outtime(cardEvent, container);
			}
		});

		mWaitingView.setBackgroundResource(R.drawable.shape_grey_circle);
		mWaitingView.setEnabled(false);
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	private View getCard_xuehongdanbai_outtime(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		ViewGroup container = checkContainer(viewgroup);

		View view = View.inflate(this, R.layout.item_card_xuehongdanbai_outtime, null);
		TextView mDueTime = (TextView) view.findViewById(R.id.item_card_xuehongdanbai_outtime_duetime);
		mDueTime.setText("计划时间：" + ce.content.getDueTimeDisplay());

		View mActivateView = (View) view.findViewById(R.id.card_bottom_outtime_activate);

		mActivateView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d("tg", "outtime -> going");
				cardEvent.status = EDITING;
				getCard_xuehongdanbai_going(cardEvent, container);
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Editing card for an HbA1c value and its done time.
	 */
	private View getCard_xuehongdanbai_going(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		ViewGroup container = checkContainer(viewgroup);

		View view = View.inflate(this, R.layout.item_card_xuehongdanbai_going, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_xuehongdanbai_going_duetime);
		View mValueLineView = view.findViewById(R.id.item_card_xuehongdanbai_going_danbai_precent_line);
		final TextView mValueView = (TextView) view.findViewById(R.id.item_card_xuehongdanbai_going_danbai_precent);
		View mTimeLineView = view.findViewById(R.id.item_card_xuehongdanbai_going_date_line);
		final TextView mTimeView = (TextView) view.findViewById(R.id.item_card_xuehongdanbai_going_time);

		mDueTimeView.setText("计划时间: " + ce.content.getDueTimeDisplay());
		// Both fields are filled from the event only when it is done.
		if (ce.content.isDone) {
			mValueView.setText( "" + ce.content.HbA1c );
			mTimeView.setText( ce.content.getDoneTimeDisplay() );
		}

		mValueLineView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				String s1 = ce.content.HbA1c == null ?  "" : ""+ce.content.HbA1c;
				UiHelper.showInputDialog(CardModeActivity.this, "请输入测量值：", 1, s1, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						String s = result[0].toString();
						if( s == null || s.length() == 0  ){
							ce.content.HbA1c = null;
							UiHelper.toast(CardModeActivity.this, "请填入数值");
							mValueView.setText("请输入");
						}
						else{
							// Float.parseFloat accepts decimals such as 6.8 and throws
							// NumberFormatException on text that isn't a number.
							ce.content.HbA1c = Float.parseFloat(s);
							mValueView.setText(result[0].toString());
						}
					}
				});
			}
		});

		mTimeLineView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				long l = ce.content.getDoneTime() == null ? System.currentTimeMillis() : ce.content.getDoneTimeLong();
				UiHelper.showDateTimePickerDialog(CardModeActivity.this, "请选择时间：", l, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						String time = String.format("%4d-%02d-%02d %02d:%02d:00", (Integer) result[0], (Integer) result[1],
								(Integer) result[2], (Integer) result[3], (Integer) result[4]);
						// This card's picker does not copy the done time into a missing due time.
						if (!Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", time)) {
							ce.content.setDoneTimeStr(time);
							mTimeView.setText(ce.content.getDoneTimeDisplay());
						} else {
							UiHelper.toast(CardModeActivity.this, "请不要选择未来的时间");
						}
					}
				});
			}
		});

		View mSaveView = view.findViewById(R.id.card_bottom_going_save);
		View mCancelView = view.findViewById(R.id.card_bottom_going_cancel);

		mSaveView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("event", "血红蛋白事件=" + new Gson().toJson(ce));
				if (Utils.isEventZionValid(ce) && ce.content.getDoneTime() != null) {
					ce.content.isDone = true;
					if(ce.content.emotion == null){
						Emotion emotion = new Emotion();
						emotion.status = "Fine";
						ce.content.emotion = emotion;
					}
					// The report from formExamineReport is built here only for this log line.
					Log.d("event", "上传服务器=" + new Gson().toJson(ce.formExamineReport()));
					AlarmUtil.updateEventToDB(ce, CardModeActivity.this);
					RemindHelper.getRemind(ce);
					putEventToDataUploadRecordCenter(ce);
					DataExchangeUtil.startUploadDataCenterService();
					Config.notifyEventsChanged();
					cardEvent.status = DONE;
					getCard_xuehongdanbai_finish(cardEvent, container);
				} else {
					UiHelper.toast(CardModeActivity.this, "内容不完整，请您补充完整！");
				}
			}
		});

		mCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("tg", "取消事件");
				EventZion.copy( (EventZion) cardEvent.preEvent, (EventZion) cardEvent.event );
				cardEvent.status = cardEvent.preStatus;
				switch (cardEvent.status) {
				case WAITING:
					getCard_xuehongdanbai_wait(cardEvent, container);
					break;
				case EDITING:
				case CURRENT:
					getCard_xuehongdanbai_going(cardEvent, container);
					break;
				case OUTTIME:
					getCard_xuehongdanbai_outtime(cardEvent, container);
					break;
				case DONE:
					getCard_xuehongdanbai_finish(cardEvent, container);
					break;
				}
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	private View getCard_xuehongdanbai_finish(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		ViewGroup container = checkContainer(viewgroup);

		View view = View.inflate(this, R.layout.item_card_xuehongdanbai_finish, null);
		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_xuehongdanbai_finish_duetime);
		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());

		TextView mValueView = (TextView) view.findViewById(R.id.item_card_xuehongdanbai_finish_danbai_precent);
		TextView mTimeView = (TextView) view.findViewById(R.id.item_card_xuehongdanbai_finish_time);

		mValueView.setText("" + ce.content.HbA1c);
		mTimeView.setText(ce.content.getDoneTimeDisplay());

		View mEditView = view.findViewById(R.id.card_bottom_finish_edit);
		View mDeleteView = view.findViewById(R.id.card_bottom_finish_delete);

		mEditView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cardEvent.status = EDITING;
				getCard_xuehongdanbai_going(cardEvent, container);
			}
		});

		mDeleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("tg", "done 删除键");
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	// 体征
	private View getCard_tixing_wait(final CardEvent cardEvent, ViewGroup viewgroup) {
		// Waiting card for type 25, titled through EventZion.getTypeTitle.
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_tixing_wait, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_tixing_wait_duetime);
		TextView mTitleView = (TextView) view.findViewById(R.id.item_card_tixing_wait_title);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mTitleView.setText(EventZion.getTypeTitle(ce.type));

		View mWaitingView = view.findViewById(R.id.card_bottom_wait_waiting);
		View mPostponeView = view.findViewById(R.id.card_bottom_wait_postpone);
		View mCancelView = view.findViewById(R.id.card_bottom_wait_cancel);

		mWaitingView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cardEvent.status = CURRENT;
				getCard_tixing_outtime(cardEvent, container);
			}
		});

		mWaitingView.setBackgroundResource(R.drawable.shape_grey_circle);
		mWaitingView.setEnabled(false);
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	private View getCard_tixing_outtime(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_tixing_outtime, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_tixing_outtime_duetime);
		TextView mTitleView = (TextView) view.findViewById(R.id.item_card_tixing_outtime_title);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mTitleView.setText(EventZion.getTypeTitle(ce.type));

		View mActivateView = view.findViewById(R.id.card_bottom_outtime_activate);
		mActivateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("tg", "outtime -> going");
				cardEvent.status = EDITING;
				getCard_tixing_going(cardEvent, container);
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Editing card for a weight reading, with height from the user profile and BMI computed from
	 * both.
	 */
	private View getCard_tixing_going(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_tixing_going, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_tixing_going_duetime);
		TextView mHeightView = (TextView) view.findViewById(R.id.item_card_tixing_going_height);
		View mWeightLineView = view.findViewById(R.id.item_card_tixing_going_weight_line);
		final TextView mWeightView = (TextView) view.findViewById(R.id.item_card_tixing_going_weight);
		final TextView mBMIView = (TextView) view.findViewById(R.id.item_card_tixing_going_bmi);

		View mDateLineView = view.findViewById(R.id.item_card_tixing_going_date_line);
		final TextView mDateView = (TextView) view.findViewById(R.id.item_card_tixing_going_date);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		// Height comes from the current profile at each draw, not from the event.
		mHeightView.setText("" + Config.getUserInfo().getHeight());

		if (ce.content.isDone) {
			mWeightView.setText("" + ce.content.weight);
			mDateView.setText(ce.content.getDoneTime());
		}

		mWeightLineView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String s1 = ce.content.weight == null ?  "" : ""+ce.content.weight;
				UiHelper.showInputDialog(CardModeActivity.this, "请输入体重：(kg)", 1, s1, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						String s = result[0].toString();
						// A lone decimal point counts as empty, since Float.parseFloat would throw
						// on it; empty input clears the weight to null.
						if( s == null || s.length() == 0 || s.equals(".") ){
							UiHelper.toast(CardModeActivity.this, "请填入数值");
							mWeightView.setText("请输入");
							ce.content.weight = null;
						}
						else{
							ce.content.weight = Float.parseFloat(result[0].toString());
							mWeightView.setText(result[0].toString());
						}
						// The BMI is recomputed after every answer from the new weight and the
						// profile height through Utils.calBMI, and cleared when the weight is
						// null.
						if (ce.content.weight != null) {
							mBMIView.setText("" + Utils.calBMI(ce.content.weight, Config.getUserInfo().getHeight()));
						} else {
							mBMIView.setText("");
						}
					}
				});
			}
		});

		mDateLineView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				long l = ce.content.getDoneTime() == null ? System.currentTimeMillis() : ce.content.getDoneTimeLong();
				UiHelper.showDateTimePickerDialog(CardModeActivity.this, "请选择时间：", l, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						String time = String.format("%d-%02d-%02d %02d:%02d:00", (Integer) result[0], (Integer) result[1],
								(Integer) result[2], (Integer) result[3], (Integer) result[4]);
						if (!Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", time)) {
							ce.content.setDoneTimeStr(time);
							mDateView.setText(ce.content.getDoneTimeDisplay());
						} else {
							UiHelper.toast(CardModeActivity.this, "请不要选择未来的时间");
						}
					}
				});
			}
		});

		View mSaveView = view.findViewById(R.id.card_bottom_going_save);
		View mCancelView = view.findViewById(R.id.card_bottom_going_cancel);

		mSaveView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the weight is required to save; the done time may stay unset.
				if (ce.content.weight == null) {
					UiHelper.toast(CardModeActivity.this, "内容不完整，请您补充完整！");
					return;
				}
				ce.content.isDone = true;
				if(ce.content.emotion == null){
					Emotion emotion = new Emotion();
					emotion.status = "Fine";
					ce.content.emotion = emotion;
				}
				Log.d("event", "上传服务器=" + new Gson().toJson(ce.formExamineReport()));
				AlarmUtil.updateEventToDB(ce, CardModeActivity.this);
				RemindHelper.getRemind(ce);
				putEventToDataUploadRecordCenter(ce);
				DataExchangeUtil.startUploadDataCenterService();
				Config.notifyEventsChanged();
				cardEvent.status = DONE;
				getCard_tixing_finish(cardEvent, container);
			}
		});

		mCancelView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d("tg", "取消事件");
				EventZion.copy( (EventZion) cardEvent.preEvent, (EventZion) cardEvent.event );
				cardEvent.status = cardEvent.preStatus;
				switch (cardEvent.status) {
				case WAITING:
					getCard_tixing_wait(cardEvent, container);
					break;
				case EDITING:
				case CURRENT:
					getCard_tixing_going(cardEvent, container);
					break;
				case OUTTIME:
					getCard_tixing_outtime(cardEvent, container);
					break;
				case DONE:
					getCard_tixing_finish(cardEvent, container);
					break;
				}
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Read-only card for a saved weight reading.
	 */
	private View getCard_tixing_finish(final CardEvent cardEvent, ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_tixing_finish, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_tixing_finish_duetime);
		TextView mHeightView = (TextView) view.findViewById(R.id.item_card_tixing_finish_height);
		TextView mWeightView = (TextView) view.findViewById(R.id.item_card_tixing_finish_weight);
		TextView mBMIView = (TextView) view.findViewById(R.id.item_card_tixing_finish_bmi);
		TextView mDateView = (TextView) view.findViewById(R.id.item_card_tixing_finish_date);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mHeightView.setText("" + Config.getUserInfo().getHeight());
		mWeightView.setText("" + ce.content.weight);
		// The BMI is computed again from the profile's current height, so a later height change
		// alters the BMI shown for an older reading.
		mBMIView.setText("" + Utils.calBMI(ce.content.weight, Config.getUserInfo().getHeight()));
		mDateView.setText(ce.content.getDoneTimeDisplay());

		View mEditView = view.findViewById(R.id.card_bottom_finish_edit);
		View mDeleteView = view.findViewById(R.id.card_bottom_finish_delete);

		// The edit button is disabled, so its listener below doesn't run while it stays so.
		mEditView.setEnabled(false);

		mEditView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cardEvent.status = EDITING;
				getCard_tixing_going(cardEvent, container);
			}
		});

		mDeleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Default waiting card for any type without its own builder, showing the planned time and the
	 * title from EventZion.getTypeTitle.
	 */
	private View getCard_examine_wait(final CardEvent cardEvent, final ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);
		final View view = View.inflate(this, R.layout.item_card_examine_wait, null);
		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_examine_wait_duetime);
		TextView mTitleView = (TextView) view.findViewById(R.id.item_card_examine_wait_title);
		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mTitleView.setText(EventZion.getTypeTitle(ce.type));

		View mWaitingView = view.findViewById(R.id.card_bottom_wait_waiting);
		View mPostponeView = view.findViewById(R.id.card_bottom_wait_postpone);
		View mCancelView = view.findViewById(R.id.card_bottom_wait_cancel);

		mWaitingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mWaitingView.setBackgroundResource(R.drawable.shape_grey_circle);
		mWaitingView.setEnabled(false);
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	private View getCard_examine_outtime(final CardEvent cardEvent, final ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_examine_outtime, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_examine_outtime_duetime);
		TextView mTitleView = (TextView) view.findViewById(R.id.item_card_examine_outtime_title);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mTitleView.setText(EventZion.getTypeTitle(ce.type));

		View mActivateView = view.findViewById(R.id.card_bottom_outtime_activate);
		mActivateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("tg", "outtime -> going");
				cardEvent.status = EDITING;
				getCard_examine_going(cardEvent, container);
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Default going card: title and due time only.
	 */
	private View getCard_examine_going(final CardEvent cardEvent, final ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_examine_going, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_examine_going_duetime);
		TextView mTitleView = (TextView) view.findViewById(R.id.item_card_examine_going_title);
		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mTitleView.setText(EventZion.getTypeTitle(ce.type));

		View mSaveView = view.findViewById(R.id.card_bottom_going_save);
		View mCancelView = view.findViewById(R.id.card_bottom_going_cancel);

		// Both bottom buttons are hidden, so this card offers neither save nor cancel; their
		// listeners run only if the buttons are made visible.
		mSaveView.setVisibility(View.GONE);
		mCancelView.setVisibility(View.GONE);

		mSaveView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cardEvent.status = DONE;
				getCard_examine_finish(cardEvent, container);
			}
		});

		mCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("tg", "取消事件");
				EventZion.copy( (EventZion) cardEvent.preEvent, (EventZion) cardEvent.event );
				cardEvent.status = cardEvent.preStatus;
				switch (cardEvent.status) {
				case WAITING:
					getCard_examine_wait(cardEvent, container);
					break;
				case EDITING:
				case CURRENT:
					getCard_examine_going(cardEvent, container);
					break;
				case OUTTIME:
					getCard_examine_outtime(cardEvent, container);
					break;
				case DONE:
					getCard_examine_finish(cardEvent, container);
					break;
				}
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	private View getCard_examine_finish(final CardEvent cardEvent, final ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_examine_finish, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_examine_finish_duetime);
		TextView mTitleView = (TextView) view.findViewById(R.id.item_card_examine_finish_title);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mTitleView.setText(EventZion.getTypeTitle(ce.type));

		View mEditView = view.findViewById(R.id.card_bottom_finish_edit);
		View mDeleteView = view.findViewById(R.id.card_bottom_finish_delete);

		mEditView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cardEvent.status = EDITING;
				getCard_examine_going(cardEvent, container);
			}
		});

		mDeleteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);

		container.addView(view);
		return container;
	}

	/**
	 * Waiting card for type 40 with the waiting button greyed and disabled.
	 */
	private View getCard_sport_wait(final CardEvent cardEvent, final ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_sport_wait, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_sport_wait_duetime);
		TextView mTitleView = (TextView) view.findViewById(R.id.item_card_sport_wait_title);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mTitleView.setText(EventZion.getTypeTitle(ce.type));

		final View mWaitingView = view.findViewById(R.id.card_bottom_wait_waiting);
		View mPostponeView = view.findViewById(R.id.card_bottom_wait_postpone);
		View mCancelView = view.findViewById(R.id.card_bottom_wait_cancel);

		mWaitingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cardEvent.status = CURRENT;
				getCard_sport_outtime(cardEvent, container);
			}
		});

		mWaitingView.setBackgroundResource(R.drawable.shape_grey_circle);
		mWaitingView.setEnabled(false);

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	private View getCard_sport_outtime(final CardEvent cardEvent, final ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_sport_outtime, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_sport_outtime_duetime);
		TextView mTitleView = (TextView) view.findViewById(R.id.item_card_sport_outtime_title);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mTitleView.setText(EventZion.getTypeTitle(ce.type));

		View mActivateView = view.findViewById(R.id.card_bottom_outtime_activate);
		mActivateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("tg", "outtime -> going");
				cardEvent.status = EDITING;
				getCard_sport_going(cardEvent, container);
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Editing card for type 40: intensity picked from the sports list, a start time and a duration
	 * in minutes.
	 */
	private View getCard_sport_going(final CardEvent cardEvent, final ViewGroup viewgroup) {

		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_sport_going, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_sport_going_duetime);
		View mIntencityLineView = view.findViewById(R.id.item_card_sport_going_intencity_line);
		final TextView mIntencityView = (TextView) view.findViewById(R.id.item_card_sport_going_intencity);
		View mStartTimeLineView = view.findViewById(R.id.item_card_sport_going_time_line);
		final TextView mStartTimeView = (TextView) view.findViewById(R.id.item_card_sport_going_time);
		View mDurationLineView = view.findViewById(R.id.item_card_sport_going_duration_line);
		final TextView mDurationView = (TextView) view.findViewById(R.id.item_card_sport_going_duration);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());

		if (ce.content.isDone) {
			mIntencityView.setText(ce.content.getSportIntencityS());
			mStartTimeView.setText(ce.content.getDoneTimeDisplay());
			mDurationView.setText("" + ce.content.sport_duration);
		}

		mIntencityLineView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UiHelper.showSelectListDialog(CardModeActivity.this, "请选择运动类型：", R.array.sports, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						mIntencityView.setText(result[1].toString());
						// Stores the list position itself as sport_intencity; the cards read it
						// back through getSportIntencityS for display.
						ce.content.sport_intencity = (Integer) result[0];
					}
				});
			}
		});

		mStartTimeLineView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				long l = ce.content.getDoneTime() == null ? System.currentTimeMillis() : ce.content.getDoneTimeLong();
				UiHelper.showDateTimePickerDialog(CardModeActivity.this, "请选择时间：", l, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						String time = String.format("%d-%02d-%02d %02d:%02d:00", (Integer) result[0], (Integer) result[1],
								(Integer) result[2], (Integer) result[3], (Integer) result[4]);
						if (!Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", time)) {
							ce.content.setDoneTimeStr(time);
							// The start time is kept twice, as the done-time string and as
							// sport_time in milliseconds.
							ce.content.sport_time = ce.content.getDoneTimeLong();
							mStartTimeView.setText(ce.content.getDoneTimeDisplay());
						} else {
							UiHelper.toast(CardModeActivity.this, "请不要选择未来的时间");
						}
					}
				});
			}
		});

		mDurationLineView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String s1 = ce.content.sport_duration == null ?  "" : ""+ce.content.sport_duration;
				UiHelper.showInputDialog(CardModeActivity.this, "请输入持续时间：(分钟)", 0, s1, new DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						// The display is set before the check, so an empty answer shows empty text
						// while the duration is stored as 0, not null as on the other cards'
						// number fields.
						mDurationView.setText(result[0].toString());
						String s = result[0].toString();
						if( s == null || s.length() == 0  ){
							ce.content.sport_duration = 0;
						}
						else{
							ce.content.sport_duration = Integer.parseInt(result[0].toString());
						}
					}
				});
			}
		});
		View mSaveView = view.findViewById(R.id.card_bottom_going_save);
		View mCancelView = view.findViewById(R.id.card_bottom_going_cancel);

		mSaveView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mCancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("tg", "取消事件");
				EventZion.copy( (EventZion) cardEvent.preEvent, (EventZion) cardEvent.event );
				cardEvent.status = cardEvent.preStatus;
				switch (cardEvent.status) {
				case WAITING:
					getCard_sport_wait(cardEvent, container);
					break;
				case EDITING:
				case CURRENT:
					getCard_sport_going(cardEvent, container);
					break;
				case OUTTIME:
					getCard_sport_outtime(cardEvent, container);
					break;
				case DONE:
					getCard_sport_finish(cardEvent, container);
					break;
				}

			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Read-only card for a type 40 event, with the edit button disabled.
	 */
	private View getCard_sport_finish(final CardEvent cardEvent, final ViewGroup viewgroup) {
		final EventZion ce = (EventZion) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.item_card_sport_finish, null);

		TextView mDueTimeView = (TextView) view.findViewById(R.id.item_card_sport_finish_duetime);
		TextView mIntencityView = (TextView) view.findViewById(R.id.item_card_sport_finish_intencity);
		TextView mStartTimeView = (TextView) view.findViewById(R.id.item_card_sport_finish_time);
		TextView mDurationView = (TextView) view.findViewById(R.id.item_card_sport_finish_duration);

		mDueTimeView.setText("计划时间：" + ce.content.getDueTimeDisplay());
		mIntencityView.setText(ce.content.getSportIntencityS());
		mStartTimeView.setText(ce.content.getDoneTimeDisplay());
		mDurationView.setText("" + ce.content.sport_duration);

		View mEditView = view.findViewById(R.id.card_bottom_finish_edit);
		View mDeleteView = view.findViewById(R.id.card_bottom_finish_delete);

		mEditView.setEnabled(false);

		mEditView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cardEvent.status = EDITING;
				getCard_sport_going(cardEvent, container);
			}
		});

		mDeleteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);

		return container;
	}

	/**
	 * Read-only card for a FoodContent event, built from the act_food layout with its bottom area
	 * hidden. Thumbnail slots are filled from the paths in thumbPicFiles, and a tap on one opens
	 * PicReviewActivity with the whole path string and that slot's index.
	 */
	private View getCard_food_finish(final CardEvent cardEvent, final ViewGroup viewgroup) {
		final FoodContent ce = (FoodContent) cardEvent.event;
		final ViewGroup container = checkContainer(viewgroup);

		final View view = View.inflate(this, R.layout.act_food, null);

		final int[] ADD_PIC_DIALOG_PICIDS = new int[] { R.id.i1, R.id.i2, R.id.i3, R.id.i4 };

		TextView mFoodTypeView = (TextView) view.findViewById(R.id.type);
		TextView mFoodNameView = (TextView) view.findViewById(R.id.name);
		TextView mEnergyView = (TextView) view.findViewById(R.id.energy);
		TextView mTimeView = (TextView) view.findViewById(R.id.time);
		TextView mRemarkView = (TextView) view.findViewById(R.id.mark);
		View mBottomArea = view.findViewById(R.id.bottomArea);
		mBottomArea.setVisibility(View.GONE);

		// Paths are separated by '#'; a null string skips the pictures and leaves every slot as
		// the layout has it.
		final String filesStr = ce.thumbPicFiles;
		if ( filesStr != null) {
			String[] strArr = filesStr.split("#");
			if (strArr != null && strArr.length > 0) {
				for (int i = 0; i < strArr.length; i++) {
					// Slot i always matches path i: a missing file leaves its slot untouched
					// instead of moving later pictures forward. Example: with paths a#b and a
					// missing, i1 stays empty and b shows in i2.
					File file = new File(strArr[i]);
					if (file.exists()) {
						View picView = view.findViewById(ADD_PIC_DIALOG_PICIDS[i]);
						int width = picView.getWidth();
						int height = picView.getHeight();
						// A view just inflated and not yet laid out reports 0, so in that case the
						// thumbnail is scaled to 150 by 150.
						if (width == 0 || height == 0) {
							width = 150;
							height = 150;
						}
						Bitmap bitmap = ImgUtil.decodeFileAsBitmap(this, file);
						Bitmap thumb = ImgUtil.scaleBitmap(bitmap, width, height);
						BitmapDrawable bd = new BitmapDrawable(getResources(), thumb);
						bd.setGravity(Gravity.CENTER);
						ImgUtil.setBackground(picView, bd);
						// The full-size bitmap is recycled after scaling; the background uses only
						// thumb.
						bitmap.recycle();
						// Copied into a final local so each click listener keeps its own slot's
						// index.
						final int position = i;
						picView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(CardModeActivity.this, PicReviewActivity.class);
								intent.putExtra("pic_files", filesStr);
								intent.putExtra("pic_index", position);
								startActivity(intent);
							}
						});
					}
				}
			}
		}

		mFoodTypeView.setText(ce.getTypesString());
		mFoodNameView.setText(ce.getName());
		mEnergyView.setText("" + ce.getAmount() + ce.getUnitStr());
		// Shows the first 16 characters of the eat time; for a value shaped like yyyy-MM-dd
		// HH:mm:ss that drops the seconds. A shorter string makes substring throw.
		mTimeView.setText(ce.getEat_time().substring(0, 16));
		mRemarkView.setText(ce.getRemark()==null?"":ce.getRemark());

		RelayoutTool.relayoutViewHierarchy(view, ZionApplication.screenWidthScale);
		container.addView(view);
		return container;
	}

	/**
	 * Reloads the one-card list and refreshes the pager. After loading, the current item is kept
	 * when it is still in range, or else moved to size minus one.
	 */
	@Override
	public void onEventsChanged() {
		// The pulls notify from their worker threads; the card is redrawn on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Runs this method again on the UI thread, where the looper check passes and
					// the body runs.
					onEventsChanged();
				}
			});
			return;
		}
		// loadData creates fresh CardEvent objects, so preEvent snapshots and statuses are taken
		// again from the current event data.
		loadData();
		if (mAdapter != null) {
			// Lets the pager read getCount again after the list changed.
			mAdapter.notifyDataSetChanged();
		}
		Log.d("card", "current = " + vp_cards.getCurrentItem() + " total = " + cardEventList.size());
		// With one card or none, any current item of 1 or more is out of range.
		if ( vp_cards.getCurrentItem() >= cardEventList.size() ) {
			vp_cards.setCurrentItem( cardEventList.size() - 1 );
		} else {
			vp_cards.setCurrentItem( vp_cards.getCurrentItem() );
		}
	}

	/**
	 * Pages are the containers the card builders return: instantiateItem adds one to the pager and
	 * returns that same object as the page key, isViewFromObject compares by equals, and
	 * destroyItem removes it. The count follows cardEventList, so it is 0 or 1 after loadData.
	 */
	class CardPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			Log.d( "tg" , "CardPagerAdapter/getCount/" + cardEventList.size() );
			return cardEventList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the container that instantiateItem added and returned as this page's key.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d("event", "获得page 位置=" + position + " " + new Gson().toJson(cardEventList.get(position).event));
			View view = getItemViewByCardEvent(cardEventList.get(position));
			
			// A null view is logged and returned, and nothing is added to the pager for that
			// position.
			if (view == null) {
				Log.e( "tg" , "CardModeActivity/CardPagerAdapter/instantiateItem/card event info error/ "+position);
			} else {
				container.addView(view);
			}
			return view;
		}
	}

	/**
	 * Lists the doses in mdEvent.content.medicine for one medicine card. mdStatus is fixed per
	 * instance, so every recycled row comes from the same layout: EDITING (3) uses the editable
	 * row, any other value the plain row.
	 */
	class MDAdapter extends BaseAdapter {
		private int mdStatus;
		private EventZion mdEvent;

		public MDAdapter(EventZion mdEvent, int mdStatus) {
			this.mdEvent = mdEvent;
			this.mdStatus = mdStatus;
		}

		@Override
		public int getCount() {

			// The count follows the dose collection, which getView reads by position.
			return mdEvent.content.medicine.size();
		}

		@Override
		public Object getItem(int arg0) {

			// Returns the position, not the dose.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {

			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Copies the collection into an array on every call to read one position, in the
			// collection's iteration order. An empty collection never reaches here because
			// getCount is 0.
			final MedicineDose md = mdEvent.content.medicine.toArray(new MedicineDose[1])[position];
			if (mdStatus == EDITING) {
				if (convertView == null) {
					convertView = View.inflate(CardModeActivity.this, R.layout.item_list_medicine_dose, null);
					RelayoutTool.relayoutViewHierarchy(convertView, ZionApplication.screenWidthScale);
				}

				// A dose with no taken amount starts at its planned amount, so the buttons below
				// step from that value.
				if (md.amountTaken == null) {
					md.amountTaken = md.amount;
				}
				TextView mNameView = (TextView) convertView.findViewById(R.id.item_list_medicine_dose_med_name);
				final EditText mAmountTakenView = (EditText) convertView.findViewById(R.id.item_list_medicine_dose_edit);
				View mSubView = convertView.findViewById(R.id.item_list_medicine_dose_sub);
				View mAddView = convertView.findViewById(R.id.item_list_medicine_dose_add);
				TextView mUnitView = (TextView) convertView.findViewById(R.id.item_list_medicine_dose_med_unit);
				// Type 31 uses Medicine.getUnit(1); every other type, 32 on this path, uses
				// getUnit(2).
				mUnitView.setText(mdEvent.type == 31 ? Medicine.getUnit(1) : Medicine.getUnit(2));

				mNameView.setText(md.name);
				// A typed amount goes into the dose shown now.
				UiHelper.watchTypedNumber(mAmountTakenView, new UiHelper.DialogCallback() {
					public void onDialogDone(Object[] result) {
						md.amountTaken = (Float) result[0];
					}
				});
				mAmountTakenView.setText("" + md.amountTaken);

				// Listeners are set on every bind, so a recycled row always steps the dose now at
				// this position. Each tap moves amountTaken by 0.5, and a typed amount is read
				// back into the dose.
				mSubView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Steps down only while at least 0.5 remains, so the amount never goes
						// below 0: 1.0 becomes 0.5, then 0.0, and 0.3 stays 0.3.
						if (md.amountTaken >= 0.5f) {
							md.amountTaken -= 0.5f;
						}
						mAmountTakenView.setText("" + md.amountTaken);
					}

				});

				mAddView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// There is no upper bound; each tap adds 0.5.
						md.amountTaken += 0.5f;
						mAmountTakenView.setText("" + md.amountTaken);
					}
				});
			} else {
				if (convertView == null) {
					convertView = View.inflate(CardModeActivity.this, R.layout.item_list_medicine_dose_plain, null);
					RelayoutTool.relayoutViewHierarchy(convertView, ZionApplication.screenWidthScale);
				}
				TextView mNameView = (TextView) convertView.findViewById(R.id.item_list_medicine_dose_plain_name);
				TextView mDoseView = (TextView) convertView.findViewById(R.id.item_list_medicine_dose_plain_dose);

				mNameView.setText(md.name);
				// Shows the planned amount with its unit; on DONE the next lines replace it with
				// amountTaken.
				mDoseView.setText("" + md.amount + (mdEvent.type == 31 ? Medicine.getUnit(1) : Medicine.getUnit(2)));
				if (mdStatus == DONE) {
					mDoseView.setText("" + md.amountTaken
							+ (mdEvent.type == 31 ? Medicine.getUnit(1) : Medicine.getUnit(2)));
				}

			}

			return convertView;
		}

	}
}
