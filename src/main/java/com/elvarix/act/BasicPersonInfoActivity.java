/*
 * Shows the signed-in user's profile as a sectioned ListView and lets each field be edited and
 * sent to the server. addData builds the rows from a fixed table into two collections that stay in
 * step: mData, keyed by row id, and mItems, in display order. setViewValue first fills the rows
 * from the locally stored user info, and doDownloadInfo then overwrites them from the server
 * reply. A tap is routed by row id to a dialog. An accepted value is written into the row, the
 * list is redrawn, and doUploadInfo updates the local user info and picks the network call. Edits
 * to sex, birthday, height or weight then refetch the energy value, and a new photo goes through
 * camera or gallery, then crop, in onActivityResult.
 */
package com.elvarix.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.picasso.Picasso;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.UserDataUpContent;
import com.elvarix.model.db.ZionUnit;
import com.elvarix.net.Net;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.GeoUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.KnowledgeUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 个人信息详细资料界面
 */
public class BasicPersonInfoActivity extends BaseActivity {
	
	private static final String hebingzheng_f = "hebingzheng";
	private ListView mListView = null;
	
	/**
	 * Row lookup by id. Every add or remove must also touch mItems, which the addItem and
	 * removeItem helpers below do together.
	 */
	private Map<Integer, BasicInfoItem> mData = new HashMap<Integer, BasicInfoItem>();
	/**
	 * Display order for the adapter. Positions here are ListView positions, so inserting or
	 * removing a row shifts every row after it.
	 */
	private List<BasicInfoItem> mItems = new ArrayList<BasicInfoItem>();
	private View mHeaderLineView = null;			// 个人头像 Item 的特殊处理
	
	/**
	 * Three row layouts share one list: section titles, the single photo row and ordinary
	 * title/value/unit rows. Each recycled view carries its type as an Integer tag.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		
		@Override
		public int getViewTypeCount() {
			// Must exceed every type value, 0 to 2, or ListView recycling will fail on the largest
			// type.
			return BasicInfoItem.TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			return getItem(position).type;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}
		
		@Override
		public BasicInfoItem getItem(int position) {
			return mItems.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The row's fixed KEY_ constant is used as the ListView item id, so ids stay stable
			// when the insurance number row is inserted or removed.
			return getItem(position).id;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BasicInfoItem item = getItem(position);
			View view = convertView;
			// A recycled view is reused only if its tag matches this row's type. For example, a
			// section view (tag 0) handed to a normal row (type 2) is replaced by a freshly
			// inflated view.
			if (view == null || (Integer)view.getTag() != item.type) {
				view = createItemViewByType(item.type);
			}
			// Called for new and reused views alike, because a recycled view still shows the
			// previous row's text.
			updateItem(view, item);
			return view;
		}

		/**
		 * 更新每一项的显示和事件监听
		 * @param view
		 * @param item
		 */
		private void updateItem(View view, BasicInfoItem item) {
			
			TextView titleView = (TextView)view.findViewById(R.id.basic_info_item_title);
			titleView.setText(item.title);
			
			switch (item.type) {
			case BasicInfoItem.ITEM_TYPE_SORT: {
				break;
			}
			case BasicInfoItem.ITEM_TYPE_NORMAL: {
				TextView valueView = (TextView)view.findViewById(R.id.basic_info_item_value);
				TextView unitView = (TextView)view.findViewById(R.id.basic_info_item_unit);
				String value = item.value;
				// Comorbidity and complication values may hold comma-joined names. For display,
				// "A,B" becomes "A\nB", one name per line.
				if(item.value!=null && (item.key.equalsIgnoreCase("complications") || item.key.equalsIgnoreCase("comorbidity"))) {
					value = item.value.replaceAll(",","\n");
				}
				valueView.setText(value);
				unitView.setText(item.unit);
				break;
			}
			case BasicInfoItem.ITEM_TYPE_SELECT_HEAD: {
				// The photo row always uses the one cached header view, so the image view is
				// looked up there rather than in the view passed in.
				ImageView header = (ImageView)mHeaderLineView.findViewById(R.id.basic_info_item_header);
				// Only a stored photo string longer than one character is decoded, from
				// the row value. Otherwise the remote URL from Config is loaded, if there
				// is one.
				if(item.value != null && item.value.length()>1) {
					// 使用二进制存储后 使用下面方法更加显示
					ImgUtil.setBackground(header, ImgUtil.BitmapToDrawable(BasicPersonInfoActivity.this, ImgUtil.stringToBitmap(item.value)));
				} else {

					// Clearing the background first stops an earlier decoded photo from showing
					// behind the image that Picasso loads.
					if (Config.getUserImageUrl()!=null && Config.getUserImageUrl().length()>0){
						header.setBackgroundResource(0);
						Picasso.with(BasicPersonInfoActivity.this).load(Config.getUserImageUrl()).into(header);
					}
				}
				break;
			}
		}
			
		}

		// The photo row type returns the cached view from getHeaderLineView instead of inflating,
		// so only one photo view exists.
		private View createItemViewByType(int type) {
			View view = null;
			switch (type) {
			case BasicInfoItem.ITEM_TYPE_SORT:
				view = View.inflate(BasicPersonInfoActivity.this, R.layout.item_lv_basic_info_sort, null);
				
				break;
			case BasicInfoItem.ITEM_TYPE_SELECT_HEAD:
				view = getHeaderLineView();
				
				break;
			case BasicInfoItem.ITEM_TYPE_NORMAL:
				view = View.inflate(BasicPersonInfoActivity.this, R.layout.item_lv_basic_info_normal, null);
				
				break;
			}
			// The tag written here is what getView checks before reusing a view.
			view.setTag(type);
			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
	}; 	
	
	/**
	 * Fields are public and changed in place by dialogs and download callbacks. The adapter reads
	 * them on the next notifyDataSetChanged.
	 */
	class BasicInfoItem {																		// Item 数据类
		public static final int ITEM_TYPE_SORT = 0;												// 分类
		public static final int ITEM_TYPE_NORMAL = 2;											// 正常项
		public static final int ITEM_TYPE_SELECT_HEAD = 1;										// 选择头像特殊项
		/**
		 * Count of the three type values above. getViewTypeCount returns it.
		 */
		public static final int TYPE_COUNT = 3;
		
		public int type = ITEM_TYPE_SORT;														// Item类型：分类 还是 正常项
		public int id = 0;
		public String title = null;
		public String value = null;
		public String unit = null;
		/**
		 * Field name used in server requests and replies. It is null for section rows, which are
		 * never uploaded.
		 */
		public String key = null;
		/**
		 * When set, doUploadInfo sends this instead of value. Single-choice dialogs store the
		 * chosen position here, e.g. "1", while value keeps the label.
		 */
		public String uploadValue = null;
		
		public BasicInfoItem(int type, int id, String key, String title, String value, String unit) {
			this.type = type;
			this.id = id;
			this.key = key;
			this.title = title;
			this.value = value;
			this.unit = unit;
		}
	}
	
