/*
 * Lists recommended doctors fetched from the server, filters them by name as the user types and
 * opens a doctor's detail page on tap. initData starts the pull, and OnReceivedData parses the
 * "content" array into mAllDoctorList, sorts it by title rank and shows it. The text watcher
 * rebuilds mDoctorList as a substring match over the full list and re-attaches the footer if it
 * was removed. The footer's click handler swaps the full list back in, detaches the footer and
 * clears the name box. The adapter always draws from mDoctorList, so each change of what is shown
 * reassigns that field and then calls notifyDataSetChanged.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.umeng.socialize.utils.Log;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Doctor;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorRecomendActivity extends BaseActivity implements OnReceivedDataFromHttpUtil {
    private ListView list_doctors=null;
    private DoctorsAdapter mAdapter=null;
    /**
     * List the adapter shows: either the same object as mAllDoctorList or a filtered copy of it.
     */
    private List<Doctor> mDoctorList=new ArrayList<Doctor>();
    private List<Doctor> mAllDoctorList=new ArrayList<Doctor>();
    EditText mNameView;
    View footView;
    /**
     * Tracks whether footView is attached, so the text watcher adds it back at most once.
     */
    boolean isFootViewShown = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_doctor_recomend);
        initData();
        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initData(){
        DataExchangeUtil.pullDoctorsList(this, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), Config.getUid());
    }

    private void initHeader(){
        setHeaderTitle("推荐医生");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoctorRecomendActivity.this.finish();
            }
        });
    }

    private void initWidgets(){
        mAdapter=new DoctorsAdapter();
        mNameView = (EditText) findViewById(R.id.doctor_recomend_name);
        list_doctors=(ListView)findViewById(R.id.list_doctors);

        footView = View.inflate(this, R.layout.foot_recomend_doctor, null);
        list_doctors.addFooterView(footView);

        list_doctors.setAdapter(mAdapter);
        list_doctors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Lg.d("on item click/" + position);
                // Adapter rows come first and the footer follows, e.g. with 3 doctors positions 0
                // to 2 are doctors and position 3 is the footer.
                if (position < mDoctorList.size()) {//click doctor
                    gotoDoctorInfo(mDoctorList.get(position));
                } else if (position == mDoctorList.size()) {//click foot view
                    showAllDoctors();
                }
            }
        });

        mNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("doctor",s.toString());
                String key = s.toString();
                // Filtering always starts from the full list, so deleting characters widens the
                // match again.
                mDoctorList = getDoctorByName(key);
                if (!isFootViewShown){
                    list_doctors.addFooterView(footView);
                    isFootViewShown = true;
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoctorList = mAllDoctorList;
                list_doctors.removeFooterView(footView);
                isFootViewShown = false;
                // setText fires onTextChanged with an empty key, which runs the same filter and
                // footer steps as typing.
                mNameView.setText("");
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private List<Doctor> getDoctorByName(String key){
        List<Doctor> temps = new ArrayList<>();
        for (Doctor doc : mAllDoctorList){
            // Case-sensitive substring test: an empty key matches every doctor with a name, and a
            // doctor with a null name never matches.
            if (doc.doctorname != null && doc.doctorname.indexOf(key) >= 0){
                temps.add(doc);
            }
        }
        return temps;
    }

    private void gotoDoctorInfo(Doctor doctor){
        Intent intent = new Intent(this, DoctorInfoActivity.class);
        intent.putExtra(DoctorInfoActivity.IsMyDoctor_tag, false);
        // The detail page receives the doctor serialized to a JSON string, not a Parcelable.
        intent.putExtra(DoctorInfoActivity.Doctor_Parcel_Tag, new Gson().toJson(doctor));
        startActivity(intent);
    }

    private void showAllDoctors(){
    }


    @Override
    public void OnReceivedData(String result) {
        Log.d("doctor","result="+result);

        if (DataExchangeUtil.isResultSuccess(result)) {
            try {
                JSONObject json = new JSONObject(result);
                // Expects the reply's "content" field to hold a doctor array; a JSONException
                // leaves the previous lists in place.
                mAllDoctorList = new Gson().fromJson(json.getString("content"),new TypeToken<List<Doctor>>(){}.getType());

                takeOrderDoctors(mAllDoctorList);
                mDoctorList = mAllDoctorList;
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // On failure only a toast is shown and the current list stays as it is.
            ErrorMessage error = DataExchangeUtil.getError(result);
            UiHelper.toastLong(this,error.description);
        }
    }

    /**
     * 对医生列表进行排序
     */
    private void takeOrderDoctors(List<Doctor> list){
        // Sorts in place ascending, so the lowest level comes first; the levels are small, so the
        // subtraction cannot overflow.
        Collections.sort(list, new Comparator<Doctor>() {
            @Override
            public int compare(Doctor lhs, Doctor rhs) {
                return getDoctorTitleLevel(lhs) - getDoctorTitleLevel(rhs);
            }
        });
    }

    private int getDoctorTitleLevel(Doctor doctor){
        // Tests run in order: "专家" gives 1, "主任" 2, "主治" 3, any other title 10, a null title 20. A
        // title with both "专家" and "主任" gets 1.
        return doctor.technicaltitle==null?20:(doctor.technicaltitle.contains("专家")?1:(doctor.technicaltitle.contains("主任")?2:(doctor.technicaltitle.contains("主治")?3:10)));
    }


    private class DoctorsAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mDoctorList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDoctorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Doctor doctor = mDoctorList.get(position);
            View view=convertView;
            // Every view below is set on each call, so a recycled row never shows the previous
            // doctor's data.
            if(view==null){
                view= View.inflate(DoctorRecomendActivity.this, R.layout.item_recomend_doctor, null);
            }
            ImageView photoView=(ImageView)view.findViewById(R.id.item_doctor_info_photo);
            TextView nameView=(TextView)view.findViewById(R.id.item_doctor_info_name);
            TextView titleView=(TextView)view.findViewById(R.id.item_doctor_info_title);
            TextView managementLabelView=(TextView)view.findViewById(R.id.item_doctor_info_management_label);
            TextView managementStatusView=(TextView)view.findViewById(R.id.item_doctor_info_management_status);
            TextView isSignedView=(TextView)view.findViewById(R.id.item_doctor_info_is_signed);

            // The office text goes into the is_signed view, which is hidden when there is no
            // office.
            if (doctor.office!=null &&doctor.office.length()>0){
                isSignedView.setText(doctor.office);
                isSignedView.setVisibility(View.VISIBLE);
            }else{
                isSignedView.setVisibility(View.GONE);
            }

            if(doctor.photo!=null && doctor.photo.length()>0){
                // Falls back to person_pic when the photo fails to load.
                Picasso.with(DoctorRecomendActivity.this).load(doctor.photo).error(R.drawable.person_pic).into(photoView);
            }else{
                Picasso.with(DoctorRecomendActivity.this).load(R.drawable.person_pic).into(photoView);
            }
            if(doctor.doctorname!=null){
                nameView.setText(doctor.doctorname);
            }else{
                nameView.setText("");
            }
            // Builds "hospital title", e.g. hospital "A" and title "B" give "A B"; with only a
            // hospital the text keeps a trailing space.
            StringBuffer title=new StringBuffer();
            if(doctor.hospital!=null){
                title.append(doctor.hospital+" ");
            }
            if(doctor.technicaltitle!=null){
                title.append(doctor.technicaltitle);
            }
            if(title.length()>0){
                titleView.setText(title.toString());
                titleView.setVisibility(View.VISIBLE);
            }else{
                titleView.setVisibility(View.GONE);
            }

            // This screen always hides the management label and status.
            managementLabelView.setVisibility(View.GONE);
            managementStatusView.setVisibility(View.GONE);
            return view;
        }
    }
}
