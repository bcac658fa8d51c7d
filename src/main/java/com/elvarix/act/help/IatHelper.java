/*
 * Wraps an iFlytek SpeechRecognizer for filling a screen by voice. The constructor uploads every
 * word in the id-to-words map as one cloud lexicon and wires the start view to start. start
 * configures the recognizer, marks the helper busy and shows the panel. Each recognizer result
 * then goes through handleResult, which converts Chinese digits, matches a date, map words and
 * numbers, colours the matches red and passes the sorted list to the OnMatchListener. stop,
 * cancle, errors and end of speech all end in doFinish, which returns to idle and hides the panel
 * two seconds later.
 */
package com.elvarix.act.help;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.elvarix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 讯飞语音识别帮助类
 * 使用方法：
	<1> 组合语文界面的词汇，与界面元素，组成一个Map
	<2> 先调用 IatHelper.config(app, appid)，再使用Map调用 IatHelper(context,...)进行初始化
	<3> 当需要语音识别时，调用iat.start()：开始听写
	<4> 当听完(指一句话完)后，会回调OnMatchListener.onMatch(...)，注意自行记录之前的结果

   开发注意事项：
   <1> 完成后要释放资源：iat.release();
*/
public class IatHelper {
	private SpeechRecognizer mIat = null;				// 语音识别对象
	private Toast mToast = null;
	private OnMatchListener mMatchListener = null;		// 回调结果
	/**
	 * Only start reads this. A successful startListening sets it busy and doFinish sets it back to
	 * idle, so a second tap while recording is ignored.
	 */
	private int mState = STATE_IDLE;					// 识别状态
	private static final int STATE_BUSY = 1;			// 忙，指的是录音时
	private static final int STATE_IDLE = 2;			// 闲

	private Map<Integer, String[]> mUiWordMap = null;	// 界面与词汇的映射

	// 语音界面
	private View yuyin_panel = null;
	private TextView yuyin_result = null;
	/**
	 * doFinish posts this with a 2 s delay and start removes it, so a hide still pending from the
	 * last session cannot close the panel of a new one.
	 */
	private Runnable mHidePanelTask = new Runnable() {
		@Override
		public void run() {
			yuyin_panel.setVisibility(View.GONE);
			yuyin_result.setText("");
		}
	};

