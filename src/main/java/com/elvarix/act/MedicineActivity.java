/*
 * Records one medicine or insulin intake event. It either restores an EventZion passed in as JSON
 * or builds a new one stamped with the current time, then shows its dose rows and a strip of
 * most-used doses for quick adding. onCreate must run initData, initWidget and setWidgetsValue in
 * that order, because the widgets read mType and isEventAddedRandom, and setWidgetsValue needs
 * mTimeView. The shared medicineDoses list is the working copy: quick-pick taps, the picker result
 * and the row buttons all change it, and setMedicineDoseViews rebuilds the rows from it. Saving
 * writes the list and the chosen time into the event and hands it to DataExchangeUtil.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.utils.Chinese2PinyinUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.KnowledgeUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MedicineActivity extends BaseActivity {
	
	/**
	 * Intent extra keys. The Medicine_Type_tag extra is read as an int type, and only when no
	 * Data_tag JSON is present.
	 */
	public static final String Medicine_Type_tag= "Medicne_type_tag";
	public static final String Data_tag= "data_passing_in";
	

	/**
	 * Event type. 31 selects the medicine title and the mg meter, and any other value selects the
	 * insulin ones. The add-more button asks for insulin only when the type is 32.
	 */
	private int mType = 31;
	private EventZion mEvent;
	private static final String Medicine_Meter = "mg";
	private static final String Insuline_Meter = "U";
	private String mMeter = Medicine_Meter;


	private Button mDeleteView, mSaveView, mPostponeView, mUpdateView;
	private TextView mTimeView;
	private View mAddView, mAddMoreView;
	private LinearLayout mMedicineDoseAreaView,mCommonUserMediDoseArea;
	private ImageView mCancelView;
	private PopupWindow mMediPopup;

	private android.os.Handler handler=new Handler();
	private Dialog mDialog;
	private Map<String, Medicine> mDeletedMedicines = new HashMap<>();
	private List<String> medicines = new LinkedList<>();

	/**
	 * True when no event JSON was passed in. For such new records, dose edits also change the
	 * planned amount, removed doses are not deleted from the database, and the due time follows
	 * the done time on save.
	 */
	private boolean isEventAddedRandom = true;
	/**
	 * Orders medicines by the case-insensitive comparison of Chinese2PinyinUtil.convertAll applied
	 * to each name.
	 */
	public static final Comparator<Medicine> comparator = new Comparator<Medicine>() {
		@Override
		public int compare(Medicine lhs, Medicine rhs) {
			return Chinese2PinyinUtil.getInstance().convertAll(lhs.name)
					.compareToIgnoreCase(Chinese2PinyinUtil.getInstance().convertAll(rhs.name));
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			// One listener dispatches every button on the screen by its view id.
			switch (view.getId()) {
			
			case R.id.cancel:
				back();
				break;

			case R.id.time:
				setTime();
				break;

			case R.id.save:
				if (isOkToSave()) {
					saveEvent();
					setDoneStatus();
				}
				break;
				
			case R.id.postpone:
				finish();
				break;
				
			case R.id.update:
				// Sets the flag that makes saveEvent call editAndUploadDoneEvent, rebuilds the
				// rows as editable and brings back Save and Postpone.
				mIsEditingAnDoneEvent = true;
				setMedicineDoseViews(false);
				setEditingStatus();
				break;
			case R.id.delete:
				mDialog = UiHelper.showDeleteDialog(MedicineActivity.this, "确定要删除本条记录吗？", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disabling the tapped button stops a second tap from deleting and
						// uploading again before the activity finishes.
						view.setEnabled(false);
						delete();
						back();
						mDialog.dismiss();
					}
				});
				break;
			case R.id.medicine_add_more:
				// Only type 32 asks the picker for insulin; every other type asks for non-insulin.
				addMedicineDose(mType == 32);
				break;
				
			}
		}
	};
	/**
	 * The time shown in mTimeView, written as the done time on save. A value of 0 makes isOkToSave
	 * refuse.
	 */
	private long mDoneTimeLong;

	private TimePopupWindow popup;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.activity_medicine);
		initData();
		initWidget();
		setWidgetsValue();
		// A completed event gets Update and Delete; any other event gets Save and Postpone.
		if (mEvent.content.isDone) {
			setDoneStatus();
		}
		else {
			setEditingStatus();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any popup still showing, because its anchor window goes away with this
		// activity.
		if(popup!=null && popup.isShowing()){
			popup.dismiss();
		}
		if(null != mMediPopup && mMediPopup.isShowing()){
			mMediPopup.dismiss();
		}
	}
	
	
	private List<MedicineDose> mCommonUseMediDoses = new LinkedList<>();
	private void initData() {
		// Loaded before initWidget, because prepareCommonUseMediDoseView builds one view per
		// entry.
		mCommonUseMediDoses = KnowledgeUtil.getMostUsedMedicineDose(this);

		String dataJson = getIntent().getStringExtra(Data_tag);
		long current = System.currentTimeMillis();
		if (dataJson != null) {
			isEventAddedRandom = false;
			mEvent = new Gson().fromJson(dataJson, EventZion.class);
			mType = mEvent.type;
			// Copies the stored doses into the working list; saveEvent later sets content.medicine
			// to this list.
			medicineDoses.addAll(mEvent.content.medicine);

			if (mEvent.content.isDone) {
				// A done event keeps its recorded done time. The early return also skips the meter
				// choice below, so mMeter stays at its mg default.
				mDoneTimeLong = mEvent.content.getDoneTimeLong();
				return;
			} else {
				// A pending event defaults its done time to its due time, and each dose is
				// pre-filled as taken in full, e.g. amount 2.5 gives amountTaken 2.5.
				mEvent.content.setDoneTimeLong(mEvent.content.getDueTimeLong());
				mDoneTimeLong = mEvent.content.getDueTimeLong();
				for(MedicineDose md : mEvent.content.medicine){
					md.amountTaken = md.amount;
				}
			}
		}
		else {
			// A new event takes its type from the intent, defaulting to 31, gets an empty planId,
			// and uses now as both its due and its done time.
			isEventAddedRandom = true;
			mType = getIntent().getIntExtra(Medicine_Type_tag, 31);
			mEvent = new EventZion();
			mEvent.isDeleted = false;
			mEvent.type = mType;
			mEvent.planId = "";
			mEvent.uid = Config.getUid();
			mEvent.duid = DuidUtil.getDuid();
			EventContent content = new EventContent();
			content.isDone = false;
			content.setDueTimeLong(current);
			content.setDoneTimeLong(current);
			mEvent.content = content;
		}
		// meter
		if (mType == 31) {
			mMeter = Medicine_Meter;
		}
		else {
			mMeter = Insuline_Meter;
		}
	}

	private void initWidget() {
		// 提供常用的药物，供用户快速点击

		// 余下设置
		mCommonUserMediDoseArea = (LinearLayout) findViewById(R.id.medicine_common_use_medi_dose);
		prepareCommonUseMediDoseView();
		mCancelView = (ImageView)findViewById(R.id.cancel);
		mTimeView = (TextView)findViewById(R.id.time);
		mMedicineDoseAreaView = (LinearLayout) findViewById(R.id.medicine_dose_area);
		mAddView = findViewById(R.id.medicine_add);
		mAddMoreView = findViewById(R.id.medicine_add_more);
		mSaveView = (Button)findViewById(R.id.save);
		mPostponeView = (Button)findViewById(R.id.postpone);
		mUpdateView = (Button)findViewById(R.id.update);
		mDeleteView = (Button)findViewById(R.id.delete);

		mTimeView.setOnClickListener(mOnClickListener);
		mAddMoreView.setOnClickListener(mOnClickListener);
		mCancelView.setOnClickListener(mOnClickListener);
		mSaveView.setOnClickListener(mOnClickListener);
		mPostponeView.setOnClickListener(mOnClickListener);
		mUpdateView.setOnClickListener(mOnClickListener);
		mDeleteView.setOnClickListener(mOnClickListener);
		
		
		// The add view starts hidden for existing events. setEditingStatus, called later in
		// onCreate for pending events, shows it again, so in effect it stays hidden only for done
		// events.
		if(!isEventAddedRandom)mAddView.setVisibility(View.INVISIBLE);
		if(mType== 31)
			((TextView)findViewById(R.id.medicine_add_title)).setText("添加药物");
		else
			((TextView)findViewById(R.id.medicine_add_title)).setText("添加胰岛素");
	}

	private void prepareCommonUseMediDoseView() {
		// Inflates one tappable row per most-used dose. Each row is tagged with its MedicineDose
		// so the click handler can read it back.
		for(int i = 0; i < mCommonUseMediDoses.size(); i++){
			final MedicineDose md = mCommonUseMediDoses.get(i);
			View view = getLayoutInflater().inflate(R.layout.item_list_medicine_dose_plain, null);
			view.setTag(md);
			TextView nameView = (TextView) view.findViewById(R.id.item_list_medicine_dose_plain_name);
			TextView doseView = (TextView)view.findViewById(R.id.item_list_medicine_dose_plain_dose);
			nameView.setText(md.getGeneric_name());
			doseView.setText(md.amountTaken + " " + md.getUnitString());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// Side margins scale with the screen: 58 times screenWidthScale on each side, with 8
			// at the bottom.
			params.setMargins((int)(58 * ZionApplication.screenWidthScale), 0, (int)(58 * ZionApplication.screenWidthScale), 8);
			mCommonUserMediDoseArea.addView(view,params);


			/*
			* view上移动画*/
			final Animation animation =new TranslateAnimation(0,0,0,-(i*120+200));
			// Rows slide up by i*120+200 pixels, so lower rows travel further; the third row (i=2)
			// moves 440 pixels in 200 ms.
			animation.setDuration(200);
			animation.setInterpolator(new LinearInterpolator());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final MedicineDose tMD = (MedicineDose) v.getTag();
					// A dose whose duid or name (ignoring case) is already in medicineDoses does
					// nothing when tapped.
					if (!isThisMedicineDuidAlreadyChosen(tMD.duid,tMD.name,medicineDoses)) {
						view.startAnimation(animation);

						// A background thread waits out the 200 ms animation, then posts to the
						// main-thread handler. The check is repeated there because another tap may
						// have added the same dose in the meantime.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(200);
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (!isThisMedicineDuidAlreadyChosen(tMD.duid,tMD.name,medicineDoses)) {
												// Adds the result of MedicineDose.getCopy rather
												// than the tapped object, then rebuilds the rows as
												// editable.
												medicineDoses.add(MedicineDose.getCopy(tMD));
												setMedicineDoseViews(false);
											}
										}
									});
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						).start();

					}
				}
			});
		}
	}

	
	private void setWidgetsValue() {
		// Also resets mDoneTimeLong: the done time if the event hasDone, otherwise the due time.
		// For a new event both are the creation time.
		mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mDoneTimeLong=(mEvent.hasDone() ?
				mEvent.content.getDoneTimeLong() : mEvent.content.getDueTimeLong())));
		// New events start with no rows. Existing events show their rows, read-only if already
		// done.
		if(!isEventAddedRandom) {
			setMedicineDoseViews(mEvent.content.isDone);
		}
	}
	
	private void setTime() {

		// The picker opens at mDoneTimeLong. Its result holds year, a 1-based month, day, hour and
		// minute.
		popup = UiHelper.showDateTimePickerLikeIos(this,mTimeView,mDoneTimeLong, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				// 这里 result的内容是 year month day hour min
				String time = String.format("%04d年%02d月%02d日 %02d:%02d:00"
						, result[0], result[1], result[2], result[3], result[4]);
				Calendar calendar =Calendar.getInstance();
				calendar.set(Calendar.YEAR,(int) result[0]);
				// Calendar months are 0-based, so a picked month 3 is stored as 2. Seconds and
				// milliseconds are not set, so they keep the current clock's values.
				calendar.set(Calendar.MONTH, (int) result[1] - 1);
				calendar.set(Calendar.DATE, (int) result[2]);
				calendar.set(Calendar.HOUR_OF_DAY,(int) result[3]);
				calendar.set(Calendar.MINUTE, (int) result[4]);
				//检测时间是否有效
				if(!Utils.isFutureTime("yyyy年MM月dd日 HH:mm",time)){
					mDoneTimeLong = calendar.getTimeInMillis();
					mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mDoneTimeLong));
				}else {
					UiHelper.toast(MedicineActivity.this, "不要选择将来的时间");
				}
			}
		});
	}
	
	private void delete() {
		// Only marks the event deleted and hands it to DataExchangeUtil.deleteAndUploadEvent.
		mEvent.isDeleted = true;
		DataExchangeUtil.deleteAndUploadEvent(this, mEvent);
	}
	private void back() {
		finish();
	}

	private void addMedicineDose(boolean isInsulin) {
		UiHelper.chooseMedicine(this,isInsulin);
	}
	private void addMedicineDose() {
		UiHelper.chooseMedicine(this);
	}
	private List<MedicineDose> medicineDoses = new LinkedList<>();
	/**
	 * Rebuilds every dose row from medicineDoses. Each row's tag is its list index, which the
	 * handlers read at click time; because every removal triggers a full rebuild, tags always
	 * match current indices. When isDone is true, no handlers are attached, the delete icon is
	 * hidden and the value field is disabled.
	 */
	private void setMedicineDoseViews( final boolean isDone) {
		mMedicineDoseAreaView.removeAllViews();

		Log.d("tg","点击确定 "+medicineDoses.size());
		for (int i = 0; i < medicineDoses.size(); i++) {

			View view = getLayoutInflater().inflate(R.layout.item_new_medicine_dose, null);
			view.setTag(i);

			final View deleteView = view.findViewById(R.id.medicine_delete);
			final TextView nameView = (TextView) view.findViewById(R.id.medicine_name);
			final View dscView = view.findViewById(R.id.medicine_dsc);
			final View incView = view.findViewById(R.id.medicine_inc);
			final EditText valueView = (EditText) view.findViewById(R.id.medicine_dose);
			final TextView meterView = (TextView) view.findViewById(R.id.medicine_dose_meter);
			nameView.setText(medicineDoses.get(i).name);
			valueView.setText(medicineDoses.get(i).amountTaken.toString());
			meterView.setText(medicineDoses.get(i).getUnitString());
			if (isDone) {
				deleteView.setVisibility(View.GONE);
			}
			if (isDone) {
				valueView.setEnabled(false);
			}
			if (!isDone) {
				
				deleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes the dose at the row's index. For existing events it is also
						// deleted from the MedicineDose table, and a SQLException there is only
						// printed.
						MedicineDose md = medicineDoses.get((Integer) view.getTag());
						medicineDoses.remove(md);
						if(!isEventAddedRandom){
							try {
								Config.getDatabaseHelper(MedicineActivity.this).getMedicineDoseDao().delete(md);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						setMedicineDoseViews( isDone);
					}
				});
				
				dscView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both types step down by 0.5. For new records, the setText call re-runs
						// the TextWatcher, which copies the shown amountTaken into amount. So
						// clamping 0.3 to 0.0 (0.3 - 0.5 = -0.2, then 0) leaves both amount and
						// amountTaken at 0.
						if(isEventAddedRandom) {
							if (mType == 31) {
								medicineDoses.get((Integer) view.getTag()).amount -= 0.5f;
								medicineDoses.get((Integer) view.getTag()).amountTaken -= 0.5f;
							} else {
								medicineDoses.get((Integer) view.getTag()).amount -= 0.5f;
								medicineDoses.get((Integer) view.getTag()).amountTaken -= 0.5f;
							}
							valueView.setText(medicineDoses.get((Integer) view.getTag()).amountTaken.toString());
							if (medicineDoses.get((Integer) view.getTag()).amountTaken <= 0.0f) {
								medicineDoses.get((Integer) view.getTag()).amountTaken = 0.0f;
								valueView.setText(medicineDoses.get((Integer) view.getTag()).amountTaken.toString());
							}
						}else {
							// meter
							if (mType == 31) {
								medicineDoses.get((Integer) view.getTag()).amountTaken -= 0.5f;
							} else {
								medicineDoses.get((Integer) view.getTag()).amountTaken -= 0.5f;
							}
							// Existing events only lower amountTaken, clamped at 0, so the planned
							// amount stays unchanged.
							if (medicineDoses.get((Integer) view.getTag()).amountTaken <= 0.0f) {
								medicineDoses.get((Integer) view.getTag()).amountTaken= 0.0f;
							}
							valueView.setText(medicineDoses.get((Integer) view.getTag()).amountTaken.toString());
						}
						
					}
				});
				valueView.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable editable) {
						String s = editable.toString();
						// An empty field or a lone "." is read as 0 so that parseFloat does not
						// throw.
						if (s.length() == 0 || s.equals(".")) {
							s = "0";
						}

						// Keeps at most two decimals, so "1.2345" becomes "1.23". The setText call
						// re-enters this watcher with the trimmed text, which then passes straight
						// through. A leading "." has index 0 and is not trimmed.
						if(s.indexOf(".") > 0 && s.substring(s.indexOf(".")+1).length()>2){
							s = s.substring(0,s.indexOf(".")+3);
							valueView.setText(s);
							valueView.setSelection(s.length());
						}
						// New records mirror the typed taken amount into amount. Existing events
						// change only amountTaken, keeping the planned dose.
						if(isEventAddedRandom){
							medicineDoses.get((Integer)view.getTag()).amountTaken = Float.parseFloat(s);
							medicineDoses.get((Integer)view.getTag()).amount = medicineDoses.get((Integer)view.getTag()).amountTaken;
						}else {
							medicineDoses.get((Integer) view.getTag()).amountTaken = Float.parseFloat(s);
						}
						
					}
				});
				// There is no upper bound. For a new insulin record, amountTaken rises by 1.0 and
				// amount by 0.5, but the setText call below re-runs the TextWatcher, which then
				// sets amount equal to amountTaken; e.g. 1.0 becomes 2.0 for both.
				incView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isEventAddedRandom) {
							if (mType == 31) {
								medicineDoses.get((Integer) view.getTag()).amount += 0.5f;
								medicineDoses.get((Integer) view.getTag()).amountTaken += 0.5f;
							} else {
								medicineDoses.get((Integer) view.getTag()).amount += 0.5f;
								medicineDoses.get((Integer) view.getTag()).amountTaken += 1.0f;
							}
						}else {
							if (mType == 31) {
								medicineDoses.get((Integer) view.getTag()).amountTaken += 0.5f;
							} else {
								medicineDoses.get((Integer) view.getTag()).amountTaken += 0.5f;
							}
						}
						valueView.setText(medicineDoses.get((Integer) view.getTag()).amountTaken.toString());

					}
				});
			}
			mMedicineDoseAreaView.addView(view);
		}
	}


	
	private boolean isThisMediInList(List<Medicine> medis, String duid) {
		for (Medicine medi : medis) {
			if (medi.duid.equalsIgnoreCase(duid)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Editable layout: time selectable, and Save, Postpone and Add shown, while Update and Delete
	 * are hidden.
	 */
	private void setEditingStatus() {
		mTimeView.setEnabled(true);
		mAddView.setVisibility(View.VISIBLE);
		mSaveView.setVisibility(View.VISIBLE);
		mPostponeView.setVisibility(View.VISIBLE);
		mUpdateView.setVisibility(View.GONE);
		mDeleteView.setVisibility(View.GONE);
		
	}
	
	private boolean isOkToSave() {
		View view = null;
		String time = mTimeView.getText().toString();

		// Only a zero time blocks saving; an empty dose list is accepted.
		if (mDoneTimeLong == 0) {
			mTimeView.setError("请输入时间");
			view = mTimeView;
		}

		boolean ok = true;
		if (view != null) {
			view.requestFocus();
			ok = false;
		}
		return ok;
	}
	
	private void saveEvent() {

		String time = mTimeView.getText().toString();

		// The done time is always written. The due time follows it only for new records, so a
		// planned event keeps its schedule.
		mEvent.content.setDoneTimeLong(mDoneTimeLong);
		if(isEventAddedRandom){
			mEvent.content.setDueTimeLong(mDoneTimeLong);
		}
		mEvent.content.medicine = medicineDoses;
		// The edit path uploads the changed done event. The other path marks the event done,
		// clears emotion, calls RemindHelper.getRemind, then saves and uploads it. Both paths
		// return result code 300 and finish.
		if (isEditingAnDoneEvent()) {
			DataExchangeUtil.editAndUploadDoneEvent(this, mEvent);
			this.setResult(300);
			finish();
		}
		else {
			mEvent.content.isDone = true;
			mEvent.content.emotion=null;
			Log.d("tg", new Gson().toJson(mEvent));
			RemindHelper.getRemind(mEvent);
			DataExchangeUtil.saveAndUploadEvent(this, mEvent);
			this.setResult(300);
			finish();
		}
	}
	
	/**
	 * Set only by the Update button.
	 */
	private boolean mIsEditingAnDoneEvent = false;
	private boolean isEditingAnDoneEvent() {
		return mIsEditingAnDoneEvent;
	}
	
	
	
	/**
	 * Read-only layout: time locked, Save and Postpone gone, Update and Delete shown.
	 */
	private void setDoneStatus() {
		mTimeView.setEnabled(false);
		mAddView.setVisibility(View.INVISIBLE);
		mSaveView.setVisibility(View.GONE);
		mPostponeView.setVisibility(View.GONE);
		mUpdateView.setVisibility(View.VISIBLE);
		mDeleteView.setVisibility(View.VISIBLE);
	}

	// region onActivityResult

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Request 123 returns a Medicine as JSON under "MEDICINE_CHOOSEN". It becomes a dose
			// with amount and amountTaken 1.0, its unit from drug_use_unit_code and its name from
			// generic_name, unless the same duid or name is already listed.
			if (requestCode == 123) {
				/////返回选中的Medicine
				Medicine medicine = new Gson().fromJson(data.getStringExtra("MEDICINE_CHOOSEN"), Medicine.class);
				if(!isThisMedicineDuidAlreadyChosen(medicine.duid,medicine.name,medicineDoses)) {
					MedicineDose md = new MedicineDose();
					md.duid = medicine.duid;
					md.unit = medicine.drug_use_unit_code;
					md.name = medicine.generic_name;
					md.amount = 1.0f;
					md.amountTaken = md.amount;
					medicineDoses.add(md);
					setMedicineDoseViews( false);
				}
			}
		}
	}

	/**
	 * Matches on duid or on name, each ignoring case and compared only when both sides are
	 * non-null. An empty collection returns false.
	 */
	private boolean isThisMedicineDuidAlreadyChosen(String medicine_duid,String medicine_name,Collection<MedicineDose> mds){
		for (MedicineDose md : mds) {
			if (md.duid != null && medicine_duid != null &&  md.duid.equalsIgnoreCase(medicine_duid)) {
				return true;
			}
			if(md.name != null && medicine_name != null &&  md.name.equalsIgnoreCase(medicine_name))return true;
		}
		return false;
	}
}
