/*
 * Hosts four chart pages in a ViewPager, with a radio group that picks how many days of data to
 * show. Each time the checked button changes, the new day count is pushed through callBackA to
 * every page fragment created so far. The adapter builds the fragments lazily, and instantiateItem
 * re-caches them, so the four fields point at the live pages even after a restore. The starting
 * page and span index come from the launching Intent, and the span index is returned as a
 * RESULT_OK extra when the screen closes. Each page calls initChart once its HTML has loaded, so
 * the span in force is applied to it.
 */
package com.elvarix.act.chart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.chart.fragment.TanghuaFragment;
import com.elvarix.act.chart.fragment.TizhongFragment;
import com.elvarix.act.chart.fragment.XuetangFragment;
import com.elvarix.act.chart.fragment.XueyaFragment;

public class ChartActivity extends FragmentActivity {
    private ViewPager viewPager;
    private MyViewAdapter adapter;
    private FragmentManager fm;
    /**
     * Index of the visible page. It starts from the Intent's "position" extra and is overwritten
     * with 0 to 3 by each fragment's onResume.
     */
    public int position = 0;
    public int days = 7;//默认是7天的数据
    /**
     * Index into daysRadioButtonIds. The default 1 selects d7day, which matches days = 7, and this
     * value is handed back to the caller on exit.
     */
    public int days_index = 1;

    private TanghuaFragment thFragment;
    private XuetangFragment xtFragment;
    private XueyaFragment xyFragment;
    private TizhongFragment tzFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);

        setContentView(R.layout.act_chart);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        fm = getSupportFragmentManager();
        adapter = new MyViewAdapter(fm);
        viewPager.setAdapter(adapter);
        position = this.getIntent().getIntExtra("position", 0);
        // This extra must be 0 to 5, because it indexes daysRadioButtonIds a few lines below.
        days_index = this.getIntent().getIntExtra(days_index_tag, 1);
        viewPager.setCurrentItem(position);
        // A limit of 3 with four pages keeps every fragment alive while swiping, so each one stays
        // reachable for callBackA.
        viewPager.setOffscreenPageLimit(3);
        rg = (RadioGroup) findViewById(R.id.radioGroup);
        // The button is checked before the listener is attached, so this first check fires
        // nothing; days stays 7 until initChart runs.
        RadioButton rb = (RadioButton) findViewById(daysRadioButtonIds[days_index]);
        rb.setChecked(true);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked id back to its index. If no id matches, days_index keeps its
                // old value.
                int id = group.getCheckedRadioButtonId();
                for (int i = 0; i < daysRadioButtonIds.length; i++) {
                    if (id == daysRadioButtonIds[i]) {
                        days_index = i;
                        break;
                    }
                }
                RadioButton rb = (RadioButton) ChartActivity.this.findViewById(id);
                // days is parsed from the button's tag text, so every button listed in
                // daysRadioButtonIds needs a numeric tag.
                days = Integer.parseInt(rb.getTag().toString());
                Log.d("dev", "mActivity.days" + days + "        position:" + position);
                // Only fragments the adapter has already created are notified. A page built later
                // reads days in its own onResume instead.
                if (xtFragment != null)
                    xtFragment.callBackA(days);
                if (xyFragment != null)
                    xyFragment.callBackA(days);
                if (thFragment != null)
                    thFragment.callBackA(days);
                if (tzFragment != null)
                    tzFragment.callBackA(days);

            }
        });
    }

    /***
     * initChart
     */
    public void initChart() {
        // Reapplies the span for the current days_index to all cached pages, not only the caller.
        // BaseChartFragment calls this after each page load, so every load refetches every created
        // page.
        RadioButton rb = (RadioButton) ChartActivity.this.findViewById(daysRadioButtonIds[days_index]);
        days = Integer.parseInt(rb.getTag().toString());
        Log.d("dev", "mActivity.days" + days + "        position:" + position);
        if (xtFragment != null)
            xtFragment.callBackA(days);
        if (xyFragment != null)
            xyFragment.callBackA(days);
        if (thFragment != null)
            thFragment.callBackA(days);
        if (tzFragment != null)
            tzFragment.callBackA(days);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setRadioButton() {

    }

    /**
     * Maps page index 0 to 3 onto the blood sugar, blood pressure, Tanghua and Tizhong fragments.
     */
    public class MyViewAdapter extends FragmentPagerAdapter {
        public MyViewAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Log.d("dev", "qqqqqqqqqqq" + position);
            // getItem runs only when the FragmentManager holds no fragment for the page. It reuses
            // an instance already cached in the field.
            switch (index) {
                case 0:
                    if (xtFragment == null) {
                        xtFragment = new XuetangFragment();
                    }
                    return xtFragment;
                case 1:
                    if (xyFragment == null) {
                        xyFragment = new XueyaFragment();
                    }
                    return xyFragment;
                case 2:
                    if (thFragment == null) {
                        thFragment = new TanghuaFragment();
                    }
                    return thFragment;
                case 3:
                    if (tzFragment == null) {
                        tzFragment = new TizhongFragment();
                    }
                    return tzFragment;
                default:
            }
            // An index outside 0 to 3 falls back to xtFragment, which may still be null here.
            return xtFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            // Restored pages skip getItem, so cache whatever fragment the pager hands back.
            Object item = super.instantiateItem(container, index);
            // The casts follow the same index order as getItem. A page whose type differs from its
            // index would throw ClassCastException.
            switch (index) {
                case 0:
                    xtFragment = (XuetangFragment) item;
                    break;
                case 1:
                    xyFragment = (XueyaFragment) item;
                    break;
                case 2:
                    thFragment = (TanghuaFragment) item;
                    break;
                case 3:
                    tzFragment = (TizhongFragment) item;
                    break;
                default:
            }
            return item;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged treat every page as changed and rebuild it.
            return POSITION_NONE;
        }
    }

    protected RadioGroup rg;
    public static final String days_index_tag = "days_index";
    /**
     * The order of these ids defines the days_index values 0 to 5. Callers store that index, so
     * reordering the list changes what a saved value selects.
     */
    protected int[] daysRadioButtonIds = {
            R.id.d1day,
            R.id.d7day,
            R.id.d14day,
            R.id.d30day,
            R.id.d90day,
            R.id.d365day
    };
    /**
     * These page indices match the order of the adapter's switch.
     */
    public static int TZPOSITION = 3;
    public static int THPOSITION = 2;
    public static int XTPOSITION = 0;
    public static int XYPOSITION = 1;

    /***
     * back
     *
     * @param view
     */
    public void back(View view) {
        // Gives the same result as onBackPressed: the current days_index with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra(days_index_tag, days_index);
        ChartActivity.this.setResult(Activity.RESULT_OK, intent);
        ChartActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        // finish is called directly instead of super.onBackPressed, so the caller always gets
        // RESULT_OK with days_index and can reopen with the same span.
        Intent intent = new Intent();
        intent.putExtra(days_index_tag, days_index);
        ChartActivity.this.setResult(Activity.RESULT_OK, intent);
        ChartActivity.this.finish();
    }
}
