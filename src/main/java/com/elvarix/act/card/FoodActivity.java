/*
 * Builds one meal record from tap-to-edit dialogs (name, amount and unit, remark, meal kind,
 * eating time) plus up to four photos, then stores it locally and queues it for upload. Each photo
 * slot starts selectPhoto, which launches the camera or gallery with the slot's view id;
 * onActivityResult hands the result to doActivityResultFromTakePic, which matches that id back to
 * a slot, shows a thumbnail and saves a smaller file into addPicDialogFiles. save() validates the
 * fields and requires at least one photo through fillPicReportData before writing the database
 * rows. picture_taken_type and tempTakePicFile are shared between launching a capture and handling
 * its result. OnReceivedData reacts to a server reply by showing errors, forcing re-login on code
 * 10, or closing on success.
 */
package com.elvarix.act.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.model.interface_model.FoodReport;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.SharedPreferenceUtil;
import com.elvarix.utils.Utils;
import com.elvarix.utils.widget.ScreenInfo;
import com.elvarix.utils.widget.WheelMain;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;

public class FoodActivity extends BaseCardActivity implements View.OnClickListener{
	private TextView tName;
	private TextView tEnergy;
	private TextView tMark;
	private TextView startTime;
	private TextView save;
	private TextView cancel;
	private TextView tType;

	WheelMain wheelMain;

	/**
	 * Starts as the current time; the label and later picker results show only its first 16
	 * characters.
	 */
	private String tempTime = Utils.LongToString(System.currentTimeMillis());

	/**
	 * -1 means no unit chosen yet, which makes setFoodEnergy ask for the unit before the number;
	 * otherwise it indexes strs.
	 */
	private int type = -1; // 0交换份，1千卡

	private String[] strs = {"交换份","千卡"};
	private String[] foodStrs = {"早餐","午餐","晚餐","点心","水果"};

	private double num = .0;
	/**
	 * num is the number as typed; energy is what gets saved as the amount: kilocalories as typed,
	 * or exchange portions times 90 (2 portions become 180.0).
	 */
	private Double energy = .0;

	/**
	 * Stays null until a remark is confirmed, and is saved as the remark either way.
	 */
	String tempRemark = null;

	/**
	 * 222 marks a camera capture into tempTakePicFile; any other value makes the result handler
	 * read the image from the returned Intent's data URI.
	 */
	private int picture_taken_type;
	
	// 多张照片
	private static final int[] ADD_PIC_DIALOG_PICIDS = new int[] { R.id.i1, R.id.i2, R.id.i3, R.id.i4 };
	private Uri[] addPicDialogPics = new Uri[ADD_PIC_DIALOG_PICIDS.length];
	private Uri currentSelectUri = null;

	/**
	 * Slot i holds the saved photo for the view ADD_PIC_DIALOG_PICIDS[i]; a null slot has no
	 * photo, and fillPicReportData uploads only the non-null ones.
	 */
	private File [] addPicDialogFiles = null;
	private File tempTakePicFile;

	private File currentSelectFile = null;

