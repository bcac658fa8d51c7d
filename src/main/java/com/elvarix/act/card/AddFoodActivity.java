/*
 * Drives a screen for creating, viewing, editing and deleting one meal record (food name, heat
 * amount and unit, meal type, eating time and up to four photos). When the starting intent carries
 * a JSON record under Data_tag, the record is parsed, shown and locked; otherwise a new record is
 * given fresh ids and the form starts editable. Photo slots take pictures from the camera or the
 * gallery, which come back through onActivityResult and are stored as files in mAddDialogFiles.
 * save validates the form, packs those files into the record and hands it to DataExchangeUtil for
 * saving or deletion before closing the screen. Tapping a filled slot opens a zoom overlay that
 * the back key or a tap closes again.
 */
package com.elvarix.act.card;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.BaseActivity;
import com.elvarix.act.widget.photoview.Info;
import com.elvarix.act.widget.photoview.PhotoView;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.SharedPreferenceUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.io.File;
import java.util.Calendar;

public class AddFoodActivity extends BaseActivity{

	/**
	 * Intent extra key whose value, when present, is a Gson JSON form of FoodContent; its presence
	 * switches the screen into viewing an existing record.
	 */
	public static final String Data_tag = "data_passing_in";
	View mParent, mBg;
	PhotoView mPhotoView;
	Info mInfo;

	private ImageView mBackView;
	private TextView mTimeView;
	private Button mSaveView, mPostponeView, mUpdateView, mDeleteView;

	private Dialog mDialog;
	/**
	 * Four photo slots, indexed like mPicRes and mAddDialogFiles; each slot's tag holds its own
	 * index.
	 */
	private PhotoView[] mPics;
	private int[] mPicRes ={R.id.i1, R.id.i2, R.id.i3, R.id.i4};
	private boolean[] mPicEnabled;

	private long mDateTime;

	private EditText ed_add_food_hot_value = null;// 进餐热量
	private RadioGroup rg_add_food_hot_units = null;// 进餐热量单位

	private int mRadioUnits[] = { R.id.rb_add_food_hot_unit_qianka, R.id.rb_add_food_hot_unit_jiaohuanfen };// 进餐热量单位资源
	private RadioButton mUnitViews[] = null;// 进餐热量单位控件

	private EditText ed_add_food_name = null;// 食物名称
	private int mFoodTypeRes[] = { R.id.add_food_type_morning,
			R.id.add_food_type_noon, R.id.add_food_type_evening,
			R.id.add_food_type_dessert, R.id.add_food_type_fruit };// 食物类型资源
	private CheckBox mFoodTypes[] = null;// 食物类型单选控件

	private TimePopupWindow popup;
	
