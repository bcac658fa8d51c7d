/*
 * Runs a tap-through guide overlay on top of a home view. show reveals the overlay and skip
 * button, paints the first of six guide images and starts a task that blurs a snapshot of
 * home_container into the background view. Each tap on the overlay advances one image. Tapping
 * past the last image, or tapping skip, calls finish, which hides the views, cancels pending blur
 * reruns, turns the drawing cache off and runs the optional finish action. All calls touch views,
 * so they belong on the UI thread.
 */
package com.elvarix.act.help;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.elvarix.R;
import com.elvarix.utils.Blur;

public class HomeGuideHelper {
	private View home_container = null;
	private View home_gaosi_bg = null;
	private View home_guide_layout = null;
	private View home_guide_view = null;
	private View home_guide_skip = null;

	//按顺序保存引导页面的图片ID
	private int[] guideResId = { R.drawable.guide_home_1, R.drawable.guide_home_1_1, R.drawable.guide_home_2,
			R.drawable.guide_home_3, R.drawable.guide_home_4, R.drawable.guide_home_5,
	};
	/**
	 * Index of the next image to paint. show resets it to 0 and each page advances it, so after
	 * six pages it equals the array length and the next tap finishes.
	 */
	private int guideIndex = 0;
	private Runnable mFinishAction = null;
	// Counts reruns of showGaosiTask: the run posted by show plus up to 3 more at 1 s intervals,
	// so later changes to home_container are blurred too. show resets it.
	private int runCount = 0;


	public HomeGuideHelper(View home_container, View home_gaosi_bg, View home_guide_layout, View home_guide_view, View home_guide_skip){
		this.home_container = home_container;
		this.home_gaosi_bg = home_gaosi_bg;
		this.home_guide_layout = home_guide_layout;
		this.home_guide_view = home_guide_view;
		this.home_guide_skip = home_guide_skip;
	}

	public void show(){
		home_guide_layout.setVisibility(View.VISIBLE);
		home_guide_skip.setVisibility(View.VISIBLE);
		home_gaosi_bg.setVisibility(View.VISIBLE);
		// Drops any blur run still pending from an earlier show, so two rerun chains never overlap
		// and the counter restarts from zero.
		home_guide_layout.removeCallbacks(showGaosiTask);
		runCount = 0;
		home_guide_layout.post(showGaosiTask);
		home_guide_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextGuidePage();
			}
		});
		home_guide_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Resetting here, before the first nextGuidePage, makes a repeated show start again at the
		// first image.
		guideIndex = 0;
		nextGuidePage();
	}

	private void nextGuidePage(){
		// Once the index passes the last image, this tap ends the guide instead of painting a
		// page.
		if (guideIndex < 0 || guideIndex >= guideResId.length){
			finish();
		}else {
			home_guide_view.setBackgroundResource(guideResId[guideIndex]);
			guideIndex++;
		}
	}
	/*/ 引导结束后执行的动作 */
	public void setFinishAction(Runnable onFinishAction){
		this.mFinishAction = onFinishAction;
	}
	private void finish(){
		home_gaosi_bg.setVisibility(View.GONE);
		home_guide_layout.setVisibility(View.GONE);
		home_guide_skip.setVisibility(View.GONE);
		home_guide_layout.removeCallbacks(showGaosiTask);
		// Turning the cache off releases the snapshot that the blur task built from
		// home_container.
		home_container.setDrawingCacheEnabled(false);
		if (mFinishAction != null){
			mFinishAction.run();
		}
	}
	




	//绘制高斯模糊背景
	private Runnable showGaosiTask = new Runnable() {

		@Override
		public void run() {
			/*/ 高斯模糊 */
			home_container.setDrawingCacheEnabled(true);
			home_container.buildDrawingCache();
			Bitmap bitmap = home_container.getDrawingCache();
			// getDrawingCache can return null, for example before the container is laid out. The
			// background is then left as it is, and a rerun is still scheduled below.
			if (bitmap != null){
				Bitmap blurBitmap = Blur.fastblur(home_container.getContext(), bitmap, 12);
				home_gaosi_bg.setBackground(new BitmapDrawable(blurBitmap));
			}

			// The rerun is posted on home_guide_layout, the same view that show and finish call
			// removeCallbacks on, so both can cancel it.
			if(runCount < 3) {
				runCount++;
				home_guide_layout.postDelayed(this, 1000);
			}
		}
	};

}