	/**
	 *
	 * @param context: 上下文
	 * @param yuyin_panel: 语音面板
	 * @param yuyinStart: 开始听写的按钮
	 * @param mUiWordMap: 词汇与界面的映射
	 * @param yuyinExample: 语音示例
	  */
	public IatHelper(Context context, View yuyin_panel, View yuyinStart, Map<Integer, String[]> mUiWordMap, String yuyinExample){
		this.yuyin_panel = yuyin_panel;
		yuyin_result = (TextView) yuyin_panel.findViewById(R.id.yuyin_result);
		TextView yuyin_example = (TextView) yuyin_panel.findViewById(R.id.yuyin_example);
		yuyin_example.setText(yuyinExample);
		yuyinStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});

		this.mUiWordMap = mUiWordMap;
		// The recognizer reports its init result to mInitListener, which only toasts a nonzero
		// code.
		mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
		mToast = Toast.makeText(context,"", Toast.LENGTH_SHORT);

		// Every array in the map must be non-null here, because Arrays.asList throws on a null
		// array. Words shared by several keys are added once per key.
		Set<Integer> keys = mUiWordMap.keySet();
		List<String> wordList = new ArrayList<>();
		for(Integer key : keys){
			String[] ws = mUiWordMap.get(key);
			wordList.addAll(Arrays.asList(ws));
		}
		// 创建云识别词汇
		if (wordList.size() > 0) {
			JSONArray ja = new JSONArray();
			for (String uw : wordList) {
				ja.put(uw);
			}
			try {
				// Builds {"userword":[{"name":"页面词汇","words":[...]}]}. uwj is added to the array
				// before it is filled, which works because the array holds the same object.
				JSONObject data = new JSONObject();
				JSONArray uwja = new JSONArray();
				data.put("userword", uwja);
				JSONObject uwj = new JSONObject();
				uwja.put(uwj);
				uwj.put("name", "页面词汇");
				uwj.put("words", ja);
				uploadUserwords(data.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void config(Application app, String appid){
		// 应用程序入口处调用
		// 设置你申请的应用appid
		SpeechUtility.createUtility(app, "appid=" + appid );
	}
	public void release(){
		if( null != mIat ){
			mIat.cancel();
			mIat.destroy();
		}
	}

	// 开始听写
	public void start(){
		if (mState == STATE_IDLE){
			setParam();
			// A nonzero return is an error code. The state then stays idle, so the user can simply
			// tap again.
			int ret = mIat.startListening(recognizerListener);
			if (ret != 0) {
				toast("听写失败,错误码：" + ret);
			} else {
				toast("请开始说话…");
				mState = STATE_BUSY;
				yuyin_panel.removeCallbacks(mHidePanelTask);
				// Clears the text of the previous session before the panel is shown again.
				yuyin_result.setText("");
				yuyin_panel.setVisibility(View.VISIBLE);
			}
		}
	}
	// 匹配时的回调
	public void setOnMatchListener(OnMatchListener listener){
		this.mMatchListener = listener;
	}
	// 停止听写
	public void stop(){
		// Neither stop nor cancle checks mState. Both reset to idle and schedule the hide at once,
		// without waiting for a recognizer callback.
		mIat.stopListening();
		doFinish();
		toast("停止听写");
	}
	// 取消听写
	public void cancle(){
		mIat.cancel();
		doFinish();
		toast("取消听写");
	}
	
	/**
	 * 上传用户词表
	 */
	private void uploadUserwords(String userwordsJson) {
		String contents = userwordsJson;
		
		String encoding = "utf-8";
		try {
			contents = new String(userwordsJson.getBytes(), encoding);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 指定引擎类型
		mIat.setParameter("engine_type", "cloud");
		mIat.setParameter("text_encoding", encoding);
		// The upload outcome arrives later at lexiconListener. A nonzero return here is an
		// immediate error code.
		int ret = mIat.updateLexicon("userword", contents, lexiconListener);
		if (ret != 0)
			toast("上传词表失败,错误码：" +ret);
	}
	
	private void handleResult(String result){
		// Digits are converted first because the date pattern and number regex match only ASCII
		// digits. All span offsets below refer to this converted string s.
		String s = replaceZhDigit(result);
		List<MatchItem> miList = match(s, true);
		SpannableStringBuilder textSSB = new SpannableStringBuilder(s);
		for(MatchItem mi : miList){
			if (mi.mStr != null) {
				// Only items with text get a span. Their offsets already point into s, including
				// items shifted back after the date was cut out.
				textSSB.setSpan(new ForegroundColorSpan(Color.RED), mi.indexInText, mi.indexInText + mi.mStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		yuyin_result.setText(textSSB);

		// This is called once per onResult, so the listener may see several lists for one
		// utterance.
		if(mMatchListener != null){
			mMatchListener.onMatch(miList);
		}
	}
	// 将中文数字修改为阿拉伯数字
	private String replaceZhDigit(String src){
		// Each Chinese digit becomes its Arabic digit, e.g. 血糖七 becomes 血糖7. 十 becomes the two
		// characters 10.
		return src.replaceAll("一", "1")
				.replaceAll("二", "2")
				.replaceAll("三", "3")
				.replaceAll("四", "4")
				.replaceAll("五", "5")
				.replaceAll("六", "6")
				.replaceAll("七", "7")
				.replaceAll("八", "8")
				.replaceAll("九", "9")
				.replaceAll("十", "10")
				;
	}
	
	private List<MatchItem> match(String target, boolean hasDigit){
		List<MatchItem> result = new ArrayList<>();
		if(target != null && mUiWordMap != null) {
			// 提取日期
			MatchItem dateMi = sepaDate(target);
			if (dateMi != null)
				target = target.replace(dateMi.mStr, "");

			// 匹配UI
			Set<Integer> keys = mUiWordMap.keySet();
			// Each key yields at most one item from matchArray. The item is tagged with the key so
			// GeneralOnMatchListener can find the view by id.
			for (Integer key : keys) {
				MatchItem mi = matchArray(target, mUiWordMap.get(key));
				if (mi != null) {
					mi.key = key;
					result.add(mi);
				}
			}
			// 匹配数字
			if (hasDigit) {
				// Matches integers and decimals such as 6 or 6.5 in the date-free text. Each hit
				// becomes a TYPE_DIG item with key 0.
				Pattern dP = Pattern.compile("([\\d]+)(\\.[\\d]+)?", Pattern.CASE_INSENSITIVE);
				Matcher m = dP.matcher(target);
				while (m.find()) {
					String dStr = m.group();
					MatchItem mi = new MatchItem();
					mi.type = MatchItem.TYPE_DIG;
					mi.indexInText = m.start();
					mi.mStr = dStr;
					result.add(mi);
				}
			}

			// Shifts offsets back into the uncut text. For 3月2日8:30血糖6, the 8-character date sits
			// at 0, and 血糖 at 0 and 6 at 2 in the cut text become 8 and 10.
			if (dateMi != null) {
				// 重新定位
				for (MatchItem mi : result) {
					if (mi.indexInText >= dateMi.indexInText)
						mi.indexInText += dateMi.mStr.length();
				}
				result.add(dateMi);
			}

			// 解决重叠问题
			Collections.sort(result, new Comparator<MatchItem>() {
				@Override
				public int compare(MatchItem lhs, MatchItem rhs) {
					return lhs.indexInText - rhs.indexInText;
				}
			});
			// An item that starts inside the previous kept item is dropped. The same i is then
			// checked against the new neighbour. For 餐后2小时 at 0 with length 5, the digit 2 at 2
			// gives 2-0<5, so the digit is removed.
			for (int i = 0; i < result.size() - 1; i++) {
				MatchItem mi1 = result.get(i);
				MatchItem mi2 = result.get(i + 1);
				if (mi1.mStr != null && mi2.mStr != null) {
					if (mi2.indexInText - mi1.indexInText < mi1.mStr.length()) {
						result.remove(mi2);
						i--;
					}
				}
			}
		}

		return result;
	}

	// 提取日期
	private MatchItem sepaDate(String target){
		MatchItem result = null;
		// Month, day and hour:minute must appear together, as in 2月20日21:20. A bare date or a bare
		// time does not match, and null is returned.
		Pattern dP = Pattern.compile("\\d{1,2}月\\d{1,2}日\\d{1,2}:\\d{1,2}", Pattern.CASE_INSENSITIVE);
		Matcher m = dP.matcher(target);
		if (m.find()) {
			String date = m.group();
			result = new MatchItem();
			result.type = MatchItem.TYPE_DAT;
			result.indexInText = m.start();
			result.mStr = date;
		}
		return result;
	}
	
	/** 数组的匹配
	 * 
	 * @param target
	 * @param words
	 * @return
	 */
	private MatchItem matchArray(String target, String[] words){
		MatchItem result = null;
		if(words != null) {
			// The loop does not stop at the first hit, so the last matching word wins. For {早餐,
			// 早餐前} and text 早餐前, the item is 早餐前 with indexInArray 1.
			for (int i = 0; i < words.length; i++) {
				String wd = words[i];
				// indexOf finds only the first occurrence, so a word spoken twice yields one item
				// at its first position.
				int pos = target.indexOf(wd);
				if (pos >= 0) {
					result = new MatchItem();
					result.type = MatchItem.TYPE_STR;
					result.indexInText = pos;
					result.indexInArray = i;
					result.mStr = wd;
				}
			}
		}
		return result;
	}
	
	private void doFinish(){
		// Any session end, including an error, lands here. The helper becomes idle at once while
		// the panel stays visible for 2 more seconds.
		mState = STATE_IDLE;
		yuyin_panel.postDelayed(mHidePanelTask, 2000);
	}
	
	/**
	 * 参数设置
	 */
	private void setParam(){
		// 清空参数
		mIat.setParameter("params", null);
		// 设置听写引擎
		mIat.setParameter("engine_type", "cloud");
		// start calls this each time, and the params reset above clears every earlier setting,
		// including those made in uploadUserwords.
		mIat.setParameter("domain", "iat");
		// 设置返回结果格式
		mIat.setParameter("result_type", "json");
		// 设置语言
		mIat.setParameter("language", "zh_cn");
		// 设置语言区域
		mIat.setParameter("accent", "mandarin");

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos", "3000");
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
		mIat.setParameter("vad_eos", "3000");
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter("asr_ptt", "0");
		// 设置音频保存路径
		mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/iflytek/wavaudio.pcm");
		mIat.setParameter("asr_dwa", "1");
	}
	
	/*
	 * 听写监听器。
	 */
	private RecognizerListener recognizerListener=new RecognizerListener(){

		// Cleared in onBeginOfSpeech, so a new utterance never falls back to the text of a
		// previous one.
		private String result = null;

		@Override
		public void onBeginOfSpeech() {
			lgi("onBeginOfSpeech");
			result = null;
		}

		@Override
		public void onError(SpeechError error) {
			lgi("onError/" + error.getMessage());
			doFinish();
			toast(error.getPlainDescription(true));
		}

		@Override
		public void onEndOfSpeech() {
			lgi("onEndOfSpeech");
			doFinish();
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			lgi("onResult/" + isLast + "/" + results.getResultString());
			String text = JsonParser.parseIatResult(results.getResultString());
			// An empty or null parse falls back to the last text, so handleResult redraws the
			// previous result instead of clearing it. If there is no previous text, nothing is
			// shown.
			if(text == null || text.length() <= 0){
				text = result;
			}
			result = text;
			if (result != null)
				handleResult(result);
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			// Code 0 means success. Any other value is shown as an error code.
			if (code != 0) {
				toast("初始化失败，错误码："+code);
			}
		}
	};

	/**
	 * 云端 上传/更新 词典监听器。
	 */
	private LexiconListener lexiconListener = new LexiconListener(){
		@Override
		public void onLexiconUpdated(String lexiconId, SpeechError error) {
			if(error != null)
				toast(error.toString());
		}
	};

    private void toast(String str){
        // One Toast instance is reused, so a new message replaces the visible one instead of
        // queueing behind it.
        mToast.setText(str);
        mToast.show();
		lgi(str);
    }
	/**
	 * Static because the static nested GeneralOnMatchListener calls it. lgi is an instance method
	 * and cannot be called from there.
	 */
	private static void lgd(String msg){
		Log.d("IatHelper_tag", msg);
	}
	private void lgi(String msg){
		Log.i("IatHelper_tag", msg);
	}

	/**
	 * Default listener. It finds views in the activity by each word item's key and reports changes
	 * through DoViewChangeCallback, so the map keys must be view ids in that activity.
	 */
	public static class GeneralOnMatchListener implements OnMatchListener{
		private Activity mActivity = null;
		private DoViewChangeCallback mViewChangeCallback = null;
		public GeneralOnMatchListener(Activity activity, DoViewChangeCallback callback){
			mActivity = activity;
			mViewChangeCallback = callback;
		}

		@Override
		public void onMatch(List<MatchItem> matchItemList) {
			// Walks the list in its sorted offset order. Number items do nothing by themselves and
			// are used only as the value of a preceding word item.
			for(int k = 0; k < matchItemList.size(); k++){
				MatchItem mi = matchItemList.get(k);
				lgd("match result/" + k + "/" + mi);
				if(mi.type == MatchItem.TYPE_DAT){
					if(mViewChangeCallback != null && mi.mStr != null) {
						Calendar calendar = validDateTime(mi.mStr);
						if (calendar != null)
							mViewChangeCallback.doMatchTime(calendar);
					}
				}else if(mi.type == MatchItem.TYPE_STR){
					// A key with no view in the activity gives null, which is neither EditText nor
					// RadioButton, so that item is skipped.
					View view = mActivity.findViewById(mi.key);
					if(view instanceof EditText){
						// An EditText takes its value only from the next item, and only if that
						// item is a number. For 血糖6.5, the list [血糖@0, 6.5@2] sends the EditText
						// with the 6.5 item.
						if(matchItemList.size() > k + 1){// 有数字
							mi = matchItemList.get(k + 1);
							if (mi.type == MatchItem.TYPE_DIG && mViewChangeCallback != null)
								mViewChangeCallback.doViewChange(view, mi);
						}
					}else if(view instanceof RadioButton){
						// A RadioButton gets the word item itself, whose indexInArray tells which
						// word of its array matched.
						if (mViewChangeCallback != null)
							mViewChangeCallback.doViewChange(view, mi);
					}
				}
			}
		}

		/*/ 验证日期的有效性 */
		private Calendar validDateTime(String dateTime){
			// 2月20日21:20
			// 2月22日21:20
			String[] hm = dateTime.replace("月", ":").replace("日", ":").split(":");
			// 2月20日21:20 becomes 2:20:21:20 and splits into 2, 20, 21, 20. The month is stored
			// zero-based, as 1, to suit Calendar.
			int mon = -1, day = -1, hour = -1, min = -1;
			// A parse failure or a missing part stops at that field and leaves the rest at -1,
			// which the range check below rejects.
			try {
				mon = Integer.parseInt(hm[0]) - 1;
				day = Integer.parseInt(hm[1]);
				hour = Integer.parseInt(hm[2]);
				min = Integer.parseInt(hm[3]);
			}catch (Exception e){
				// ignore
			}
			/*/ 验证是有效 */
			Calendar calendar = null;
			if(mon < 0 || day < 1 || hour < 0 || min < 0
					|| mon > 11 || !validDayOfMonth(mon, day)
					|| hour > 23 || min > 59){
				// false

			}else {
				// Only month, day, hour and minute are set. The year and the remaining fields come
				// from the current time.
				calendar = Calendar.getInstance();
				calendar.set(Calendar.MONTH, mon);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, min);
			}
			return calendar;
		}


		// false:不合法
		/*/ 验证每月天数的有效性 */
		private boolean validDayOfMonth(int mon, int day){
			// Day 1 is set before the month so that a current day such as the 31st cannot roll a
			// short month over into the next one.
			Calendar aCalendar = Calendar.getInstance(Locale.CHINA);

			aCalendar.set(Calendar.DAY_OF_MONTH, 1);
			aCalendar.set(Calendar.MONTH, mon);

			// Uses the current year, so for mon 1 and day 29 in a non-leap year dayCount is 28 and
			// the day is rejected.
			int dayCount = aCalendar.getActualMaximum(Calendar.DATE);

			return day>0 && day <= dayCount;
		}

		/**
		 * doViewChange receives an EditText with a number item, or a RadioButton with a word item.
		 * doMatchTime receives a Calendar that has already been validated.
		 */
		public interface DoViewChangeCallback{
			void doViewChange(View view, MatchItem mi);

			void doMatchTime(Calendar time);
		}
	}

	public interface OnMatchListener{
		public void onMatch(List<MatchItem> matchItemList);
	}

	/**
	 * key stays 0 for number and date items. indexInArray is set only for word items.
	 */
	public static class MatchItem{
		public static final int TYPE_STR = 1;	// 字符类型
		public static final int TYPE_DIG = 2;	// 数字类型
		public static final int TYPE_DAT = 3;	// 时间类型
		public int key = 0;			// 界面中的ID
		public int indexInArray = -1;// 在字符串数组中的位置
		public int indexInText = -1;// 在文本中的位置
		public String mStr = null;
		public int type = 0;

		/**
		 * Prints only indexInText and mStr. This is the text written by the match log in onMatch.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("MatchItem:");
			sb.append("indexInText=").append(indexInText).append(",");
			sb.append("mStr=").append(mStr).append(",");
			return sb.toString();
		}
	}

}
