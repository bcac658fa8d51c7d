/*
 * Lets the user create a lab report, or view and edit one passed in as JSON through the intent
 * extra under Data_tag. All lab check groups are loaded from the database. Choosing groups in a
 * multi-check dialog rebuilds the report's items, and each item gets an input row whose edits are
 * written straight back into that item. Up to four photo slots keep their files in
 * mAddPicDialogFiles, which are filled through camera or gallery results keyed by the slot's view
 * id. Save checks the pictures and the report, then hands it to DataExchangeUtil. Back removes
 * photo files that the report did not already own.
 */
package com.elvarix.act.card;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.BaseActivity;
import com.elvarix.act.widget.photoview.Info;
import com.elvarix.act.widget.photoview.PhotoView;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.LabCheckGroup;
import com.elvarix.model.db.LabCheckItem;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.LabReportItem;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.TimeUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AddLabReportActivity extends BaseActivity {
	/**
	 * Intent extra key whose value, when present and non-empty, is a LabReport serialized with
	 * Gson.
	 */
	public static final String Data_tag = "data_passing_in";
	private TextView mTimeView;
	private ImageView mBackView;
	private Button mSaveView;
	private Button mPostponeView;
	private Button mUpdateView,mDeleteView;
	private View mGetLabGroupView;
	private TextView mLabGroupsTitleView;
	private LinearLayout mGroupContentsArea;
	private LabReport mLabReport;
	/**
	 * Files removed from slots by long-press; they are deleted from disk only when a save
	 * succeeds.
	 */
	private List<File> mToBeDeletedFiles = new ArrayList<File>();
	/**
	 * Picture files the report already had when it was opened, whether found locally or
	 * re-downloaded. cancel() never deletes these.
	 */
	private List<File> mOriginalPicFiles = new ArrayList<File>();
	private List<LabReportItem> mToBeDeletedMealItems = new ArrayList<LabReportItem>();
	/**
	 * Selection flags indexed like mLabGroupsList. The field is null until getChecked() first
	 * builds it from the report's groups.
	 */
	private boolean[] mCheckedGroups = null;
	private List<String> mLabGroupsTitleList = new LinkedList<String>();
	private List<LabCheckGroup> mLabGroupsList = new LinkedList<LabCheckGroup>();
	/**
	 * Group ids from the latest dialog selection, in the order they were selected; updateGrouItems
	 * builds items from them.
	 */
	private List<String> mProcessingGroupIds = new LinkedList<String>();
	/**
	 * Items being edited; mySave copies them into the report. Each row's TextWatcher writes into
	 * these same objects.
	 */
	private List<LabReportItem> mProcessingLabReportItems = new LinkedList<LabReportItem>();
	private TimePopupWindow popup;
	/**
	 * True when the passed-in report is marked done; it chooses the read-only start state and
	 * whether stored pictures are shown.
	 */
	public boolean mIsPassingDataDone;
	/**
	 * View ids of the four photo slots. Each id is also the request code for that slot's camera or
	 * gallery request.
	 */
	private int[] mExamPicRes = new int[]{R.id.view_add_pic_01,R.id.view_add_pic_02,
			R.id.view_add_pic_03,R.id.view_add_pic_04,};
	private PhotoView[] mExamPics = new PhotoView[mExamPicRes.length];
	private boolean[] mExamPicEnabled = new boolean[mExamPicRes.length];
	private OnClickListener mPicClickListener;
	private File tempTakePicFile = null;
	/**
	 * File attached to each slot, by slot index; null means the slot is empty and can take a new
	 * photo.
	 */
	private File[] mAddPicDialogFiles = new File[mExamPicRes.length];
	private AdapterView.OnItemClickListener onItemClickListener;
	private File currentSelectFile =null;
	private static final int SUCCESS = 1;
	private static final int FAILURE = 0;
	Dialog dialog;
	private Dialog mDialog;
	View mParent;
	View mBg;
	PhotoView mPhotoView;
	AlphaAnimation in = new AlphaAnimation(0, 1);
	AlphaAnimation out = new AlphaAnimation(1, 0);
	Info mInfo;
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				finish();
				break;
			case R.id.time:
				setTime();
				break;
			case R.id.save:
				mySave();
				break;
			case R.id.postpone:
				finish();
				break;
			case R.id.add_lab_group:
				// Cached flags are reused, so the dialog opens with the last confirmed selection
				// rather than re-reading the report.
				mCheckedGroups = getChecked();
				UiHelper.showMultipleCheckDialog(AddLabReportActivity.this, "请选择",
						mLabGroupsTitleList,mCheckedGroups, 
						new UiHelper.DialogCallback() {
							@Override
							public void onDialogDone(Object[] result) {
								// The callback gives parallel arrays: selected positions into the
								// group list, and the matching group names.
								int[] selectPosition = (int[])result[0];
								String[] selectOptions = (String[])result[1];
								StringBuilder sb = new StringBuilder();
								mProcessingGroupIds.clear();
								// Flags are rebuilt from scratch so groups that were unticked
								// become false.
								mCheckedGroups = new boolean[mLabGroupsList.size()];
								for (int i = 0; i < selectOptions.length; i++) {
									String tag = selectOptions[i];
									mCheckedGroups[selectPosition[i]] = true;
									sb.append(tag).append("; ");
									mProcessingGroupIds.add(LabCheckGroup.getLabCheckGroupFromName(tag).group_id);
								}
								mLabReport.setGroups(mProcessingGroupIds);
								mLabGroupsTitleView.setVisibility(View.VISIBLE);
								String ss = sb.toString();
								// Trims the trailing "; " separator, for example "A; B; " becomes
								// "A; B". With no selection the string is empty and the check
								// skips the trim.
								if (ss.length() > 1) {
									ss = ss.substring(0, ss.length() - 2);
								}
								mLabGroupsTitleView.setText(ss);
								// Items must be rebuilt before the rows, because
								// prepareLabGroupsViews reads mLabReport.items.
								updateGrouItems();
								prepareLabGroupsViews(true);
							}
						});
				break;
			case R.id.update:
				setEditingStatus();
				break;
				case R.id.delete:
					// After confirmation the report is deleted through DataExchangeUtil and the
					// screen closes.
					mDialog = UiHelper.showDeleteDialog(AddLabReportActivity.this, "确定要删除本条记录吗？", new OnClickListener() {
						@Override
						public void onClick(View vh) {
							DataExchangeUtil.deleteAndUploadLabReport(AddLabReportActivity.this,mLabReport);
							mDialog.dismiss();
							finish();
					}
				});
				break;
			default:
				break;
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Records the duid carried in msg.obj as a pending upload of type 104, starts the
			// upload service, returns result code 300 and closes.
			case SUCCESS:
				String upDuid = (String)msg.obj;
				DataUploadRecord up = new DataUploadRecord();
				up.duid = upDuid;
				up.uid = Config.getUid();
				up.type = 104;
				try {
					Config.getDatabaseHelper(AddLabReportActivity.this).getDataUploadRecordDao().createOrUpdate(up);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				DataExchangeUtil.startUploadDataCenterService();
				setResult(300);
				finish();
				break;
			case FAILURE:
				// FAILURE is posted by mySave when the pictures or the report do not pass its
				// checks.
				UiHelper.toast(AddLabReportActivity.this, "请将信息补充完整后再试。");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_add_lab_report);
		// Order matters: the report and groups must exist before widgets get values, and both must
		// exist before a mode is applied.
		initData();
		initWidgets();
		setWidgetsValue();
		if (mIsPassingDataDone) {
			setDoneStatus();
		} else {
			setEditingStatus();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog or picker still showing so no window outlives the activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (popup != null && popup.isShowing()) { 
			popup.dismiss();
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private void initData() {
		try {
			// If the query throws, the list keeps its empty initial value and no groups are
			// offered.
			mLabGroupsList = Config.getDatabaseHelper(this).getLabCheckGroupDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Title indexes line up with mLabGroupsList, and the check dialog's positions depend on
		// that.
		for (LabCheckGroup g:mLabGroupsList) {
			g.loadItemUnitStr2Unit();
			mLabGroupsTitleList.add(g.group_name);
		}
		String dataPassingIn = getIntent().getStringExtra(Data_tag);
		if (!TextUtils.isEmpty(dataPassingIn)) {
			mLabReport = new Gson().fromJson(dataPassingIn, LabReport.class);
			mIsPassingDataDone = true;
			// The done flag ends up taken from the report's own isDone field.
			mIsPassingDataDone = mLabReport.isDone;
			mLabReport.loadGroupStr2Groups();
		} else {
			// A new report gets a fresh duid, the current user, the current time, no groups and no
			// items.
			mLabReport = new LabReport();
			mLabReport.duid = DuidUtil.getDuid();
			mLabReport.setGroups(new LinkedList<String>());
			mLabReport.uid = Config.getUid();
			mLabReport.setCheckDateLong(System.currentTimeMillis());
			mLabReport.isDone = false;
			mLabReport.items = new LinkedList<LabReportItem>();
		}
		Log.d("labcheck","activity 中数据 = "+new Gson().toJson(mLabReport));
	}

	
	private void initWidgets() {
		mTimeView = (TextView) findViewById(R.id.time);
		mBackView = (ImageView) findViewById(R.id.cancel);
		mSaveView = (Button) findViewById(R.id.save);
		mPostponeView = (Button) findViewById(R.id.postpone);
		mUpdateView = (Button) findViewById(R.id.update);
		mDeleteView = (Button) findViewById(R.id.delete);
		
		mTimeView.setOnClickListener(mOnClickListener);
		mBackView.setOnClickListener(mOnClickListener);
		mSaveView.setOnClickListener(mOnClickListener);
		mPostponeView.setOnClickListener(mOnClickListener);
		mUpdateView.setOnClickListener(mOnClickListener);
		mDeleteView.setOnClickListener(mOnClickListener);
		
		mGetLabGroupView = findViewById(R.id.add_lab_group);
		mLabGroupsTitleView = (TextView) findViewById(R.id.add_lab_group_title);
		// The group title stays hidden until values are set or a selection is made.
		mLabGroupsTitleView.setVisibility(View.GONE);
		mGroupContentsArea = (LinearLayout) findViewById(R.id.act_add_lab_content_area);
		
		mGetLabGroupView.setOnClickListener(mOnClickListener);
		in.setDuration(300);
		out.setDuration(300);
		
		mParent = findViewById(R.id.parent);
		mBg = findViewById(R.id.bg);
		mPhotoView = (PhotoView)findViewById(R.id.img);
		//添加附件
		mPicClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPhoto(v);
			}
		};
		// Long-press removes the slot's photo. The slot index comes from the view tag, the file is
		// queued for deletion, and the slot goes back to click-to-add.
		mOnLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				dialog = UiHelper.showSelectPhotoDialog(AddLabReportActivity.this, 
						new String[]{"删除"},
						new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						PhotoView iv = (PhotoView)v;
						mToBeDeletedFiles.add(mAddPicDialogFiles[(Integer)v.getTag()]);
						mAddPicDialogFiles[(Integer)v.getTag()] = null;
						iv.setImageResource(R.drawable.pic_add_report_default);
						iv.setOnLongClickListener(null);
						iv.setImageDrawable(null);
						iv.setOnClickListener(mPicClickListener);
						dialog.dismiss();
					}
				}, mExamPics[0]);
				return true;
			}
		};
		for (int i = 0; i < mExamPicRes.length; i ++) {
			mExamPics[i] = (PhotoView)findViewById(mExamPicRes[i]);
			mExamPics[i].setScaleType(ScaleType.CENTER_CROP);;
			mExamPics[i].setOnClickListener(mPicClickListener);
			// The tag holds the slot index, which the long-press handler uses to find the slot's
			// file.
			mExamPics[i].setTag(i);
			mExamPics[i].disenable();
			mExamPicEnabled[i] = true;
		}
	}
	private OnLongClickListener mOnLongClickListener;

	private void setWidgetsValue() {
		mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mLabReport.getCheckDateLong()));
		StringBuilder sb = new StringBuilder();
		for (String group_id : mLabReport.getGroups()) {
			sb.append(LabCheckGroup.getLabCheckGroupFromDuid(group_id).group_name).append(";");
		}
		mLabGroupsTitleView.setVisibility(View.VISIBLE);
		// The title is shown for every report, using the report's own display string for its
		// groups.
		mLabGroupsTitleView.setText(mLabReport.getGroupsDisplayString());
		if (mIsPassingDataDone) {
			showPic();
		}
		// Seeds the working items with the report's items, so saving without changing groups keeps
		// them.
		mProcessingLabReportItems.addAll(mLabReport.items);
	}

	private void showPic() {
		// Walks the report's stored picture files by index, putting each into the slot with the
		// same index.
		final List<File> picFiles = mLabReport.getLabReportImageFiles(this);
		boolean isAnyLocalPicDeleted = false;
		int i = 0;
		while (i<picFiles.size()) {
			final File file = picFiles.get(i);
			// A file missing on disk is re-downloaded into a new file from the URL at the same
			// index in picFileUrls, and that new file takes over the slot.
			if (!file.exists()) {
				mAddPicDialogFiles[i] = null;
				isAnyLocalPicDeleted = true;
				if (mLabReport.picFileUrls != null) {
					List<PicReportImage> urls = new Gson().fromJson(mLabReport.picFileUrls,new TypeToken<List<PicReportImage>>(){}.getType());
					final File tf = FileUtil.generatePicFile();
					mAddPicDialogFiles[i] = tf;
					mOriginalPicFiles.add(tf);
					final int idx = i;
					Ion.with(AddLabReportActivity.this)
						.load(urls.get(idx).image)
						.write(tf)
						.setCallback(new FutureCallback<File>() {
						@Override
						public void onCompleted(Exception e, File file) {
							int width;
							int height;
							width = mExamPics[idx].getWidth();
							height = mExamPics[idx].getHeight();
							// Views are usually not laid out yet while onCreate runs, so a 0 size
							// falls back to 150 by 150 for the thumbnail.
							if (width == 0 || height == 0) {
								width = 150;
								height = 150;
							}
							try {
								// Runs when the download finishes; if decoding fails, for example
								// because the download did not arrive, a toast is shown instead.
								Bitmap bitmap = ImgUtil.decodeFileAsBitmap(AddLabReportActivity.this, file);
								Bitmap thumb = ImgUtil.scaleBitmap(bitmap, width, height);
								BitmapDrawable bd = new BitmapDrawable(
										getResources(), thumb);
								bd.setGravity(Gravity.CENTER);
								mExamPics[idx].setImageDrawable(bd);
								// The full bitmap is kept for the zoom viewer, while the slot
								// shows the scaled thumbnail.
								setCanScale(mExamPics[idx], new BitmapDrawable(getResources(), bitmap));
							} catch (Exception e2) {
								UiHelper.toast(AddLabReportActivity.this, "图片下载问题");
							}
						}
					});
				}
			}else {
				mAddPicDialogFiles[i] = file;
				mOriginalPicFiles.add(file);
				int width;
				int height;
				width = mExamPics[i].getWidth();
				height = mExamPics[i].getHeight();
				if (width == 0 || height == 0) {
					width = 150;
					height = 150;
				}
				try {
					Bitmap bitmap = ImgUtil.decodeFileAsBitmap(this, file);
					Bitmap thumb = ImgUtil.scaleBitmap(bitmap, width, height);
					BitmapDrawable bd = new BitmapDrawable(getResources(),
							thumb);
					bd.setGravity(Gravity.CENTER);
					mExamPics[i].setImageDrawable(bd);
				setCanScale(mExamPics[i], new BitmapDrawable(getResources(), bitmap));
				} catch (Exception e1) {
					UiHelper.toast(this, "图片下载问题");
				}
			}
			i++;
		}
		// Slots past the last stored picture lose their click listener, so no photo can be added
		// in read-only mode; setEditingStatus restores it.
		while (i < mExamPics.length) {
			mExamPics[i].setOnClickListener(null);
			i ++;
		}
		// When any file was replaced by a download, the new paths are written into localPicFiles
		// and the report is saved again. For example, with two pictures where the second was
		// missing, the list holds the first path and the new file's path.
		if(isAnyLocalPicDeleted){
			mLabReport.localPicFiles = null;
			List<String> fileNames = new LinkedList<String>();
			for (File file : mAddPicDialogFiles) {
				if (file != null) {
					fileNames.add(file.toString());
				}
			}
			mLabReport.localPicFiles = new Gson().toJson(fileNames);
			AlarmUtil.saveOrUpdateLabReport(mLabReport);
		}
	}

	private boolean[] getChecked() {
		if (mCheckedGroups == null) {
			mCheckedGroups = new boolean[mLabGroupsList.size()];
			for (String groupID : mLabReport.getGroups()) {
				for (int i = 0; i < mLabGroupsList.size(); i++) {
					LabCheckGroup group = mLabGroupsList.get(i);
					// Group ids match without regard to case; a report id with no matching group
					// sets no flag.
					if (group.group_id.equalsIgnoreCase(groupID)) {
						mCheckedGroups[i] = true;
						break;
					}
				}
			}
		}
		return mCheckedGroups;
	}

	/**
	 * Copies the value from the first item in the current report with the same item id, so values
	 * survive a change of groups.
	 */
	private void copyItemFromOriginSet(LabReportItem reportItem) {
		for(LabReportItem item:mLabReport.items){
			if(item.item_id.equalsIgnoreCase(reportItem.item_id)){
				reportItem.value = item.value;
				break;
			}
		}
	}
	/**
	 * Builds one item per distinct check item across the selected groups, in group order. For
	 * example, groups A(x, y) and B(y, z) give x, y, z. Each item gets a new duid and the default
	 * unit.
	 */
	private void updateGrouItems(){
		mProcessingLabReportItems = new LinkedList<LabReportItem>();
		List<String> tCheckIds = new LinkedList<String>();
		for(String id:mProcessingGroupIds){
			LabCheckGroup group = LabCheckGroup.getLabCheckGroupFromDuid(id);
			for(LabCheckItem checkItem:group.items){
				if(!tCheckIds.contains(checkItem.item_id)){
					tCheckIds.add(checkItem.item_id);
					LabReportItem reportItem = new LabReportItem();
					reportItem.uid = Config.getUid();
					reportItem.item_id = checkItem.item_id;
					reportItem.labReport = mLabReport;
					reportItem.duid = DuidUtil.getDuid();
					reportItem.value = "";
					reportItem.unit = checkItem.getDefaultUnit();
					// This runs while mLabReport.items still holds the previous items, because the
					// assignment below comes last, so old values can be copied.
					copyItemFromOriginSet(reportItem);
					mProcessingLabReportItems.add(reportItem);
				}
			}
		}
		mLabReport.items = mProcessingLabReportItems;
	}
	private void prepareLabGroupsViews(boolean isEditing) {
		// Rows are rebuilt from scratch on every call, so the text watchers always point at the
		// current items.
		mGroupContentsArea.removeAllViews();
		View requiredFocusView = null;
		for(final LabReportItem reportItem:mLabReport.items){
			LabCheckItem checkItem = LabCheckItem.getLabCheckItemFromID(reportItem.item_id);
			// Only check items of type 1 or 2 get a row; all others are skipped.
			if((checkItem.type.intValue() != 1)&&(checkItem.type.intValue() != 2)){
				continue;
			}
			final View view = View.inflate(this, R.layout.item_title_value_unit, null);
			LayoutParams params = new  LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 2);
			view.setLayoutParams(params);
			((TextView)view.findViewById(R.id.title)).setText(checkItem.name_cn);
			final EditText valueView = (EditText) view.findViewById(R.id.value);
			valueView.setTag(reportItem);
			valueView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {

				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {

				}
				@Override
				public void afterTextChanged(Editable s) {
					((LabReportItem)valueView.getTag()).value = s.toString();
				}
			});
			if(isEditing){
				if(TextUtils.isEmpty(reportItem.value))
					valueView.setText("");
				else 
					valueView.setText(reportItem.value);
				// Type 1 takes decimal numbers, type 2 takes free text with a hint. The first
				// editable row gets focus after the loop.
				if(checkItem.type.intValue() == 1){
					if(requiredFocusView==null)
					{
						requiredFocusView = valueView;
					}
					valueView.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}else if(checkItem.type.intValue() == 2){
					if(requiredFocusView==null)
					{
						requiredFocusView = valueView;
					}
					valueView.setInputType(InputType.TYPE_CLASS_TEXT);
					valueView.setHint("请输入结果");
				}else{
					valueView.setEnabled(false);
					valueView.setFocusable(false);
				}
			}else{
				// Read-only mode shows the stored value in a disabled field.
				valueView.setEnabled(false);
				valueView.setText(reportItem.value);
				valueView.setFocusable(false);
			}
			((TextView) view.findViewById(R.id.unit)).setText(checkItem.getDefaultUnit());
			mGroupContentsArea.addView(view);
		}
		if(requiredFocusView != null){
			requiredFocusView.requestFocus();
		}
	}
	private void setTime() {
		popup = UiHelper.showDateTimePickerLikeIos(this,
				mTimeView, mLabReport.getCheckDateLong(), new UiHelper.DialogCallback() {
					@Override
					public void onDialogDone(Object[] result) {
						// The picker gives year, month from 1 to 12, day, hour and minute. The
						// month has 1 taken off for Calendar. The display text is zero-padded to
						// match.
						String time = String.format("%04d年%02d月%02d日 %02d:%02d",
								(Integer) result[0], (Integer) result[1],
								(Integer) result[2], (Integer) result[3],
								(Integer) result[4]);
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, (Integer) result[0]);
						calendar.set(Calendar.MONTH,(Integer) result[1]-1);
						calendar.set(Calendar.DAY_OF_MONTH,(Integer) result[2]);
						calendar.set(Calendar.HOUR_OF_DAY,(Integer) result[3]);
						calendar.set(Calendar.MINUTE,(Integer) result[4]);
						// Seconds are left at the current time's values. A time that is not in the
						// past is refused with a toast, and the report keeps its old time.
						if(calendar.getTimeInMillis() <  System.currentTimeMillis()){
							mLabReport.setCheckDateLong(calendar.getTimeInMillis());
							mTimeView.setText(time);
						}else{
							UiHelper.toast(AddLabReportActivity.this,"不要选择将来的时间");
						}
					}
		});
	}

	private void selectPhoto(final View v) {
		onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Position 0 takes a photo into a new temporary file, and position 1 picks from
				// the gallery. Either way the slot's view id is the request code.
				if (position == 0) {
					// 拍照
					picture_taken_type = PIC_WAY_TAKEN;
					tempTakePicFile = FileUtil.generatePicFile();
					ImgUtil.takePicture(AddLabReportActivity.this,tempTakePicFile, v.getId());
					// Click-to-add is swapped for long-press delete before the result arrives; a
					// cancelled result restores the click listener.
					v.setOnClickListener(null);
					v.setOnLongClickListener(mOnLongClickListener);
				}
				// 相册选取
				else if (1 == position) {
					picture_taken_type = PIC_WAY_GALLERY;
					ImgUtil.takeGallery(AddLabReportActivity.this, v.getId());
					v.setOnLongClickListener(mOnLongClickListener);
					v.setOnClickListener(null);
				}
				dialog.dismiss();
			}
		};
		dialog = UiHelper.showSelectPhotoDialog(this, getResources()
						.getStringArray(R.array.people_photo_way),
				onItemClickListener, mExamPics[0]);
	}

	// 标示图片处理方式
	private int picture_taken_type = 0;
	// 参数内容
	public static final int PIC_WAY_TAKEN  = 222;
	public static final int PIC_WAY_GALLERY  = 333;

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if(doActivityResultFromTakePic(requestCode, data)){

			}
		} else {
			(((ImageView)findViewById(requestCode))).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectPhoto(v);
				}
			});
		}
	}
	private boolean doActivityResultFromTakePic(int requestCode, Intent data){
		for (int i = 0; i < mExamPicRes.length; i++) {
			// The slot is found by matching the request code against the slot view ids.
			if (mExamPicRes[i] == requestCode) {
				PhotoView picView = mExamPics[i];
				Bitmap bmp;
				if (PIC_WAY_TAKEN == picture_taken_type) {
					// A camera photo is decoded from the temporary file, and that file is then
					// deleted, since only the re-saved copy is kept.
					bmp = ImgUtil.decodeUriAsBitmap(this,Uri.fromFile(tempTakePicFile));
					tempTakePicFile.delete();
					tempTakePicFile = null;
				} else {
					bmp = ImgUtil.decodeUriAsBitmap(this,data.getData());
				}
				if (bmp != null) {
					// Three versions are made: a thumbnail at the slot's size, a screen-sized one
					// for the zoom viewer, and a copy scaled with 960 that is saved as the slot's
					// file.
					Bitmap thumb = ImgUtil.scaleBitmap(bmp, picView.getWidth(),picView.getHeight());
					BitmapDrawable bd = new BitmapDrawable(getResources(),thumb);
					int width = getWindowManager().getDefaultDisplay().getWidth();
					int height = getWindowManager().getDefaultDisplay().getHeight();
					BitmapDrawable oriBitmap = new BitmapDrawable(
							getResources(), ImgUtil.scaleBitmap(bmp, width, height));
					bd.setGravity(Gravity.CENTER);
					picView.setImageDrawable(bd);
		
					Bitmap temp = ImgUtil.scaleBitmap(bmp, 960);
					currentSelectFile = FileUtil.saveLowQualtyImageFile(temp);
					temp.recycle();
					// If saving fails, the error is logged and the slot keeps no file, although
					// its thumbnail is shown.
					if (currentSelectFile != null) {
						mAddPicDialogFiles[i] = currentSelectFile;
						currentSelectFile = null;
					} else {
						Lg.e("存储图片失败！");
					}
					setCanScale(picView, oriBitmap);
					// The source bitmap is recycled only after every scaled copy has been made
					// from it.
					bmp.recycle();
				}
			}
		}
		return false;
	}

	/**
	 * Tapping the slot opens the full-screen viewer, animating from the slot's Info. Tapping the
	 * viewer animates back and hides it. mInfo carries the position between the two.
	 */
	private void setCanScale(final PhotoView picView, final BitmapDrawable bd) {
		picView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mInfo = picView.getInfo();
				mParent.setVisibility(View.VISIBLE);
				mPhotoView.setImageDrawable(bd);
				mBg.startAnimation(in);
				mPhotoView.animaFrom(mInfo);
			}
		});
		mPhotoView.enable();
		mPhotoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBg.startAnimation(out);
				mPhotoView.animaTo(mInfo,  new Runnable() {
					
					@Override
					public void run() {
						mParent.setVisibility(View.GONE);
					}
				});
			}
		});
	}
	private void mySave(){
		// Takes the edited items, then switches to read-only before checking, so a failed check
		// has to switch back.
		mLabReport.items = mProcessingLabReportItems;
		setDoneStatus();
		// fillPicReportData returns false only when the slot array is null. Unreadable pictures
		// are dropped with a toast but do not stop the save.
		if(!fillPicReportData(mLabReport)){
			setEditingStatus();
			Message msg = mHandler.obtainMessage(FAILURE);
			msg.sendToTarget();
		}else if(!mLabReport.isValid()){
			setEditingStatus();
			Message msg = mHandler.obtainMessage(FAILURE);
			msg.sendToTarget();
		}else{
			// On success, files removed by long-press and the queued items are deleted, then the
			// report is saved and uploaded with type 0.
			deleteUnUsedFile();
			deleteLabReportItemFromDB();
			DataExchangeUtil.saveAndUploadLabReportByType(this, mLabReport, 0);
			finish();
		}
	}
	/**
	 * Read-only mode: time and group picking are disabled, rows are rebuilt read-only, and only
	 * update and delete are shown.
	 */
	private void setDoneStatus(){
		mTimeView.setEnabled(false);
		mGetLabGroupView.setEnabled(false);
		prepareLabGroupsViews(false);
		mSaveView.setVisibility(View.GONE);
		mPostponeView.setVisibility(View.GONE);
		mUpdateView.setVisibility(View.VISIBLE);
		mDeleteView.setVisibility(View.VISIBLE);
	}
	private void setEditingStatus(){
		mTimeView.setEnabled(true);
		mGetLabGroupView.setEnabled(true);
		prepareLabGroupsViews(true);
		// Slots with a file get long-press delete. Empty slots get click-to-add again, which
		// undoes the listener removal from showPic.
		for (int i = 0; i < mExamPics.length; i ++) {
			if (mAddPicDialogFiles[i] != null) {
				mExamPics[i].setOnLongClickListener(mOnLongClickListener);
			} else {
				mExamPics[i] = (PhotoView)findViewById(mExamPicRes[i]);
				mExamPics[i].setOnClickListener(mPicClickListener);
				mExamPics[i].disenable();
			}
		}
		mSaveView.setVisibility(View.VISIBLE);
		mPostponeView.setVisibility(View.VISIBLE);
		mUpdateView.setVisibility(View.GONE);
		mDeleteView.setVisibility(View.GONE);
	}
	
	/**
	 * Checks each slot file by decoding it. Readable paths go into localPicFiles of mLabReport,
	 * the object passed in by mySave. For example, slots [f1, empty, corrupt f3, empty] give just
	 * "f1".
	 */
	private boolean fillPicReportData(LabReport labReport) {
		List<String> fileNames = new LinkedList<String>();
		boolean result = true;
		if (mAddPicDialogFiles == null) {
			Lg.e("no pic data...");
			result = false;
		} else {
			for(int i=0;i<mAddPicDialogFiles.length;i++){
				File file = mAddPicDialogFiles[i];
				if(file != null){
					Bitmap bmp = ImgUtil.decodeUriAsBitmap(this, Uri.fromFile(file));
					if (bmp != null) {
						fileNames.add(file.toString());
					}else{
						// An unreadable file's slot is reset to the default image and
						// click-to-add.
						mExamPics[i].setOnLongClickListener(null);
						mExamPics[i].setImageResource(R.drawable.pic_add_report_default);
						mExamPics[i].setOnClickListener(mPicClickListener);
						UiHelper.toast(this, "文件过大或损坏，请重新选择文件！");
					}
				}
			}
			mLabReport.localPicFiles = new Gson().toJson(fileNames);
		}
		return result;
	}
	private void deleteUnUsedFile(){
		// Errors are ignored for each file so one failed delete does not stop the rest.
		for(File file:mToBeDeletedFiles){
			try{
				if(file.exists()){
					FileUtil.deleteFile(file);
				}
			}catch(Exception e){
			}
		}
	}

	private void deleteLabReportItemFromDB(){
		for(LabReportItem item:mToBeDeletedMealItems){
			try {
				Config.getDatabaseHelper(this).getLabReportItemDao().delete(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While the viewer is open, Back closes it instead of leaving the screen.
		if(mParent.getVisibility() == View.VISIBLE){
			mBg.startAnimation(out);
			mPhotoView.animaTo(mInfo,  new Runnable() {
				@Override
				public void run() {
					mParent.setVisibility(View.GONE);
				}
			});
		}else{
			cancel();
			super.onBackPressed();			
		}
	}

	/**
	 * Deletes photo files made during this visit when leaving by Back.
	 */
	private void cancel() {
		// For an existing report, only files not in mOriginalPicFiles are deleted, so its stored
		// pictures stay even if they were removed from a slot.
		if (mIsPassingDataDone) {
			for (File file : mToBeDeletedFiles) {
				if (!mOriginalPicFiles.contains(file)) {
					try {
						FileUtil.deleteFile(file);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			for (int i = 0; i < mAddPicDialogFiles.length; i++) {
				if (mAddPicDialogFiles[i] != null) {
					if (!mOriginalPicFiles.contains(mAddPicDialogFiles[i])) {
						try {
							FileUtil.deleteFile(mAddPicDialogFiles[i]);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			// For a new report, every file still in a slot is deleted, since nothing was saved.
			for (int i = 0; i < mAddPicDialogFiles.length; i++) {
				if(mAddPicDialogFiles[i]!=null){
					try {
						FileUtil.deleteFile(mAddPicDialogFiles[i]);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
