/*
 * Backs the home data list. It keeps the caller's list of HomeEvent items and reorders it in place
 * so unfinished entries come first, then, if any entry is done, a single synthetic done-title row
 * (eType 3) followed by the finished entries. takeInOrder does this reordering in the constructor
 * and on every notifyDataSetChanged, so callers change the list and then notify. getView reports
 * two view types, inflates the title row fresh, and otherwise dispatches on each item's runtime
 * class (EventZion, FoodContent, Meal, LabReport) to a binder that fills the shared
 * item_list_home_data row.
 */
package com.elvarix.act.frag;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.utils.Lg;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeDataAdapter extends BaseAdapter {
    /**
     * Tag put on title views so getView can recognise one offered back as convertView and inflate
     * a data row in its place.
     */
    private static final String DONE_TITLE_TAG = "isDoneTitle";
    /**
     * View type ids must lie between 0 and ITEM_TYPE_COUNT - 1 because the list view indexes its
     * recycler with them; 0 is a data row and 1 the done title.
     */
    private static final int ITEM_TYPE_NORMAL = 0;
    private static final int ITEM_TYPE_TITLE = 1;
    private static final int ITEM_TYPE_COUNT = 2;

    private Context mContext = null;
    private List<HomeEvent> mHomeEvents = null;

    /**
     * Keeps the caller's list reference, so the removals, sort and title insertion done by
     * takeInOrder change the very list the caller holds.
     */
    public HomeDataAdapter(Context mContext, List<HomeEvent> list) {
        super();
        this.mContext = mContext;
        mHomeEvents = list;

        takeInOrder();
    }

    @Override
    public int getCount() {
        return mHomeEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return mHomeEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // eType 3: the "done" section title
        if (mHomeEvents.get(position).eType == 3)
            return ITEM_TYPE_TITLE;
        else
            return ITEM_TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPE_COUNT;
    }

    /**
     * Makes the done-title row unclickable, using the same eType 3 test as getItemViewType.
     */
    @Override
    public boolean isEnabled(int position) {
        return mHomeEvents.get(position).eType != 3;
    }

    /**
     * Reorders before calling super, so the list view reads the rebuilt order and title row when
     * it refreshes.
     */
    @Override
    public void notifyDataSetChanged() {
        Lg.d("testOrder/notifyDataSetChanged/" + mHomeEvents.size());
        takeInOrder();
        super.notifyDataSetChanged();
    }

    /**
     * Example: [done A, undone B, done C] loses any old title rows, sorts to [B, A, C], then gets
     * a title at index 1, giving [B, title, A, C]. With no done entry no title is added, and a
     * null list is left alone.
     */
    private void takeInOrder() {
        if (null != mHomeEvents) {
            for (int i = 0; i < mHomeEvents.size(); i++) {
                // Drops every title row from an earlier call so repeated calls never stack titles;
                // i-- re-checks the index that the next element shifts into.
                if (mHomeEvents.get(i).eType == 3) {
                    mHomeEvents.remove(i);
                    i--;
                }
            }

            // Collections.sort is stable, so entries keep their relative order within the undone
            // group and within the done group; the comparator only moves done entries after undone
            // ones.
            Collections.sort(mHomeEvents, new Comparator<HomeEvent>() {
                @Override
                public int compare(HomeEvent lhs, HomeEvent rhs) {
                    if (lhs.hasDone() && !rhs.hasDone())
                        return 1;
                    else if (!lhs.hasDone() && rhs.hasDone())
                        return -1;
                    else
                        return 0;
                }
            });

            // Inserts the title just before the first done entry; break stops after one insertion
            // and keeps the loop from meeting the shifted done entry again.
            for (int i = 0; i < mHomeEvents.size(); i++) {
                if (mHomeEvents.get(i).hasDone()) {
                    HomeEvent titleInstance = HomeEvent.getDoneTitleInstance();
                    mHomeEvents.add(i, titleInstance);
                    break;
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Title rows are inflated on every call and tagged, never taken from convertView.
        if (getItemViewType(position) == ITEM_TYPE_TITLE) {
            convertView = View.inflate(mContext, R.layout.item_list_home_data_done_title, null);
            convertView.setTag(DONE_TITLE_TAG);
        } else {

            // A recycled title view is not a data row, so it is discarded and a data row is
            // inflated below.
            if (convertView != null && DONE_TITLE_TAG.equals(convertView.getTag())) {
                // item的view与原来不同
                convertView = null;
            }
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_list_home_data, null);
            }

            // Dispatch is by runtime class; an item matching none of the four classes returns the
            // row with whatever content it already had.
            Object homeEvent = getItem(position);
            if (homeEvent instanceof EventZion) {
                convertView = getItemView_EventZion(position, convertView, parent);
            } else if (homeEvent instanceof FoodContent) {
                convertView = getItemView_FoodContent(position, convertView, parent);
            } else if (homeEvent instanceof Meal) {
                convertView = getItemView_Meal(position, convertView, parent);
            } else if (homeEvent instanceof LabReport) {
                convertView = getItemView_LabReport(position, convertView, parent);
            }
        }

        return convertView;
    }

    /**
     * Binds an EventZion by its type code, as the titles set below show: 21 blood glucose, 22
     * blood pressure, 23 HbA1c, 31 medicine, 32 insulin, 25 height and weight, 60 to 65
     * examinations, 40 exercise. Done events show their done time and recorded values; pending
     * ones show the due time and mostly an empty value.
     */
    @SuppressWarnings("deprecation")
    private View getItemView_EventZion(int position, View convertView, ViewGroup parent) {
        TextView doneTimeView = (TextView) convertView.findViewById(R.id.item_list_home_data_doneTime);
        TextView remarkView = (TextView) convertView.findViewById(R.id.item_list_home_data_remark);
        TextView titleView = (TextView) convertView.findViewById(R.id.item_list_home_data_title);
        View emotionView = convertView.findViewById(R.id.item_list_home_data_emotion);
        TextView valueView = (TextView) convertView.findViewById(R.id.item_list_home_data_value);
        // Text size and the emotion and remark visibility are set on every bind because the row
        // may be recycled from a food or meal row that changed them.
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        emotionView.setVisibility(View.VISIBLE);
        remarkView.setVisibility(View.GONE);

        EventZion event = (EventZion) getItem(position);
        if (event.type == 21) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
            }

            StringBuffer title = new StringBuffer("");
            String timePoint = event.content.getContextString();
            // The time context, when present, prefixes the title; a null or empty context leaves
            // only the fixed blood-glucose word.
            if (timePoint != null && timePoint.length() > 0) {
                title.append(timePoint);
            }
            title.append("血糖");
            titleView.setText(title);

            // A null reading clears the value so a recycled row does not keep another event's
            // number.
            if (event.content.glycemicIndex != null) {
                valueView.setText(event.content.glycemicIndex + " mmol/L");
            } else {
                valueView.setText("");
            }
        } else if (event.type == 22) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                // Three lines: systolic pressure, diastolic pressure and heart rate, while the
                // measure-time label goes into the title.
                String s = "高压: " + event.content.systolicPressure + " mmHg" + "\n低压: "
                        + event.content.diastolicPressure + " mmHg" + "\n心率: " + event.content.heartRate;
                valueView.setText(s);

                titleView.setText("血压(" + event.content.getXueyaMeasureTimeString() + ")");
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");

                titleView.setText("测量血压(" + event.content.getXueyaMeasureTimeString() + ")");
            }
        }else if (event.type == 23) {
            if (event.content.isDone) {
                // Keeps only the first ten characters of the done-time display; a shorter string
                // throws StringIndexOutOfBoundsException.
                doneTimeView.setText(event.content.getDoneTimeDisplay().substring(0,10));
                String s = event.content.HbA1c + "%";
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");
            }

            titleView.setText("测量\n糖化血红蛋白");
        }else if (event.type == 31) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                StringBuilder sb = new StringBuilder();
                // Builds one line per dose, each ending in a newline, e.g. two doses give two
                // lines and a trailing newline that is cut below; done events print amountTaken
                // while pending ones print the planned amount.
                for (MedicineDose md : event.content.medicine) {
                    sb.append(md.name).append(": ").append(md.amountTaken).append(md.getUnitString()).append("\n");
                }

                String s = sb.toString();
                // Guards the trim: an empty medicine list yields an empty string, and substring(0,
                // -1) on it would throw.
                if (s.length() >0) {
                    s = s.substring(0, s.length() - 1);
                }
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                StringBuilder sb = new StringBuilder();
                for (MedicineDose md : event.content.medicine) {
                    sb.append(md.name).append(": ").append(md.amount).append(md.getUnitString()).append("\n");
                }

                String s = sb.toString();
                if (s.length() >0) {
                    s = s.substring(0, s.length() - 1);
                }
                valueView.setText(s);
            }
            titleView.setText("服药");
        }else if (event.type == 32) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                StringBuilder sb = new StringBuilder();
                for (MedicineDose md : event.content.medicine) {
                    // Insulin doses always use the fixed unit U instead of the dose's
                    // getUnitString.
                    sb.append(md.name).append(": ").append(md.amountTaken).append("U").append("\n");
                }

                String s = sb.toString();
                if (s.length() >0) {
                    s = s.substring(0, s.length() - 1);
                }
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                StringBuilder sb = new StringBuilder();
                for (MedicineDose md : event.content.medicine) {
                    sb.append(md.name).append(": ").append(md.amount).append("U").append("\n");
                }

                String s = sb.toString();
                if (s.length() >0) {
                    s = s.substring(0, s.length() - 1);
                }
                valueView.setText(s);
            }
            titleView.setText("注射胰岛素");
        } else if (event.type == 25) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay().substring(0,10));
                // Height comes from the saved user info rather than the event, and BMI is computed
                // by Utils.calBMI from the event's weight and that height.
                String s = "身高: " + Config.getUserInfo().getHeight() + "cm" + "\n体重: "
                        + event.content.weight + "kg" + "\nBMI: " + Utils.calBMI(event.content.weight,Config.getUserInfo().getHeight());
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");
            }

            titleView.setText("身高体重");
        // 检查项
        } else if (event.type == 60) {
            // Examination types 60 to 65 share one pattern: a fixed label serves as the title and
            // as the done value, and the value stays empty while pending.
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                String s = "检查血常规";
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");
            }

            titleView.setText("检查血常规");
        }else if (event.type == 61) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                String s = "检查尿常规";
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");
            }

            titleView.setText("检查尿常规");
        }else if (event.type == 63) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                String s = "检查心电图";
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");
            }

            titleView.setText("检查心电图");
        }else if (event.type == 62) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                String s = "检查肝功能";
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");
            }

            titleView.setText("检查肝功能");
        }else if (event.type == 64) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                String s = "检查眼底";
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                emotionView.setBackgroundResource(R.drawable.data_undone);
                valueView.setText("");
            }

            titleView.setText("检查眼底");
        }else if (event.type == 65) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                String s = "检查足部";
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");
            }

            titleView.setText("检查足部");
        }else if (event.type == 40) {
            if (event.content.isDone) {
                doneTimeView.setText(event.content.getDoneTimeDisplay());
                String s = event.content.getSportIntencityS() + "\n" + event.content.sport_duration + " 分钟";
                valueView.setText(s);
            } else {
                doneTimeView.setText(event.content.getDueTimeDisplay());
                valueView.setText("");
            }

            titleView.setText("运动");
        }

        // Applied for every type after the branches, so it replaces any background set above; for
        // a type code matched by no branch, the time, title and value texts keep whatever the
        // recycled row held.
        emotionView.setBackgroundResource(EventZion.getImageResourceByEvent(event));

        return convertView;
    }

    private View getItemView_FoodContent(int position, View convertView, ViewGroup parent) {
        TextView doneTimeView = (TextView) convertView.findViewById(R.id.item_list_home_data_doneTime);
        TextView remarkView = (TextView) convertView.findViewById(R.id.item_list_home_data_remark);
        TextView titleView = (TextView) convertView.findViewById(R.id.item_list_home_data_title);
        View emotionView = convertView.findViewById(R.id.item_list_home_data_emotion);
        TextView valueView = (TextView) convertView.findViewById(R.id.item_list_home_data_value);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        remarkView.setVisibility(View.VISIBLE);

        FoodContent fc = (FoodContent) getItem(position);
        // Shows the first 16 characters of eat_time; a shorter string throws
        // StringIndexOutOfBoundsException.
        doneTimeView.setText(fc.eat_time.substring(0, 16));
        StringBuffer title = new StringBuffer("饮食");
        String type = fc.getTypesString();
        // The meal type, when non-empty, is appended in parentheses after the food title.
        if (type != null && type.length() > 0) {
            title.append("(").append(type).append(")");
        }
        titleView.setText(title);
        // The remark shows the amount followed by its unit string, and the value line shows the
        // food name.
        remarkView.setText(fc.amount + fc.getUnitStr());
        valueView.setText(fc.name);
        // The icon follows hasDone, the same flag that takeInOrder sorts by.
        if (fc.hasDone()) {
            emotionView.setBackgroundResource(R.drawable.food_done);
        } else {
            emotionView.setBackgroundResource(R.drawable.food_undone);
        }
        return convertView;
    }

    private View getItemView_Meal(int position, View convertView, ViewGroup parent) {
        TextView doneTimeView = (TextView) convertView.findViewById(R.id.item_list_home_data_doneTime);
        TextView remarkView = (TextView) convertView.findViewById(R.id.item_list_home_data_remark);
        TextView titleView = (TextView) convertView.findViewById(R.id.item_list_home_data_title);
        View emotionView = convertView.findViewById(R.id.item_list_home_data_emotion);
        TextView valueView = (TextView) convertView.findViewById(R.id.item_list_home_data_value);

        // The remark is made visible here and hidden again below, so meal rows end up with no
        // remark.
        remarkView.setVisibility(View.VISIBLE);

        Meal meal = (Meal) getItem(position);
        doneTimeView.setText(meal.getEat_time_inYYYYMMDDHHmm());
        titleView.setText(meal.getTypesString());

        remarkView.setVisibility(View.GONE);

        // energy and carb are objects printed through toString, so a null one throws
        // NullPointerException.
        valueView.setText("热量 " + meal.energy.toString() + "\n碳水化合物 " + meal.carb.toString());
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        if (meal.hasDone()) {
            emotionView.setBackgroundResource(R.drawable.food_done);
        } else {
            emotionView.setBackgroundResource(R.drawable.food_undone);
        }
        return convertView;
    }

    private View getItemView_LabReport(int position, View convertView, ViewGroup parent) {
        TextView doneTimeView = (TextView) convertView.findViewById(R.id.item_list_home_data_doneTime);
        TextView remarkView = (TextView) convertView.findViewById(R.id.item_list_home_data_remark);
        TextView titleView = (TextView) convertView.findViewById(R.id.item_list_home_data_title);
        View emotionView = convertView.findViewById(R.id.item_list_home_data_emotion);
        TextView valueView = (TextView) convertView.findViewById(R.id.item_list_home_data_value);

        remarkView.setVisibility(View.VISIBLE);

        LabReport report = (LabReport) getItem(position);
        // Lab reports always get the done icon, and their time is formatted by TimeUtil from the
        // report's long check date.
        emotionView.setBackgroundResource(R.drawable.examine_done);
        doneTimeView.setText(TimeUtil.getYYYYMMDDHHmm(report.getCheckDateLong()));
        titleView.setText("检查报告");
        remarkView.setVisibility(View.GONE);
        valueView.setText(report.getTitle());
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return convertView;
    }
}
