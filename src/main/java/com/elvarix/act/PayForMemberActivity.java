/*
 * Lets a user buy one of a doctor's paid service options and pay through Alipay. The doctor
 * arrives as JSON in an intent extra, and its id drives a price-list request whose reply fills a
 * radio group with one button per DoctorPrice, each button tagged with its price object. Submit
 * sends a create-order request for the checked option, and that reply carries an Alipay order
 * string that is paid on a worker thread. Both server replies come back through OnReceivedData and
 * are told apart by the pid stored when each request was made.
 */
package com.elvarix.act;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.AliPayResult;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.RelayoutTool;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayForMemberActivity extends BaseActivity implements
		OnReceivedDataFromHttpUtil {
	private TextView doctor_pay_service_name = null;
	private TextView doctor_pay_service_descript = null;
	private RadioGroup doctor_pay_service_opt_group = null;
	private EditText doctor_pay_service_exchange_code_edit = null;
	private TextView doctor_pay_service_exchange_prompt = null;
	private TextView doctor_pay_service_total_money = null;
	private Button doctor_pay_service_submit = null;
	private ListView mPaymentListView;

	private boolean[] isCheckeds;
	private Doctor doctor;
	private List<DoctorPrice> mDoctorPriceList;
	/**
	 * Request ids kept so OnReceivedData can tell the price-list reply from the create-order
	 * reply.
	 */
	private String pullDoctorPricePid;
	private String createOrderPid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pay_for_member);
		initData();
		initHeader();
		initWidgets();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initData() {
		mDoctorPriceList = new LinkedList<DoctorPrice>();
		doctor = new Gson().fromJson(
				getIntent().getStringExtra(DoctorInfoActivity.Doctor_Parcel_Tag), Doctor.class);
		pullDoctorPricePid = DuidUtil.getPid();
		if (doctor != null) {
			// This activity is passed as the reply receiver, so the price list reaches
			// OnReceivedData tagged with pullDoctorPricePid.
			DataExchangeUtil.pullDoctorPriceList(this, Config.getVersion(), pullDoctorPricePid, Config.getToken(), doctor.doctor);
		}
	}

	private void initHeader() {
		setHeaderTitle("购买服务");
		showLeftButton("返回", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private static final int RQF_PAY = 1;
	/**
	 * Created during construction on the UI thread, so handleMessage runs there and may show a
	 * Toast even though the pay result is sent from a worker thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj is cast to String before the switch, so every message sent here must carry a
			// String.
			AliPayResult result = new AliPayResult((String) msg.obj);
			
			switch (msg.what) {
			case RQF_PAY:
			{
				
				Toast.makeText(
						PayForMemberActivity.this,
						result.getResult(),
						Toast.LENGTH_SHORT).show();
			}
				break;
			default:
				break;
			}
		};
	};


	private void initWidgets() {
		doctor_pay_service_name = (TextView)findViewById(R.id.doctor_pay_service_name);
		doctor_pay_service_descript = (TextView)findViewById(R.id.doctor_pay_service_descript);
		doctor_pay_service_opt_group = (RadioGroup)findViewById(R.id.doctor_pay_service_opt_group);
		doctor_pay_service_exchange_code_edit = (EditText)findViewById(R.id.doctor_pay_service_exchange_code_edit);
		doctor_pay_service_exchange_prompt = (TextView)findViewById(R.id.doctor_pay_service_exchange_prompt);
		doctor_pay_service_total_money = (TextView)findViewById(R.id.doctor_pay_service_total_money);
		doctor_pay_service_submit = (Button)findViewById(R.id.doctor_pay_service_submit);

		doctor_pay_service_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RadioGroup gives each added RadioButton without an id a generated one; with
				// nothing checked this is -1, findViewById returns null and no payment starts.
				int checkId = doctor_pay_service_opt_group.getCheckedRadioButtonId();
				View view = doctor_pay_service_opt_group.findViewById(checkId);
				if(view!=null) {
					// The tag is the DoctorPrice attached in addServiceOptionView.
					DoctorPrice doctorPrice = (DoctorPrice)view.getTag();
					doPay(doctorPrice);
				}
			}
		});

		doctor_pay_service_opt_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View view = doctor_pay_service_opt_group.findViewById(checkedId);
				if(view!=null) {
					DoctorPrice doctorPrice = (DoctorPrice)view.getTag();
					// For example, a price of 30 shows as "30元".
					doctor_pay_service_total_money.setText(new StringBuilder().append(doctorPrice.price).append("元").toString());
				} else {
					doctor_pay_service_total_money.setText("0元");
				}
			}
		});
	}

	private void updateServiceOptionsViews() {
		// Clears the earlier buttons and dividers so a repeated price reply does not add
		// duplicates.
		doctor_pay_service_opt_group.removeAllViews();

		if(mDoctorPriceList!=null && mDoctorPriceList.size()>0) {
			DoctorPrice dp0 = mDoctorPriceList.get(0);
			// The description comes only from the first entry; the services of later entries are
			// not shown.
			doctor_pay_service_descript.setText(dp0.services);

			for (int i=0; i<mDoctorPriceList.size(); i++) {
				DoctorPrice dp = mDoctorPriceList.get(i);
				addServiceOptionView(dp, i);
			}

			// Runs after all children are added, so every hard-coded pixel size set in
			// addServiceOptionView is passed to RelayoutTool with the screen width scale.
			RelayoutTool.relayoutViewHierarchy(doctor_pay_service_opt_group, ZionApplication.screenWidthScale);
		}
	}

	private void addServiceOptionView(DoctorPrice doctorPrice, int position) {
		RadioButton rbt = new RadioButton(this);
		rbt.setTag(doctorPrice);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 90);
		rbt.setLayoutParams(lp);
		rbt.setBackgroundResource(R.drawable.selector_pay_radio);
		rbt.setPadding(50, 0, 100, 0);
		rbt.setGravity(Gravity.CENTER_VERTICAL);
		rbt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
		rbt.setTextColor(Color.BLACK);
		// With service_hours 3 and price 30 the text is "3个", the unit string from getUnitString,
		// then "30元" in orange once Html.fromHtml renders the font tag.
		String option = new StringBuilder()
				.append(doctorPrice.service_hours).append("个").append(DoctorPrice.getUnitString(doctorPrice.service_hour_unit))
				.append(" <font color='#fd7218'>").append(doctorPrice.price).append("元</font>")
				.toString();
		rbt.setText(Html.fromHtml(option));
		// The transparent button drawable hides the radio circle, leaving the selector background
		// to show which option is chosen.
		rbt.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
		doctor_pay_service_opt_group.addView(rbt);

		View divider = new View(this);
		divider.setBackgroundColor(Color.parseColor("#b7b7b7"));
		ViewGroup.LayoutParams dlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		doctor_pay_service_opt_group.addView(divider, dlp);

		// The button is checked only after it is added to the group, so the group's listener fires
		// and the total shows the first option's price.
		if(position==0) {
			rbt.setChecked(true);
		}
	}

	private void doPay(DoctorPrice doctorPrice) {
		// A fresh pid for each order, so its reply is routed to the createOrderPid branch.
		createOrderPid = DuidUtil.getPid();
		DataExchangeUtil.createOrder(this, Config.getVersion(), createOrderPid, Config.getToken(), Config.getUid(), doctor.doctor, doctorPrice.duid, 1, "");
		// Shown at once, before the server has replied to the order request.
		UiHelper.toast(this, "进入支付宝过程 ");
	}

	/**
	 * create the order info. 创建订单信息
	 *
	 */
	private String getNewOrderInfo() {
		StringBuilder sb = new StringBuilder();
		// Builds key="value" pairs joined by &, each value in double quotes; every append that
		// opens a key also closes the previous value's quote.
		sb.append("partner=\"");
		sb.append("YOUR_PARTNER_ID");
		sb.append("\"&out_trade_no=\"");
		sb.append("111000");
		sb.append("\"&subject=\"");
		sb.append("测试的商品subject"); // 商品的标题/交易标题/订单标题/订单关键字等。
		sb.append("\"&body=\"");
		sb.append("测试的商品body"); // 商品描述
		sb.append("\"&total_fee=\"");
		sb.append("0.01"); // 商品的价格
		try {
			// 接口名称， 固定值
			sb.append("\"&service=\"mobile.securitypay.pay");
			sb.append("\"&_input_charset=\"UTF-8");
			sb.append("\"&return_url=\"");
			// 网址需要做URL编码
			sb.append(URLEncoder.encode("http://m.alipay.com", "UTF-8"));
			sb.append("\"&payment_type=\"1");
			// 支付类型， 固定值
			sb.append("\"&seller_id=\"");
			// 卖家支付宝账号
			sb.append("YOUR_PARTNER_ID");
			// 如果商户有订单超时定时，将超时时间带给支付宝
			sb.append("\"&it_b_pay=\"1m");

			// Closes the quote opened for the it_b_pay value.
			sb.append("\"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String(sb);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 *
	 */
	private String getSignType() {
		// Uses the same quoted key="value" form as getNewOrderInfo.
		return "sign_type=\"RSA\"";
	}

	/**
	 * Binds the current patient to this doctor.
	 */
	private void doBindDoctor() {
		String patient_duid = Config.getUid();
		String doctor_duid = doctor.doctor;
		// Sends the stored user id as the patient and the doctor field as the doctor, with a new
		// pid that neither branch of OnReceivedData matches.
		DataExchangeUtil.bindDoctor(this, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), patient_duid, doctor_duid);
	}

	@Override
	public void OnReceivedData(String result) {
		Log.d("doctor", "result=" + result);
		// Replies that are not successful are only logged and cause no change.
		if (DataExchangeUtil.isResultSuccess(result)) {
			String pid = DataExchangeUtil.getPid(result);
			if (pid.equalsIgnoreCase(pullDoctorPricePid)) {
				try {
					JSONObject json = new JSONObject(result);
					// Replaces the empty list created in initData with the parsed content array.
					mDoctorPriceList = new Gson().fromJson(json.getString("content"), new TypeToken<List<DoctorPrice>>() {
					}.getType());
					if (mDoctorPriceList.size() > 0) {
						updateServiceOptionsViews();
					}
					else {
						// An empty list leaves the option group as it was and only shows the
						// message.
						UiHelper.toast(this, "该医生没有付费信息。");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(pid.equalsIgnoreCase(createOrderPid)) {
				try {
					JSONObject orderJson = new JSONObject(result);
					// The server's content.alipay string is passed unchanged to AliPay.pay as the
					// order info.
					final String orderInfo = orderJson.getJSONObject("content").getString("alipay");
					// pay returns its result directly and blocks until then, so it runs on a
					// separate thread rather than the UI thread.
					Thread payThread = new Thread() {
						public void run() {
							AliPay alipay = new AliPay(PayForMemberActivity.this, mHandler);
							String result = alipay.pay(orderInfo);
							Log.d("doctor", "result = " + result);
							Message msg = new Message();
							msg.what = RQF_PAY;
							msg.obj = result;
							// Sends the result to mHandler, which shows it on the UI thread under
							// RQF_PAY.
							mHandler.sendMessage(msg);
						}
					};

					payThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
