/*
 * Shows a set of image files as swipeable pages, with a header naming the current file and its
 * position. The launching intent passes all paths as one string joined by "#", plus a start index.
 * initData keeps only the paths that exist on disk and then moves the pager to the clamped index.
 * The adapter builds one zoomable image view per page, decodes the file into it and keeps it in
 * mData under its path. That path is also the key object the pager uses to match pages to views.
 * Page changes refresh the header through updateHeader.
 */
package com.elvarix.act;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.widget.ZoomImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片预览器
 */
public class PicReviewActivity extends Activity {
    /**
     * Extra holding all image paths in one string separated by "#", for example "/a.jpg#/b.jpg".
     */
    public static final String INTENT_EXTRA_FILES = "pic_files";
    /**
     * Extra holding the zero-based page to show first; a value past the end is clamped to the last
     * page.
     */
    public static final String INTENT_EXTRA_INDEX = "pic_index";

    /**
     * 图片浏览器
     */
    private ViewPager view_pager = null;
    /**
     * 文件名称
     */
    private TextView review_file = null;
    /**
     * 页码
     */
    private TextView review_count = null;

    /**
     * 所有图片列表
     */
    private List<String> mFiles = new ArrayList<String>();
    /**
     * 图片Item结合
     */
    private Map<String, View> mData = new HashMap<String, View>();

    /**
     * 页面控制器
     */
    private PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return (mFiles == null ? 0 : mFiles.size());
        }

        /*为各项Item打标签*/
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The key object is the file path returned by instantiateItem, so a page matches a
            // view only while that path is still in mData.
            View temp = mData.get(o);
            if (temp == null) {
                return false;
            } else {
                return temp.equals(view);
            }
        }

        /*Remove一个Item*/
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Finds the view by the page's path, removes it from the container and drops it from
            // mData, so a later instantiateItem for the same path builds a fresh view.
            String file = mFiles.get(position);
            View view = mData.get(file);
            if (view != null) {
                container.removeView(view);
                mData.remove(file);
            }
        }

        /*Add一个Item*/
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String file = mFiles.get(position);
            ZoomImageView view = new ZoomImageView(PicReviewActivity.this, null);
            // Decodes the whole file at full size each time the page is created; decodeFile yields
            // null for a file it cannot decode.
            Bitmap temp = BitmapFactory.decodeFile(file);
            view.setImageBitmap(temp);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lp);
            container.addView(view);
            mData.put(file, view);

            // Returns the path rather than the view, because isViewFromObject and destroyItem both
            // look pages up by this key.
            return file;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pic_review);

        // The widgets must exist before initData runs, since it fills the header and moves the
        // pager.
        initWidgets();
        initData();
    }

    /**
     * 初始化所有控件
     */
    private void initWidgets() {
        //左上角的图标按钮
        View review_back = findViewById(R.id.review_back);
        review_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PicReviewActivity.this.finish();
            }
        });

        //图片名称
        review_file = (TextView) findViewById(R.id.review_file);
        //图片页码
        review_count = (TextView) findViewById(R.id.review_count);

        //图片浏览器
        view_pager = (ViewPager) findViewById(R.id.view_pager);
        view_pager.setAdapter(mAdapter);
        view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateHeader(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 更新页面标题
     *
     * @param position
     */
    private void updateHeader(int position) {
        String file = mFiles.get(position);
        review_file.setText(new File(file).getName());
        // position + 1 is added as ints before the strings are joined, so page index 2 of 5 shows
        // "3\5".
        review_count.setText(position + 1 + "\\" + mFiles.size());
    }


    private void initData() {
        String file_paths = getIntent().getStringExtra(INTENT_EXTRA_FILES);
        if (file_paths == null || file_paths.length() == 0) {
            // With no paths passed, the screen closes at once.
            finish();
            return;
        }

        String[] paths = file_paths.split("#");
        if (paths != null && paths.length > 0) {
            mFiles.clear();
            for (String path : paths) {
                // Only existing files are kept; for example, "/a.jpg#/gone.jpg#/c.jpg" with the
                // middle file missing leaves two pages.
                if (new File(path).exists()) {
                    mFiles.add(path);
                }
            }

            //初始位置
            int index = getIntent().getIntExtra(INTENT_EXTRA_INDEX, 0);
            // For example, index 7 with 3 files becomes 2. With no files left the index becomes
            // -1, and the next check then skips all setup.
            if (index >= mFiles.size()) {
                index = mFiles.size() - 1;
            }
            if (index >= 0 && index < mFiles.size()) {
                // The adapter was attached in initWidgets while mFiles was still empty, so it must
                // be told that the count changed.
                mAdapter.notifyDataSetChanged();
                // The header is set directly because setCurrentItem reports no page selection when
                // the index equals the current page, as with index 0.
                updateHeader(index);
                view_pager.setCurrentItem(index);
            }
        }
    }
}
