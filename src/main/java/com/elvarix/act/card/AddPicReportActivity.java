/*
 * Lets the user pick one examination type and attach up to four report photos, then saves them as
 * a pending upload. Each of the four slots opens a camera or gallery chooser. The result returns
 * through onActivityResult, keyed by the slot's view id, and is written to disk as a compressed
 * file in addPicDialogFiles. The slot then shows a thumbnail that can be tapped to open a
 * full-screen PhotoView. On save, a background thread builds an ExamineReport and stores a
 * CheckPicReport row, and mHandler finishes on the main thread by recording the upload and
 * starting the upload service.
 */
package com.elvarix.act.card;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.photoview.Info;
import com.elvarix.act.widget.photoview.PhotoView;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.interface_model.ExamineReport;
import com.elvarix.model.interface_model.ExamineReportContent;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 添加体检等拍照报告
 * 
 */
public class AddPicReportActivity extends AddActivity {
	/**
	 * 数据传递的关键字<br>
	 * 可以传递EventZion 或 null
	 * 
	 */
	public static final String Data_tag = "data_passing_in";
	/**
	 * Message codes that mySave sends to mHandler.
	 */
	private static final int SUCCESS = 1;
	private static final int FAILURE = 0;
	Dialog dialog;
	/**
	 * Parsed from the JSON extra, and null when the activity is opened without an event.
	 */
	private EventZion mEvent;
	/**
	 * Examination tag preset from the event type; it stays null when there is no event or the type
	 * is outside 60–65.
	 */
	private String mExamineTag;
	private OnItemClickListener onItemClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_add_pic_report);
		initTag();
		initWidgets();
		// The activity can be recreated while the camera app is open, so the capture mode and the
		// temp file path are restored here; otherwise they would be lost before the camera result
		// arrives.
		if (savedInstanceState != null) {
			picture_taken_type = savedInstanceState.getInt("picture_taken_type", 0);
			String tempPath = savedInstanceState.getString("temp_take_pic_file");
			if (tempPath != null) {
				tempTakePicFile = new File(tempPath);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("picture_taken_type", picture_taken_type);
		if (tempTakePicFile != null) {
			outState.putString("temp_take_pic_file", tempTakePicFile.getAbsolutePath());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Maps the event type to a tag that initWidgets then checks, for example type 62 gives
	 * "LiverFunction".
	 */
	private void initTag() {
		String s = getIntent().getStringExtra(Data_tag);
		if (s != null) {
			mEvent = new Gson().fromJson(s, EventZion.class);
			switch (mEvent.type) {
			case 60:
				mExamineTag = "BloodRoutine";// 血常规
				break;
			case 61:
				mExamineTag = "UrineRoutine";// 尿常规
				break;
			case 62:
				mExamineTag = "LiverFunction";// 肝功能
				break;
			case 63:
				mExamineTag = "Electrocardiogram";// 心电图
				break;
			case 64:
				mExamineTag = "Fundoscopy";// 眼底检查
				break;
			case 65:
				mExamineTag = "Foot";// 足部检查
				break;
			default:
				break;
			}
		} else {
			mEvent = null;
		}
	}

	PhotoView mPhotoView;
	View mParent;
	View mBg;
	Info mInfo;

	private void initWidgets() {
		// Fade durations for the dark background behind the full-screen viewer.
		in.setDuration(300);
		out.setDuration(300);
		mParent = findViewById(R.id.parent);
		mBg = findViewById(R.id.bg);
		mPhotoView = (PhotoView) findViewById(R.id.img);
		final OnClickListener picClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPhoto(v);
			}
		};
		// One long-press handler is shared by all four slots. It is installed on a slot only after
		// a photo has been requested for it.
		onLongClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				dialog = UiHelper.showSelectPhotoDialog(AddPicReportActivity.this, new String[] { "删除" },
						new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								PhotoView iv = (PhotoView) v;
								try {
									// The tag is the slot index set when the slots are built, so
									// it also indexes addPicDialogFiles. A delete error is ignored
									// so that the slot is still cleared.
									FileUtil.deleteFile(addPicDialogFiles[(Integer) v.getTag()]);
								} catch (Exception e) {
								}
								addPicDialogFiles[(Integer) v.getTag()] = null;
								iv.setImageResource(R.drawable.pic_add_report_default);
								iv.setOnLongClickListener(null);
								iv.setImageDrawable(null);
								// Puts the chooser back so the emptied slot can be filled again.
								iv.setOnClickListener(picClickListener);
								dialog.dismiss();
							}
						}, mExamPics[0]);
				return true;
			}
		};

		for (int i = 0; i < mExamPicRes.length; i++) {
			mExamPics[i] = (PhotoView) findViewById(mExamPicRes[i]);
			mExamPics[i].setScaleType(ScaleType.CENTER_CROP);
			mExamPics[i].setOnClickListener(picClickListener);
			mExamPics[i].setTag(i);
			mExamPics[i].disenable();
			mExamPicEnabled[i] = true;}

		// Makes the checkboxes act like a radio group. Checking one unchecks the others, while
		// unchecking the only checked box leaves none checked, and getExamItemTag then returns
		// null.
		OnCheckedChangeListener examListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					for (CheckBox cbExam : mExamItems) {
						if (!cbExam.equals(buttonView)) {
							cbExam.setChecked(false);
						}
					}
				}
			}
		};

		for (int i = 0; i < mExamItemRes.length; i++) {
			mExamItems[i] = (CheckBox) findViewById(mExamItemRes[i]);
			mExamItems[i].setOnCheckedChangeListener(examListener);
		}
		// When an event fixed the type, every box is disabled so the user cannot change it.
		if (mExamineTag != null) {
			for (int i = 0; i < mExamItems.length; i++) {
				if (mExamineTag.equalsIgnoreCase(mExamItemTags[i])) {
					mExamItems[i].setChecked(true);
				}
				mExamItems[i].setEnabled(false);
			}
		}
	}

	private File tempTakePicFile = null; // 临时拍摄照片文件
	private int picture_taken_type = 0; // 照片采集类型：camera 和 gallery

	/**
	 * In the chooser, position 0 takes a picture with the camera and position 1 picks from the
	 * gallery. The slot's view id is passed as the request code so onActivityResult can find the
	 * slot. The click listener is removed so a second tap opens no second chooser;
	 * onActivityResult puts it back if the user cancels.
	 */
	private void selectPhoto(final View v) {
		onItemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (position == 0) {
					picture_taken_type = 222;
					// The camera writes into this file. Its path is kept across recreation by
					// onSaveInstanceState.
					tempTakePicFile = FileUtil.generatePicFile();
					ImgUtil.takePicture(AddPicReportActivity.this, tempTakePicFile, v.getId());
					v.setOnClickListener(null);
					v.setOnLongClickListener(onLongClickListener);
				}

				else if (1 == position) {
					picture_taken_type = 333;
					ImgUtil.takeGallery(AddPicReportActivity.this, v.getId());
					v.setOnLongClickListener(onLongClickListener);
					v.setOnClickListener(null);
				}
				dialog.dismiss();
			}
		};
		dialog = UiHelper.showSelectPhotoDialog(AddPicReportActivity.this, getResources().getStringArray(
				R.array.people_photo_way), onItemClickListener, mExamPics[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On cancel, findViewById(requestCode) finds the slot because request codes are slot view
		// ids, and the slot gets its chooser back.
		if (Activity.RESULT_OK == resultCode) {
			if (doActivityResultFromTakePic(requestCode, data)) {
			}
		} else {
			((ImageView) findViewById(requestCode))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPhoto(v);
					}
				});
		}
	}

	/**
	 * The four slot ids. mExamPics, mExamPicEnabled and addPicDialogFiles are sized from this
	 * array and share its index.
	 */
	private int[] mExamPicRes = { 
		    R.id.view_add_pic_01,
			R.id.view_add_pic_02, 
			R.id.view_add_pic_03, 
			R.id.view_add_pic_04, };
	private PhotoView[] mExamPics = new PhotoView[mExamPicRes.length];
	private boolean[] mExamPicEnabled = new boolean[mExamPicRes.length];
	/**
	 * Tapping the thumbnail shows the overlay and animates mPhotoView out from the thumbnail's
	 * Info. Tapping the large view fades out and hides the overlay only after the return animation
	 * ends. mInfo is shared with onBackPressed.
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
					mPhotoView.animaTo(mInfo, new Runnable() {
						@Override
						public void run() {
							mParent.setVisibility(View.GONE);
						}
					});
			}
		});
	}
	AlphaAnimation in = new AlphaAnimation(0, 1);
	AlphaAnimation out = new AlphaAnimation(1, 0);
	private OnLongClickListener onLongClickListener;

	/**
	 * Finds the slot whose id matches the request code, then decodes from the temp file for camera
	 * mode or from the intent's URI otherwise.
	 */
	private boolean doActivityResultFromTakePic(int requestCode, Intent data) {

		for (int i = 0; i < mExamPicRes.length; i++) {
			if (mExamPicRes[i] == requestCode) {
				final PhotoView picView = mExamPics[i];
				Bitmap bmp = null;

				// 从摄像头获取图片 或者 从相册获取图片
				if (222 == picture_taken_type) {
					bmp = ImgUtil.decodeUriAsBitmap(AddPicReportActivity.this, Uri.fromFile(tempTakePicFile));
					// The raw capture is deleted once it is decoded; only the compressed copy
					// saved below is kept.
					tempTakePicFile.delete();
					tempTakePicFile = null;
				} else {
					bmp = ImgUtil.decodeUriAsBitmap(AddPicReportActivity.this, data.getData());
				}

				if (bmp != null) {
					// The bitmap is scaled three times: to the slot size for the thumbnail, to the
					// screen size for the viewer, and once more for the file on disk.
					Bitmap thumb = ImgUtil.scaleBitmap(bmp, picView.getWidth(), picView.getHeight());
					final BitmapDrawable bd = new BitmapDrawable(getResources(), thumb);
					int width = getWindowManager().getDefaultDisplay().getWidth();
					int height =  getWindowManager().getDefaultDisplay().getHeight();
					BitmapDrawable oriBitmap = new BitmapDrawable(getResources(),ImgUtil.scaleBitmap(bmp,width, height));
					bd.setGravity(Gravity.CENTER);
					picView.setImageDrawable(bd);

					Bitmap temp = ImgUtil.scaleBitmap(bmp, 960);

					// This third copy, not the original, is written to disk, so it is what
					// fillPicReportData later reads and uploads.
					File tempFile = FileUtil.saveLowQualtyImageFile(temp);
					currentSelectFile = tempFile;
					temp.recycle();
					// If saving fails, the slot still shows its thumbnail but has no file, so it
					// contributes nothing to the upload.
					if (currentSelectFile != null) {
						addPicDialogFiles[i] = currentSelectFile;
						currentSelectFile = null;
					} else {
						Lg.e("存储图片失败！");
					}
					setCanScale(picView, oriBitmap);
					bmp.recycle();
				}

			}
		}
		return false;
	}

	/**
	 * Returns the tag of the first checked box, or null, and also overwrites mExamineTag. It runs
	 * on the save thread.
	 */
	private String getExamItemTag() {
		mExamineTag = null;
		for (int i = 0; i < mExamItems.length; i++) {
			if (mExamItems[i].isChecked()) {
				mExamineTag = mExamItemTags[i];
				break;
			}
		}
		return mExamineTag;
	}

	private int[] mExamItemRes = { 
		     R.id.cb_exam_xuechanggui, 
			R.id.cb_exam_niaochanggui,
			R.id.cb_exam_gangongneng,
			R.id.cb_exam_yandi,
			R.id.cb_exam_shenjingxitong,
			R.id.cb_exam_gumidu,
			R.id.cb_exam_jingbuxueguan,
			R.id.cb_exam_xiongpian,
			R.id.cb_exam_niaoweiliang, 
			R.id.cb_exam_xindiantu,
			R.id.cb_exam_zubujiancha };
	/**
	 * Matches mExamItemRes by index; for example, index 3 pairs cb_exam_yandi with "Fundoscopy".
	 */
	private String[] mExamItemTags = { 
		    "BloodRoutine",
			"UrineRoutine", 
			"LiverFunction", 
			"Fundoscopy",
			"NervousSystemEMG", 
			"BMD", 
			"B-neckVessels",
			"Chest",
			"MAU", 
			"Electrocardiogram", 
			"Foot" };
	private CheckBox[] mExamItems = new CheckBox[mExamItemRes.length];

	/**
	 * The progress dialog is shown on the UI thread, and decoding and database work run on a new
	 * thread. The results come back through mHandler because views may only be touched on the main
	 * thread.
	 */
	@Override
	public void onSave(final long time) {
		dialog=UiHelper.showProgressDialog(this,
				"处理中", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				mySave(time);
			}
		}).start();
	}
	
	private void mySave(long time) {
		String examItemTag = getExamItemTag();
		Message msg;
		// With no exam selected, FAILURE makes the handler show a toast and re-enable editing.
		if (examItemTag == null || examItemTag.length() == 0) {
			msg = mHandler.obtainMessage(FAILURE);
			msg.sendToTarget();
		} else {
			ExamineReport picReport = new ExamineReport();
			picReport.type = 112;
			picReport.version = Config.getVersion();
			picReport.pid = DuidUtil.getPid();
			picReport.token = Config.getToken();
			picReport.content = new ExamineReportContent();
			picReport.content.uid = Config.getUid();
			picReport.content.tag = examItemTag;
			picReport.content.examine_time = Utils.formatTime("yyyy-MM-dd", time);
			// Reusing the event's duid gives the report and the event the same identifier; with no
			// event, a fresh id is made.
			picReport.content.unique_identifier = mEvent == null ? DuidUtil.getDuid() : mEvent.duid;
			if (mEvent != null) {
				mEvent.content.setDoneTimeLong(time);
				mEvent.content.isDone = true;
				try {
					// The event is inserted if it is not yet stored, otherwise updated, now marked
					// done at the save time. SQL errors are only logged and the save goes on.
					if (!Config.getDatabaseHelper(AddPicReportActivity.this).getEventZionDao()
							.idExists(mEvent.duid)) {
						AlarmUtil.saveEventToDB(mEvent, AddPicReportActivity.this);
					} else {
						AlarmUtil.updateEventToDB(mEvent, AddPicReportActivity.this);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			Log.d("examine", new Gson().toJson(picReport.content));
			// 上传体检报告

			if (!fillPicReportData(picReport) 
					|| picReport.content.images.size() <= 0) {
				// Fails when no slot holds a file, since fillPicReportData then returns false and
				// adds no images.
				msg = mHandler.obtainMessage(FAILURE);
				msg.sendToTarget();
			} else if (picReport.content.tag == null
					|| picReport.content.examine_time == null) {
				msg = mHandler.obtainMessage(FAILURE);
				msg.sendToTarget();
			} else {
				// The stored row keeps the report and its files, and the upload service started by
				// the handler picks it up later.
				CheckPicReport cpReport = DataExchangeUtil.convertByExamineReport(picReport, addPicDialogFiles);
				if (cpReport != null) {
					// 存入数据库并上传服务器
					DatabaseOpenHelperZion dphz = new DatabaseOpenHelperZion(AddPicReportActivity.this);
					try {
						dphz.getCheckPicReportDao().create(cpReport);
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						dphz.close();
					}
				}

				msg = mHandler.obtainMessage(SUCCESS);
				// The duid travels in msg.obj so the handler can write the upload record for it.
				msg.obj = cpReport.unique_identifier;// 传入duid
				msg.sendToTarget();
			}
		}
	}
	/**
	 * Runs on the main thread, and both branches close the progress dialog held in dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAILURE:
				dialog.cancel();
				UiHelper.toast(AddPicReportActivity.this, "请将信息补充完整后再试。");
				setModifyEnable(true);
				break;
			case SUCCESS:
				String upDuid = (String) msg.obj;
				// The upload record is keyed by the report duid and is written before the upload
				// service starts.
				DataUploadRecord up = new DataUploadRecord();
				up.duid = upDuid;
				up.uid = Config.getUid();
				up.type = 60;
				try {
					Config.getDatabaseHelper(AddPicReportActivity.this).getDataUploadRecordDao()
							.createOrUpdate(up);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				DataExchangeUtil.startUploadDataCenterService();
				// Result code 300 tells the caller that a report was saved.
				AddPicReportActivity.this.setResult(300);
				dialog.dismiss();
				finish();
				break;
			}
		}
	};
	private File[] addPicDialogFiles = new File[mExamPicRes.length];
	private File currentSelectFile = null;

	/**
	 * Decodes each saved file again and converts it to a string image. Empty slots are skipped, so
	 * images follow slot order with gaps removed, and the result is true when at least one slot
	 * had a file.
	 */
	private boolean fillPicReportData(ExamineReport picReport) {
		boolean flag = false;
		if (addPicDialogFiles == null) {
			Lg.e("no pic data...");
		} else {
			picReport.content.images = new ArrayList<PicReportImage>();
			for (File file : addPicDialogFiles) {
				if (file != null) {
					flag = true;
					Bitmap bmp = ImgUtil.decodeUriAsBitmap(AddPicReportActivity.this, Uri.fromFile(file));
					PicReportImage pImage = new PicReportImage();
					pImage.type = "jpg";
					pImage.image = ImgUtil.bitmapToString(bmp);
					picReport.content.images.add(pImage);
				}
			}
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open viewer with the same animation as tapping it, and leaves the
		// screen only when the viewer is hidden.
		if (mParent.getVisibility() == View.VISIBLE) {
			mBg.startAnimation(out);
			mPhotoView.animaTo(mInfo, new Runnable() {
				@Override
				public void run() {
					mParent.setVisibility(View.GONE);
				}
			});
		} else {
			super.onBackPressed();
		}
	};
	
}
