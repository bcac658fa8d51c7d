/*
 * Ties an EditText to minus and plus views so that the field holds a whole number from 1 to 99999.
 * Clicks only rewrite the text. The TextWatcher then cleans up each change and, for a valid value,
 * stores it in curDigit and tells the listener.
 */
package com.elvarix.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class AdderSubtractor {
	private View leftView = null;
	private View rightView = null;
	private EditText middEdit = null;
	
	private int curDigit = 0; // current number
	
	OnMiddEditTextChangedListener mListener = null;
	
	public AdderSubtractor(EditText editText, View imgLeft, View imgRight,  OnMiddEditTextChangedListener listener){
		this.middEdit = editText;
		this.leftView = imgLeft;
		this.rightView = imgRight;
		mListener = listener;
		
		init();
		
	}
	
	private void init() {
		middEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable str) {
				if(str.length() ==0) 	{
					// Setting "1" fires this watcher again, and that second pass reports 1.
					middEdit.setText("1");
				} else {
					//去掉开头的0
					if(str.charAt(0)=='0') {
						// Deleting the character fires the watcher again on the shorter text, so
						// "007" becomes "7" over repeated passes. The return stops the old text
						// from being handled as well.
						str.delete(0, 1);
						return;
					}
					// Checking the length first keeps parseLong from overflowing on more than 18
					// digits. For example, "123456" is replaced with "99999", which the next pass
					// reports.
					if(str.length() > 18 || Long.parseLong(str.toString()) > 99999) {
						middEdit.setText("99999");
					} else {
						int multiple = Integer.parseInt(str.toString());
						doDigitChanged(multiple);
					}
				}
			}
		});
		
		leftView.setOnClickListener(addSubtractListener);
		rightView.setOnClickListener(addSubtractListener);
	}
	
	View.OnClickListener addSubtractListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.equals(leftView)) {
				doReduceMultiple(v);
			} else if(v.equals(rightView)) {
				doAddMultiple(v);
			}
		}
	};
	
	private void doReduceMultiple(View v) {
		String str = middEdit.getText().toString();
		if(str!=null && !str.equals("")) {
			int mul = Integer.parseInt(str);
			int newMul = mul -1;
			// Clamps the result to the range 1 to 99999, so pressing minus at 1 gives 1.
			if(newMul < 1) newMul = 1;
			if(newMul > 99999) newMul = 99999;
			
			middEdit.setText(String.valueOf(newMul));
		} else {
			middEdit.setText("1");
			
			doDigitChanged(1);
		}
	}
	
	private void doAddMultiple(View v) {
		String str = middEdit.getText().toString();
		if(str!=null && !str.equals("")) {
			int mul = Integer.parseInt(str);
			int newMul = mul + 1;
			if(newMul < 1) newMul = 1;
			if(newMul >99999) newMul = 99999;
			
			middEdit.setText(String.valueOf(newMul));
		} else {
			middEdit.setText("1");
			
			doDigitChanged(1);
		}
	}
	
	private void doDigitChanged(int digit) {
		curDigit = digit;
		
		if(mListener != null)
			mListener.onMiddEditTextChanged(digit);
	}
	
	/**
	 * Returns the last value the watcher reported, or 0 if no valid value has been reported yet.
	 */
	public int getDigitValue() {
		return curDigit;
	}
	
	public interface OnMiddEditTextChangedListener {
		public void onMiddEditTextChanged(int value);
	}
	

}
