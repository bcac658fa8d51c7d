/*
 * Static helpers that build and show the app's dialogs, toasts and bottom pop-up pickers. Each
 * hands what the user entered back through the single DialogCallback interface, as an Object array
 * whose layout the method fixes. Standard AlertDialog builders serve the simple prompts and lists,
 * CornorDialog wraps the custom layouts, and TimePopupWindow or OptionsPopupWindow provide the
 * wheel pickers shown at the bottom of a parent view. Two pieces of static state are shared: the
 * last toast, so that a new toast replaces it, and the dialog field, which many builders overwrite
 * and whose button listeners read it when clicked. Everything here touches views, so calls belong
 * on the main thread, except toast and toastLong, which post there themselves.
 */
package com.elvarix.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.elvarix.R;
import com.elvarix.act.BasicPersonInfoActivity;
import com.elvarix.act.MedicineTagListActivity;
import com.elvarix.act.PersonalInfoActivity;
import com.elvarix.act.TreatScheduleAddActivity;
import com.elvarix.act.widget.CornorDialog;
import com.elvarix.act.widget.DatePicker;
import com.elvarix.act.widget.TimePicker;
import com.elvarix.act.widget.YCalendarView;
import com.elvarix.act.widget.pickerview.OptionsPopupWindow;
import com.elvarix.act.widget.pickerview.OptionsPopupWindow.OnOptionsSelectListener;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.act.widget.pickerview.TimePopupWindow.LabelGravity;
import com.elvarix.act.widget.pickerview.TimePopupWindow.OnTimeSelectListener;
import com.elvarix.act.widget.pickerview.TimePopupWindow.Type;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.TimePoint;
import com.elvarix.utils.widget.WheelMain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UiHelper {

	/**
	 * Last toast shown by toast or toastLong; each call cancels it first, so rapid messages
	 * replace one another instead of queuing.
	 */
	private static Toast mToast = null;

	/**
	 * Bound to the main looper, so toasts requested from a background thread are created and shown
	 * on the UI thread.
	 */
	private static Handler mToastHandler = new Handler(Looper.getMainLooper());

	/**
	 * Input-type codes read by the input dialogs; in showInputDialog they share one switch with
	 * PHONE and EMAIL, so all seven values must stay distinct.
	 */
	public static final int INTYPE_NUMBER = 0;
	public static final int INTYPE_DECIMAL = 1;
	
	/**
	 * DATE, TIME and DEFAULT have no case of their own in that switch, so the field keeps the
	 * input type its layout declares.
	 */
	public static final int DATE = 2;
	public static final int TIME = 3;
	public static final int PHONE = 4;
	public static final int EMAIL = 5;
	public static final int DEFAULT = 6;

	/**
	 * Shows a standard alert at once and returns it. A button is added only when its label or its
	 * listener is non-null, so passing null for both drops that button. The framework dismisses
	 * the alert after either button's listener runs.
	 */
	public static Dialog showAlertDialog(Context mContext, String title,
			String message, String pButton, String nButton,
			DialogInterface.OnClickListener pListener, DialogInterface.OnClickListener nListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setMessage(message);
		if (pButton != null || pListener != null) {
			builder.setPositiveButton(pButton, pListener);
		}
		if (nButton != null || nListener != null) {
			builder.setNegativeButton(nButton, nListener);
		}
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	
	/**
	 * Inflates viewRes without a parent and passes it to the View overload, which shows the
	 * dialog; callers then reach the inflated fields through the returned dialog's findViewById.
	 */
	public static Dialog showCustomDialog(Context mContext, String title,
			int viewRes,
			String pButton, String nButton, DialogInterface.OnClickListener pListener,
			DialogInterface.OnClickListener nListener,boolean showSoftInput) {

		View view=View.inflate(mContext, viewRes, null);
		return showCustomDialog(mContext, title, view, pButton, nButton,
				pListener, nListener,showSoftInput);
	}

	 /**
	  * Two-field value dialog on the rounded CornorDialog. l and h prefill the fields, and null
	  * labels fall back to the default confirm and cancel texts. Confirming reports both raw,
	  * unparsed strings as a String[2] and then dismisses. The dialog goes into the shared field,
	  * which the dismiss listeners read when clicked.
	  */
	 public static Dialog showSetValueDialog(Context mContext, String
	 title,
	 String pButton, String nButton, View.OnClickListener pListener,
	 View.OnClickListener nListener,boolean showSoftInput, String l, String h,int inputType,final DialogCallback callback) {
		 
		 View view = View.inflate(mContext, R.layout.dialog_double_input_edit,
				 null);
		 
		 // Stored in the shared field rather than a local, so the anonymous listeners below
		 // dismiss whatever the field holds at click time.
		 dialog = new CornorDialog(mContext, view, R.style.dialog_Transparent);
		 
		 TextView txtTitleView = (TextView) view
				 .findViewById(R.id.txt_title_dialog);
		 txtTitleView.setText(title);
	 
		 final EditText firstValueView = (EditText) view
				 .findViewById(R.id.et_input_01);
		 firstValueView.setText(l);
		 final EditText secondValueView = (EditText) view
				 .findViewById(R.id.et_input_02);
		 secondValueView.setText(h);
		 
		 if (pButton == null) {
			 pButton = "确定";
		 }
		  Button btnOk = (Button) view.findViewById(R.id.button_ok_dialog);
		  btnOk.setText(pButton);

		  if (pListener == null) {
			  pListener = new View.OnClickListener() {

				  @Override
				  public void onClick(View v) {
					  dialog.dismiss();
				  }
			  };
		  }
		  
		  // The confirm button gets this listener, which reads both fields only when clicked, so
		  // edits made while the dialog is open are included; for example, fields "3.5" and "7"
		  // give {"3.5","7"}. The callback runs before the dismissal.
		  pListener = new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  String input01 = firstValueView.getText().toString();
				  String input02 = secondValueView.getText().toString();
				  if (callback != null) {
					  callback.onDialogDone(new String[]{input01,input02});
				  }
				  if (dialog != null) {
					  dialog.dismiss();
				  }
			  }
		  };
		  
		  btnOk.setOnClickListener(pListener);

		  if (nButton == null) {
			  nButton = "取消";
		  }
		  Button btnCancel = (Button) view
				  .findViewById(R.id.button_cancel_dialog);
		  btnCancel.setText(nButton);
		  // Without a caller listener, cancel just dismisses and the callback is not invoked.
		  if (nListener == null) {
			  nListener = new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
					  dialog.dismiss();
				  }
			  };
		  }
		  btnCancel.setOnClickListener(nListener);
		  
		    // The soft-input mode is set on the window before show(), so the keyboard opens along
		    // with the dialog.
		    if(showSoftInput){
		      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		    }
		  
		 		 
		  dialog.show();
		  // Input types are applied after show(). INTYPE_NUMBER allows a sign but no decimal
		  // point, INTYPE_DECIMAL allows a decimal point but no sign, and any other code keeps the
		  // layout's own types.
		  if(inputType == INTYPE_DECIMAL){
				firstValueView.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				secondValueView.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}else if(inputType == INTYPE_NUMBER){
				firstValueView.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
				secondValueView.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
			}
		  
		  return dialog;
	 }
	 
	 /**
	  * Holds the most recently assigned dialog from any builder that sets it; every listener that
	  * dismisses through it acts on whatever it holds at click time.
	  */
	 private static Dialog dialog;
	 /**
	  * Date dialog seeded with value in epoch milliseconds. What confirm reports depends on the
	  * hosting activity. The schedule-add screen gets {time in millis, picker's time value}, but
	  * only for dates not before this moment yesterday. The two person-info screens get {year,
	  * month, day} from the picker. For any other context confirm does nothing, and confirm leaves
	  * the dialog open while cancel dismisses through the shared field.
	  */
	 public static Dialog showDatePickerDialog(final Context context, String title,long value,
			 final DialogCallback callback) {
		 View view = LayoutInflater.from(context).inflate(R.layout.dialog_date_picker, null);
		 
		 dialog = new CornorDialog(context, view, R.style.dialog_Transparent);
		 
		 TextView txtTitle = (TextView) view.findViewById(R.id.title_timepicker_dialog);
		 txtTitle.setText(title);
		 
		  final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
		  datePicker.setTimeInMillis(value);
		 
		  Button btnOk = (Button) view.findViewById(R.id.btn_ok_datepicker_dialog);
		  btnOk.setOnClickListener(new View.OnClickListener() {	
			   @Override
				public void onClick(View v) {
				    // The cutoff is now minus one day, so at 10:00 on one day the cutoff is 10:00
				    // the day before. A selection earlier than that gets a toast and no callback.
				    Calendar nowTime=Calendar.getInstance();
                    nowTime.add(Calendar.DAY_OF_MONTH,-1);					
				    Calendar selectTime=datePicker.getCalendar();
				    // instanceof on the passed context chooses the result format, so context must
				    // be the activity itself for either branch to run; a wrapper or the
				    // application context matches neither branch.
				    if(context instanceof TreatScheduleAddActivity){
				    	 if(selectTime.getTimeInMillis()<nowTime.getTimeInMillis()){			 				       
						        UiHelper.toast(context,"请选择未来的时间");
					     }else{
					    	  callback.onDialogDone(new Object[]{datePicker.getTimeLong(),datePicker.getTime()});
					     }
				    }else if(context instanceof BasicPersonInfoActivity || context instanceof PersonalInfoActivity){
				    	callback.onDialogDone(new Object[]{datePicker.getYear(),datePicker.getMonth(),datePicker.getDay()});

				    }
				   
				 } 
		  });
		  
		  Button btnCancel = (Button)view.findViewById(R.id.btn_cancel_datepicker_dialog);
		  btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
		 	 
		  dialog.show();
			return dialog;
	 }
	 
	 /**
	  * Bottom year-month-day wheel seeded from value in epoch millis, with years limited to
	  * 1900–2100. A selection reports {year, month, day} with the month made 1-based, so a
	  * Calendar MONTH of 0 becomes 1. The returned window lets the caller dismiss it.
	  */
	 public static TimePopupWindow showDatePickerLikeIos(Context context,View parent, long value,final DialogCallback callback) {
			TimePopupWindow pwTime = new TimePopupWindow(context, Type.YEAR_MONTH_DAY);
			pwTime.setOnTimeSelectListener(new OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Calendar calendar) {
					callback.onDialogDone(
							new Object[]{calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH)+1,
							calendar.get(Calendar.DAY_OF_MONTH)});
				}
			});
			pwTime.setTime(value);
			pwTime.setRange(1900, 2100);
			pwTime.setLabelGravity(LabelGravity.RIGHT);
			pwTime.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			return pwTime;
		}

	 /**
	  * Builds the standard alert around an already inflated view, adding buttons by the same rule
	  * as showAlertDialog. The soft-input mode is set on the created window before show() so that
	  * the keyboard opens with it.
	  */
	 public static Dialog showCustomDialog(Context mContext, String title,
			View view,
			String pButton, String nButton, DialogInterface.OnClickListener pListener,
			DialogInterface.OnClickListener nListener,boolean showSoftInput) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(title);
		builder.setView(view);
		if (pButton != null || pListener != null) {
			builder.setPositiveButton(pButton, pListener);
		}
		if (nButton != null || nListener != null) {
			builder.setNegativeButton(nButton, nListener);
		}
		Dialog dialog = builder.create();
	    if(showSoftInput){
	      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    }
		dialog.show();
		return dialog;
	}

	/**
	 * Indeterminate spinner with no title; cancelable decides whether the back key can close it.
	 */
	public static ProgressDialog showProgressDialog(Context context,
			String message, boolean cancelable) {
		ProgressDialog pd = ProgressDialog.show(context, null, message, true,
				cancelable);
		return pd;
	}

	/**
	 * Short toast that replaces the previous toast from either toast method.
	 */
	public static void toast(final Context context, final String text) {
		if (mToast != null) {
			mToast.cancel();
		}

		// On the main thread the toast is shown at once. On any other thread it is posted to the
		// main handler, and mToast is reassigned inside the posted task.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			mToast.show();
		} else {
			mToastHandler.post(new Runnable() {

				@Override
				public void run() {
					mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}

	}

	/**
	 * Same as toast but with the long duration. Both methods share mToast, so a long toast is also
	 * cut short by the next call to either method.
	 */
	public static void toastLong(final Context context, final String text) {
		if (mToast != null) {
			mToast.cancel();
		}
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
			mToast.show();
		} else {
			mToastHandler.post(new Runnable() {

				@Override
				public void run() {
					mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
					mToast.show();
				}
			});
		}

	}

	/**
	 * Returns an already shown, bare AlertDialog whose whole window content is view, and which
	 * closes when the user touches outside it.
	 */
	public static Dialog buildDialog(Context mContext, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		AlertDialog dialog = builder.create();

		// setContentView comes after show() because the alert installs its own layout when first
		// shown, which would replace view if it were set earlier.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Makes the shown dialog's window fill the screen. setLayout runs after buildDialog has shown
	 * the dialog, so it overrides the window's default size.
	 */
	public static Dialog buildFullScreenDialog(Context mContext, View view) {
		Dialog dialog = buildDialog(mContext, view);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		return dialog;
	}

	/**
	 * Full-screen dialog showing the drawable imgId, loaded by Picasso, under a fixed header
	 * title. The header's left view is made visible and closes the dialog.
	 */
	public static Dialog buildFullScreenImageViewDialog(final Context context,int imgId) {
		View view=View.inflate(context, R.layout.dialog_single_imgview, null);
		 
		final Dialog dialog=UiHelper.buildDialog(context, view);
		Window window=dialog.getWindow();
		// Views are looked up through the window because buildDialog put the inflated layout there
		// as its content.
		ImageView img=(ImageView) window.findViewById(R.id.image_content);
		
		Picasso.with(context).load(imgId).into(img);
		
		TextView header_title=(TextView) window.findViewById(R.id.header_title);
		header_title.setText("如何估算食物重量？");
		 
		TextView textLeft=(TextView)window.findViewById(R.id.header_left);
		textLeft.setVisibility(View.VISIBLE);
		
		textLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
				
			}
		});
		
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		return dialog;
		
	}
	/**
	 * Result channel for every builder here. Each method fixes the array's length and element
	 * types: String[] for text inputs, {Integer, String} for list picks, {int[], String[]} for
	 * multi-select. String[] and Integer[] are passed where Object[] is declared, through array
	 * covariance.
	 */
	public interface DialogCallback {
		public void onDialogDone(Object[] returnValues);
	}

	/**
	 * Hands each number typed into view to callback as returnValues[0], a Float; partial input
	 * such as "." is not handed on. The watcher an earlier call left on the same view, a recycled
	 * list row, is removed first, so call this before the row's text is set.
	 */
	public static void watchTypedNumber(TextView view, final DialogCallback callback) {
		// The view's tag slot holds the active watcher. A tag of any other type is left in place
		// here and then overwritten below, so the tag cannot serve any other purpose on these
		// views.
		if (view.getTag() instanceof TextWatcher) {
			view.removeTextChangedListener((TextWatcher) view.getTag());
		}
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Float.parseFloat also accepts forms such as "12." (12.0), " 3 " with surrounding
			// spaces, or "1e2" (100.0), while "" throws and is skipped; the callback receives a
			// boxed Float.
			public void afterTextChanged(Editable s) {
				try {
					callback.onDialogDone(new Object[]{Float.parseFloat(s.toString())});
				} catch (NumberFormatException e) {
					// Not a number yet.
				}
			}
		};
		view.addTextChangedListener(watcher);
		view.setTag(watcher);
	}

	/**
	 * Single text prompt whose confirm hands over the trimmed input as String[1], so "  7 "
	 * becomes "7". Cancel has no listener but still closes the alert. The created dialog is also
	 * stored in the shared field.
	 */
	public static Dialog showInputDialog(Context context, String title,
			final DialogCallback callback) {
		dialog = showCustomDialog(context, title,
				R.layout.dialog_input_edit, "确定", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The DialogInterface passed to the click is the alert itself, so its
						// findViewById reaches the inflated field.
						EditText et_input = (EditText) ((Dialog) dialog)
								.findViewById(R.id.et_input);
						String input = et_input.getText().toString().trim();
						if (callback != null) {
							callback.onDialogDone(new String[] { input });
						}
					}
				}, null,true);
		return dialog;
	}

	/**
	 * Two decimal fields with no prefill, reported as raw, untrimmed strings in a String[2]. The
	 * input types are set on a dialog that is already shown, because showCustomDialog shows it
	 * before returning.
	 */
	public static void showDoubleInputDialog(Context context, String title,
			final DialogCallback callback) {
		Dialog dialog = showCustomDialog(context, title,
				R.layout.dialog_double_input_edit, "确定",
				"取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText et_input_01 = (EditText) ((Dialog) dialog)
								.findViewById(R.id.et_input_01);
						EditText et_input_02 = (EditText) ((Dialog) dialog)
								.findViewById(R.id.et_input_02);
						String input01 = et_input_01.getText().toString();
						String input02 = et_input_02.getText().toString();
						if (callback != null) {
							callback.onDialogDone(new String[] { input01,
									input02 });
						}
					}
				}, null,true);
		((EditText) dialog.findViewById(R.id.et_input_01))
				.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		((EditText) dialog.findViewById(R.id.et_input_02))
				.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	/**
	 * Uses INTYPE_DECIMAL as the input type.
	 */
	public static void showDoubleInputDialog(Context context, String title,String l,String h,final DialogCallback callback){
		   showDoubleInputDialog(context, title, l, h, callback, INTYPE_DECIMAL);
	}

	/**
	 * Delegates to showSetValueDialog with the default labels, null listeners and the keyboard
	 * requested. The returned dialog is not passed on, so the dialog closes only through its own
	 * buttons.
	 */
	public static void showDoubleInputDialog(Context context, String title,String l,String h,final DialogCallback callback,int inputType) {		
		showSetValueDialog(context, title, "确定", "取消", null, null,true, l, h, inputType, callback);	
	}
	
	/**
	 * Hour/minute variant on its own layout, reporting both raw strings as a String[2]. The input
	 * types and the prefill from l and h are set after the dialog is already shown.
	 */
	public static void showHourMinuteDoubleInputDialog(Context context,String title,String l,String h,
			final DialogCallback callback,int inputType){
		Dialog dialog = showCustomDialog(context, title,
				R.layout.dialog_hour_minute_double_input_edit, "确定",
				"取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText et_input_01 = (EditText) ((Dialog) dialog)
								.findViewById(R.id.et_input_01);
						EditText et_input_02 = (EditText) ((Dialog) dialog)
								.findViewById(R.id.et_input_02);
						String input01 = et_input_01.getText().toString();
						String input02 = et_input_02.getText().toString();
						if (callback != null) {
							callback.onDialogDone(new String[] { input01,
									input02 });
						}
					}
				}, null,true);
		// Same type rule as showSetValueDialog: NUMBER gives signed integers, DECIMAL gives
		// unsigned decimals, and other codes keep the layout's types.
		if(inputType == INTYPE_DECIMAL){
			((EditText) dialog.findViewById(R.id.et_input_01))
					.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			((EditText) dialog.findViewById(R.id.et_input_02))
					.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}else if(inputType == INTYPE_NUMBER){
			((EditText) dialog.findViewById(R.id.et_input_01))
					.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED);
			((EditText) dialog.findViewById(R.id.et_input_02))
					.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		((EditText) dialog.findViewById(R.id.et_input_01)).setText(""+l);
		((EditText) dialog.findViewById(R.id.et_input_02)).setText(""+h);
	}

	/**
	 * Single text prompt without a prefill. Unlike the two-argument showInputDialog, the input is
	 * reported untrimmed as String[1].
	 */
	public static void showInputDialog(Context context, String title,
			int type, final DialogCallback callback) {
		Dialog dialog = showCustomDialog(context, title,
				R.layout.dialog_input_edit, "确定","取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText et_input = (EditText) ((Dialog) dialog)
								.findViewById(R.id.et_input);
						String input = et_input.getText().toString();
						if (callback != null) {
							callback.onDialogDone(new String[] { input });
						}
					}
				}, null,true);
		// The type is applied after the dialog is shown; DATE, TIME, DEFAULT and unknown codes
		// reach default and keep the layout's type.
		switch (type) {
		// Plain digits only, with no sign, unlike INTYPE_NUMBER in the two-field dialogs.
		case INTYPE_NUMBER:
			((EditText) dialog.findViewById(R.id.et_input))
					.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case INTYPE_DECIMAL:
			((EditText) dialog.findViewById(R.id.et_input))
					.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		case PHONE:
			((EditText) dialog.findViewById(R.id.et_input))
					.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		// Both flags are needed, because the email variation only has meaning together with the
		// text class.
		case EMAIL:
			((EditText) dialog.findViewById(R.id.et_input))
					.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
							| InputType.TYPE_CLASS_TEXT);
			break;
		default:
			break;
		}
	}

	/**
	 * Like the previous overload but prefilled. A null defaultValue becomes empty text so that
	 * setSelection can place the cursor at the end; "abc", for example, puts it at position 3.
	 */
	public static void showInputDialog(Context context, String title, int type,
			String defaultValue, final DialogCallback callback) {

		if (defaultValue == null) {
			defaultValue = "";
		}
		Dialog dialog = showCustomDialog(context, title,
				R.layout.dialog_input_edit, "确定","取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText et_input = (EditText) ((Dialog) dialog)
								.findViewById(R.id.et_input);
						String input = et_input.getText().toString();
						if (callback != null) {
							callback.onDialogDone(new String[] { input });
						}
					}
				}, null,true);
		((EditText) dialog.findViewById(R.id.et_input)).setText(defaultValue);
		((EditText) dialog.findViewById(R.id.et_input))
				.setSelection(defaultValue.length());
		// The input type is set after the text and cursor, with the same mapping as the overload
		// above.
		switch (type) {
		case INTYPE_NUMBER:
			((EditText) dialog.findViewById(R.id.et_input))
					.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case INTYPE_DECIMAL:
			((EditText) dialog.findViewById(R.id.et_input))
					.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		case PHONE:
			((EditText) dialog.findViewById(R.id.et_input))
					.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case EMAIL:
			((EditText) dialog.findViewById(R.id.et_input))
					.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
							| InputType.TYPE_CLASS_TEXT);
			break;
		default:
			break;
		}
	}

	/**
	 * List built from the string-array resource. A tap closes the list and reports {Integer index,
	 * String label}.
	 */
	public static void showSelectListDialog(final Context context,
			String title, final int optionsResId,
			final DialogCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setItems(optionsResId,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The array is reloaded from resources on each click to map which back to
						// its label. It matches the displayed items because both come from
						// optionsResId.
						String[] options = context.getResources()
								.getStringArray(optionsResId);
						if (callback != null) {
							Object[] result = { which, options[which] };
							callback.onDialogDone(result);
						}
					}
				});
		builder.show();
	}

	/**
	 * Hour/minute dialog starting at the picker's own initial time. Confirm reports {Integer hour,
	 * Integer minute} and then dismisses through the shared field.
	 */
	public static void showTimePickerDialog(final Context context,
			String title, final DialogCallback callback) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_time_picker, null);
		TextView txtTitle = (TextView) view
				.findViewById(R.id.title_timepicker_dialog);
		txtTitle.setText(title);

		dialog = new CornorDialog(context, view, R.style.dialog_Transparent);

		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker1);

		Button btnOk = (Button) view.findViewById(R.id.btn_ok_timepicker_dialog);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int h = timePicker.getHour();
				int m = timePicker.getMinute();
				// The dismissal sits inside the callback check, so with a null callback confirm
				// neither reports nor closes.
				if (callback != null) {
					callback.onDialogDone(new Object[] { h, m });
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}
		});

		Button btnCancel = (Button) view
				.findViewById(R.id.btn_cancel_timepicker_dialog);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Like the previous overload, but seeded from defaultTime, which TimePoint's HHMM helpers
	 * parse onto today's date.
	 */
	public static void showTimePickerDialog(Context context,
			String title, String defaultTime, final DialogCallback callback) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_time_picker, null);
		TextView txtTitle = (TextView) view
				.findViewById(R.id.title_timepicker_dialog);
		txtTitle.setText(title);
		dialog = new CornorDialog(context, view, R.style.dialog_Transparent);

		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker1);
		Calendar cal = Calendar.getInstance();
		// Any exception thrown while parsing is swallowed and leaves the picker at the current
		// time. If the hour parses but the minute throws, only the hour is applied.
		try  {
			cal.set(Calendar.HOUR_OF_DAY, TimePoint.getHourFromHHMM(defaultTime));
			cal.set(Calendar.MINUTE, TimePoint.getMinuteFromHHMM(defaultTime));
		} catch (Exception e) {
		}
		timePicker.setCalendar(cal);
		
		Button btnOk = (Button) view.findViewById(R.id.btn_ok_timepicker_dialog);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int h = timePicker.getHour();
				int m = timePicker.getMinute();
				if (callback != null) {
					callback.onDialogDone(new Object[] { h, m });
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			}
		});

		Button btnCancel = (Button) view
				.findViewById(R.id.btn_cancel_timepicker_dialog);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Bottom hour-minute wheel. An empty or null time starts at the current time; otherwise the
	 * hour and minute come from TimePoint's HHMM helpers, whose exceptions are not caught here. A
	 * selection reports {hour of day 0–23, minute}.
	 */
	public static TimePopupWindow showTimePickerLikeIos(Context context,View parent, String time,final DialogCallback callback) {
		TimePopupWindow pwTime = new TimePopupWindow(context, Type.HOURS_MINS);
		pwTime.setOnTimeSelectListener(new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Calendar calendar) {
				callback.onDialogDone(new Object[]{calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE)});
			}
		});
		Calendar calendar = Calendar.getInstance();
		if (!TextUtils.isEmpty(time)) {
			calendar.set(Calendar.HOUR_OF_DAY, TimePoint.getHourFromHHMM(time));
			calendar.set(Calendar.MINUTE, TimePoint.getMinuteFromHHMM(time));
		}
		pwTime.setTime(calendar);
		pwTime.setLabelGravity(LabelGravity.RIGHT);
		pwTime.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		return pwTime;
	}

	/**
	 * Multi-select over the string-array resource, with all items starting unchecked. Confirm
	 * reports {int[] positions, String[] labels} in ascending position order; cancel reports
	 * nothing.
	 */
	public static void showMultipleCheckDialog(final Context context,
			String title, final int optionsResId,
			final DialogCallback callback) {
		// Holds selected indices in click order. Checking 4 and then 2 gives [4, 2], which the
		// sort on confirm turns into [2, 4].
		final List<Integer> mSelectedItems = new ArrayList<>();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setMultiChoiceItems(optionsResId, null,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (isChecked) {
									mSelectedItems.add(which);
								} else if (mSelectedItems.contains(which)) {
									// Integer.valueOf makes this a removal by value; remove(int)
									// would instead remove the element at position which.
									mSelectedItems
											.remove(Integer.valueOf(which));
								}
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String[] options = context.getResources()
										.getStringArray(optionsResId);

								// Sorting makes the positions and the labels built from them
								// ascend together.
								Collections.sort(mSelectedItems);

								int size = mSelectedItems.size();
								int[] selectPosition = new int[size];
								String[] selectOptions = new String[size];
								for (int i = 0; i < size; i++) {
									selectPosition[i] = mSelectedItems.get(i);
									selectOptions[i] = options[selectPosition[i]];
								}

								Object[] result = { selectPosition,
										selectOptions };
								if (callback != null) {
									callback.onDialogDone(result);
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		builder.show();
	}

	/**
	 * Same as the resource version, but over a list, reporting {Integer index, String element}.
	 */
	public static void showSelectListDialog(final Context context,
			String title, final List<String> options,
			final DialogCallback callback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// toArray keeps the list's order, so which indexes straight into options.
		builder.setTitle(title).setItems(
				(String[]) options.toArray(new String[1]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							Object[] result = { which, options.get(which) };
							callback.onDialogDone(result);
						}
					}
				});
		builder.show();
	}

	/**
	 * List-based multi-select with all items initially unchecked; the result layout and ordering
	 * match the resource version.
	 */
	public static void showMultipleCheckDialog(Context context,
			String title, final List<String> options, final DialogCallback callback) {

		final List<Integer> mSelectedItems = new ArrayList<>();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setMultiChoiceItems(
						(String[]) options.toArray(new String[1]), null,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (isChecked) {
									mSelectedItems.add(which);
								} else if (mSelectedItems.contains(which)) {
									mSelectedItems
											.remove(Integer.valueOf(which));
								}
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Converted again at confirm time from the same list, so each
								// position maps to the label that was shown.
								String[] ops = options.toArray(new String[1]);

								Collections.sort(mSelectedItems);

								int size = mSelectedItems.size();
								int[] selectPosition = new int[size];
								String[] selectOptions = new String[size];
								for (int i = 0; i < size; i++) {
									selectPosition[i] = mSelectedItems.get(i);
									selectOptions[i] = ops[selectPosition[i]];
								}

								Object[] result = { selectPosition,
										selectOptions };
								if (callback != null) {
									callback.onDialogDone(result);
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		builder.show();
	}

	/**
	 * Multi-select seeded from checked. Because each true entry is looked up in options, checked
	 * must not be longer than options.
	 */
	public static void showMultipleCheckDialog(final Context context,
			String title, final List<String> options, final boolean[] checked,
			final DialogCallback callback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setMultiChoiceItems(
						(String[]) options.toArray(new String[1]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							// The item listener is empty because the state is read from checked on
							// confirm.
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// the dialog writes the selection straight into checked
								Log.d("addLabreportactivity", new Gson().toJson(checked));
								// Collects the true entries in index order; checked
								// {true,false,true} over a, b, c gives {[0,2],[a,c]}. No sort is
								// needed because the scan already ascends.
								List<Integer> indexs = new LinkedList<>();
								List<String> names = new LinkedList<>();
								for (int i = 0; i < checked.length; i++) {
									if (checked[i]) {
										indexs.add(i);
										names.add(options.get(i));
									}
								}
								int[] t = new int[indexs.size()];
								String[] s = new String[indexs.size()];
								for (int i = 0; i < indexs.size(); i++) {
									t[i] = indexs.get(i);
									s[i] = names.get(i);
								}

								Object[] result = { t, s };
								if (callback != null) {
									callback.onDialogDone(result);
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		builder.show();
	}

	/**
	 * Date-and-time wheel dialog starting now. WheelMain receives true here and false in the
	 * date-only dialogs, and its screen height is set before initDateTimePicker. Confirm reports
	 * five Integers from the wheel getters: year, month, day, hour, minute.
	 */
	public static void showDateTimePickerDialog(final Context context,
			String title, final DialogCallback callback) {
		View view = View.inflate(context, R.layout.dialog_date_time_picker,null);
		final WheelMain wheelMain = new WheelMain(view, true);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		wheelMain.screenheight = dm.heightPixels;
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0), and this value goes to the wheel unchanged.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		wheelMain.initDateTimePicker(year, month, day,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));

		showCustomDialog(context, title,
				view, "确定", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onDialogDone(new Integer[] {
									wheelMain.getYear(), wheelMain.getMonth(),
									wheelMain.getDay(), wheelMain.getHour(),
									wheelMain.getMinute() });
						}

					}
				}, null,true);
	}

	/**
	 * Same dialog, seeded from defaultTime in epoch milliseconds and read in the device's default
	 * time zone.
	 */
	public static void showDateTimePickerDialog( Context context,
			String title, long defaultTime, final DialogCallback callback) {
		View view = View.inflate(context, R.layout.dialog_date_time_picker,
				null);
		final WheelMain wheelMain = new WheelMain(view, true);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		wheelMain.screenheight = dm.heightPixels;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(defaultTime);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		wheelMain.initDateTimePicker(year, month, day,
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));

		showCustomDialog(context, title,
				view, "确定", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onDialogDone(new Integer[] {
									wheelMain.getYear(), wheelMain.getMonth(),
									wheelMain.getDay(), wheelMain.getHour(),
									wheelMain.getMinute() });
						}

					}
				}, null,true);
	}

	/**
	 * Bottom wheel for the full date and time, with years 1900–2100 and labels placed on top
	 * rather than at the right. A selection reports {year, 1-based month, day, hour 0–23, minute},
	 * so a Calendar MONTH of 11 is reported as 12.
	 */
	public static TimePopupWindow showDateTimePickerLikeIos(Context context,View parent, long defaultTime,final DialogCallback callback) {
		TimePopupWindow pwTime = new TimePopupWindow(context, Type.ALL);
		pwTime.setOnTimeSelectListener(new OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Calendar calendar) {
				callback.onDialogDone(new Object[]{calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH)+1,
						calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE)});
			}
		});
		pwTime.setTime(defaultTime);
		pwTime.setRange(1900, 2100);
		pwTime.setLabelGravity(LabelGravity.TOP);
		pwTime.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		return pwTime;
	}

	/**
	 * Date-only wheel dialog starting today. Hour and minute are passed as 0, and confirm reports
	 * three Integers from the wheel getters: year, month, day.
	 */
	public static void showDatePickerWheelDialog(final Context context,
			String title, final DialogCallback callback) {
		View view = View.inflate(context, R.layout.dialog_date_time_picker,
				null);
		final WheelMain wheelMain = new WheelMain(view, false);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		wheelMain.screenheight = dm.heightPixels;
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		wheelMain.initDateTimePicker(year, month, day, 0, 0);

		showCustomDialog(context, title, view, "确定", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onDialogDone(new Integer[] {
									wheelMain.getYear(), wheelMain.getMonth(),
									wheelMain.getDay() });
						}

					}
				}, null,true);
	}
	
	/**
	 * Like the previous method, but seeded from defaultValue in epoch milliseconds. Its time of
	 * day does not reach the wheel, because hour and minute go in as 0.
	 */
	public static void showDatePickerWheelDialog(final Context context,
			String title,long defaultValue, final DialogCallback callback) {
		View view = View.inflate(context, R.layout.dialog_date_time_picker,
				null);
		final WheelMain wheelMain = new WheelMain(view, false);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		wheelMain.screenheight = dm.heightPixels;
		Calendar calendar = Calendar.getInstance();
		
		
		calendar.setTimeInMillis(defaultValue);
		
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		wheelMain.initDateTimePicker(year, month, day, 0, 0);

		showCustomDialog(context, title, view, "确定", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onDialogDone(new Integer[] {
									wheelMain.getYear(), wheelMain.getMonth(),
									wheelMain.getDay() });
						}

					}
				}, null,true);
	}

	/**
	 * Confirmation dialog on the delete layout; the back key closes it but touching outside does
	 * not. A caller-supplied okClickListener replaces the default dismiss, so that listener must
	 * close the returned dialog itself. Cancel always dismisses through the shared field.
	 */
	public static Dialog showDeleteDialog(final Context context,
			String message, View.OnClickListener okClickListener) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
		dialog = new CornorDialog(context, view, R.style.dialog_Transparent);

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		Button btnOk = (Button) view.findViewById(R.id.button_ok_dialog_delete);
		btnOk.setOnClickListener(okClickListener == null ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}:okClickListener);

		Button btnCancel = (Button) view
				.findViewById(R.id.button_cancel_dialog_delete);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		TextView txtMessage = (TextView) view
				.findViewById(R.id.textView_content_dialog_delete);
		txtMessage.setText(message);
		dialog.show();
		return dialog;
	}

	/**
	 * Same layout, relabelled with the default confirm text in black. Cancel dismisses and also
	 * finishes the activity, so context must be an Activity, or the cast throws when cancel is
	 * tapped.
	 */
	public static Dialog showSavePlanDialog(final Context context,
			String message, View.OnClickListener okClickListener) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_delete, null);
		dialog = new CornorDialog(context, view, R.style.dialog_Transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		
		Button btnOk = (Button) view
			.findViewById(R.id.button_ok_dialog_delete);
		     btnOk.setText("确定");
		     btnOk.setTextColor(context.getResources().getColor(
				R.color.black));		
		     btnOk.setOnClickListener(okClickListener== null  ? new View.OnClickListener() {
			  @Override
			  public void onClick(View v) { 
				 if (dialog != null) { 
			           dialog.dismiss(); 
			        } 
			  } 
		     }:okClickListener);
		 
		    Button btnCancel = (Button) view .findViewById(R.id.button_cancel_dialog_delete);
		    btnCancel.setOnClickListener(new View.OnClickListener() {  
		    	@Override
			public void onClick(View v) {
				 // The finish call runs only when the shared field is non-null.
				 if (dialog != null) { 
					 dialog.dismiss();
					 ((Activity) context).finish();
				 }
			} 
		});
		TextView txtMessage = (TextView) view
				.findViewById(R.id.textView_content_dialog_delete);
		txtMessage.setText(message);
		dialog.show();
		return dialog;
	}

	/**
	 * Bottom two-column picker for a duration of 0–2 hours and 0–59 minutes, starting at 0 and 0.
	 * A selection reports the chosen texts, so hour index 1 and minute index 30 give {"1","30"}.
	 */
	public static OptionsPopupWindow showDurationDialog(Context context,
			View parent, final DialogCallback dialogCallback) {
		OptionsPopupWindow pwOptions = new OptionsPopupWindow(context);
		final ArrayList<String> options1Items = new ArrayList<String>();
		final ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();

		for (int i1 = 0; i1 < 3; ++i1) {
			options1Items.add("" + i1);
		}
		final ArrayList<String> options2Items_01 = new ArrayList<String>();
		for (int i = 0; i < 60; ++i) {
			options2Items_01.add("" + i);
		}
		// Each hour gets its own copy of the minute list, so the picker holds one second-column
		// list for each first-column entry, in the same order as options1Items.
		ArrayList<String> options2Items_02 = new ArrayList<String>();
		options2Items_02.addAll(options2Items_01);
		ArrayList<String> options2Items_03 = new ArrayList<String>();
		options2Items_03.addAll(options2Items_01);
		options2Items.add(options2Items_01);
		options2Items.add(options2Items_02);
		options2Items.add(options2Items_03);
		pwOptions.setPicker(options1Items, options2Items, true);
		pwOptions.setLabels("小时", "分钟");
		pwOptions.setSelectOptions(0, 0);
		pwOptions.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				dialogCallback.onDialogDone(new String[] {
						options1Items.get(options1),
						options2Items.get(options1).get(option2) });
			}
		});
		pwOptions.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		return pwOptions;
	}

	public static OptionsPopupWindow showMedicineSelector(Context context,
			View parent, final List<Medicine> medicines,
			final DialogCallback dialogCallback) {
		// Three-column picker: medicine type, medicine name within that type, and dose unit. A
		// selection reports {Integer index into medicines, String unit}. The index is found by
		// matching names, and if none matches no callback follows.
		OptionsPopupWindow pwOptions = new OptionsPopupWindow(context, true);
		final ArrayList<String> options1Items = new ArrayList<String>();
		options1Items.addAll(Medicine.getTypeNameList());
		final int length = medicines.size();
		final ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();
		final ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<ArrayList<ArrayList<String>>>();

		final List<String> units1 = new ArrayList<>();
		final List<String> units2 = new ArrayList<>();
		units1.add("片");
		units1.add("毫克");
		units1.add("克");
		units1.add("粒");
		units2.add("U");

		// Column indexes are type indexes, so a medicine appears under the type whose position in
		// getTypeNameList equals its type field; a type value outside that range appears under no
		// type.
		for (int i = 0; i < options1Items.size(); ++i) {
			ArrayList<String> options2Items_01 = new ArrayList<String>();
			ArrayList<ArrayList<String>> options3Items_01 = new ArrayList<ArrayList<String>>();
			for (int j = 0; j < length; j++) {
				Medicine medicine = medicines.get(j);
				ArrayList<String> options3Items_01_01 = new ArrayList<>();
				String name;
				// Names longer than 10 characters show their first 9 followed by "...", so an
				// 11-character name becomes 12 characters. The listener repeats this rule, so both
				// places must change together.
				if (medicine.name.length() > 10) {
					name = medicine.name.substring(0, 9) + "...";
				} else {
					name = medicine.name;
				}
				if (medicine.type == i) {
					options2Items_01.add(name);
				}
				// the second type is measured in units of U
				if (i == 1){
					options3Items_01_01.addAll(units2);
				}else{
					options3Items_01_01.addAll(units1);
				}
				// One unit list is added per medicine for every type, not only for the matches.
				// The third column therefore has an entry for each possible second-column index,
				// and within a type all entries are equal.
				options3Items_01.add(options3Items_01_01);
			}
			options2Items.add(options2Items_01);
			options3Items.add(options3Items_01);
		}
		pwOptions.setPicker(options1Items, options2Items, options3Items, true);
		pwOptions.setSelectOptions(0, 0, 0);
		pwOptions.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// The popup's option indexes address the lists built above. The first medicine in
				// list order whose shown name equals the selection wins, whatever its type.
				String selectName = options2Items.get(options1).get(option2);
				for (int i = 0; i < length; i++) {
					// compare against the name as it is shown in the picker
					String medicineName = medicines.get(i).name;
					if (medicineName.length() > 10) {
						medicineName = medicineName.substring(0, 9) + "...";
					}
					if (selectName.equals(medicineName)) {
						// Type index 1 offers only "U", so its unit comes from units2; every other
						// type uses the four entries of units1.
						dialogCallback.onDialogDone(new Object[] { i,options1==1 ? units2.get(options3) : units1.get(options3)});
						break;
					}
				}
			}
		});
		pwOptions.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		return pwOptions;
	}
	
	/**
	 * Same as the previous selector, but starts at select, which must hold at least three indexes
	 * that are valid for the built columns.
	 */
	public static OptionsPopupWindow showMedicineSelector(Context context,
			View parent, final List<Medicine> medicines,int[]select,
			final DialogCallback dialogCallback) {
		OptionsPopupWindow pwOptions = new OptionsPopupWindow(context, true);
		final ArrayList<String> options1Items = new ArrayList<String>();
		options1Items.addAll(Medicine.getTypeNameList());
		final int length = medicines.size();
		final ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();
		final ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<ArrayList<ArrayList<String>>>();

		final List<String> units1 = new ArrayList<>();
		final List<String> units2 = new ArrayList<>();
		units1.add("片");
		units1.add("毫克");
		units1.add("克");
		units1.add("粒");
		units2.add("U");
		for (int i = 0; i < options1Items.size(); ++i) {
			ArrayList<String> options2Items_01 = new ArrayList<String>();
			ArrayList<ArrayList<String>> options3Items_01 = new ArrayList<ArrayList<String>>();
			for (int j = 0; j < length; j++) {
				Medicine medicine = medicines.get(j);
				ArrayList<String> options3Items_01_01 = new ArrayList<>();
				String name;
				if (medicine.name.length() > 10) {
					name = medicine.name.substring(0, 9) + "...";
				} else {
					name = medicine.name;
				}
				if (medicine.type == i) {
					options2Items_01.add(name);
				}
				// the second type is measured in units of U
				if (i==1){
					options3Items_01_01.addAll(units2);
				}else{
					options3Items_01_01.addAll(units1);
				}
				options3Items_01.add(options3Items_01_01);
			}
			options2Items.add(options2Items_01);
			options3Items.add(options3Items_01);
		}
		pwOptions.setPicker(options1Items, options2Items, options3Items, true);
		pwOptions.setSelectOptions(select[0], select[1], select[2]);
		pwOptions.setOnoptionsSelectListener(new OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				String selectName = options2Items.get(options1).get(option2);
				for (int i = 0; i < length; i++) {
					// compare against the name as it is shown in the picker
					String medicineName = medicines.get(i).name;
					if (medicineName.length() > 10) {
						medicineName = medicineName.substring(0, 9) + "...";
					}
					if (selectName.equals(medicineName)) {
						dialogCallback.onDialogDone(new Object[] { i,options1==1? units2.get(options3) : units1.get(options3)});
						break;
					}
				}
			}
		});
		pwOptions.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		return pwOptions;
	}
   
	
	/**
	 * Single-column picker of medicine type names, starting at the first name; it reports {Integer
	 * type index}.
	 */
	public static OptionsPopupWindow showTypeSelector(Context context,
			View parent, final DialogCallback dialogCallback) {
		OptionsPopupWindow pwOptions = new OptionsPopupWindow(context);
		
		final ArrayList<String> options1Items = new ArrayList<String>();
		options1Items.addAll(Medicine.getTypeNameList());
		
		pwOptions.setPicker(options1Items);
		pwOptions.setSelectOptions(0);
		pwOptions.setOnoptionsSelectListener(new OnOptionsSelectListener() {			
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				dialogCallback.onDialogDone(new Object[]{options1});
			}
		});
		pwOptions.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		return pwOptions;
	}

	/**
	 * Rounded dialog listing selections as text rows, stored in the shared field. When a click
	 * listener is given it receives the tapped position, and nothing here dismisses the dialog on
	 * a tap.
	 */
	public static Dialog showSelectPhotoDialog(final Context context,
			final String[] selections,
			AdapterView.OnItemClickListener onItemClickListener, View parent) {

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_photo, null);
		 dialog = new CornorDialog(context, view, R.style.dialog_Transparent);
		// FIND VIEW
		ListView listView = (ListView) view
				.findViewById(R.id.dialog_select_photo_listview);

		// SETTING DATA
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return selections.length;
			}

			@Override
			public Object getItem(int position) {
				return selections[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: a new row is inflated only when none is offered. The text and
				// gravity are reset every time, so a reused row shows the right entry.
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.item_list_spinner_bmi, null);

				}

				TextView txtSelection = (TextView) convertView
						.findViewById(R.id.text_item_list_spinner);
				txtSelection.setGravity(Gravity.LEFT);
				txtSelection.setText(selections[position]);

				return convertView;
			}
		};
		listView.setAdapter(adapter);

		// SETTING LISTENER
		if (onItemClickListener != null) {
			listView.setOnItemClickListener(onItemClickListener);
		}
		dialog.show();
		return dialog;
	}

	/**
	 * Opens the medicine tag list in pick mode with request code 123, so the result arrives in the
	 * activity's onActivityResult under that code.
	 */
	public static void chooseMedicine(Activity context) {
		Intent intent = new Intent(context, MedicineTagListActivity.class);
		intent.putExtra("IS_VIEW_MEDICINE", false);
		context.startActivityForResult(intent, 123);
	}

	/**
	 * Same as above, and also passes isInsulin as an extra for the list screen.
	 */
	public static void chooseMedicine(Activity context, boolean isInsulin) {
		Intent intent = new Intent(context, MedicineTagListActivity.class);
		intent.putExtra("IS_VIEW_MEDICINE", false);
		intent.putExtra("IS_CHOOSE_INSULIN", isInsulin);
		context.startActivityForResult(intent, 123);
	}

	/**
	 * Rounded dialog showing a title and a number; tapping the number runs onClickListener, and
	 * cancel closes the dialog. Unlike most builders here, the dialog is a local final, so the
	 * cancel listener always targets this instance and the shared field is left untouched.
	 */
	public static Dialog showCallDialog(final Context context, String title,
			String number, View.OnClickListener onClickListener, View parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_call_number, null);
		final Dialog dialog = new CornorDialog(context, view, R.style.dialog_Transparent);
		((TextView) dialog.findViewById(R.id.title)).setText(title);
		((TextView) dialog.findViewById(R.id.number)).setText(number);
		dialog.findViewById(R.id.number).setOnClickListener(onClickListener);
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() also dismisses the dialog and first notifies any cancel listener; the
				// dismiss that follows finds it already closed.
				dialog.cancel();
				dialog.dismiss();
			}
		});
		dialog.show();

		return dialog;
	}
	
	/**
	 * Shows a month calendar starting on the date of selectCalendar, with previous, next and today
	 * controls. The header shows the year and the 1-based month, so a Calendar MONTH of 2 shows 3.
	 * The dialog is already shown by buildDialog when it is returned.
	 */
	public static Dialog showCalendarDialog(Context context,Calendar selectCalendar,
			YCalendarView.OnSelectDayChangedListener onSelectDayChangedListener){
		View view=View.inflate(context, R.layout.dialog_my_calendar, null);
		final Dialog dialog=buildDialog(context, view);
		final View calendar_back=view.findViewById(R.id.calendar_back);
		final View calendar_next=view.findViewById(R.id.calendar_next);
		final View calendarToToday=view.findViewById(R.id.calendar_date_to_today);
		final TextView calendar_date=(TextView) view.findViewById(R.id.calendar_date);
		StringBuffer buf=new StringBuffer().append(selectCalendar.get(Calendar.YEAR)).append("年")
							.append(selectCalendar.get(Calendar.MONTH)+1).append("月");
		calendar_date.setText(buf.toString());
		final YCalendarView calendar_view=(YCalendarView) view.findViewById(R.id.calendar_view);
		calendar_view.initCalendar(selectCalendar.get(Calendar.YEAR), selectCalendar.get(Calendar.MONTH), selectCalendar.get(Calendar.DAY_OF_MONTH));
	
		calendar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				calendar_view.previousMonth();
				
			}
		});
		
		calendar_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				calendar_view.nextMonth();
				
			}
		});
		
		calendarToToday.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar now=Calendar.getInstance();
				// Selects today, passing the month zero-based as Calendar gives it, which matches
				// how initCalendar was seeded.
				calendar_view.setSelectDay(now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH));
				
			}
		});
		
		calendar_view.setOnMonthChangedListener(new YCalendarView.OnMonthChangedListener() {			
			@Override
			public void onMonthChanged(int year, int month) {
				// The +1 mirrors the initial header, since the view's months follow Calendar's
				// zero-based numbering.
				calendar_date.setText(year+"年"+(month+1)+"月");		
			}
		});
		// A listener is attached only when one is given; otherwise day changes are not reported.
		if(onSelectDayChangedListener != null){
			calendar_view.setOnSelectDayChangedListener(onSelectDayChangedListener);
		}
		return dialog;
	}
	
}
