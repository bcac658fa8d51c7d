/*
 * Exercises three custom widgets inside a bare Activity, checking the positions, the reported pick
 * and the measured sizes that the screens depend on.
 */
package com.elvarix.act.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

/** Rules the screens rest on: the card pager pages vertically, the spinner reports a pick, the list shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {
    /**
     * A new activity is made before each test, giving the widgets a context and a window.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void directionalViewPagerKeepsNeighbourPagesStackedVertically() {
        DirectionalViewPager pager = new DirectionalViewPager(activity, null);
        pager.setOrientation(DirectionalViewPager.VERTICAL);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText("page " + position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // A position past the end is clamped to the last page, index 2.
        pager.setCurrentItem(5);
        assertEquals(2, pager.getCurrentItem());
        // Only the current page and its neighbour, pages 1 and 2, are instantiated.
        assertEquals(2, pager.getChildCount());

        pager.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 100, 200);
        // Paging vertically scrolls on y by item times height: 2 * 200 = 400.
        assertEquals(400, pager.getScrollY());
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView page = (TextView) pager.getChildAt(i);
            // Character 5 is the digit after "page ", which only works for single-digit positions.
            int position = page.getText().charAt(5) - '0';
            // Each page is placed one page height below the previous one and is never shifted
            // sideways.
            assertEquals(position * 200, page.getTop());
            assertEquals(0, page.getLeft());
        }

        pager.setCurrentItem(0);
        // Returning to page 0 resets the scroll and keeps pages 0 and 1.
        assertEquals(0, pager.getScrollY());
        assertEquals(2, pager.getChildCount());
    }

    @Test
    public void customSpinnerShowsAndReportsThePickedRow() {
        CustomSpinner spinner = new CustomSpinner(activity, null);
        activity.setContentView(spinner);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[]{"1岁", "2岁", "3岁"}));
        final int[] picked = {-1};
        spinner.setOnItemSelectedListener(new CustomSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                picked[0] = position;
            }
        });

        // Clicking opens the list as a PopupWindow, which the application shadow reports as the
        // latest one.
        spinner.performClick();
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // The arguments pass no row view, then position 2 and id 2.
        list.performItemClick(null, 2, 2);
        assertEquals(2, picked[0]);
        assertEquals("3岁", spinner.getText().toString());
        // Picking a row also closes the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void noScrollListviewMeasuresAllItsRows() {
        BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return 20;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new AdapterView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return row;
            }
        };
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // With an unbounded height, a plain ListView measures only as tall as its first row, which
        // the last assertion shows.
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        NoScrollListview all = new NoScrollListview(activity, null);
        // Dividers are set to zero height so that the expected height is exactly the number of
        // rows times 40.
        all.setDividerHeight(0);
        all.setAdapter(rows);
        all.measure(width, unbounded);
        // NoScrollListview measures every row: 20 * 40 = 800.
        assertEquals(20 * 40, all.getMeasuredHeight());

        ListView plain = new ListView(activity);
        plain.setDividerHeight(0);
        plain.setAdapter(rows);
        plain.measure(width, unbounded);
        assertEquals(40, plain.getMeasuredHeight());
    }
}