	// Item的Id标识
	private static final int KEY_1_0 = 10;			// 个人信息 － 分类
	private static final int KEY_1_1 = 11;			// 个人信息 － 头像照片
	private static final int KEY_1_2 = 12;			// 个人信息 － 真实姓名
	private static final int KEY_1_3 = 13;			// 个人信息 － 性别
	private static final int KEY_1_4 = 14;			// 个人信息 － 出生日期
	private static final int KEY_1_5 = 15;			// 个人信息 － 所在地
	private static final int KEY_1_6 = 16;			// 个人信息 － 家庭住址
	
	private static final int KEY_2_0 = 20;			// 联系方式 － 分类
	private static final int KEY_2_1 = 21;			// 联系方式 － 手机
	private static final int KEY_2_2 = 22;
	private static final int KEY_2_3 = 23;			// 联系方式 － 邮箱
	
	private static final int KEY_3_0 = 30;			// 病史病程 － 分类
	private static final int KEY_3_1 = 31;			// 病史病程 － 糖尿病类型
	private static final int KEY_3_2 = 32;			// 病史病程 － 确诊时间
	private static final int KEY_3_3 = 33;			// 病史病程 － 合并症
	private static final int KEY_3_4 = 34;			// 病史病程 － 并发症
	private static final int KEY_3_5 = 35;			// 病史病程 － 起病方式
	private static final int KEY_3_6 = 36;
	private static final int KEY_3_7 = 37;			// 病史病程 － 治疗方案
	
	private static final int KEY_4_0 = 40;			// 更多信息 － 分类
	private static final int KEY_4_1 = 41;			// 更多信息 － 身高
	private static final int KEY_4_2 = 42;			// 更多信息 － 体重
	private static final int KEY_4_3 = 43;
	private static final int KEY_4_4 = 44;			// 更多信息 － 基础代谢
	private static final int KEY_4_5 = 45;			// 更多信息 － 血型
	private static final int KEY_4_6 = 46;			// 更多信息 － 医保类型
	private static final int KEY_4_7 = 47;			// 更多信息 － 医保卡号
	private static final int KEY_4_8 = 48;
	private static final int KEY_4_9 = 49;			// 更多信息 － 证件类型
	private static final int KEY_4_10 = 410;

	private static final int KEY_5_0 = 50;
	private static final int KEY_5_1 = 51;
	private static final int KEY_5_2 = 52;
	private static final int KEY_5_3 = 53;
	private static final int KEY_5_4 = 54;
	private static final int KEY_5_5 = 55;
	private static final int KEY_5_6 = 56;
	private static final int KEY_5_7 = 57;
	private static final int KEY_5_8 = 58;
	
	private static final int KEY_6_0 = 60;			// 家族病史 － 分类
	private static final int KEY_6_1 = 61;			// 家族病史 － 糖尿病
	private static final int KEY_6_2 = 62;			// 家族病史 － 冠心病
	private static final int KEY_6_3 = 63;			// 家族病史 － 高血压
	private static final int KEY_6_4 = 64;			// 家族病史 － 高血脂
	private static final int KEY_6_5 = 65;			// 家族病史 － 脑血管意外
	
	private static final int KEY_7_0 = 70;
	private static final int KEY_7_1 = 71;
	private static final int KEY_7_2 = 72;
	private static final int KEY_7_3 = 73;
	private static final int KEY_7_4 = 74;
	private static final int KEY_7_5 = 75;
	private static final int KEY_7_6 = 76;
	private static final int KEY_7_7 = 77;
	private static final int KEY_7_8 = 78;
	private static final int KEY_7_9 = 79;
	private static final int KEY_7_10 = 710;
	private static final int KEY_7_11 = 711;
	private static final int KEY_7_12 = 712;
	private static final int KEY_7_13 = 713;
	private static final int KEY_7_14 = 714;
	private static final int KEY_7_15 = 715;
	private static final int KEY_7_16 = 716;
	private static final int KEY_7_17 = 717;
	private static final int KEY_7_18 = 718;
	private static final int KEY_7_19 = 719;
	private static final int KEY_7_20 = 720;
	private static final int KEY_7_21 = 721;
	private static final int KEY_7_22 = 722;
	
	
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ZionApplication.initStatusBar(this);
		
		setContentView(R.layout.act_basic_person_info_3);
		
