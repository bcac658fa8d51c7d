/*
 * Shows the home add-record grid. A GridView of nine entries takes its labels and icons from the
 * parallel arrays items and iconIds through an anonymous BaseAdapter, and its click listener maps
 * each grid position to a launcher method. Each launcher starts an entry screen through the
 * hosting activity's startActivityForResult with REQ_CODE_ADD, so the result arrives in the
 * activity's onActivityResult, not in this fragment. onCreateView must run first, since it
 * inflates mView, which both initHeader and initWidgets look up their views in.
 */
package com.elvarix.act.frag;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.MealActivity;
import com.elvarix.act.MedicineActivity;
import com.elvarix.act.XueTangActivity;
import com.elvarix.act.XueYaActivity;
import com.elvarix.act.card.AddHbA1cActivity;
import com.elvarix.act.card.AddLabReportActivity;
import com.elvarix.act.card.AddPicReportActivity;
import com.elvarix.act.card.AddWHBMIActivity;
import com.elvarix.act.card.SportActivity;
import com.elvarix.helper.RemindHelper;
import com.elvarix.model.db.EventZion;
import com.elvarix.utils.Lg;

public class HomeAddFrag extends Fragment {
    /**
     * Request code sent with every launch from this grid, so the receiving side can tell these
     * results apart in onActivityResult.
     */
    public final static int REQ_CODE_ADD = 100;
    /**
     * Derived from the request code: 100 + 200 gives 300, a value distinct from REQ_CODE_ADD
     * itself.
     */
    public final static int RESULT_CODE_ADD_FINISH = REQ_CODE_ADD + 200;

    Dialog addXueDialog;
    private String[] contexts;
    private String[] feels;
    private String upHbalc_pid;
    private EventZion workingEvent;
    Dialog xuetangDialog;
    Dialog xueyaDialog;

    private View mView = null;
    private GridView mGridView = null;

    private Dialog progressDialog = null;

    private Dialog mAddHeightWeightDialog = null;

    private String upHeightWeight_pid = null;

    /**
     * Grid titles, read by index together with iconIds, so both arrays must keep the same length
     * and order; the click switch in initWidgets hard-codes these positions, e.g. index 3 and
     * index 4 both open the medicine screen with different type codes.
     */
    private String[] items = new String[]{
            "血糖",
            "血压",
            "糖化血红蛋白",
            "服药",
            "胰岛素",
            "检查报告",
            "饮食",
            "运动",
            "身高体重",
    };

    private String[] items_all = new String[]{
            "血糖",
            "血压",
            "糖化血红蛋白",
            "服药",
            "胰岛素",
            "检查报告",
            "饮食",
            "运动",
            "身高体重",
    };

    private int[] iconIds = new int[]{
            R.drawable.add_xuetang,
            R.drawable.add_xueya,
            R.drawable.add_xuehongdanbai,
            R.drawable.add_medicine,
            R.drawable.add_insulin,
            R.drawable.add_examine,
            R.drawable.add_food,
            R.drawable.add_sport,
            R.drawable.add_bmi,
    };

    private int[] iconIds_all = new int[]{
            R.drawable.add_xuetang,
            R.drawable.add_xueya,
            R.drawable.add_xuehongdanbai,
            R.drawable.add_medicine,
            R.drawable.add_insulin,
            R.drawable.add_examine,
            R.drawable.add_food,
            R.drawable.add_sport,
            R.drawable.add_bmi,
    };

    /**
     * The count comes from items alone, so iconIds must be at least as long or getView throws
     * ArrayIndexOutOfBoundsException.
     */
    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view on each call and does not reuse convertView, so no per-row state
            // carries over between positions.
            View view = View.inflate(getActivity(), R.layout.item_grid_home_add, null);
            View item_icon = view.findViewById(R.id.item_icon);
            item_icon.setBackgroundResource(iconIds[position]);
            TextView item_title = (TextView) view.findViewById(R.id.item_title);
            item_title.setText(items[position]);
            return view;
        }

    };

    /**
     * 创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.frag_home_add_grid, null);

        RemindHelper.initRange(getActivity());

        initHeader();
        initWidgets();
        Lg.d("HomeAddFrag/onCreateView...");
        return mView;
    }

    private void initHeader() {
        TextView mHeaderTitle = (TextView) mView.findViewById(R.id.header_title);
        mHeaderTitle.setText("医随访");
    }

    private void initWidgets() {
        // Loads the time-context and feeling string arrays into fields; getResources() needs the
        // fragment to be attached, which holds during onCreateView.
        contexts = getResources().getStringArray(R.array.time_contexts);
        feels = getResources().getStringArray(R.array.people_feel);
        mGridView = (GridView) mView.findViewById(R.id.add_grid_view);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the items array, so each case must match the label shown
                // there; cases 3 and 4 share addMedicine and differ only in the type code 31 or
                // 32.
                switch (position) {
                    case 0:
                        addXuetang();
                        break;

                    case 1:
                        addXueya();
                        break;

                    case 2:
                        addHbA1c();
                        break;

                    case 3:
                        addMedicine(31);
                        break;

                    case 4:
                        addMedicine(32);
                        break;

                    case 5:
                        addLabCheckReport();
                        break;

                    case 6:
                        addFood();
                        break;

                    case 7:
                        addSport();
                        break;

                    case 8:
                        addHeightWeight();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void addPicCheckReport(){
        Intent intent = new Intent(getActivity(), AddPicReportActivity.class);
        // Started through the activity rather than the fragment, so the result goes to the
        // activity's onActivityResult with request code 100.
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }

    private void addLabCheckReport(){
        Intent intent = new Intent(getActivity(), AddLabReportActivity.class);
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }

    /**
     * 添加血糖
     */
    private void addXuetang() {
        Intent intent = new Intent(getActivity(), XueTangActivity.class);
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }

    /**
     * 添加血压
     */
    private void addXueya() {
        Intent intent = new Intent(getActivity(), XueYaActivity.class);
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }

    /**
     * 添加糖化血红蛋白
     */
    private void addHbA1c() {
        Intent intent = new Intent(getActivity(), AddHbA1cActivity.class);
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }

    /**
     * 添加检查报告
     */
    private void addExamineReport() {
        // Delegates to the picture-based report screen, whereas grid position 5 opens the
        // lab-report screen through addLabCheckReport.
        addPicCheckReport();
    }

    /**
     * 添加身高体重
     */
    private void addHeightWeight() {
        Intent intent = new Intent(getActivity(), AddWHBMIActivity.class);
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }


    /**
     * 添加饮食
     */
    private void addFood() {
        Intent intent = new Intent(getActivity(), MealActivity.class);
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }

    /**
     * 添加运动
     */
    private void addSport() {
        Intent intent = new Intent(getActivity(), SportActivity.class);
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }

    /**
     * 添加服药或胰岛素
     *
     * @param type : 31 服药 ; 32 注射胰岛素
     */
    private void addMedicine(int type) {
        Intent intent = new Intent(getActivity(), MedicineActivity.class);
        // MedicineActivity must read the type under this exact key as spelled here; the value 31
        // or 32 from the click switch selects medicine or insulin.
        intent.putExtra("Medicne_type_tag", type);
        getActivity().startActivityForResult(intent, REQ_CODE_ADD);
    }
}
