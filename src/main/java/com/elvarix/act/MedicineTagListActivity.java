/*
 * Shows a two-level medicine picker: a server-fetched list of medicine tags, then the medicines
 * returned for a tapped tag or a typed search. Each request goes through DataExchangeUtil with
 * this activity as the callback, and its id is stored in mGetTagPid or mQueryPid. OnReceivedData
 * compares the reply's id with those fields to decide whether mMedList is refilled with tags or
 * with medicines. One adapter draws either kind from that mixed list, and a footer row opens
 * AddMedicineActivity. Depending on the launch extras, tapping a medicine either opens its detail
 * screen or returns it to the caller as JSON through setResult.
 */
package com.elvarix.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.utils.Log;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.model.db.Medicine;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MedicineTagListActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {

    public final static int CHOOSE_MEDICINE = 123;
    /**
     * Request code passed to startActivityForResult in addNewMed and matched again in
     * onActivityResult.
     */
    public final static int ADD_MEDICINE = 124;

    /**
     * Extra key for a Medicine serialized to JSON with Gson, used both for the result this screen
     * returns and for the one it reads back from AddMedicineActivity.
     */
    public final static String MEDICINE_CHOOSEN = "MEDICINE_CHOOSEN";
    /**
     * Launch extra read in initData and defaulting to true; in that mode every tag is listed and a
     * medicine tap opens MedicineDetailActivity.
     */
    public final static String IS_VIEW_MEDICINE = "IS_VIEW_MEDICINE";
    /**
     * Launch extra read only when IS_VIEW_MEDICINE is false; when true the tag list keeps only the
     * insulin tag, otherwise that tag is removed.
     */
    public final static String IS_CHOOSE_INSULIN = "IS_CHOOSE_INSULIN";

    private boolean mIsViewMedicine = true;
    private boolean mIsChoooseInsulin = false;
    private TextView mFoodsNumView;
    private EditText mMedicineNameView;

    /**
     * Id of the latest medicine query; onBackPressed sets it to null so that a reply arriving
     * after Back no longer matches.
     */
    private String mQueryPid;
    private String mGetTagPid;
    private ListView mMedListView = null;
    /**
     * Holds either MedTag or Medicine objects; each successful reply clears it before adding, so
     * one reply's items never mix with the other kind.
     */
    private List<Object> mMedList = new LinkedList<Object>();

    // use two states to decide
    public final static int STATE_MEDTAG = 0;
    public final static int STATE_MEDICINE = 1;
    /**
     * Set to STATE_MEDICINE after a row tap; onBackPressed uses it to choose between reloading
     * tags and finishing.
     */
    private int mState = STATE_MEDTAG;

    /**
     * Picks the row style from the object's runtime type. A recycled view is reused only if its
     * tag holds the same kind, and each branch sets the visibility of all six sections, so nothing
     * from the other kind stays visible.
     */
    private BaseAdapter mMedAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mMedList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMedList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            Object object = mMedList.get(position);
            if (object instanceof MedTag) {
                if (view == null || !(view.getTag() instanceof MedTag)) {
                    view = View.inflate(MedicineTagListActivity.this, R.layout.item_medicine_act, null);
                }
                MedTag medTag = (MedTag) object;
                view.setTag(medTag);
                view.findViewById(R.id.text_type_custom_item_medicine).setVisibility(View.GONE);
                view.findViewById(R.id.custom_medicine_add_more_act).setVisibility(View.GONE);
                view.findViewById(R.id.view_item_medicine_brief_act).setVisibility(View.GONE);
                view.findViewById(R.id.text_type_item_medicine).setVisibility(View.GONE);
                view.findViewById(R.id.view_footer_item_medicine_act).setVisibility(View.GONE);
                // Only the tag section is shown, and the name text shows medTag.tag.
                view.findViewById(R.id.view_item_medicine_tag_act).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.text_name_item_medicine)).setText(medTag.tag);
            } else if (object instanceof Medicine) {
                if (view == null || !(view.getTag() instanceof Medicine)) {
                    view = View.inflate(MedicineTagListActivity.this, R.layout.item_medicine_act, null);
                }
                Medicine medicine = (Medicine) object;
                view.setTag(medicine);
                view.findViewById(R.id.text_type_custom_item_medicine).setVisibility(View.GONE);
                view.findViewById(R.id.custom_medicine_add_more_act).setVisibility(View.GONE);
                // The brief section shows brand name, generic name, dose with unit, and
                // manufacturer; a null dose or unit becomes an empty string, so dose "5" with no
                // unit reads "5 ".
                view.findViewById(R.id.view_item_medicine_brief_act).setVisibility(View.VISIBLE);
                view.findViewById(R.id.text_type_item_medicine).setVisibility(View.GONE);
                view.findViewById(R.id.view_footer_item_medicine_act).setVisibility(View.GONE);
                view.findViewById(R.id.view_item_medicine_tag_act).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.view_item_medicine_brief_brand_name)).setText(medicine.name);
                ((TextView) view.findViewById(R.id.view_item_medicine_brief_general_name)).setText(medicine.generic_name);
                ((TextView) view.findViewById(R.id.view_item_medicine_brief_volume_unit)).setText(
                        (medicine.dose == null ? "" : medicine.dose) + " " + (medicine.unit == null ? "" : medicine.unit));
                ((TextView) view.findViewById(R.id.view_item_medicine_brief_manufacture)).setText(medicine.manufacturer);
            }

            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_choose_food);
        // initData runs first because initHeader chooses its title from mIsViewMedicine.
        initData();
        initTag();
        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends the tag request and records its id for OnReceivedData; onBackPressed also calls this
     * to bring the tag list back.
     */
    private void initTag() {
        mGetTagPid = DuidUtil.getPid();
        DataExchangeUtil.pullMedicineTags(this, Config.getVersion(), mGetTagPid, Config.getToken(), 0, 20);
    }

    private void initData() {
        mIsViewMedicine = getIntent().getBooleanExtra(IS_VIEW_MEDICINE, true);

        if (!mIsViewMedicine) {
            mIsChoooseInsulin = getIntent().getBooleanExtra(IS_CHOOSE_INSULIN, false);
        }
    }

    private void initHeader() {
        if (mIsViewMedicine) {
            setHeaderTitle("我的药箱");
        } else {
            setHeaderTitle("添加药物");
        }
        // The counter view from the shared layout is hidden because this screen has no use for it.
        mFoodsNumView = (TextView) findViewById(R.id.right_bucket);
        mFoodsNumView.setVisibility(View.INVISIBLE);
        showLeftButton("", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initWidgets() {
        mMedicineNameView = (EditText) findViewById(R.id.food_name);
        mMedicineNameView.setHint("请输入药物名称");
        // Both the search action and IME_NULL, such as a hardware Enter key, start a search by the
        // trimmed name with no tag and hide the keyboard; other actions return false so default
        // handling continues.
        mMedicineNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    mQueryPid = DuidUtil.getPid();
                    DataExchangeUtil.queryMedicines(MedicineTagListActivity.this, Config.getVersion(), mQueryPid,
                            Config.getToken(), 0, 100, null, mMedicineNameView.getText().toString().trim());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mMedicineNameView.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        mMedListView = (ListView) findViewById(R.id.food_list);
        mFootView = getMediFootView();
        // The footer sits after all list items, so in the click handler a position equal to
        // mMedList.size() is the footer.
        mMedListView.addFooterView(mFootView);
        mMedListView.setAdapter(mMedAdapter);
        mMedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Lg.d("on item click/" + position);
                // Positions below the list size are real items; the footer starts adding a new
                // medicine named after the current search text.
                if (position < mMedList.size()) {
                    goTagMedlist(mMedList.get(position));
                    mState = STATE_MEDICINE;
                } else {
                    addNewMed(mMedicineNameView.getText().toString().trim());
                }
            }
        });
    }

    private View mFootView;

    private View getMediFootView() {
        View view = View.inflate(this, R.layout.item_medicine_act, null);
        view.findViewById(R.id.text_type_custom_item_medicine).setVisibility(View.GONE);
        view.findViewById(R.id.custom_medicine_add_more_act).setVisibility(View.GONE);
        view.findViewById(R.id.text_type_item_medicine).setVisibility(View.GONE);
        view.findViewById(R.id.view_footer_item_medicine_act).setVisibility(View.VISIBLE);
        view.findViewById(R.id.view_item_medicine_tag_act).setVisibility(View.GONE);

        return view;
    }

    /**
     * A tag tap queries medicines for that tag with no name filter; a medicine tap opens its
     * detail in view mode or is returned as the result otherwise.
     */
    private void goTagMedlist(Object object) {
        if (object instanceof MedTag) {
            mQueryPid = DuidUtil.getPid();
            DataExchangeUtil.queryMedicines(this, Config.getVersion(), mQueryPid,
                    Config.getToken(), 0, 100, ((MedTag) object).tag, null);
        } else if (object instanceof Medicine) {
            final Medicine medicine = (Medicine) object;
            if (mIsViewMedicine) {
                Intent intent = new Intent(MedicineTagListActivity.this, MedicineDetailActivity.class);
                intent.putExtra("duid", medicine.duid);
                startActivity(intent);
            } else {
                chooseMedicine(medicine);
            }
        }
    }

    /**
     * The medicine travels to the caller as a JSON string under MEDICINE_CHOOSEN, and the screen
     * closes right away.
     */
    private void chooseMedicine(Medicine medicine) {
        Intent data = new Intent();
        data.putExtra(MEDICINE_CHOOSEN, new Gson().toJson(medicine));
        setResult(RESULT_OK, data);
        finish();
    }

    private void addNewMed(String medName) {
        Intent intent = new Intent(MedicineTagListActivity.this, AddMedicineActivity.class);
        intent.putExtra("MEDICINE_NAME_PASSING_IN", medName);
        startActivityForResult(intent, ADD_MEDICINE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADD_MEDICINE:
                    Medicine medicine = new Gson().fromJson(data.getStringExtra(MEDICINE_CHOOSEN), Medicine.class);
                    chooseMedicine(medicine);
                    break;
            }
        }
    }

    @Override
    public void OnReceivedData(String result) {
        Log.i("medlist", "medlist:result:" + result);
        String pid = DataExchangeUtil.getPid(result);
        if (DataExchangeUtil.isResultSuccess(result)) {
            if (!TextUtils.isEmpty(mQueryPid) && mQueryPid.equalsIgnoreCase(pid)) {
                try {
                    mMedList.clear();
                    JSONObject json = new JSONObject(result);
                    List<Medicine> list = new Gson().fromJson(json.getString("content"),
                            new TypeToken<List<Medicine>>() {
                            }.getType());
                    mMedList.addAll(list);
                    mMedAdapter.notifyDataSetChanged();

                    // Missing generic names are filled from name; these are the same objects held
                    // in mMedList, so rows drawn afterwards show the filled value.
                    for (Medicine medicine : list) {
                        if (medicine.generic_name == null) {
                            medicine.generic_name = medicine.name;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(mGetTagPid) && mGetTagPid.equalsIgnoreCase(pid)) {
                try {
                    mMedList.clear();
                    JSONObject json = new JSONObject(result);
                    List<MedTag> list = new Gson().fromJson(json.getString("content"),
                            new TypeToken<List<MedTag>>() {
                            }.getType());
                    // Example with tags [A, 胰岛素, B]: view mode keeps all three, insulin choice
                    // keeps only 胰岛素 and stops at the first match, and the remaining mode keeps
                    // [A, B].
                    if (mIsViewMedicine) {
                        mMedList.addAll(list);
                    } else if (mIsChoooseInsulin) {
                        for (MedTag medInfo : list) {
                            if (medInfo.tag.equalsIgnoreCase("胰岛素")) {
                                mMedList.add(medInfo);
                                break;
                            }
                        }
                    } else {
                        for (MedTag medInfo : list) {
                            if (!medInfo.tag.equalsIgnoreCase("胰岛素")) {
                                mMedList.add(medInfo);
                            }
                        }
                    }
                    mMedAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            mMedList.clear();
            mMedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        if (mState == STATE_MEDICINE) {
            mState = STATE_MEDTAG;
            mQueryPid = null;
            initTag();
        } else if (mState == STATE_MEDTAG) {
            finish();
        }
    }
}