		// initWidgets attaches the adapter before initData fills the rows. doDownloadInfo runs
		// last, so its reply always finds the rows built.
		initHeader();
		initWidgets();
		initData();
		doDownloadInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A date picker popup still open when the activity goes away is dismissed here, so its
		// window does not outlive the activity.
		if (popup!=null && popup.isShowing()) {
			popup.dismiss();
		}
		
	}


	private void initHeader() {
		setHeaderTitle("基本信息");
		showLeftButton("返回", new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {
		mListView = (ListView)findViewById(R.id.lv_basic_info);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BasicInfoItem item = (BasicInfoItem)mAdapter.getItem(position);
				// Section rows get no click handler, so tapping a heading does nothing.
				if(item.type == BasicInfoItem.ITEM_TYPE_SELECT_HEAD || item.type == BasicInfoItem.ITEM_TYPE_NORMAL) {
					doOnClickItem(view, item);
				}
			}
		});
	}
	
	private void initData() {
		// Without stored user info the activity closes. Otherwise rows are built and then filled,
		// in that order, because setViewValue looks rows up in mData and writes to them directly.
		if(Config.getUserInfo() == null){
			this.finish();
		} else {
			// Read once here. The weight row shows this float as text, e.g. 65.5f gives "65.5".
			weight = KnowledgeUtil.getWeight();
			mWorkingUserInfo = Config.getUserInfo();
			addData();
			setViewValue();
			mAdapter.notifyDataSetChanged();
		}
	}

	private float weight;
	/**
	 * Holds the stored user info object. The crop handler writes the new photo string into it.
	 */
	private UserDataUpContent mWorkingUserInfo;
	
	private float getWeight() {
		float w;
		try {
			QueryBuilder<EventZion, String> qb = Config.getDatabaseHelper(this).getEventZionDao().queryBuilder();
			qb.where().eq("type", 25).and().eq("uid", Config.getUid()).and().eq("isDeleted", false);
			QueryBuilder<EventContent, Integer> qb1 = Config.getDatabaseHelper(this).getEventContentDao().queryBuilder();
			qb1.orderBy("doneTimeLong", false).orderBy("id", false);
			qb.join(qb1);
			EventZion eventZion = qb.queryForFirst();
			w = eventZion.content.weight;
		}catch (Exception e) {
			w = 0;
			e.printStackTrace();
		}
		return w;
	}
	
	// 初始化各Item数据
	private void setViewValue() {
		// An empty or null stored photo leaves the row value at "", so the header row falls back
		// to the remote image URL.
		if(Config.getUserInfo().photo != null && Config.getUserInfo().photo.length() > 0) {
			BasicInfoItem item = mData.get(KEY_1_1);
			item.value = Config.getUserInfo().photo;
		}
		mData.get(KEY_1_2).value = Config.getUserInfo().name;
		// A null sex or the code 404 shows "暂无". Otherwise isFemale picks "女" or "男".
		mData.get(KEY_1_3).value = (Config.getUserInfo().sex == null || Config.getUserInfo().sex == 404)?"暂无":(Config.getUserInfo().isFemale())?"女":"男";
		mData.get(KEY_1_4).value = Config.getUserInfo().birthday;
		mData.get(KEY_1_5).value = Config.getUserInfo().location;
		mData.get(KEY_2_1).value = (Config.getUserInfo().cellPhoneNumber != null)?Config.getUserInfo().cellPhoneNumber:"";
		mData.get(KEY_2_3).value = (Config.getUserInfo().email != null)?Config.getUserInfo().email:"";
		mData.get(KEY_3_1).value = Config.getUserInfo().getDiabetesTypeString();
		mData.get(KEY_3_2).value = (Config.getUserInfo().firstDiagnosedDate != null)?Config.getUserInfo().firstDiagnosedDate:"";
		StringBuilder sb = new StringBuilder();
		// Each complication name is followed by a comma, e.g. ["A","B"] gives "A,B,". With none
		// stored, the row shows "无".
		if(Config.getUserInfo().getComplication() != null && Config.getUserInfo().getComplication().size() > 0) {
			for(String s : Config.getUserInfo().getComplication()) {
				sb.append(s).append(",");
			}
			
		} else {
			sb.append("无");
		}
		
		mData.get(KEY_3_4).value = sb.toString();
		// Height is cut to a whole number for display, e.g. 170.6 shows as "170".
		mData.get(KEY_4_1).value = (Config.getUserInfo().height != null)?(""+Config.getUserInfo().height.intValue()):"";
		mData.get(KEY_4_2).value = ""+weight;
		mData.get(KEY_4_4).value = (Config.getUserInfo().energy_EER != null)?(Config.getUserInfo().energy_EER.toString()):"";
		// The unit label follows the stored unit: "kj" in any case gives "千焦", any other non-null
		// unit gives "千卡", and null gives an empty label.
		mData.get(KEY_4_4).unit = (Config.getUserInfo().energy_unit != null)?((Config.getUserInfo().energy_unit.equalsIgnoreCase("kj"))?"千焦":"千卡"):"";

	}

	
	// 单独处理 头像 项目
	private View getHeaderLineView() {
		// Inflated on first use only. The click handler on the image opens the photo source
		// chooser, so a tap on the picture goes there and not through the list's item click.
		if(mHeaderLineView == null) {
			mHeaderLineView = View.inflate(this, R.layout.item_lv_basic_info_select_header, null);
			final View header = mHeaderLineView.findViewById(R.id.basic_info_item_header);
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectPeoplePhoto();
				}
			});
		}
		return mHeaderLineView;
	}
	
	private void doOnClickItem(View view, BasicInfoItem item) {
		// The row id picks the editor. Ids with no case, such as the section rows and the energy
		// row, open nothing.
		switch (item.id) {
		case KEY_1_2: {
			doClickItem_input_text(view, item);
			break;
		}
		case KEY_1_3: {
			setPeopleSex(view, item);
			break;
		}
		case KEY_1_4: {
			setPeopleBirthday(view, item);
			break;
		}
		case KEY_1_5: {
			setLocation(view, item);
			break;
		}
		case KEY_1_6: {
			doClickItem_input_text(view, item);
			break;
		}
		case KEY_2_1: {
			setPhone(view, item);
			break;
		}
		case KEY_2_3: {
			setEmail(view, item);
			break;
		}
		case KEY_3_1: {
			setIllType(view, item);
			break;
		}
		case KEY_3_2: {
			setIllTime(view, item);
			break;
		}
		case KEY_3_3: {
			setIllMearge(view, item);
			break;
		}
		case KEY_3_4: {
			setIllConcurrency(view, item);
			break;
		}
		case KEY_3_5: {
			setHappnWay(view, item);
			break;
		}
		case KEY_3_7: {
			doClickItem_input_text(view, item);
			break;
		}
		case KEY_4_1: {
			setHeight(view, item);
			break;
		}
		case KEY_4_2: {
			setWeight(view, item);
			break;
		}
		case KEY_4_5: {
			setSingleSelect(view, item, R.array.blood_type, null);
			break;
		}
		case KEY_4_6: {
			setSingleSelect(view, item, R.array.medical_insurance, new Runnable() {
				@Override
				public void run() {
					if(isUpdateOnKey_4_6_changed()) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			break;
		}
		case KEY_4_7: {
			doClickItem_input_number(view, item);
			break;
		}
		case KEY_4_8: {
			doClickItem_input_number(view, item);
			break;
		}
		case KEY_4_9: {
			setSingleSelect(view, item, R.array.document_type, null);
			break;
		}
		case KEY_4_10: {
			doClickItem_input_text(view, item);
			break;
		}
		case KEY_5_1: {
			doClickItem_input_number(view, item);
			break;
		}
		case KEY_5_2: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_5_3: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_5_4: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_5_5: {
			setSingleSelect(view, item, R.array.work_type, null);
			break;
		}
		case KEY_5_6: {
			doClickItem_input_number(view, item);
			break;
		}
		case KEY_5_7: {
			setSingleSelect(view, item, R.array.sport_strength, null);
			break;
		}
		case KEY_5_8: {
			doClickItem_input_number(view, item);
			break;
		}
		case KEY_6_1: {
			setFamilyHistory(view, item, R.array.family_history_types);
			break;
		}
		case KEY_6_2: {
			setFamilyHistory(view, item, R.array.family_history_types);
			break;
		}
		case KEY_6_3: {
			setFamilyHistory(view, item, R.array.family_history_types);
			break;
		}
		case KEY_6_4: {
			setFamilyHistory(view, item, R.array.family_history_types);
			break;
		}
		case KEY_6_5: {
			setFamilyHistory(view, item, R.array.family_history_types);
			break;
		}
		case KEY_7_1: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_2: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_3: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_4: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_5: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_6: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_7: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_8: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_9: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_10: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_11: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_12: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_13: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_14: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_15: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_16: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_17: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_18: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_19: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_20: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_21: {
			doClickItem_input_decimal(view, item);
			break;
		}
		case KEY_7_22: {
			doClickItem_input_decimal(view, item);
			break;
		}
		}
	}
	
	/**
	 * Shows or hides the insurance number row to match the insurance type and returns true only if
	 * the row list changed. For "自费" with the number row present, the row is removed and the
	 * result is true, and a second call returns false. For "医保" with the row absent, a new empty
	 * number row is placed right after the type row.
	 */
	private boolean isUpdateOnKey_4_6_changed() {
		boolean result = false;
		BasicInfoItem item46 = mData.get(KEY_4_6);
		if("自费".equals(item46.value)) {
			if(removeItem(KEY_4_7)) {
				result = true;
			}
		}
		else if("医保".equals(item46.value)) {
			int in7Index = findItemById(KEY_4_7);
			if(in7Index < 0) {
				int in6Index = findItemById(KEY_4_6);
				// The inserted row starts empty, so any number entered earlier is not carried back
				// when the row returns.
				addItem(in6Index+1, new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_4_7, "insurance_number", "医保卡号", "", ""));
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Copies one field from the server's content object into the row and returns true only when a
	 * non-empty value was written. Section rows and rows without a key are skipped at once.
	 */
	private boolean updateItemValue(BasicInfoItem item, JsonObject json) {
		boolean result = false;
			
			if(item.type == BasicInfoItem.ITEM_TYPE_SORT) {
				return result;
			}
			if (item.key == null || item.key.length() == 0 ){
				return result;
			}
		Log.d("person", "update = "+item.key+" "+item.value);
		
			String temp = "";
			// For the diabetes type, the row's current value is run through the label conversion.
			// The reply's own diabetesType field is not read in this branch.
			if(item.key.equalsIgnoreCase("diabetesType")){
				item.value = UserDataUpContent.getDiabetesTypeString(item.value);
				temp = item.value;
				}else if(item.key.equalsIgnoreCase("EER")) {
					// The energy value is taken as the JSON text of energy_EER. The row unit is
					// set to kcal whatever the server sent, and a kj value is converted below.
					temp = json.get("energy_EER").toString();
					String originUnit = json.get("energy_unit").getAsString();
					item.unit = "千卡";
					
					Float v = 0f;
					try{
					 v = Float.parseFloat(temp);
					}catch(Exception e){
						e.printStackTrace();
					}
					//默认已修改成千卡，下面进行检查，如果后台传回是千焦，则转换为千卡。
					if (originUnit.equalsIgnoreCase("kj")){
						// Divides by the conversion ratio and keeps one decimal place.
						temp = String.format("%.1f", v/ZionUnit.KCAL_TO_N_KJ);
					} else {
						temp = v.toString();
					}
					
					try{
						// The converted figure is stored back into the user info in kcal and saved
						// through setUserInfo. A parse failure is only logged.
						Config.getUserInfo().energy_EER = Float.parseFloat(temp);
						Config.getUserInfo().energy_unit = "kcal";
						
						Config.setUserInfo(Config.getUserInfo());
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}else if(item.key.equalsIgnoreCase("complications")) {
						Log.d("person", "并发症："+json.toString());
						temp = "";
						// A missing complications array leaves temp empty, so the row keeps its
						// value and the method returns false. For ["A","B"] the loop yields
						// "A\nB\n", and the last newline is then cut off.
						if(json.getAsJsonArray(item.key)!= null){
							for (JsonElement o: json.getAsJsonArray(item.key)){
								temp+=o.getAsString()+"\n";
							}
							if (temp.length()>1)
								temp = temp.substring(0,temp.length()-1);
						}
							
						
				}else {
					JsonElement elem = json.get(item.key);
					// In the general branch a key that is absent or JSON null leaves the row
					// unchanged.
					if(elem == null || elem.isJsonNull()) {
						return result;
					}
					
					//这里主要是将界面以逗号分隔的合并症用 \n 替换，以换行显示
					if(item.key.equalsIgnoreCase("comorbidity")){
						String value = elem.getAsString();
						temp = value.replaceAll(",", "\n");
					}else{
							temp = elem.getAsString();
					}
						
				}
			
			// An empty result never overwrites the row, so the local value survives a blank server
			// field.
			if(temp != null && temp.length() != 0) {
				// Sex arrives as a code: "1" gives "男", "0" gives "女", and anything else gives
				// "暂无".
				if(item.id == KEY_1_3) {
					item.value = (temp.equals("1"))?"男":(temp.equals("0"))?"女":"暂无"; 
				}
				else if(item.id == KEY_4_6) {
					// Medical insurance is "1" for "医保". Any other non-empty value shows "自费".
					item.value = (temp.equals("1"))?"医保":"自费"; 
				}
				else {
					item.value = temp;
				}
				result = true;
			}
		
		return result;
	}
	
	/**
	 * Builds the fixed row table in display order. Each key must match the server field names,
	 * because both download and upload use item.key.
	 */
	private void addData() {
		
		// 1.个人信息
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_SORT, KEY_1_0, null, "个人信息", null, null));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_SELECT_HEAD, KEY_1_1, "photo", "头像", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_1_2, "name", "*真实姓名", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_1_3, "sex", "*性别", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_1_4, "birthday", "*出生日期", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_1_5, "location", "所在地", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_1_6, "address", "家庭住址", "", ""));
		
		// 2.联系方式
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_SORT, KEY_2_0, null, "联系方式", null, null));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_2_1, "cellPhoneNumber", "手机", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_2_3, "email", "邮箱", "", ""));
		
		// 3.病史病程
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_SORT, KEY_3_0, null, "病史病程", null, null));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_3_1, "diabetesType", "*糖尿病类型", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_3_2, "firstDiagnosedDate", "确诊时间", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_3_3, "comorbidity", "合并症", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_3_4, "complications", "并发症", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_3_7, "treatment", "治疗方案", "", ""));
		
		// 4.更多信息
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_SORT, KEY_4_0, null, "更多信息", null, null));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_4_1, "height", "*身高", "", "cm"));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_4_2, "weight", "*体重", "", "kg"));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_4_4, "EER", "基础代谢", "", "kcal"));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_4_6, "medical_insurance", "医保类型", "", ""));
		// The insurance number row always starts in the list. isUpdateOnKey_4_6_changed removes it
		// once the insurance type turns out to be "自费".
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_4_7, "insurance_number", "医保卡号", "", ""));
		
		// 6.家族病史
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_SORT, KEY_6_0, null, "家族病史", null, null));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_6_1, "family_diabetes", "糖尿病", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_6_2, "family_coronary_heart_disease", "冠心病", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_6_3, "family_hypertension", "高血压", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_6_4, "family_high_cholesterol", "高血脂", "", ""));
		addItem(new BasicInfoItem(BasicInfoItem.ITEM_TYPE_NORMAL, KEY_6_5, "family_cerebrovascular", "脑血管意外", "", ""));
		
	}
	
	/**
	 * Appends the row and indexes it by id. A second row with the same id would replace the map
	 * entry but stay in the list as well.
	 */
	private void addItem(BasicInfoItem item) {
		mData.put(item.id, item);
		mItems.add(item);
	}
	
	/**
	 * Inserts at a list position. The index must be between 0 and the list size, or ArrayList
	 * throws.
	 */
	private void addItem(int index, BasicInfoItem item) {
		mData.put(item.id, item);
		mItems.add(index, item);
	}
	
	/**
	 * Returns false if no row has this id, leaving both collections untouched.
	 */
	private boolean removeItem(int id) {
		BasicInfoItem item = mData.remove(id);
		if(item != null) {
			mItems.remove(item);
		}
		return (item != null);
	}
	
	/**
	 * Returns -1 when the id has no row. Otherwise it returns the row's current display position.
	 */
	private int findItemById(int id) {
		int index = -1;
		BasicInfoItem item = mData.get(id);
		if(item != null) {
			index = mItems.indexOf(item);
		}
		return index;
	}
	
	/**
	 * Kept so onDestroy can dismiss the birthday picker if it is still showing.
	 */
	TimePopupWindow popup;
	
	// VIEW：选择头像（拍照或从相册选取）
	private void selectPeoplePhoto() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("获得头像：")
		.setItems(R.array.people_photo_way, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				 if(which == 0) {
					 // The camera target Uri is kept in image_uri, because the camera result does
					 // not carry it and the crop step reads from it.
					 image_uri = ImgUtil.getOutputMediaFileUri(REQUEST_CODE_TAKE_PICTURE);
					 ImgUtil.takePicture(BasicPersonInfoActivity.this, image_uri);
				 }
			     else if(1 == which){
			    	 // The 200 by 200 size matches the size requested from the crop steps in
			    	 // onActivityResult.
			    	 ImgUtil.takeGallery(BasicPersonInfoActivity.this, 200, 200);
			     }
			}
		});
		builder.show();
	}
	// 输入地址
	private void setLocation(View view, final BasicInfoItem item) {
		String loc = item.value;
		// An empty location is prefilled with the address text from GeoUtil, so the user can
		// confirm it instead of typing.
		if(item.value == null || item.value.length() <= 0){
			loc = GeoUtil.getAddressString(this);
		}
		UiHelper.showInputDialog(this, "请输入"+item.title+"：", 6, loc, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[0].toString();
				if(isValidString(value) && !value.equals(item.value)) {
					item.value = value;
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
				}
			}
		});
	}
	
	// VIEW：普通输入框
	private void doClickItem_input_text(View view, final BasicInfoItem item) {
		UiHelper.showInputDialog(this, "请输入"+item.title+"：", 6, item.value, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[0].toString();
				
				// Empty input or an unchanged value sends nothing. Otherwise the row is updated
				// and redrawn before the upload starts.
				if(isValidString(value) && !value.equals(item.value)) {
					item.value = value;
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
				}
			}
		});
	}
	
	// VIEW: 选择性别
	private void setPeopleSex(View view, final BasicInfoItem item) {
		UiHelper.showSelectListDialog(this, "请选择性别：", R.array.people_sex, 
				new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				int selectPosition = (Integer)result[0];
				String value = result[1].toString();
				if(isValidString(value) && !value.equals(item.value)) {
					// Choosing male is refused while the stored diabetes type is gestational
					// diabetes, and the row keeps its old value.
					if("男".equals(value) && "妊娠糖尿病".equals(Config.getUserInfo().diabetesType)){
						Toast.makeText(BasicPersonInfoActivity.this, "您的糖尿病类型为妊娠糖尿病，性别不能为男", Toast.LENGTH_SHORT).show();
					}else{
						item.value = value;
						mAdapter.notifyDataSetChanged();
						// The energy value depends on sex, so it is refetched after a successful
						// upload.
						doUploadInfo(item, mDownloadEERRunnable);
					}
				}
			}
		});
	}
	
	// VIEW：选择出生日期
	private void setPeopleBirthday(View view, final BasicInfoItem item) {
		// The picker opens at the stored date. The returned popup is kept for onDestroy.
		popup = UiHelper.showDatePickerLikeIos(this, mListView, TimeUtil.StringYMDToLong(item.value),
		new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				// Year, month and day are joined as yyyy-MM-dd with zero padding, e.g. 1985, 3 and
				// 7 give "1985-03-07".
				String value = String.format("%4d-%02d-%02d", result[0], (Integer)result[1], result[2]);
				// A future date shows the toast and leaves the row unchanged. An unchanged past
				// date does nothing.
				if(isValidString(value) && !Utils.isFutureDate((Integer)result[0], (Integer)result[1], (Integer)result[2])) {
					if(!value.equals(item.value)) {
						item.value = value;
						mAdapter.notifyDataSetChanged();
						doUploadInfo(item, mDownloadEERRunnable);
					}
				} else {
					UiHelper.toast(BasicPersonInfoActivity.this, "请选择过去的日子为生日");
				}
			}
		});
	}
	
	// VIEW：输入电话号码
	private void setPhone(View view, final BasicInfoItem item) {
		UiHelper.showInputDialog(this, "请输入常用电话：", 4, item.value, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[0].toString();
				if(isValidString(value) && !value.equals(item.value)) {
					item.value = value;
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
				}
			}
		});
	}
	
	// VIEW: 输入整数
	private void doClickItem_input_number(View view, final BasicInfoItem item) {
		UiHelper.showInputDialog(this, "请输入"+item.title+"：", 0, item.value, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[0].toString();
				// The value is uploaded as the typed text, with no numeric parse here.
				if(isValidString(value) && !value.equals(item.value)) {
					item.value = value;
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
				}
			}
		});
	}
	
	// VIEW: 输入小数
	private void doClickItem_input_decimal(View view, final BasicInfoItem item) {
		UiHelper.showInputDialog(this, "请输入"+item.title+"：", 1, item.value, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[0].toString();
				if(isValidString(value) && !value.equals(item.value)) {
					item.value = value;
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
				}
			}
		});
	}
	
	// VIEW：输入邮箱地址
	private void setEmail(View view, final BasicInfoItem item) {
		UiHelper.showInputDialog(this, "请输入邮箱：", 5, item.value, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[0].toString();
				// An address that fails isValidEmail shows the toast, even when it is unchanged.
				if(isValidString(value) && Utils.isValidEmail(value)) {
					if(!value.equals(item.value)) {
						item.value = value;
						mAdapter.notifyDataSetChanged();
						doUploadInfo(item, null);
					}
				} else {
					UiHelper.toast(BasicPersonInfoActivity.this, "请输入合法的邮箱！");
				}
			}
		});		
	}
	
	// VIEW: 选中糖尿病类型（男性不显示妊娠糖尿病）
	private void setIllType(View view, final BasicInfoItem item) {
		List<String> illTypes = new LinkedList<String>();
		boolean isMale;
		// Anyone not flagged as female is treated as male and gets no gestational diabetes option.
		if(!Config.getUserInfo().isFemale()){
			isMale = true;
		}else{
			isMale = false;
		}
		
		String [] stringArray = getResources().getStringArray(R.array.people_ill_type);
		for (String s: stringArray){
			if(s.equalsIgnoreCase("妊娠糖尿病") && isMale){
				
			} else {
				illTypes.add(s);
			}
		}
		
		UiHelper.showSelectListDialog(this, "请选择类型：", illTypes, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[1].toString();
				
				// Labels are compared by their integer codes, so picking a label with the same
				// code as the current one sends nothing.
				if(isValidString(value) && !UserDataUpContent.getDiabetesTypeIntCode(value).equals(UserDataUpContent.getDiabetesTypeIntCode(item.value))) {
						item.value = value;
	        			mAdapter.notifyDataSetChanged();
	        			doUploadInfo(item, null);
				}
			}
		});
	}
	
	// VIEW: 单选
	private void setSingleSelect(View view, final BasicInfoItem item, int arrayId, final Runnable closeAction) {
		UiHelper.showSelectListDialog(this, "请选择"+item.title+"：", arrayId, 
				new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[1].toString();
				if(isValidString(value) && !value.equals(item.value)) {
					item.value = value;
					// The chosen position becomes the upload value, so the server receives the
					// index, e.g. "0", while the row shows the label.
					item.uploadValue = result[0].toString();
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
					// Runs after the upload has been started. For the insurance type it adds or
					// removes the number row at once, without waiting for the server.
					if(closeAction != null) {
						closeAction.run();
					}
				}
			}
		});
	}
	
	// VIEW: 选择家族病史
	private void setFamilyHistory(View view, final BasicInfoItem item, int arrayId) {
		UiHelper.showMultipleCheckDialog(this, "请选择"+item.title+"：", R.array.family_history_types, 
				new UiHelper.DialogCallback() {
					
			@Override
			public void onDialogDone(Object[] result) {
				Log.d("person", "结果 = "+((int[])result[0]).length);
				int[] selectPosition = (int[])result[0];
				String[] selectOptions = (String[])result[1];
				
				String value ;
				String upValue ;
				// Picks are joined with commas, e.g. "A" and "B" give "A,B", once for display and
				// once for upload.
				if(selectPosition.length > 0) {
					StringBuffer sb = new StringBuffer();
					StringBuffer upSb = new StringBuffer();
					for(int i=0 ; i<selectPosition.length ; i++) {
						sb.append(selectOptions[i]).append(",");
						upSb.append(selectOptions[i]).append(",");
					}
					value = sb.toString();
					upValue = upSb.toString();
					value = value.substring(0, value.length()-1);
					upValue = upValue.substring(0, upValue.length()-1);
				} else {
					// No pick becomes a single space, which still counts as non-empty, so the
					// cleared value gets past doUploadInfo's guard and is sent.
					value = " ";
					upValue = " ";
				}
				if((value.length()==0 || isValidString(value)) && !value.equals(item.value)) {
					// Commas become newlines only in the shown value. uploadValue keeps the comma
					// form.
					value = value.replaceAll(",", "\n");
					item.value = value;
					item.uploadValue = upValue;
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
				}
			}
		});
	}
	
	// VIEW：选择确诊时间
	private void setIllTime(View view, final BasicInfoItem item) {
		// No date picker opens while the stored type is "无糖尿病".
		if("无糖尿病".equals(Config.getUserInfo().diabetesType)){
			UiHelper.toast(this, "您并没有糖尿病，无需填写确诊时间！");
		}else{
		
		UiHelper.showDatePickerLikeIos(this, mListView, TimeUtil.StringYMDToLong(item.value), new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = String.format("%4d-%02d-%02d", result[0], (Integer)result[1], result[2]);
				// A comparison result of zero or more against the stored birthday is rejected with
				// the message below. Without a stored birthday this check is skipped.
				if(	Config.getUserInfo().birthday != null && 
						TimeUtil.compareTwoYYYYMMDD(Config.getUserInfo().birthday, value) >= 0) {
					UiHelper.toastLong(BasicPersonInfoActivity.this, "确诊日期必须在生日之后");
				}else{
					if(Utils.isFutureDate((Integer)result[0], (Integer)result[1], (Integer)result[2])) {
						UiHelper.toastLong(BasicPersonInfoActivity.this, "确诊日期不要选择未来的日子");
					}else{
					
					if(isValidString(value) && !value.equals(item.value)) {
						item.value = value;
						mAdapter.notifyDataSetChanged();
						doUploadInfo(item, null);
					}
					}
				}
			}
		});
		}
	}
	
	// VIEW：选择合并症
	private void setIllMearge(View view, final BasicInfoItem item) {
		UiHelper.showSelectListDialog(this, "请选择合并症：", R.array.people_ill_mearge, 
				new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[1].toString();
				int selectPosition = (Integer)result[0];
				if(isValidString(value) && !value.equals(item.value)) {
					// A chosen label with commas is shown one part per line. The same changed text
					// is what gets uploaded.
					value = value.replaceAll(",", "\n");
					item.value = value;
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
				}
			}
		});
	}
	
	// 上传合并症信息
	private void uploadHebingzheng_f(int t) {
		int type = 63;
		String version = Config.getVersion();
		String duid = DuidUtil.getDuid();
		String token = Config.getToken();

		Net.uploadHebingzhengInfo(this, type, version, duid, token, t, new Net.JsonCallback() {
			@Override
			public void onSuccess(JsonObject json) {
				Log.d("person", "合并症"+json.get("success").getAsBoolean());
			}
		});
	}
	
	// VIEW：并发症
	List<String> complicationsList = new LinkedList<String>();
	/**
	 * complicationsList is rebuilt on every confirm. doUploadInfo reads it for both the local copy
	 * and the list upload, so it must be filled before that call.
	 */
	private void setIllConcurrency(View view, final BasicInfoItem item) {
		UiHelper.showMultipleCheckDialog(this, "请选择并发症：", R.array.people_ill_concurrency, 
				new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				int[] selectPosition = (int[])result[0];
				String[] selectOptions = (String[])result[1];
				
				Log.d("con", " " + selectPosition.length + "; " + selectOptions);

				StringBuffer sb = new StringBuffer();
				StringBuffer upSb = new StringBuffer();
				// Clearing first means only the current picks go up, and an empty pick clears the
				// list.
				complicationsList.clear();
				
				for(int i=0 ; i<selectPosition.length ; i++) {
					sb.append(selectOptions[i]).append("\n");
					upSb.append(selectOptions[i]).append(",");
					complicationsList.add(selectOptions[i]);

					
				}
				String value = sb.toString();
				Log.d("con", "*" + value + "*");
				// With picks, the trailing newline is cut, so "A\nB\n" becomes "A\nB". With none,
				// a single space keeps the value non-empty for the upload guard.
				if(value.length() > 0) {
					value = value.substring(0, value.length()-1);
				}
				else {
					value = " ";
				}
				// No unchanged-value check here: each confirm uploads, even with the same picks.
				item.value = value;
				mAdapter.notifyDataSetChanged();
				doUploadInfo(item, null);
				
			}
		});
	}
	
	// VIEW：起病方式
	private void setHappnWay(View view, final BasicInfoItem item) {
		UiHelper.showSelectListDialog(this, "请选择起病方式：", R.array.people_happen_way, 
				new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[1].toString();
				if(isValidString(value) && !value.equals(item.value)) {
					item.value = value;
					mAdapter.notifyDataSetChanged();
					doUploadInfo(item, null);
				}
			}
		});
	}
	
	// VIEW：设置身高，上传成功后重新获取基础代谢
	private void setHeight(View view, final BasicInfoItem item) {
		UiHelper.showInputDialog(this, "请填写身高（厘米）：", 1, item.value,new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				String value = result[0].toString();
				// Only a parseable positive number is accepted, which lets doUploadInfo parse the
				// height without failing.
				if(isValidString(value) && isFloatString(value) && Float.parseFloat(value)>0 && !value.equals(item.value)) {
					item.value = value;
					mAdapter.notifyDataSetChanged();
					// The energy value depends on height, so it is refetched after a successful
					// upload.
					doUploadInfo(item, mDownloadEERRunnable);
				}
			}
		});
	}
	
	// VIEW：设置体重，之后重新获取基础代谢
	private void setWeight(View view, final BasicInfoItem item) {
		UiHelper.showInputDialog(this, "请填写体重（公斤）：", 1, item.value, 
				new UiHelper.DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						String value = result[0].toString();
						// Parseability is checked here because doUploadInfo turns the weight into
						// a float. Zero and negative values are not rejected.
						if(isValidString(value) && isFloatString(value) && !value.equals(item.value)) {
							item.value = value;
							mAdapter.notifyDataSetChanged();
							doUploadInfo(item, mDownloadEERRunnable);
						}
					}
				});
	}
	
	
	/**
	 * Request codes that tell the capture, gallery and crop results apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_TAKE_GALLERY = 333;
	private static final int REQUEST_CODE_TAKE_PICTURE = 222;
	private static final int REQUEST_CODE_TAKE_CROP_PIC = 444;
	
	 /**
	  * Shared by the camera, gallery and crop steps. It must hold the current image when the crop
	  * result arrives, because the cropped bitmap is decoded from it.
	  */
	 private Uri image_uri;
	 
	@Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the photo row keeps its old value.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
                // 拍照
            	if (Build.VERSION.SDK_INT <= 19) {//API 19 API 版本4.4
            		// On API 19 and lower, the crop is started from the Uri. Newer versions pass
            		// the file path instead.
            		ImgUtil.cropImageUri(this, image_uri , 200, 200, REQUEST_CODE_TAKE_CROP_PIC );
            	}else{
            		String file = image_uri.getPath();
					ImgUtil.cropImageFile(this, file, 200, 200, REQUEST_CODE_TAKE_CROP_PIC);
            	}
            } else if(requestCode == REQUEST_CODE_TAKE_GALLERY) {
                // 从相册取图片
                Bitmap bitmap = null;
                // Some galleries return a small bitmap in the "data" extra. If it is absent, the
                // full image is loaded from the returned content Uri.
                if (data.getExtras() != null) {
					bitmap = (Bitmap)data.getExtras().get("data");
                }

                if(bitmap == null) {
                    Uri src_uri = data.getData();
                    try {
						bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), src_uri);
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                
                if(bitmap != null) {
                    // The picked image is written to a file first, so the crop step has a file Uri
                    // to read, just like the camera path.
                    File srcFile = FileUtil.saveFullQualtyImageFile(bitmap);
                    image_uri = Uri.fromFile(srcFile);
                    
                	if (Build.VERSION.SDK_INT <= 19) {//API 19 API 版本4.4
                		ImgUtil.cropImageUri(this, image_uri , 200, 200, REQUEST_CODE_TAKE_CROP_PIC );
                	}else{
                		String file = image_uri.getPath();
    					ImgUtil.cropImageFile(this, file, 200, 200, REQUEST_CODE_TAKE_CROP_PIC);
                	}
                    
                }
            }else if (requestCode == REQUEST_CODE_TAKE_CROP_PIC){
                // 从剪切图片返回的数据
                	Bitmap bmp = ImgUtil.decodeUriAsBitmap(BasicPersonInfoActivity.this, image_uri);
                	new BitmapDrawable(getResources(), bmp);
                	
                	// The crop result ends the flow: the bitmap is encoded as a string and stored
                	// in the working user info and in the photo row.
                	final BasicInfoItem item = mData.get(KEY_1_1);
                	
                	// The photo is kept as a string in both the working copy and the item. The
                	// header row decodes it from the item value.
                	mWorkingUserInfo.photo =ImgUtil.bitmapToString(bmp);
                	// The photo row shows this string by decoding it in updateItem, because its
                	// length is over one character.
                	item.value = mWorkingUserInfo.photo;
                	
                	// The server call for the photo uses the general upload map. On success the
                	// stored user info photo is set again from the row.
                	doUploadInfo(item, new Runnable() {
						
						@Override
						public void run() {
			        		Config.getUserInfo().photo = item.value;
						}
					});
                	
                	// Redraws right away, so the new photo shows before the upload finishes.
                	mAdapter.notifyDataSetChanged();
        	} 
        }
    } 
	
	private int getBitmapSize(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= 19) {//API 19 API 版本4.4
			return bitmap.getAllocationByteCount();
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {//API 12
			return bitmap.getByteCount();
		}
		// 在低版本中用一行的字节x高度
		return bitmap.getRowBytes()*bitmap.getHeight();//earlier version
	}
	
	
	// 下载个人基本信息数据
	private void doDownloadInfo() {
		// Type 64 goes with downloads in this class, and 63 with uploads.
		int type = 64;
		String version = Config.getVersion();
		String duid = DuidUtil.getDuid();
		String token = Config.getToken();
		
		// The request names each profile field with an empty value, plus the uid.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("uid", Config.getUid());
		data.put("name", "");
		data.put("sex", "");
		data.put("birthday", "");
		data.put("location", "");
		data.put("address", "");
		data.put("cellPhoneNumber", "");
		data.put("email", "");
		data.put("photo", "");
		data.put("diabetesType", "");
		data.put("isHypertension", "");
		data.put("isHyperlipemia", "");
		data.put("height", "");
		data.put("weight", "");
		data.put("EER", "");
		data.put("firstDiagnosedDate", "");
		data.put("complications", "");
		data.put("comorbidity", "");
		data.put("treatment", "");
		data.put("blood_type", "");
		data.put("medical_insurance", "");
		data.put("insurance_number", "");
		data.put("hospital", "");
		data.put("case_number", "");
		data.put("document_type", "");
		data.put("document_number", "");
		data.put("smoke_frequency", "");
		data.put("smoke_age", "");
		data.put("drink_frequency", "");
		data.put("drink_age", "");
		data.put("sport_frequency", "");
		data.put("sport_strength", "");
		data.put("sport_long_time", "");
		data.put("work_type", "");
		data.put("family_diabetes", "");
		data.put("family_hypertension", "");
		data.put("family_coronary_heart_disease", "");
		data.put("family_high_cholesterol", "");
		data.put("family_cerebrovascular", "");
		data.put("pathogenesis_limosis_blood_sugar", "");
		data.put("pathogenesis_random_blood_sugar", "");
		data.put("pathogenesis_postprandial_blood_sugar", "");
		data.put("blood_sugar_highest_record", "");
		
        Net.downloadBasicPersonalInfo(this, type, version, duid, token,data,new Net.JsonCallback() {
			@Override
			public void onSuccess(JsonObject json) {
				boolean update = false;
				Log.d("person", "返回 = "+json.toString());
				// Only the "content" object of the reply is passed to the row updates.
				JsonObject jsons = json.getAsJsonObject("content");
				// Every row is offered the reply. A changed row sets the flag, so the list is
				// redrawn at most once.
				for(BasicInfoItem item : mItems) {
					boolean itemChanged = updateItemValue(item, jsons);
					if(itemChanged) {
						update = true;
					}
				}
				// The insurance row check runs after the loop, so the row list is not changed
				// while it is being iterated.
				boolean hideKey_4_7 = isUpdateOnKey_4_6_changed();
				if(update || hideKey_4_7) {
					mAdapter.notifyDataSetChanged();
				}
			}
        });
	}
	/**
	 * Same request as doDownloadInfo but naming only EER. The reply still goes through every row,
	 * and rows whose keys are missing in the general branch stay unchanged.
	 */
	private void doDownloadEERInfo() {
		int type = 64;
		String version = Config.getVersion();
		String duid = DuidUtil.getDuid();
		String token = Config.getToken();
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("EER", "");
		
		Net.downloadBasicPersonalInfo(this, type, version, duid, token,data,new Net.JsonCallback() {

			@Override
			public void onSuccess(JsonObject json) {
				boolean update = false;
				JsonObject jsons = json.getAsJsonObject("content");
				for(BasicInfoItem item : mItems) {
					boolean itemChanged = updateItemValue(item, jsons);
					
					if(itemChanged) {
						update = true;
					}
				}
				if(update) {
					mAdapter.notifyDataSetChanged();
				}
				
			}
			
		});
	
	}
	/**
	 * Passed as the success action after sex, birthday and height uploads, so a fresh energy value
	 * is fetched.
	 */
	private Runnable mDownloadEERRunnable = new Runnable() {
		
		@Override
		public void run() {
			doDownloadEERInfo();
		}
	};
	// 上传个人基本信息数据
	private void doUploadInfo(final BasicInfoItem item, final Runnable successAction) {
		// An empty key or value stops here before any local or remote change. This also keeps the
		// String switch below from getting a null key.
		if(!isValidString(item.key) || !isValidString(item.value)){
			Lg.e("BasicPersonInfoActivity/doUploadInfo/ error : key or value invalid !");
			return;
		}
		int type = 63;
		String version = Config.getVersion();
		String duid = DuidUtil.getDuid();
		String token = Config.getToken();
		
		Map<String, Object> data = new HashMap<String, Object>();
	
		String value ;
		// Single-choice and family history rows send their uploadValue. All other rows send the
		// shown value.
		if (item.uploadValue!=null)
			value = item.uploadValue;
		else
			value = item.value;
			data.put(item.key, value);
		
		
		// 更新本地用户信息
		Log.d("people","key = "+item.key);
		// Copies the sent value into the stored user info before the server answers, so the local
		// profile changes even if the upload fails.
		switch(item.key){
		case "name":
			Config.getUserInfo().name = value;
			break;
		case "sex":
			// "女" is stored as 0, and any other value as 1.
			Config.getUserInfo().sex= (value.equalsIgnoreCase("女"))?0:1;
			break;
		case "birthday":
			Config.getUserInfo().birthday = value;
			break;
		case "location":
			Config.getUserInfo().location = value;
			break;
		case "cellPhoneNumber":
			Config.getUserInfo().cellPhoneNumber = value;
			break;
		case "email":
			Config.getUserInfo().email = value;
			break;
		case "photo":
			Config.getUserInfo().photo = value;
			break;
		case "diabetesType":
			Config.getUserInfo().diabetesType = value;
			// The diabetes type is stored locally as its label, but the upload map gets the
			// integer code in place of the text.
			data.put("diabetesType", (UserDataUpContent.getDiabetesTypeIntCode(value)));
			break;
		case "firstDiagnosedDate":
			Config.getUserInfo().firstDiagnosedDate= value;
			break;
		case "height":
			Config.getUserInfo().height= Float.parseFloat(value);
			break;
		case "complications":
			// Complications are rebuilt from complicationsList, not from the row's newline-joined
			// text.
			Config.getUserInfo().clearComplication();
			for(String complication :complicationsList){
				Config.getUserInfo().addComplication(complication);
			}			
			break;
		}
		// Saves the updated user info through Config, whether or not the key matched a case above.
		Config.setUserInfo(Config.getUserInfo());
		//处理不同类型的item
		if(item.key.equalsIgnoreCase("weight")){
			Log.d("people","weight = "+value);
			// Weight is not sent as a profile field. A weight event of type 25, the same type used
			// when the latest weight is looked up, is stored locally and queued for data upload.
			EventZion event = new EventZion();
			event.duid = DuidUtil.getDuid();
			event.eType = 1;
			event.isDeleted = false;
			event.type = 25;
			event.planId = "";
			event.uid = Config.getUid();
			
			EventContent content = new EventContent();
			content.weight = Float.parseFloat(value);
			content.isDone = true;
			
			//DoneTimeLong和DueTimeLong都设为当天零点
			Calendar cal = Calendar.getInstance();
			// Done and due times both fall on today's local midnight.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			content.setDoneTimeLong(cal.getTimeInMillis());
			content.setDueTimeLong(cal.getTimeInMillis());
			
			event.content = content;
			
			Log.d("person", new Gson().toJson(event));
			
			// After saving, listeners are told that events changed.
			AlarmUtil.saveEventToDB(event, this);
			Config.notifyEventsChanged();

			// A DataUploadRecord with the event's duid, uid and type is written or replaced in the
			// database, and then the upload service is started. A SQL failure is only logged.
			DataUploadRecord up = new DataUploadRecord();
			up.duid = event.duid;
			up.uid = event.uid;
			up.type = event.type;
			Log.d("people", "up = "+new Gson().toJson(up));
			
			try {
				Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
				
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// 去上传
			DataExchangeUtil.startUploadDataCenterService();
			// In this branch the energy value is refetched directly, and successAction is not run.
			doDownloadEERInfo();
		} else if(item.key.equalsIgnoreCase("sex")){
			Log.d("people","sex = "+value);
			// Sex is sent as a number, 0 or 1, by its own call, not in the string map.
			int sex = (value.equalsIgnoreCase("女"))?0:1;
			Config.getUserInfo().sex= sex;
			
      	    // successAction runs only in the success callback, so the energy refetch waits for the
      	    // server to accept the new sex.
      	    Net.uploadNonStringInfo(this, type, version, duid, token,"sex", sex, new Net.JsonCallback() {
				@Override
				public void onSuccess(JsonObject json) {            	    	            	    	
        			if (successAction != null) {
        				successAction.run();
					}
            	    Log.d("person", "" + json.get("success").getAsBoolean());
    			}
			});
        	    
		}   
		else if(item.key.equalsIgnoreCase("complications")){
		
			// Complications go up as a list built from complicationsList.
			Net.uploadStringListInfo(this, type, version, duid, token, "complications", complicationsList,new Net.JsonCallback() {
    			@Override
    			public void onSuccess(JsonObject json) {            	    	            	    	
            		if (successAction != null) {
            			successAction.run();
    				}
                	Log.d("person", "" + json.get("success").getAsBoolean());            	    
    			}
    			});
		}
         
		else{
			
        // All other keys go up as a one-field map. For the diabetes type, that field now holds the
        // integer code.
        Net.uploadBasicPersonalInfo(this, type, version, duid, token,data,new Net.JsonCallback() {
			@Override
			public void onSuccess(JsonObject json) {            	    	            	    	
            		if (successAction != null) {
            			successAction.run();
    				}
                Log.d("person", "success");
    		}
        });}
	}
	
	
	/**
	 * True for any non-empty string, including a single space.
	 */
	private static boolean isValidString(String str) {
		return str != null && str.length() > 0;
	}
	
	/**
	 * Accepts anything Float.parseFloat accepts, such as "1e2" or "NaN".
	 */
	private static boolean isFloatString(String str) {
		try {
			Float.parseFloat(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
}
