/*
 * Lets the user pick one of a doctor's paid service packages and pay for it through Alipay. The
 * doctor arrives as JSON in the intent, and its id is used to request the price list. Every server
 * reply comes back through OnReceivedData, which tells replies apart by comparing their pid with
 * pullDoctorPricePid or createOrderPid. A price reply rebuilds the radio group, with each
 * RadioButton tagged with its DoctorPrice. Submit creates an order for the tagged price, and the
 * order reply's alipay string goes to PayTask.pay on a worker thread. That result is posted to
 * mHandler, which shows a toast.
 */
package com.elvarix.act;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.AliPayResult;
import com.elvarix.config.Config;
import com.elvarix.config.PayResult;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Doctor;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayForDoctorServiceActivity extends BaseActivity implements
		OnReceivedDataFromHttpUtil {
	/**
	 * Parsed from the intent extra. Its doctor field is the id sent in the price, order and bind
	 * requests. initWidgets reads doctorname without a null check, so the extra must hold a
	 * doctor.
	 */
	private Doctor doctor;
	/**
	 * Replaced wholesale by the parsed content of each successful price reply.
	 */
	private List<DoctorPrice> mDoctorPriceList;
	private TextView doctor_pay_service_name = null;
	private RadioGroup doctor_pay_service_opt_group = null;
	private View doctor_pay_service_exchange_code_area = null;

	private EditText doctor_pay_service_exchange_code_edit = null;
	private TextView doctor_pay_service_exchange_prompt = null;
	private TextView doctor_pay_service_total_money = null;

	private Button doctor_pay_service_submit = null;

	// 命令异步操作的标记
	private String pullDoctorPricePid;
	/**
	 * Reassigned on every doPay, so only the reply to the latest order matches its branch in
	 * OnReceivedData.
	 */
	private String createOrderPid;

	private boolean[] isCheckeds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_pay_for_member);
		// initData must run before initWidgets, which reads doctor.doctorname.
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

		String jsonStr = getIntent().getStringExtra(
				DoctorInfoActivity.Doctor_Parcel_Tag);
		doctor = new Gson().fromJson(jsonStr, Doctor.class);
		// 获取价格列表
		pullDoctorPricePid = DuidUtil.getPid();
		if (doctor != null) {
			DataExchangeUtil.pullDoctorPriceList(this, Config.getVersion(),
					pullDoctorPricePid, Config.getToken(), doctor.doctor);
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

	private void initWidgets() {
		doctor_pay_service_name = (TextView) findViewById(R.id.doctor_pay_service_name);
		doctor_pay_service_opt_group = (RadioGroup) findViewById(R.id.doctor_pay_service_opt_group);
		doctor_pay_service_exchange_code_area = findViewById(R.id.doctor_pay_service_exchange_code_area);

		doctor_pay_service_exchange_code_edit = (EditText) findViewById(R.id.doctor_pay_service_exchange_code_edit);
		doctor_pay_service_exchange_prompt = (TextView) findViewById(R.id.doctor_pay_service_exchange_prompt);
		doctor_pay_service_total_money = (TextView) findViewById(R.id.doctor_pay_service_total_money);

		doctor_pay_service_name.setText(doctor.doctorname + " 私人医生服务");

		doctor_pay_service_submit = (Button) findViewById(R.id.doctor_pay_service_submit);

		doctor_pay_service_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When nothing is checked the id is -1 and findViewById returns null, so no order
				// is created.
				int checkId = doctor_pay_service_opt_group
						.getCheckedRadioButtonId();
				View view = doctor_pay_service_opt_group
						.findViewById(checkId);
				if (null != view) {
					DoctorPrice doctorPrice = (DoctorPrice) view.getTag();
					doPay(doctorPrice);
				}
			}
		});
		
		doctor_pay_service_opt_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View view = doctor_pay_service_opt_group
						.findViewById(checkedId);
				if (null != view) {
					DoctorPrice doctorPrice = (DoctorPrice) view.getTag();
					// Rounds the payable amount to two decimals. For example, price 100 and
					// favorable_price 20 give round(8000) / 100f = 80.0, shown as "80.0元".
					doctor_pay_service_total_money.setText(Math
							.round((doctorPrice.price - doctorPrice.favorable_price) * 100f) / 100f + "元");
				} else {
					doctor_pay_service_total_money.setText("0元");
				}
			}
		});
	}

	/** 根据价格列表更新页面上的服务选择项 */
	private void updateServiceOptionsViews() {
		// Clears old children first, so a repeated price reply does not duplicate options.
		doctor_pay_service_opt_group.removeAllViews();

		if (mDoctorPriceList != null && mDoctorPriceList.size() > 0) {
			for (int i = 0; i < mDoctorPriceList.size(); i++) {
				DoctorPrice dp = mDoctorPriceList.get(i);
				addServiceOptionView(dp, i);
			}
		}
	}

	/** 添加一个服务选择项 */
	private void addServiceOptionView(DoctorPrice doctorPrice, int position) {
		// 增加标题
		TextView serviceTitle = new TextView(this);
		// Each price adds four children to the group: a title, a services line, a tagged
		// RadioButton and a 1px divider. Only the RadioButton is checkable, so the listeners only
		// ever cast a RadioButton's tag. Sizes and paddings are raw pixels.
		ViewGroup.MarginLayoutParams titleLayoutParams = new ViewGroup.MarginLayoutParams(
				ViewGroup.MarginLayoutParams.MATCH_PARENT,
				ViewGroup.MarginLayoutParams.WRAP_CONTENT);
		serviceTitle.setLayoutParams(titleLayoutParams);
		serviceTitle.setPadding(50, 20, 40, 0);
		serviceTitle.setLineSpacing(0, 1.2f);
		serviceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
		serviceTitle.setTextColor(Color.BLACK);
		serviceTitle.setText(doctorPrice.title);
		doctor_pay_service_opt_group.addView(serviceTitle, titleLayoutParams);

		// 增加名称
		TextView serviceName = new TextView(this);
		ViewGroup.MarginLayoutParams nameLayoutParams = new ViewGroup.MarginLayoutParams(
				ViewGroup.MarginLayoutParams.MATCH_PARENT,
				ViewGroup.MarginLayoutParams.WRAP_CONTENT);
		serviceName.setLayoutParams(nameLayoutParams);
		serviceName.setPadding(50, 20, 40, 0);
		serviceName.setLineSpacing(0, 1.2f);
		serviceName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
		serviceName.setTextColor(Color.GRAY);
		serviceName.setText(doctorPrice.services);
		doctor_pay_service_opt_group.addView(serviceName, nameLayoutParams);

		// 选项按钮
		RadioButton rbt = new RadioButton(PayForDoctorServiceActivity.this);
		// Both listeners and the submit button read this tag back to know which price is selected.
		rbt.setTag(doctorPrice);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 90);
		rbt.setLayoutParams(lp);
		rbt.setBackgroundResource(R.drawable.selector_pay_radio);
		rbt.setPadding(50, 0, 100, 0);
		rbt.setGravity(Gravity.CENTER_VERTICAL);
		rbt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32);
		rbt.setTextColor(Color.BLACK);
		// The second line reads "原价：<price>元 现价：<payable>元", with the payable amount rounded as in
		// the checked-change listener.
		String option = doctorPrice.service_hours + "个"
				+ DoctorPrice.getUnitString(doctorPrice.service_hour_unit)
				+ " \n原价：" + doctorPrice.price + "元 现价："
				+ Math.round((doctorPrice.price - doctorPrice.favorable_price) * 100f) / 100f + "元";
		SpannableString sp = new SpannableString(option);
		// The strikethrough starts 3 characters after "原价：" begins, so it covers just the original
		// amount and its "元", and ends before " 现价".
		sp.setSpan(
				new StrikethroughSpan(),
				option.indexOf("原价：") + 3,
				option.indexOf(" 现价"),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The colour span runs from just after "现价：" to the end, covering only the payable amount.
		sp.setSpan(
				new ForegroundColorSpan(Color.parseColor("#fd7218")),
				option.indexOf("现价：") + 3, 
				option.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		rbt.setText(sp);
		// 去掉选中按钮的样式
		rbt.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
		doctor_pay_service_opt_group.addView(rbt);

		// 分隔
		View divider = new View(this);
		divider.setBackgroundColor(Color.parseColor("#b7b7b7"));
		ViewGroup.LayoutParams dlp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		doctor_pay_service_opt_group.addView(divider, dlp);
		
		// Checking the first option fires the group's change listener, so the total shows that
		// price as soon as the list appears.
		if (position == 0) {
			rbt.setChecked(true);
		}

	}

	/** 付款 */
	private void doPay(DoctorPrice doctorPrice) {
		// A new pid per order, so a reply to an earlier order no longer matches.
		createOrderPid = DuidUtil.getPid();
		// The exchange code is trimmed and may be empty; it is sent as-is.
		String coponCode = doctor_pay_service_exchange_code_edit.getText()
				.toString().trim();
		DataExchangeUtil.createOrder(this, Config.getVersion(),
				createOrderPid, Config.getToken(), Config.getUid(),
				doctor.doctor, doctorPrice.duid, 1, coponCode);
		// Shown right away, before the server replies with the order.
		UiHelper.toast(this, "进入支付宝过程 ");
	}

	/**
	 * get the sign type we use. 获取签名方式
	 */
	private String getSignType() {
		String getSignType = "sign_type=\"RSA\"";
		return getSignType;
	}

	/** 绑定医生 */
	private void doBindDoctor() {
		String patient_duid = Config.getUid();
		// The bind request gets a fresh pid that is not stored, so its reply matches neither
		// branch in OnReceivedData.
		String doctor_duid = doctor.doctor;
		DataExchangeUtil.bindDoctor(this, Config.getVersion(),
				DuidUtil.getPid(), Config.getToken(), patient_duid,
				doctor_duid);
	}

	// 网络请求回调
	@Override
	public void OnReceivedData(String result) {

		Log.d("doctor", "result=" + result);
		// 回调要先判断结果再命令
		if (DataExchangeUtil.isResultSuccess(result)) {
			// The pid is read only after success is confirmed; both comparisons below call
			// equalsIgnoreCase on it.
			String pid = DataExchangeUtil.getPid(result);
			// 价格列表
			if (pid.equalsIgnoreCase(pullDoctorPricePid)) {
				try {
					JSONObject json = new JSONObject(result);
					// "content" holds a JSON array that Gson maps to a list of DoctorPrice.
					mDoctorPriceList = new Gson().fromJson(
							json.getString("content"),
							new TypeToken<List<DoctorPrice>>() {
							}.getType());
					// With an empty list the options are left as they were, and only a toast is
					// shown.
					if (mDoctorPriceList.size() > 0) {
						updateServiceOptionsViews();
					} else {
						UiHelper.toast(PayForDoctorServiceActivity.this, "该医生没有付费信息。");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (pid.equalsIgnoreCase(createOrderPid)) {
				try {
					JSONObject json = new JSONObject(result);
					// The order reply's content object carries the Alipay order string under
					// "alipay".
					final String orderInfo = json.getJSONObject("content")
							.getString("alipay");
					// PayTask.pay blocks until the Alipay flow ends, so it runs off the main
					// thread. Its result is handed to mHandler so the toasts run on the UI thread.
					Thread payThread = new Thread() {

						public void run() {
							PayTask alipay = new PayTask(
									PayForDoctorServiceActivity.this);
							// 调用支付接口，获取支付结果
							String result = alipay.pay(orderInfo);
							Message msg = new Message();
							msg.what = ALIPAY_SDK_PAY_FLAG;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					};

					payThread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			UiHelper.toastLong(this, DataExchangeUtil.getError(result).description);

			String pid = DataExchangeUtil.getPid(result);

			// 判断结果
			if (pid != null) {
				if (pid.equalsIgnoreCase(pullDoctorPricePid)) {

				} else if (pid.equalsIgnoreCase(createOrderPid)) {
				}
			}

		}
	}

	/**
	 * Used as Message.what to tag Alipay results sent to mHandler.
	 */
	private final int ALIPAY_SDK_PAY_FLAG = 1;

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there.
	 */
	Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			AliPayResult aliPayResult = new AliPayResult((String) msg.obj);
			switch (msg.what) {
			case ALIPAY_SDK_PAY_FLAG:

				// Splits the raw SDK string so its status code can be compared below.
				PayResult payResult = new PayResult((String) msg.obj);

				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
					Toast.makeText(PayForDoctorServiceActivity.this, "支付成功",
							Toast.LENGTH_SHORT).show();
				} else {
					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(PayForDoctorServiceActivity.this,
								"支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(PayForDoctorServiceActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();

					}
				}
				break;
			default:
				break;
			}
		};
	};

}
