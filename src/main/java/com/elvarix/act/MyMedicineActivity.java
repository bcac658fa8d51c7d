/*
 * Lists medicines grouped into sections by their isCustom code, and opens an editor or a detail
 * screen when an entry is tapped. Each onResume starts a background thread that queries every
 * medicine sorted by isCustom, then name. It drops custom entries (isCustom 0) owned by other
 * users and posts the remaining list, together with the count of the user's own custom entries, to
 * handler. The handler swaps these into medicines and customMedCount and refreshes mAdapter. The
 * SectionIndexer methods locate the first row of each section, and getView uses them to decide
 * where section headers appear.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.model.db.Medicine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MyMedicineActivity extends BaseActivity implements SectionIndexer {
    /**
     * 从数据库取药品的callback tag
     */
    private static final int PULL_MEDICIINES_FROM_DB_TAG = 0;

    private ListView mListView = null;

    /**
     * Number of the current user's custom medicines; when it is 0, getView shows an extra view
     * under the isCustom 1 header.
     */
    private int customMedCount = 0;

    List<Medicine> medicines = new ArrayList<>();

    /**
     * The Handler is built while the activity is constructed on the main thread, so handleMessage
     * runs there. medicines is therefore changed only on the thread that the adapter reads from.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == PULL_MEDICIINES_FROM_DB_TAG){
                @SuppressWarnings("unchecked")
                List<Medicine> loaded = (List<Medicine>) msg.obj;
                medicines.clear();
                medicines.addAll(loaded);
                customMedCount = msg.arg1;
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_my_medicine);
        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so changes made in AddMedicineActivity appear
        // after returning.
        initData();
    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Medicine> loaded = new ArrayList<>();
                    QueryBuilder<Medicine, Integer> qb = Config.getDatabaseHelper(MyMedicineActivity.this)
                            .getMedicineDao().queryBuilder();
                    // Sorting by isCustom first keeps each section in one contiguous run, which
                    // getPositionForSection's first-match scan depends on.
                    qb.orderBy("isCustom",true).orderBy("name",true);
                    List<Medicine> list = qb.query();
                    loaded.addAll(list);
                    int count = 0;
                    // drop custom medicines that belong to other users
                    for (int i = 0; i < loaded.size(); i++) {
                        Medicine medicine = loaded.get(i);
                        if (medicine.isCustom == 0) {
                            // Only custom entries are filtered by owner; entries with any other
                            // isCustom value are kept for everyone.
                            if (!Config.getUid().equals(medicine.userUid)) {
                                loaded.remove(i);
                                // Removing shifts the next element into index i. For example,
                                // removing at i=2 and decrementing to 1 lets the loop's i++
                                // revisit index 2.
                                i--;
                            } else {
                                count++;
                                Log.i("MyMedicineActivity", "medicine:medicine" + medicine);
                            }
                        }
                    }
                    // arg1 carries the count of the user's own custom entries and the list travels
                    // as obj; arg2 is unused.
                    handler.obtainMessage(PULL_MEDICIINES_FROM_DB_TAG, count, 0, loaded).sendToTarget();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initHeader() {
        this.setHeaderTitle("我的药箱");
        this.showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMedicineActivity.this.finish();
            }
        });
    }

    private void initWidgets() {
        mListView = (ListView) findViewById(R.id.my_medicine_listview);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public Object[] getSections() {
        // No section labels are supplied; the other two indexer methods are used directly by
        // getView.
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the first index whose isCustom equals sectionIndex, or -1 if there is none. For
        // example, codes [0,1,1,2] give 1 for section 1.
        int length = mAdapter.getCount();
        for (int i = 0; i < length; i++) {
            Medicine medicine = medicines.get(i);
            if (medicine.isCustom == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section index is simply the row's isCustom code.
        return medicines.get(position).isCustom;
    }

    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return medicines.size();
        }

        @Override
        public Object getItem(int position) {
            return medicines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Medicine med = medicines.get(position);
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_medicine_act, null);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // All optional views are hidden first, because a recycled row keeps the visibility it
            // had for its previous position.
            viewHolder.mTypeView.setVisibility(View.GONE);
            viewHolder.mAddView.setVisibility(View.GONE);
            viewHolder.mCustomTypeView.setVisibility(View.GONE);
            viewHolder.mFooterView.setVisibility(View.GONE);
            // first item of a section shows the section header
            if ((position == getPositionForSection(getSectionForPosition(position)))) {
                viewHolder.mTypeView.setVisibility(View.VISIBLE);
                if (med.isCustom == 0) {
                    viewHolder.mTypeView.setText("自定义药品");
                } else if(med.isCustom == 1){
                    viewHolder.mTypeView.setText("常见降糖药");
                    viewHolder.mAddView.setVisibility(View.VISIBLE);
                } else if(med.isCustom == 2){
                    viewHolder.mTypeView.setText("常见胰岛素");
                } else if(med.isCustom == 3){
                    viewHolder.mTypeView.setText("常见降压药");
                } else if(med.isCustom == 4){
                    viewHolder.mTypeView.setText("常见降血脂药");
                }
                if(customMedCount == 0 && med.isCustom == 1){
                    viewHolder.mCustomTypeView.setVisibility(View.VISIBLE);
                }

            }
            // The footer view appears only on the last row.
            if (position == medicines.size() - 1) {
                viewHolder.mFooterView.setVisibility(View.VISIBLE);
            }

            viewHolder.mNameView.setText(med.name);
            // The listener is attached on every row, but mAddView is visible only on the isCustom
            // 1 header row.
            viewHolder.mAddView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyMedicineActivity.this, AddMedicineActivity.class);
                    startActivity(intent);
                }
            });
            viewHolder.mNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Custom entries open the editor and all others open the detail screen; both
                    // receive the medicine's duid.
                    if(med.isCustom == 0){
                        intent.setClass(MyMedicineActivity.this, AddMedicineActivity.class);
                    } else {
                        intent.setClass(MyMedicineActivity.this, MedicineDetailActivity.class);
                    }
                    intent.putExtra("duid", med.duid);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    };

    /**
     * Caches the view lookups once per inflated row, stored in the row's tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView mTypeView;
        TextView mNameView;
        TextView mCustomTypeView;
        View mAddView;
        View mFooterView;

        ViewHolder(View view) {
            mTypeView = (TextView) view.findViewById(R.id.text_type_item_medicine);
            mNameView = (TextView) view.findViewById(R.id.text_name_item_medicine);
            mCustomTypeView = (TextView) view.findViewById(R.id.text_type_custom_item_medicine);
            mAddView = view.findViewById(R.id.custom_medicine_add_more_act);
            mFooterView = view.findViewById(R.id.view_footer_item_medicine_act);
        }
    }
}