	View.OnClickListener picClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectPhoto(v);
		}
	};

	/**
	 * Reused for the activity's life: save() overwrites its scalar fields on each attempt, while
	 * fillPicReportData appends to its image list and path string.
	 */
	private FoodReport fr = new FoodReport();

	private Dialog progressDialog = null;
	
	/**
	 * Holds the chosen list position as a string; save() rejects the record while it is empty.
	 */
	private String foodType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_food);
		initView();

		// Read after initView, so a stored unit skips the unit chooser in setFoodEnergy.
		type = SharedPreferenceUtil.getInt(this, "food_heat_unit");
	}

	private void initView() {
		tName = (TextView) findViewById(R.id.name);
		tEnergy = (TextView) findViewById(R.id.energy);
		tMark = (TextView) findViewById(R.id.mark);
		startTime = (TextView) findViewById(R.id.time);

		startTime.setText(tempTime.substring(0,16));

		tName.setOnClickListener(this);
		tMark.setOnClickListener(this);
		startTime.setOnClickListener(this);
		save = (TextView) findViewById(R.id.card_bottom_going_save);
		cancel = (TextView) findViewById(R.id.card_bottom_going_cancel);
		save.setOnClickListener(this);
		cancel.setOnClickListener(this);

		tEnergy.setOnClickListener(this);

		tType = (TextView) findViewById(R.id.type);
		tType.setOnClickListener(this);
		
		// Every slot shares one listener; selectPhoto passes the tapped view's id on so the result
		// can find its slot.
		for(int i=0;i<ADD_PIC_DIALOG_PICIDS.length;i++) {
			findViewById(ADD_PIC_DIALOG_PICIDS[i]).setOnClickListener(picClickListener);
		}
		addPicDialogFiles = new File[ADD_PIC_DIALOG_PICIDS.length];
	}
	
	/**
	 * 填充上传图片数据
	 * 
	 * @param f
	 */
	private boolean fillPicReportData(FoodReport f) {
		// True once any slot holds a file, so save() treats a record with no photos as incomplete.
		boolean b = false;
		if (addPicDialogFiles == null) {
			Lg.e("no pic data...");
		} else {
			for (File file : addPicDialogFiles) {
				if (file != null) {
					b = true;
					// Re-reads the saved low-quality file rather than the original image and
					// encodes it as text for the upload payload.
					Bitmap bmp = ImgUtil.decodeUriAsBitmap(this,
							Uri.fromFile(file));
					PicReportImage pImage = new PicReportImage();
					pImage.type = "jpg";
					pImage.image = ImgUtil.bitmapToString(bmp);
					f.content.images.add(pImage);
					//目前我们的最多上传数据为4张
					if(f.content.thumbPicFiles!=null){
						// Paths are joined with "#", so two photos give "first#second"; joining
						// starts from whatever the string already holds.
						f.content.thumbPicFiles=f.content.thumbPicFiles+"#"+file.toString();
					}
					else{
						f.content.thumbPicFiles=file.toString();
					}
				}
			}
			
			Log.d("food", "食物图片文件 = " + f.content.thumbPicFiles);
		}
		return b;
	}

	public void setFoodEnergy(View view){
		if(type == -1){

			new AlertDialog.Builder(this).setTitle("").setItems(strs, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int position) {

					// The chosen unit stays in the field for later entries but is not written back
					// to preferences here.
					type = position;

					dialog.dismiss();

					View v = LayoutInflater.from(FoodActivity.this).inflate(R.layout.edit_text,null);
					final EditText et = (EditText)v.findViewById(R.id.edit);
					et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
					new AlertDialog.Builder(FoodActivity.this)
							.setTitle("")
							.setView(v)
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface d, int p) {
									// An empty box counts as 0; text that is not a number makes
									// Double.parseDouble throw NumberFormatException.
									num = Double.parseDouble(TextUtils.isEmpty(et.getText().toString()) ? "0":et.getText().toString());
									tEnergy.setText(num+strs[type]);
									// For example, 2.5 entered as exchange portions stores 225.0,
									// while 2.5 kilocalories stores 2.5.
									energy = type==1?num:num*90.0;
									d.dismiss();
								}
							}).show();
				}
			}).setNegativeButton("取消", null).show();

		}else{
			View v = LayoutInflater.from(FoodActivity.this).inflate(R.layout.edit_text,null);
			final EditText et = (EditText)v.findViewById(R.id.edit);
			new AlertDialog.Builder(FoodActivity.this)
					.setTitle(strs[type])
					.setView(v)
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface d, int p) {
							num = Double.parseDouble(TextUtils.isEmpty(et.getText().toString()) ? "0":et.getText().toString());
							tEnergy.setText(num+strs[type]);
							energy = type==1?num:num*90.0;
							d.dismiss();
						}
					}).show();
		}
	}
	
	private void input(String title,final TextView tv){
		View v = LayoutInflater.from(FoodActivity.this).inflate(R.layout.edit_text,null);
		final EditText et = (EditText)v.findViewById(R.id.edit);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(FoodActivity.this)
				.setTitle(title)
				.setView(v)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int p) {
						String text = TextUtils.isEmpty(et.getText().toString()) ? "":et.getText().toString();
						// Only the remark is mirrored into a field; the name is read back from
						// tName's text in save().
						if (tv == tMark) tempRemark = text;
						tv.setText(text);
						d.dismiss();
					}
				}).show();
	}

	public void setTime(View v){
		LayoutInflater inflater = LayoutInflater.from(this);
		final View timepickerview=inflater.inflate(R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(FoodActivity.this);
		wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		// The picker opens at the current date, hour and minute.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(year, month, day,hour,minute);
		new AlertDialog.Builder(FoodActivity.this)
				.setTitle("时间")
				.setView(timepickerview)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A future time keeps the previous tempTime; the following setText
						// replaces the placeholder, so the label shows that earlier time again.
						if (wheelMain.isFutureTime()) {

							Toast.makeText(FoodActivity.this, "选择当前时间之前的时间无效。",Toast.LENGTH_LONG).show();
							startTime.setText("点击输入");
						}else{
							tempTime = wheelMain.getTime();
						}
						startTime.setText(tempTime.substring(0,16));
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("tg", "HomeAddFrag/onActivityResult/ " + requestCode + " /resultCode = " + resultCode);
		
		if(resultCode == Activity.RESULT_OK) {
			if(doActivityResultFromTakePic(requestCode, data)) {
				return;
			}
		}
	}
	
	private void selectPhoto(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("获取饮食图片：").setItems(R.array.people_photo_way, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 captures with the camera into a freshly generated file, item 1 picks from
				// the gallery; other items do nothing.
				if (which == 0) {
					picture_taken_type = 222;
					tempTakePicFile = FileUtil.generatePicFile();
					ImgUtil.takePicture(FoodActivity.this, tempTakePicFile, v.getId());
				} else if (1 == which) {
					Log.d("tg", "相册/ ");
					picture_taken_type = 333;
					ImgUtil.takeGallery(FoodActivity.this, v.getId());
				}

			}
		});
		builder.show();
	}

	private boolean doActivityResultFromTakePic(int requestCode, Intent data) {
		// The request code is the view id that selectPhoto passed on, so only the matching slot is
		// filled.
		for(int i=0;i<ADD_PIC_DIALOG_PICIDS.length;i++) {
			int picid = ADD_PIC_DIALOG_PICIDS[i];
			if(picid == requestCode) {
				View picView = findViewById(picid);
				Bitmap bmp = null;
				
				if(222 == picture_taken_type) {
					bmp = ImgUtil.decodeUriAsBitmap(this, Uri.fromFile(tempTakePicFile));
					// The camera file is deleted once decoded; the copy kept for upload is the
					// separate file saved below.
					tempTakePicFile.delete();
					tempTakePicFile = null;
				}else{
					bmp = ImgUtil.decodeUriAsBitmap(this, data.getData());
				}
				if(bmp!=null) {
					// The thumbnail is scaled to the slot view's current size purely for display.
					Bitmap thumb = ImgUtil.scaleBitmap(bmp, picView.getWidth(), picView.getHeight());
					BitmapDrawable bd = new BitmapDrawable(getResources(), thumb);
					bd.setGravity(Gravity.CENTER);
					ImgUtil.setBackground(picView, bd);
					
					//保存图片
					currentSelectFile = FileUtil.saveLowQualtyImageFile(ImgUtil.scaleBitmap(bmp, 400));
					if(currentSelectFile!=null) {
						addPicDialogFiles[i] = currentSelectFile;
						currentSelectFile = null;
					}else{
						Lg.e("存储图片失败！");
					}
					// Recycled only after both the thumbnail and the saved copy have been made
					// from it.
					bmp.recycle();
				}
			}
		}
		// Returns false on every path.
		return false;
	}
	
	public void save(){
		
		// Fields are copied into the report before validation, so a rejected attempt still leaves
		// them set.
		fr.content.name=tName.getText().toString();
		fr.content.setEat_time(tempTime);
		fr.content.amount=energy;
		fr.content.remark=tempRemark;
		fr.content.unit=type;

		fr.version=Config.getVersion();
		fr.pid=DuidUtil.getPid();
		fr.token=Config.getToken();
		
		fr.content.uid= DuidUtil.getDuid();
		
		fr.content.patient_uid=Config.getUid();

		fr.content.types = foodType;
		
		// A record needs a non-zero amount, a non-empty name and eating time, and a chosen meal
		// kind.
		if(fr.content.amount==null||fr.content.amount==0||fr.content.name==null||fr.content.name.equalsIgnoreCase("")||fr.content.eat_time==null||fr.content.eat_time.equalsIgnoreCase("")||TextUtils.isEmpty(foodType))
		{
			Toast.makeText(this, "请将信息补充完整后再试。", Toast.LENGTH_LONG).show();
			return;
		}
		
		// A record with no photo gets the same prompt as missing fields.
		if(!fillPicReportData(fr)) {
			Toast.makeText(this, "请将信息补充完整后再试。", Toast.LENGTH_LONG).show();
		} else {
			try {
				// The content row is written first, then an upload record of type 70 keyed by the
				// content's uid and patient uid, and only then is the upload service started.
				Config.getDatabaseHelper(this).getFoodContentDao().createOrUpdate(fr.content);
				
				Config.notifyEventsChanged();
				
				DataUploadRecord up = new DataUploadRecord();
				up.duid = fr.content.uid;
				up.uid = fr.content.patient_uid;
				up.type = 70;
				Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
				
				DataExchangeUtil.startUploadDataCenterService();
				
				finish();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public void OnReceivedData(String result) {
		Log.d("food", "upload event result:"+result);
		
		// A null error means the reply was a success.
		ErrorMessage error = DataExchangeUtil.getError(result);
		
		if(error!=null){
			if (error.code == 404) {
				if (progressDialog!=null) {
					progressDialog.cancel();
				}
				UiHelper.toast(this,error.description);
			} else if (error.code == 10) {
				if (progressDialog!=null) {
					progressDialog.cancel();
				}
				// Code 10 clears the login state and opens the login screen before showing the
				// message.
				Config.setLogoutStatus(this);
				Config.gotoLogin(this);
				UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
			} else {
				if (progressDialog!=null) {
					progressDialog.cancel();
				}
				UiHelper.toast(this, error.description);
			}
		}
		else{
			DataExchangeUtil.getPid( result);
			UiHelper.toast(this, "上传饮食数据成功");
			finish();
		}
	
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time:
			setTime(v);
			break;
		case R.id.type:
			setFoodType();
			break;
			
		case R.id.name:
			input("食物", tName);
			break;
		case R.id.energy:
			setFoodEnergy(v);
			break;
		case R.id.mark:
			input("备注", tMark);
			break;

		case R.id.card_bottom_going_save:
			save();
			break;
		case R.id.card_bottom_going_cancel:
			// Leaves without saving, using a fade transition.
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		}
	}

	public void setFoodType(){
		UiHelper.showSelectListDialog(FoodActivity.this,
				"进餐种类",
				R.array.food_type,
				new UiHelper.DialogCallback() {
					@Override
					public void onDialogDone(Object[] result) {
						// result[0] is the position and result[1] the label; the third item is
						// stored as "2".
						int position = (Integer) result[0];
						String selectOption = (String) result[1];
						
						tType.setText(selectOption);
						foodType = ""+position;
					}
				}
		);
	}
}