	/**
	 * Camera output target, created before the camera is launched and deleted once its bitmap has
	 * been decoded in doActivityResultFromTakePic.
	 */
	private File tempTakePicFile = null;
	private int mPictureTakenType = 0;// 照片获取方式：222 拍照，333 相册

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.cancel:// 返回
				finish();
				break;
			case R.id.time:
				setTime();
				break;
			case R.id.save:// 完成报告，设置状态为记录并保存
				// Save type 1 marks an already existing record and 0 a new one, matching the save
				// method's type codes.
				if(isFoodReportDone){
					save(mDateTime, 1); // 食物报告保存
				}else{
					save(mDateTime, 0); 
				}
				// save returns early on a refused form; only a saved one finishes and is locked.
				if (isFinishing()) setDoneStatus();
				break;
			case R.id.postpone:// 推迟报告
				finish();
				break;
			case R.id.update:
				// fillPicReportData appends every slot path to thumbPicFiles, so clearing it here
				// keeps the next save from listing the old paths twice.
				mFoodContent.thumbPicFiles = null;
				setEditingStatus();
				break;
			case R.id.delete:
				// Deletion goes through save with type 2, so the form must still pass save's
				// checks; in the viewing state the fields are already filled from the record.
				mDialog = UiHelper.showDeleteDialog(AddFoodActivity.this,
						"确定要删除本条记录吗？",
						new View.OnClickListener() {
							public void onClick(View vh) {
								save(mDateTime,2); // 删除食物报告
								mDialog.dismiss();
							}
						});
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_add_food);
		// initView must run first because initData writes into mTimeView and setWidgitsValue fills
		// the found widgets; setWidgitsValue needs mFoodContent from initData.
		initView();
		initData();
		setWidgitsValue();// 设置小部件的默认值
		if (isFoodReportDone) {
			setDoneStatus();
		} else {
			setEditingStatus();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a still-open time picker so its window does not outlive the activity.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			
		}
	}

	/**
	 * Shared long-press handler for filled slots; it offers a single delete entry and puts the
	 * slot back into its empty, clickable state.
	 */
	private View.OnLongClickListener mOnLongClickListener;
	private Dialog mPicDialog;

	private void initView() {
		mParent = findViewById(R.id.parent);
		mBg = findViewById(R.id.bg);
		mPhotoView = (PhotoView) findViewById(R.id.img);
		// Click handler for empty slots; it opens the camera-or-gallery chooser for the tapped
		// slot.
		final OnClickListener picClickListener = new OnClickListener() {
			public void onClick(View v) {
				selectPhoto(v);
			}
		};
		mOnLongClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				mPicDialog = UiHelper.showSelectPhotoDialog(AddFoodActivity.this, new String[]{"删除"}, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						PhotoView iv = (PhotoView) v;
						ImgUtil.setBackground(v, getResources().getDrawable(R.drawable.pic_add_report_default));
						// The tag set in the slot loop is the slot index, so this empties the
						// matching file entry and fillPicReportData will skip it.
						mAddDialogFiles[(Integer) v.getTag()] = null;
						iv.setOnLongClickListener(null);
						iv.setImageDrawable(null);
						iv.setOnClickListener(picClickListener);
						mPicDialog.dismiss();
					}
				}, mPics[0]);
				return true;
			}
		};
		// Every slot starts empty and clickable, with one mPicEnabled flag per slot.
		mPics = new PhotoView[mPicRes.length];
		mPicEnabled = new boolean[mPicRes.length];
		for (int i = 0; i < mPicRes.length; i++) {
			mPics[i] = (PhotoView) findViewById(mPicRes[i]);
			mPics[i].setTag(i);
			mPics[i].setOnClickListener(picClickListener);
			mPics[i].disenable();
			mPicEnabled[i] = true;
		}

		ed_add_food_hot_value = (EditText) findViewById(R.id.ed_add_food_hot_value);// 进餐热量
		rg_add_food_hot_units = (RadioGroup) findViewById(R.id.rg_add_food_hot_units);// 进餐热量单位选择
		ed_add_food_name = (EditText) findViewById(R.id.ed_add_food_name);// 食物名

		mUnitViews = new RadioButton[mRadioUnits.length];
		for (int i = 0; i < mRadioUnits.length; i++)
			mUnitViews[i] = (RadioButton) findViewById(mRadioUnits[i]);

		// A negative stored unit is treated as never chosen and replaced by 1, the second unit
		// button; 0 picks the first button and any other value the second.
		int type = SharedPreferenceUtil.getInt(this, "food_heat_unit");// 如果是第一次获得进餐热量单位就设为第二种
		if (type < 0) {
			SharedPreferenceUtil.putInt(this, "food_heat_unit",1);
			((RadioButton) findViewById(mRadioUnits[1])).setChecked(true);
		} else {
			if (type == 0)
				((RadioButton) findViewById(mRadioUnits[0])).setChecked(true);
			else
				((RadioButton) findViewById(mRadioUnits[1])).setChecked(true);
		}
		// Keeps the stored unit preference in step with the checked button; save reads the unit
		// from this preference rather than from the buttons.
		rg_add_food_hot_units
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == mRadioUnits[0]) {
							SharedPreferenceUtil.putInt(AddFoodActivity.this,"food_heat_unit", 0);
						} else {
							SharedPreferenceUtil.putInt(AddFoodActivity.this,"food_heat_unit", 1);
						}
					}
				});

		// Makes the meal type checkboxes behave as a single choice: checking one unchecks the
		// rest. Unchecking the only checked box leaves none selected, which save refuses.
		CompoundButton.OnCheckedChangeListener ocListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					for (CheckBox cbType : mFoodTypes) {
						if (!cbType.equals(buttonView)) {
							cbType.setChecked(false);
						}
					}
				}
			}
		}; // 进餐类型单选监听器

		mFoodTypes = new CheckBox[mFoodTypeRes.length];
		for (int i = 0; i < mFoodTypeRes.length; i++) {
			mFoodTypes[i] = (CheckBox) findViewById(mFoodTypeRes[i]);
			mFoodTypes[i].setOnCheckedChangeListener(ocListener);
		}

		mBackView = (ImageView) findViewById(R.id.cancel); // 返回
		mTimeView = (TextView) findViewById(R.id.time);
		mSaveView = (Button) findViewById(R.id.save);
		mPostponeView = (Button) findViewById(R.id.postpone);
		mUpdateView = (Button) findViewById(R.id.update);
		mDeleteView = (Button) findViewById(R.id.delete);

		mBackView.setOnClickListener(mOnClickListener);
		mTimeView.setOnClickListener(mOnClickListener);
		mSaveView.setOnClickListener(mOnClickListener);
		mPostponeView.setOnClickListener(mOnClickListener);
		mUpdateView.setOnClickListener(mOnClickListener);
		mDeleteView.setOnClickListener(mOnClickListener);
	}

	private AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Shows the source chooser for slot v: entry 0 takes a picture into a new file, entry 1 picks
	 * from the gallery. The slot's id is used as the request code, and the slot is switched at
	 * once from tap-to-choose to long-press-to-delete.
	 */
	private void selectPhoto(final View v) {
		onItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (0 == position) {//拍照获取
					mPictureTakenType= 222;
					tempTakePicFile=FileUtil.generatePicFile();
					// mPictureTakenType records the source, because the result handler decodes
					// from tempTakePicFile for 222 and from the returned intent data otherwise.
					ImgUtil.takePicture(AddFoodActivity.this, tempTakePicFile, v.getId());
					v.setOnClickListener(null);
					v.setOnLongClickListener(mOnLongClickListener);
				} else if (1 == position) {//从相册获取
					mPictureTakenType=333;
					ImgUtil.takeGallery(AddFoodActivity.this, v.getId());
					v.setOnLongClickListener(mOnLongClickListener);
					v.setOnClickListener(null);
				}
				mPicDialog.dismiss();
			}
		};
		mPicDialog = UiHelper.showSelectPhotoDialog(this,
				getResources().getStringArray(R.array.people_photo_way),onItemClickListener,mPics[0]);
	}

	/**
	 * With an incoming JSON record the screen shows it as done and its stored eat time is written
	 * to the label; without one a new record gets a fresh uid from DuidUtil and the current user
	 * as patient.
	 */
	private void initData() {
		String foodJson = getIntent().getStringExtra(Data_tag);
		if (foodJson != null) {
			Gson gson = new Gson();
			mFoodContent = gson.fromJson(foodJson, FoodContent.class);
			isFoodReportDone = true;
			mTimeView.setText(mFoodContent.getEat_time());
		} else {
			mFoodContent = new FoodContent();
			isFoodReportDone = false;
			// 1、设置uid
			mFoodContent.uid = DuidUtil.getDuid();
			// 2、设置patient
			mFoodContent.patient_uid = Config.getUid();
		}
	}

	/**
	 * The record being shown or edited; save writes the form into it and hands this same object on
	 * for upload.
	 */
	private FoodContent mFoodContent;
	
	/**
	 * True only for a record passed in through the intent; it decides between save type 1 and 0
	 * and picks the starting button state.
	 */
	private boolean isFoodReportDone = false;// 是否已经生成报告

	/**
	 * Fills the widgets from an existing record, or starts a new one at the current time. Both
	 * cases end by formatting mDateTime into the time label, replacing the text initData set.
	 */
	private void setWidgitsValue() {
		if (isFoodReportDone) {
			ed_add_food_hot_value.setText(mFoodContent.getAmount() + "");
			// Checking a unit button fires the group listener, so viewing a record also stores its
			// unit as the preference; units other than 0 and 1 change no button.
			switch ((int) mFoodContent.getUnit()) {// 进餐热量单位
			case 0:
				mUnitViews[0].setChecked(true);
				break;
			case 1:
				mUnitViews[1].setChecked(true);
				break;
			}
				
			ed_add_food_name.setText(mFoodContent.getName());// 食物名称		
			// types holds the meal type as a decimal index into mFoodTypes, e.g. "3" checks the
			// fourth box (dessert).
			mFoodTypes[Integer.parseInt(mFoodContent.getTypes())].setChecked(true);// 进餐类型
			mDateTime = mFoodContent.getTime();
			if(mFoodContent.thumbPicFiles != null) {
				showPic();
			}else {
				// With no stored photos, the slots lose their tap handler, so no photo can be
				// added while the record is shown as done.
				for (int i = 0; i < mPics.length; i++) {
					mPics[i].setOnClickListener(null);
				}
			}
		} else {
			mDateTime = System.currentTimeMillis();
		}
		mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mDateTime));
	}

	/**
	 * thumbPicFiles holds '#'-joined file paths in slot order, e.g. "a.jpg#b.jpg" fills slots 0
	 * and 1. Paths beyond the fourth are ignored, and a path whose file is missing leaves its slot
	 * empty.
	 */
	private void showPic() {
		String[] uriStrs = mFoodContent.thumbPicFiles.split("#");

		if (uriStrs != null && uriStrs.length > 0) {
			int i = 0;
			for (; i < uriStrs.length && i < mPicRes.length; i++) {
				File file = new File(uriStrs[i]);
				if (file.exists()) {
					mAddDialogFiles[i] = file;
					int width, height;
					View view = findViewById(mPicRes[i]);
					width = view.getWidth();
					height = view.getHeight();
					// Views read during onCreate have not been laid out yet and report zero size,
					// so thumbnails then fall back to 150 by 150.
					if (width == 0 || height == 0) {
						width = 150;
						height = 150;
					}

					try {
						Bitmap bitmap = ImgUtil.decodeFileAsBitmap(this, file);
						Bitmap thumb = ImgUtil.scaleBitmap(bitmap, width,
								height);
						BitmapDrawable bd = new BitmapDrawable(getResources(),
								thumb);
						bd.setGravity(Gravity.CENTER);
						mPics[i].setImageDrawable(bd);
						setCanScale(mPics[i], new BitmapDrawable(getResources(),
								bitmap));
					} catch (Exception e) {
						UiHelper.toast(this, "图片下载问题");
					}

				}
			}
			// Slots after the last stored path lose their tap handler, so they cannot start a
			// photo pick in the viewing state.
			for (; i < mPics.length; i++) {
				mPics[i].setOnClickListener(null);
			}
		}
	}

	/**
	 * Unlocks every input and shows Save and Postpone in place of Update and Delete. Filled slots
	 * gain long-press delete while keeping their zoom tap; empty slots get a fresh tap-to-choose
	 * handler.
	 */
	private void setEditingStatus() {
		findViewById(R.id.time).setEnabled(true);// 设置时间区
		// 设置其他地方
		ed_add_food_hot_value.setEnabled(true);
		for (int i = 0; i < mUnitViews.length; i++) {
			mUnitViews[i].setEnabled(true);
		}
		ed_add_food_name.setEnabled(true);
		for (int i = 0; i < mFoodTypes.length; i++) {
			mFoodTypes[i].setEnabled(true);
		}
		/*************** set enabled for images*********************/
		for (int i = 0; i < mPics.length; i++) {
			// A slot counts as filled when it has a file, whether it was loaded from the record or
			// picked in this session.
			if(mAddDialogFiles[i] != null) {
				mPics[i].setOnLongClickListener(mOnLongClickListener);
			}else {
				mPics[i] = (PhotoView) findViewById(mPicRes[i]);
				mPics[i].setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						selectPhoto(v);
					}
				});
				mPics[i].disenable();
				mPicEnabled[i] = true;
			}
		}
		mSaveView.setVisibility(View.VISIBLE);
		mPostponeView.setVisibility(View.VISIBLE);
		mUpdateView.setVisibility(View.GONE);
		mDeleteView.setVisibility(View.GONE);
	}

	/**
	 * Locks the text, unit and meal type inputs and swaps Save and Postpone for Update and Delete;
	 * photo slot handlers are left as they are.
	 */
	private void setDoneStatus() {
		findViewById(R.id.time).setEnabled(false);// 设置时间区
		// 设置其他地方也为不可编辑
		ed_add_food_hot_value.setEnabled(false);
		for (int i = 0; i < mUnitViews.length; i++) {
			mUnitViews[i].setEnabled(false);
		}
		ed_add_food_name.setEnabled(false);
		for (int i = 0; i < mFoodTypes.length; i++) {
			mFoodTypes[i].setEnabled(false);
		}

		mSaveView.setVisibility(View.GONE);
		mPostponeView.setVisibility(View.GONE);
		mUpdateView.setVisibility(View.VISIBLE);
		mDeleteView.setVisibility(View.VISIBLE);
	}

	/**
	 * The picker reports five Integers: year, month counted from 1, day, hour and minute.
	 */
	private void setTime() {
		popup = UiHelper.showDateTimePickerLikeIos(this, mTimeView, mDateTime,
				new UiHelper.DialogCallback() {
					@Override
					public void onDialogDone(Object[] result) {
						// The formatted text is only used for the future-time check below; the
						// stored value comes from the Calendar.
						String time = String.format("%04d年%02d月%02d日 %02d:%02d",
								(Integer)result[0],
								(Integer)result[1],
								(Integer)result[2],
								(Integer)result[3],
								(Integer)result[4]);
						
						Calendar calendar = Calendar.getInstance();
						Log.i("time", "time0:" + time);
						calendar.set(Calendar.YEAR, (Integer)result[0]);
						// Calendar months start at 0, so a picked month 3 is stored as index 2.
						calendar.set(Calendar.MONTH, (Integer)result[1] - 1);
						calendar.set(Calendar.DATE, (Integer)result[2]);
						calendar.set(Calendar.HOUR_OF_DAY, (Integer)result[3]);
						calendar.set(Calendar.MINUTE, (Integer)result[4]);
						// A future time leaves mDateTime and the label unchanged and only shows a
						// toast.
						if (!Utils.isFutureTime("yyyy年MM月dd日 HH:mm", time)) {
							mDateTime = calendar.getTimeInMillis();
							mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mDateTime));
						} else {
							UiHelper.toast(AddFoodActivity.this, "不要选择将来的时间");
						}
					}
				});
	}
	
	/**
	 * 报告保存
	 * 
	 * @param time
	 *            将保存的进餐时间
	 * @param type
	 *            0 新建报告，1 已有报告，2 删除
	 */

	public void save(long time, int type) {
		
		/************************** 获得界面数据*******************************************/ 

		String name = ed_add_food_name.getText().toString();// 获得食物名
		// Each failed check shows a toast and returns before finish, which is how the save click
		// knows whether to lock the form.
		if (name == null || name.length() == 0) {
			UiHelper.toast(AddFoodActivity.this, "请输入食物名");
			return;
		}
		mFoodContent.name = name;
		
		// The eat time text comes from the time argument, which the callers pass as mDateTime.
		mFoodContent.setEat_time(Utils.LongToString(time));
		
		String heatStr = ed_add_food_hot_value.getText().toString();// 获得热量数值
		double heatValue = 0; // 热量
		// A parse failure leaves heatValue at 0, so "12.5" is accepted while "", "." or "0" are
		// all refused by the check below.
		try {
			heatValue = Double.parseDouble(heatStr);
		} catch (NumberFormatException e) {
			// Partial input such as "." is not a number and is refused below.
		}
		if (heatStr == null || heatStr.length() == 0
				|| heatValue<=0) {
			UiHelper.toast(AddFoodActivity.this, "请输入正确的食物热量");
			return;
		}
		mFoodContent.amount = heatValue;

		// The index of the first checked box becomes the type; with the single-choice listener at
		// most one is checked.
		int foodType = -1;
		for (int i = 0; i < mFoodTypes.length; i++) {// 获得进餐类型ID
			if (mFoodTypes[i].isChecked()) {
				foodType = i;
				break;
			}
		}
		if (foodType < 0) {
			UiHelper.toast(AddFoodActivity.this, "请选择进餐类型");
			return;
		}
		
		mFoodContent.remark = "";

		// The unit comes from the preference kept by the unit group listener, not from a direct
		// look at the buttons.
		mFoodContent.unit = SharedPreferenceUtil.getInt(this, "food_heat_unit");// 热量单位

		mFoodContent.types = String.valueOf(foodType);
	
		/**************************** 保存****************************************************/
		if (mFoodContent.amount != null && mFoodContent.amount.doubleValue() != 0.0
				&& mFoodContent.name != null
				&& !mFoodContent.name.equalsIgnoreCase("")
				&& mFoodContent.eat_time != null
				&& !mFoodContent.eat_time.equalsIgnoreCase("")
				&& !TextUtils.isEmpty(mFoodContent.types)) {
			// Photos are added only after every field passes, so a refused form never touches
			// images or thumbPicFiles.
			fillPicReportData(mFoodContent);// 填充图片数据
			Gson gson = new Gson();
			String noteStr = gson.toJson(mFoodContent);
			Log.d("food", "食物图片=" + noteStr);
			// Only a save of type 0 or 1 sets result code 300 for the caller; deletion flags the
			// record as deleted and uses the separate delete-and-upload call.
			if(type == 2){
				mFoodContent.isDeleted = true;
				DataExchangeUtil.deleteAndUploadFoodContent(AddFoodActivity.this, mFoodContent);// 删除进餐报告
			}else{
				DataExchangeUtil.saveAndUploadFoodContentByType(AddFoodActivity.this, mFoodContent,type);// 保存进餐报告
				setResult(300);
			}
			finish();
		} else {
			Toast.makeText(AddFoodActivity.this, "请将信息补充完整后再试。",
					Toast.LENGTH_LONG).show();
		}

	}
    
	private File currentSelectFile = null;
	/**
	 * One file per photo slot; null means the slot is empty. Entries are filled by picks and
	 * showPic, and cleared by long-press delete.
	 */
	private File[] mAddDialogFiles = new File[mPicRes.length];

	/**
	 * Turns each slot file into a "jpg" PicReportImage through ImgUtil.bitmapToString and adds it
	 * to the record's images. It also appends the file path to thumbPicFiles, and returns true
	 * unconditionally.
	 */
	private boolean fillPicReportData(FoodContent content) {
		for (File file : mAddDialogFiles) {
			if (file != null) {
				Uri uri = Uri.fromFile(file);
				Bitmap bmp = ImgUtil
						.decodeUriAsBitmap(AddFoodActivity.this, uri);
				PicReportImage pImage = new PicReportImage();
				pImage.type = "jpg";
				pImage.image = ImgUtil.bitmapToString(bmp);
				mFoodContent.images.add(pImage);

				// Paths are joined with '#', the separator showPic splits on; two files a and b
				// give "a#b".
				if (mFoodContent.thumbPicFiles != null) {
					mFoodContent.thumbPicFiles = mFoodContent.thumbPicFiles
							+ "#" + file.toString();
				} else {
					mFoodContent.thumbPicFiles = file.toString();
				}

			}
		}
		Log.d("food", "食物图片文件 = " + mFoodContent.thumbPicFiles + " "
				+ mFoodContent.images.size());
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (doActivityResultFromTakePic(requestCode, data)) {
				return;
			}
		}
	}
	
	/**
	 * Matches the request code against the slot ids passed as request codes in selectPhoto. For
	 * the matching slot it decodes the picture, shows a thumbnail and keeps a screen-sized copy
	 * for zooming. It also saves a reduced copy as the slot's file. The result is false in every
	 * path.
	 */
	private boolean doActivityResultFromTakePic(int requestCode, Intent data){
		for (int i = 0; i < mPicRes.length; i++) {
			if (mPicRes[i] == requestCode) {
				final PhotoView picView=mPics[i];
				Bitmap bmp = null;
				// The stored source flag decides the decode path: the camera file, which is
				// deleted after decoding, or the gallery URI in the returned intent.
				if (222==mPictureTakenType) {//拍照获取
					bmp= ImgUtil.decodeUriAsBitmap(this, Uri.fromFile(tempTakePicFile));
					tempTakePicFile.delete();
					tempTakePicFile=null;
				}else {//从相册获取
					bmp=ImgUtil.decodeUriAsBitmap(this, data.getData());
				}
				if (null != bmp) {
					// 图片压缩
					Bitmap thumb = ImgUtil.scaleBitmap(bmp, picView.getWidth(),	picView.getHeight());
					BitmapDrawable bd = new BitmapDrawable(getResources(), thumb);
					
					int width=getWindowManager().getDefaultDisplay().getWidth();
					int height=getWindowManager().getDefaultDisplay().getHeight();
					Bitmap oriBitmap = ImgUtil.scaleBitmap(bmp, width, height);
					BitmapDrawable oriBd = new BitmapDrawable(getResources(), oriBitmap);
					
					bd.setGravity(Gravity.CENTER);
					picView.setImageDrawable(bd);//图片显示
					// A copy scaled with 960 is written as a low-quality file, and that file, not
					// the camera or gallery original, is what the slot keeps for upload.
					Bitmap temp=ImgUtil.scaleBitmap(bmp, 960);
					currentSelectFile=FileUtil.saveLowQualtyImageFile(temp);
					temp.recycle();
					if (currentSelectFile != null) {
						mAddDialogFiles[i]=currentSelectFile;
						currentSelectFile=null;
					} else {
						Lg.e("存储图片失败！");
					}
					
					setCanScale(picView,oriBd);
					bmp.recycle();
				}
			}
		}	
		return false;
	}
	
	/**
	 * Wires the zoom overlay: a tap on the slot shows the full drawable in mPhotoView and grows it
	 * from the slot's position, and a tap on the overlay shrinks it back and hides the parent.
	 */
	private void setCanScale(final PhotoView picView,final BitmapDrawable bd) {
		picView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// mInfo keeps the tapped slot's position so both closing paths can animate back to
				// it.
				mInfo=picView.getInfo();
				mParent.setVisibility(View.VISIBLE);
				mPhotoView.setImageDrawable(bd);
				mPhotoView.animaFrom(mInfo);
			}
		});
		mPhotoView.enable();
		mPhotoView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPhotoView.animaTo(mInfo, new Runnable() {
					@Override
					public void run() {
						mParent.setVisibility(View.GONE);
					}
				});
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// While the zoom overlay is shown, back closes the overlay instead of leaving the screen.
		if (mParent.getVisibility()==View.VISIBLE) {
			mPhotoView.animaTo(mInfo, new Runnable() {
				@Override
				public void run() {
					mParent.setVisibility(View.GONE);
				}
			});
		} else {
			super.onBackPressed();
		}
	}

}
