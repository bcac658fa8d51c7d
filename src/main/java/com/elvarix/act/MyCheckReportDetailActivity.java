/*
 * Loads one saved check report, picked by the unique identifier passed in the intent, and shows
 * its name, date and up to eight pictures. If the report already has local picture paths they are
 * drawn at once. Otherwise each remote URL is downloaded to a new local file, a progress dialog is
 * shown, and the report's path string is filled in only when the success count reaches the URL
 * count. A picture that was drawn opens PicReviewActivity at its own slot when tapped.
 */
package com.elvarix.act;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.Lg;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class MyCheckReportDetailActivity extends BaseActivity {
	public final static String INTENT_EXTRA_REPORT_UNIQUE_ID = "unique_identifier";
	public final static String INTENT_EXTRA_REPORT = "check_pic_report";

	/**
	 * Slot order matters: the i-th '#'-separated path in thumbPicFiles is drawn into PIC_VIEWS[i],
	 * and that same i is the index sent to the review screen.
	 */
	private final int[] PIC_VIEWS = { R.id.view_report_pic_01, R.id.view_report_pic_02,
			R.id.view_report_pic_03, R.id.view_report_pic_04, R.id.view_report_pic_05,
			R.id.view_report_pic_06, R.id.view_report_pic_07, R.id.view_report_pic_08 };
	
	private ProgressDialog mLoginProgressDialog;
	/**
	 * totalPicNum, uri and picNum are shared with the download callbacks: uri collects the target
	 * paths as the downloads are started, and picNum counts the ones that finished without error.
	 */
	private int totalPicNum;
	private String unique_identifier;
	private String uri;

	private TextView check_report_name = null;
	private TextView check_report_date = null;
	private CheckPicReport mReport = null;
	private int picNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_my_check_report_detail);

		initHeader();
		// initWidgets must run before initData, because initData writes into the two TextViews
		// that initWidgets looks up.
		initWidgets();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The dialog is created lazily, so it may not exist; dismissing it here keeps an open
		// dialog from outliving its window.
		if (this.mLoginProgressDialog != null) {
			this.mLoginProgressDialog.dismiss();
		}
	}

	private void initHeader() {
		setHeaderTitle("检查报告");
		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {
		check_report_name = (TextView) findViewById(R.id.check_report_name);
		check_report_date = (TextView) findViewById(R.id.check_report_date);

		for (int picid : PIC_VIEWS) {
			findViewById(picid).setOnClickListener(nClickListener);
		}
	}

	/**
	 * Every failure path calls finish() and returns at once: a missing extra, an empty query
	 * result, a SQLException or a null first row.
	 */
	private void initData() {
		this.unique_identifier = getIntent().getStringExtra(INTENT_EXTRA_REPORT_UNIQUE_ID);
		if (this.unique_identifier == null) {
			finish();
			return;
		}

		try {
			List<CheckPicReport> reports = Config
					.getDatabaseHelper(this)
					.getCheckPicReportDao()
					.queryForEq("unique_identifier",
							this.unique_identifier);
			if (reports.size() > 0) {
				// Only the first row that matches the identifier is used.
				this.mReport = reports.get(0);
			} else {
				finish();
				return;
			}
		} catch (SQLException exp) {
			exp.printStackTrace();
			finish();
			return;
		}

		if (this.mReport == null) {
			finish();
			return;
		}

		this.check_report_name.setText(mReport.checkName);
		this.check_report_date.setText(mReport.checkDate);

		// Local paths take priority; the URL list is fetched only when no local paths are stored.
		if (this.mReport.thumbPicFiles != null) {
			this.showPic();
		} else if (this.mReport.picUrl != null) {
			this.showLoadingProgressingDialog(true);
			// Example: picUrl "a#b" gives totalPicNum 2 and, after the loop, uri "p1#p2#". split
			// drops the trailing empty piece, so showPic later sees exactly two paths.
			String[] urlStrs = mReport.picUrl.split("#");
			totalPicNum = urlStrs.length;
			uri = "";
			if((urlStrs != null) && (urlStrs.length > 0)) {
				for(String url : urlStrs) {
					File file = FileUtil.generatePicFile();
					// Paths are added in URL order before any download finishes, so slot order
					// follows URL order even when the downloads complete out of order.
					uri += file.toString() + "#";

					Ion.with(this).load(url)
							.write(file)
							.setCallback(new FutureCallback<File>() {
								@Override
								public void onCompleted(Exception e, File result) {
									if(e == null) {
										picNum++;
										
										// The pictures are drawn only after every download has
										// succeeded, and the new path string is set only on this
										// in-memory report object.
										if( picNum == totalPicNum) {
											MyCheckReportDetailActivity.this.mReport.thumbPicFiles = uri;
											MyCheckReportDetailActivity.this.showPic();
											MyCheckReportDetailActivity.this.showLoadingProgressingDialog(false);
											
										}
									} else {
										// Any single download error hides the dialog. picNum then
										// can no longer reach totalPicNum, so no pictures are
										// drawn.
										MyCheckReportDetailActivity.this.showLoadingProgressingDialog(false);
									}
								}
							});
				}
			} else {
				// Reached when split returns an empty array; for example, picUrl "#" yields length
				// 0.
				this.showLoadingProgressingDialog(false);
			}
			
				
		}
	}
	
	/**
	 * Creates the dialog on first use and re-shows the same instance after that. Hiding does
	 * nothing if the dialog was never created.
	 */
	public void showLoadingProgressingDialog(boolean show){
		if (show) {
			if (this.mLoginProgressDialog == null) {
				this.mLoginProgressDialog = UiHelper.showProgressDialog(this, "报告装载中", false);
			} else {
				this.mLoginProgressDialog.show();
			}
		} else {
			if (this.mLoginProgressDialog != null) {
				this.mLoginProgressDialog.cancel();
			}
		}
	}
	
	private void showPic(){
		String[] uriStrs = mReport.thumbPicFiles.split("#");
		if ((uriStrs != null) && (uriStrs.length > 0)) {
			// The loop stops at whichever is shorter. With ten paths, only the first eight slots
			// are filled, and paths whose file is missing leave their slot untouched.
			for (int i = 0; (i < uriStrs.length) && (i < PIC_VIEWS.length); i++) {
				Lg.d("MyCheckReportDatailActivity/initData/" + uriStrs[i]);
				File file = new File(uriStrs[i]);
				if (file.exists()) {
					View view = findViewById(PIC_VIEWS[i]);
					int width = view.getWidth();
					int height = view.getHeight();

					Lg.d("MyCheckReportDetail/view/" + view.getWidth() + "/"
							+ view.getHeight());
					// A view that has not been laid out yet reports 0 by 0, so a fixed 150 by 150
					// target is used instead.
					if ((width == 0) || (height == 0)) {
						width = 150;
						height = 150;
					}

					try {
						Bitmap bmp = ImgUtil.decodeFileAsBitmap(this, file);
						Bitmap bmp_scaled = ImgUtil.scaleBitmap(bmp, width, height);
						BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bmp_scaled);
						bgDrawable.setGravity(Gravity.CENTER);
						ImgUtil.setBackground(view, bgDrawable);

						bmp.recycle();

						// Copied into a final local so the listener opens this slot. It replaces
						// the shared listener set in initWidgets, but only on slots that were
						// drawn.
						final int position = i;
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								gotoPicReviewActivity(position);
							}
						});

					} catch (Exception exp) {
						UiHelper.toast(this, "图片下载问题");
					}
				}

			}
		}
	}

	/**
	 * Linear search over the eight slot ids. Example: R.id.view_report_pic_03 gives 2, and an
	 * unknown id gives -1.
	 */
	private int findPicIndexById(int id) {
		int index = -1;
		for (int i = 0; i < PIC_VIEWS.length; i++) {
			if (PIC_VIEWS[i] == id) {
				index = i;
				break;
			}
		}

		return index;
	}

	private void doClickPic(int index) {
	}

	private void gotoPicReviewActivity(int index) {
		Intent intent = new Intent(this, PicReviewActivity.class);
		// The whole '#'-joined path string is passed, not a single file, so the review screen
		// receives every picture along with the index to start at.
		intent.putExtra("pic_files", this.mReport.thumbPicFiles);
		intent.putExtra("pic_index", index);

		startActivity(intent);
	}

	/**
	 * Attached to every slot in initWidgets. It maps the clicked view's id back to its slot index.
	 */
	private View.OnClickListener nClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			int index = MyCheckReportDetailActivity.this.findPicIndexById(arg0.getId());
			if ((index >= 0) && (index < PIC_VIEWS.length)) {
				MyCheckReportDetailActivity.this.doClickPic(index);
			}
		}
	};
}
