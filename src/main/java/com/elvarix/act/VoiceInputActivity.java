/*
 * Records speech through the speech SDK's understander, turns each returned JSON result into
 * candidate health records, and lets the user accept or reject each one in a list. onCreate builds
 * the SDK objects in initIat and starts listening at once, and pressing the microphone starts or
 * stops later sessions. Results reach handleResult on the UI thread, which hands the JSON to
 * UnderstandHelper with this activity as the IAddVoiceEvent callback. addEvent appends records to
 * mResultList and remembers which JSON produced each record id in dataDuidToTextMap. The row
 * buttons save accepted records, log the feedback with that JSON, and remove the row, and
 * mIsDataStoraged sets the result code when the user goes back.
 */
package com.elvarix.act;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.UnderstanderResult;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.help.UnderstandHelper;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.MealItem;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.XFUnderstandResultItem;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VoiceInputActivity extends BaseActivity implements UnderstandHelper.IAddVoiceEvent {
    private SpeechRecognizer mIat;

    private ImageView mMicView; // 麦克风图片
    private TextView mTextResultView; // 语音识别realtime结果
    private ListView mResultListView; // 语音识别结果列表
    private View mIntroView;
    private LinearLayout mVoiceInputVolumeBar;

    private List<HomeEvent> mResultList = new LinkedList<>();
    /**
     * Set to true after any row is accepted; onBackPressed turns it into RESULT_OK, otherwise
     * RESULT_CANCELED.
     */
    private boolean mIsDataStoraged = false;

    /**
     * Binds rows straight from mResultList, so any change to the list must be followed by
     * notifyListChange to keep rows and list in step.
     */
    private BaseAdapter mResultListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {

            return mResultList.size();
        }

        @Override
        public Object getItem(int position) {

            return mResultList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View converView, ViewGroup parent) {
            HomeEvent resultItem = mResultList.get(position);

            if (converView == null) {
                converView = View.inflate(VoiceInputActivity.this, R.layout.item_voice_input_data, null);
            }

            // The row position is stored in tags at bind time; after a removal
            // notifyDataSetChanged rebinds the rows, so the tags follow the shifted positions.
            converView.setTag(position);

            View emotionView = converView.findViewById(R.id.item_voice_input_data_emotion);
            TextView doneTimeView = (TextView) converView.findViewById(R.id.item_voice_input_data_doneTime);
            TextView remarkView = (TextView) converView.findViewById(R.id.item_voice_input_data_remark);
            TextView titleView = (TextView) converView.findViewById(R.id.item_voice_input_data_title);
            TextView valueView = (TextView) converView.findViewById(R.id.item_voice_input_data_value);
            View okView = converView.findViewById(R.id.item_voice_ok);
            View cancelView = converView.findViewById(R.id.item_voice_cancel);

            okView.setTag(position);
            cancelView.setTag(position);

            okView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Index comes from the tag written at bind time, so it points at the row's
                    // record as long as the list was rebound after the last removal.
                    int index = (int) v.getTag();
                    HomeEvent resultItem = mResultList.get(index);
                    // Picks the save call by record type; records of any other type are not saved
                    // but are still logged and removed below.
                    if (resultItem instanceof FoodContent) {
                        DataExchangeUtil.saveAndUploadFoodContentByType(VoiceInputActivity.this,
                                (FoodContent) resultItem, 0);
                    } else if (resultItem instanceof Meal) {
                        DataExchangeUtil.saveAndUploadMealByType(VoiceInputActivity.this,
                                (Meal) resultItem, 0);
                    } else if (resultItem instanceof EventZion) {
                        DataExchangeUtil.saveAndUploadEvent(VoiceInputActivity.this, (EventZion) resultItem);
                        // The reminder is shown only when RemindHelper gives a non-empty text for
                        // the saved event.
                        String remind = RemindHelper.getRemind((EventZion) resultItem);                       
                        if(!"".equals(remind)&&remind!=null){                        	
                        	Toast.makeText(VoiceInputActivity.this, RemindHelper.getRemind((EventZion) resultItem), Toast.LENGTH_SHORT).show();
                        }
                    }
                    mIsDataStoraged = true;

                    // Must run before the removal, since it reads the record at index and looks up
                    // its JSON text by id.
                    formUnderstandResultAndUpload(mResultList.get(index), true);
                    mResultList.remove(index);

                    notifyListChange();
                }

            });

            cancelView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    formUnderstandResultAndUpload(mResultList.get(index), false);
                    mResultList.remove(index);
                    notifyListChange();
                }
            });

            // Reset first because a recycled row may still have the remark hidden by an earlier
            // event row.
            remarkView.setVisibility(View.VISIBLE);
            if (resultItem instanceof Meal) {
                Meal meal = (Meal) resultItem;
                doneTimeView.setText(meal.getEat_time());

                remarkView.setText("");

                titleView.setText("饮食(" + meal.getTypesString() + ")");

                StringBuilder sb = new StringBuilder();
                // One food name per line; the trailing newline is left in the text.
                for (MealItem mealItem : meal.getFood()) {
                    sb.append(mealItem.food_name).append("\n");
                }

                valueView.setText(sb.toString());

                emotionView.setVisibility(View.INVISIBLE);

            } else if (resultItem instanceof FoodContent) {
                FoodContent fc = (FoodContent) resultItem;
                doneTimeView.setText(fc.getEat_time());

                remarkView.setText(fc.getAmount() + " " + fc.getUnitStr());

                titleView.setText("食物(" + fc.getTypesString() + ")");

                valueView.setText(fc.getName());

                emotionView.setVisibility(View.INVISIBLE);

            } else if (resultItem instanceof EventZion) {

                EventZion et = (EventZion) resultItem;
                doneTimeView.setText(et.content.getDoneTimeDisplay());

                remarkView.setVisibility(View.INVISIBLE);

                titleView.setText(EventZion.getTypeTitle(et.type));
                String t = "";
                EventContent ct = et.content;
                if (ct.emotion != null) {
                    emotionView.setVisibility(View.VISIBLE);
                    // Three statuses map to face icons; any other status leaves the view visible
                    // with whatever background it already had.
                    switch (ct.emotion.status) {
                        case "Great":
                            emotionView.setBackgroundResource(R.drawable.face_icon_good);
                            break;

                        case "Fine":
                            emotionView.setBackgroundResource(R.drawable.face_icon_normal);
                            break;

                        case "NotGood":
                            emotionView.setBackgroundResource(R.drawable.face_icon_bad);
                            break;

                        default:
                            break;
                    }

                } else {
                    emotionView.setVisibility(View.INVISIBLE);
                }

                // The type code picks the value layout. Code 21 also replaces the title set above
                // with one that adds the context text. Types without a case show the fixed label
                // "一般检查".
                switch (et.type) {
                    case 21:
                        titleView.setText(EventZion.getTypeTitle(et.type) + "(" + et.content.getContextString() + ")");

                        t = ct.glycemicIndex + "mmol/L";
                        break;

                    case 22:
                        t = "高压:" + ct.systolicPressure + "mmHg\n低压:" + ct.diastolicPressure + "mmHg\n心率:"
                                + ct.heartRate;
                        break;

                    case 23:
                        t = ct.HbA1c + "%";
                        break;


                    case 25:
                        // Height comes from the record if present, else from the user profile when
                        // it is set and nonzero. A record height of 170.6 is shown as 170.6 but
                        // used as 170.0 for the BMI, because intValue drops the fraction.
                        Float height = null;
                        if (ct.height != null) {
                            t += "身高:" + ct.height + "cm\n";
                            height = ct.height.intValue() + 0.0f;
                        } else {
                            if (Config.getUserInfo() != null && Config.getUserInfo().height != null
                                    && Config.getUserInfo().height != 0) {
                                t += "身高:" + Config.getUserInfo().height + "cm\n";
                                height = Config.getUserInfo().height;
                            }
                        }

                        t += "体重:" + ct.weight + "kg\n";

                        if (height != null) {
                            t += "BMI:" + Utils.calBMI(ct.weight, height);
                        } else {
                            // Without a height no BMI line is added, so the newline after the
                            // weight is dropped: "体重:60kg\n" becomes "体重:60kg".
                            t = t.substring(0, t.length() - 1);
                        }

                        break;

                    case 31:
                    case 32:
                        // One "name:amount unit" line per dose, with the unit looked up from the
                        // event type.
                        for (MedicineDose md : ct.medicine) {
                            t += md.name + ":" + md.amountTaken + Medicine.getUnit(et.type) + "\n";
                        }

                        // Removes the newline left after the last dose line.
                        t = t.substring(0, t.length() - 1);
                        break;

                    case 40:
                        t = ct.getSportIntencityS() + "\n" + ct.sport_duration + "分钟";
                        break;

                    default:
                        t = "一般检查";
                        break;
                }

                valueView.setText(t);

            }

            return converView;
        }

    };

    // 语音识别监听器
    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onResult(final RecognizerResult result, boolean isLast) {

        }

        @Override
        public void onEndOfSpeech() {
        }

        // Prompts the user once the recognizer reports that speech has begun.
        @Override
        public void onBeginOfSpeech() {
            UiHelper.toast(VoiceInputActivity.this, "请开始讲话");
        }

        @Override
        public void onError(SpeechError error) {
            // Shows the SDK's readable error description in a long toast.
            UiHelper.toastLong(VoiceInputActivity.this, error.getPlainDescription(true));
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Init callback for the recognizer; only a nonzero code is reported, in a toast with that
     * code.
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            if (code != 0) {
                UiHelper.toast(VoiceInputActivity.this, "初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * Same nonzero-code toast, for the speech understander.
     */
    private InitListener speechUnderstanderListener = new InitListener() {

        @Override
        public void onInit(int code) {
            if (code != 0) {
                UiHelper.toast(VoiceInputActivity.this, "初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * Same nonzero-code toast, for the text understander.
     */
    private InitListener textUnderstanderListener = new InitListener() {

        @Override
        public void onInit(int code) {
            if (code != 0) {
                UiHelper.toast(VoiceInputActivity.this, "初始化失败,错误码：" + code);
            }
        }
    };

    private SpeechUnderstander mSpeechUnderstander;
    private TextUnderstander mTextUnderstander;

    /**
     * Listener passed to every understanding session started in startUnderstand; it drives the
     * volume bar and feeds results into handleResult.
     */
    private SpeechUnderstanderListener mRecognizerListener = new SpeechUnderstanderListener() {

        @Override
        public void onResult(final UnderstanderResult result) {
            // Result handling touches views, so it is posted to the UI thread.
            VoiceInputActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("VoiceInputActivity", "---text--->result" + result);
                    // A null result gets an error toast; a non-null result with empty text is
                    // dropped without a message.
                    if (null != result) {
                        String text = result.getResultString();
                        if (!TextUtils.isEmpty(text)) {
                            handleResult(text);
                        }
                    } else {
                        UiHelper.toast(VoiceInputActivity.this, "识别结果不正确。");
                    }
                    // The bar is cleared after every result, whether or not it was usable.
                    showVolumeBar(0);
                }
            });

        }

        @Override
        public void onEndOfSpeech() {
            showVolumeBar(0);
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onVolumeChanged(int volume, byte[] arg1) {
            // The volume level reported by the SDK sets how many bar segments are drawn.
            showVolumeBar(volume);
        }

        @Override
        public void onError(SpeechError error) {
            // Only this error code gets a prompt to speak closer to the microphone; other errors
            // just clear the bar.
            if (error.getErrorCode() == 10118) {
                UiHelper.toast(VoiceInputActivity.this, "没有听到您的声音，请靠近话筒说话");
            }

            showVolumeBar(0);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * Maps a record id (FoodContent uid, Meal or EventZion duid) to the JSON of the utterance that
     * produced it. addEvent fills it and formUnderstandResultAndUpload reads it; a later utterance
     * that gives an existing id overwrites the entry.
     */
    Map<String, String> dataDuidToTextMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);

        // The layout must be set before initWidgets looks up views, and initIat must run before
        // startUnderstand, which uses mSpeechUnderstander.
        setContentView(R.layout.act_voice_input);
        initData();
        initWidgets();
        initIat();

        // Listening begins as soon as the screen opens, without a press on the microphone.
        startUnderstand();
    }

    private void initHeader() {
        setHeaderTitle("语音输入");
        showLeftButton("返回", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases all three SDK objects; the text understander is cancelled only while it is
        // busy, then destroyed in every case.
        super.onDestroy();
        mIat.cancel();
        mIat.destroy();

        mSpeechUnderstander.cancel();
        mSpeechUnderstander.destroy();

        if (mTextUnderstander.isUnderstanding()) {
            mTextUnderstander.cancel();
        }
        mTextUnderstander.destroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initData() {
        // Gives a fresh empty list; the adapter reads the field on each call, so it picks up the
        // new list.
        mResultList = new LinkedList<>();
    }

    private void initWidgets() {
        mMicView = (ImageView) findViewById(R.id.voice_in_mic);

        mTextResultView = (TextView) findViewById(R.id.voice_in_result_txt);
        mVoiceInputVolumeBar = (LinearLayout) findViewById(R.id.voice_input_bar);
        mIntroView = findViewById(R.id.voice_intro);

        mResultListView = (ListView) findViewById(R.id.voice_in_result_list);
        mResultListView.setAdapter(mResultListAdapter);

        // Press starts a session through startUnderstand, which stops it instead if one is already
        // running; release stops a running session.
        mMicView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startUnderstand();
                        break;

                    case MotionEvent.ACTION_UP:
                        // 停止录音
                        if (mSpeechUnderstander.isUnderstanding())
                            mSpeechUnderstander.stopUnderstanding();

                        break;

                    default:
                        break;
                }

                // Returning true consumes the press, so this listener also receives the ACTION_UP.
                return true;
            }
        });

    }

    /**
     * Logs the user's decision on one record: type 1 for accepted, 2 for rejected.
     */
    private void formUnderstandResultAndUpload(HomeEvent res, boolean isAccept) {
        XFUnderstandResultItem item = new XFUnderstandResultItem();
        item.type = isAccept ? 1 : 2;
        item.uid = Config.getUid();

        if (res instanceof FoodContent) {
            // The message is the utterance JSON stored for this record id, or null if the id has
            // no entry.
            item.msg = dataDuidToTextMap.get(((FoodContent) res).getUid());

        } else if (res instanceof Meal) {
            item.msg = dataDuidToTextMap.get(((Meal) res).duid);

        } else {
            // Any record that is neither food nor meal is treated as an EventZion.
            item.msg = dataDuidToTextMap.get(((EventZion) res).duid);
        }
        // Both fields carry the same JSON text.
        item.analyze_result = item.msg;
        DataExchangeUtil.saveAndSendToUploadCenterXFUnderstandItem(this, item);

    }

    /**
     * Configures the dictation recognizer, then creates the speech and text understanders; only
     * the speech understander gets parameters here.
     */
    private void initIat() {
        // 初始化识别无UI识别对象
        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        mIat = SpeechRecognizer.createRecognizer(this, mInitListener);

        // 清空参数
        mIat.setParameter("params", null);

        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置结果返回格式
        mIat.setParameter("result_type", "json");
        // 设置语言
        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", "mandarin");
        // 设置语音前端点
        mIat.setParameter("vad_bos", "4000");
        // 设置语音后端点
        mIat.setParameter("vad_eos", "1000");
        // 设置标点符号
        mIat.setParameter("asr_ptt", "1");
        // 设置音频保存路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/iflytek/wavaudio.pcm");
        mIat.setParameter("asr_dwa", "0");

        // Both understanders report init failures through their own listeners above.
        mSpeechUnderstander = SpeechUnderstander.createUnderstander(this, speechUnderstanderListener);
        mTextUnderstander = TextUnderstander.createTextUnderstander(this, textUnderstanderListener);

        // Mandarin Chinese, with silence limits of 4000 ms before speech and 1000 ms after it.
        mSpeechUnderstander.setParameter("language", "zh_cn");
        mSpeechUnderstander.setParameter("accent", "mandarin");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理，单位：ms
        mSpeechUnderstander.setParameter("vad_bos", "4000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音，单位：ms
        mSpeechUnderstander.setParameter("vad_eos", "1000");
        // 设置标点符号，设置为"0"返回结果无标点，设置为"1"返回结果含标点
        mSpeechUnderstander.setParameter("asr_ptt", "1");

        // 设置音频保存路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mSpeechUnderstander.setParameter("asr_audio_path",
                Environment.getExternalStorageDirectory() + "/iflytek/wavaudio.pcm");

    }

    /**
     * 开始语音输入 //在函数中传入统一使用的识别监听器，即可获取结果、音量等信息。
     */
    private void startSpeak() {

        // Starts dictation with recognizerListener; a nonzero return code is shown in a toast.
        int ret = mIat.startListening(recognizerListener);
        if (ret != 0) {
            UiHelper.toast(this, "听写失败,错误码：" + ret);
        }
    }

    /**
     * 语义理解.
     */
    private void startUnderstand() {
        // Acts as a toggle: a running session is stopped, otherwise a new one starts with
        // mRecognizerListener, and a nonzero start code is reported.
        if (mSpeechUnderstander.isUnderstanding()) {
            mSpeechUnderstander.stopUnderstanding();
            UiHelper.toast(this, "停止录音");
        } else {
            int ret = mSpeechUnderstander.startUnderstanding(mRecognizerListener);
            if (ret != 0) {
                UiHelper.toast(this, "语义理解失败,错误码:" + ret);
            } else {
                UiHelper.toast(this, "请开始讲话");
            }
        }
    }

    /**
     * Shows the "text" field of the result and passes the whole JSON to UnderstandHelper. If
     * parsing fails or "text" is missing, neither step runs and the exception is only printed.
     */
    private void handleResult(String jsonText) {
        Log.d("tg", "---text--->" + jsonText);
        try {
            JSONObject json = new JSONObject(jsonText);
            String text = json.getString("text");
            mTextResultView.setText(text);
            UnderstandHelper.handleUnderstandResult(jsonText, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the bar from scratch: each volume level adds a white 4 px strip and a teal 4 px
     * strip. For example, volume 3 gives six strips 24 px tall, and volume 0 leaves the bar empty.
     */
    private void showVolumeBar(int volume) {
        mVoiceInputVolumeBar.removeAllViews();
        for (int i = 0; i < volume; i++) {
            View view2 = new View(this);
            view2.setBackgroundColor(Color.parseColor("#ffffff"));
            view2.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 4));
            mVoiceInputVolumeBar.addView(view2);

            View view = new View(this);
            view.setBackgroundColor(Color.parseColor("#2ed3c8"));
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 4));
            mVoiceInputVolumeBar.addView(view);
        }

    }

    private void notifyListChange() {
        // The intro view and the list are shown in turn: the intro when the list is empty, the
        // list when it has rows.
        if (mResultList.size() > 0) {
            mIntroView.setVisibility(View.GONE);
            mResultListView.setVisibility(View.VISIBLE);
        } else {
            mIntroView.setVisibility(View.VISIBLE);
            mResultListView.setVisibility(View.GONE);
        }
        mResultListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK if at least one row was accepted during this visit.
        if (mIsDataStoraged) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void addEvent(String jsonResult, List<HomeEvent> events) {
        mResultList.addAll(events);
        notifyListChange();
        // 当识别结果不是食物类或健康数据类
        if (events.size() == 0) {
            XFUnderstandResultItem item = new XFUnderstandResultItem();
            item.msg = jsonResult;
            item.uid = Config.getUid();
            item.type = 0;
            item.analyze_result = "";
            DataExchangeUtil.saveAndSendToUploadCenterXFUnderstandItem(this, item);
        } else {
            // An utterance that gives records is logged as type 1, with the JSON as both message
            // and analysis.
            XFUnderstandResultItem item = new XFUnderstandResultItem();
            item.msg = jsonResult;
            item.uid = Config.getUid();
            item.type = 1;
            item.analyze_result = jsonResult;
            DataExchangeUtil.saveAndSendToUploadCenterXFUnderstandItem(this, item);

            // Remembers each record's source JSON by id, so the later accept or reject log can
            // include it.
            for (HomeEvent res : events) {
                if (res instanceof FoodContent) {
                    dataDuidToTextMap.put(((FoodContent) res).getUid(), jsonResult);

                } else if (res instanceof Meal) {
                    dataDuidToTextMap.put(((Meal) res).duid, jsonResult);

                } else {
                    dataDuidToTextMap.put(((EventZion) res).duid, jsonResult);
                }
            }
        }
    }
}
