/*
 * Builds its popup list lazily on the first tap and reuses it afterwards. For that reason
 * setAdapter drops the cached popup, so the next tap rebuilds it with the new rows. A row tap goes
 * through onItemClick: the text is updated and the popup closed before the listener hears of the
 * choice.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text that opens a drop-down list of its adapter's rows when tapped. Choosing a row shows the
 * row's item as the text, closes the list and reports the choice to the OnItemSelectedListener.
 */
public class CustomSpinner extends TextView implements View.OnClickListener, AdapterView.OnItemClickListener {

    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);
    }

    private ListAdapter mAdapter;
    private OnItemSelectedListener mListener;
    private PopupWindow mPopup;

    public CustomSpinner(Context context) {
        this(context, null);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself so any tap opens the list. A caller's own setOnClickListener would
        // replace this listener and the list would no longer open.
        super.setOnClickListener(this);
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // Closing before dropping the reference keeps an open popup from lingering with the old
        // rows.
        closePopup();
        mPopup = null;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void closePopup() {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // With no adapter or no rows, the tap does nothing.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        if (mPopup == null) {
            ListView list = new ListView(getContext());
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(this);
            // The popup width matches the text once the view is laid out. Before the first layout
            // the width is 0, so the popup wraps its content, and the cached popup keeps that
            // width.
            int width = getWidth() > 0 ? getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
            mPopup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background is set so that, together with outside-touchable, a tap outside the
            // popup dismisses it.
            mPopup.setBackgroundDrawable(new ColorDrawable(0xffffffff));
            mPopup.setOutsideTouchable(true);
        }
        mPopup.showAsDropDown(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's item supplies the new text through toString; a null item leaves the text
        // unchanged.
        Object item = mAdapter.getItem(position);
        if (item != null) {
            setText(item.toString());
        }
        closePopup();
        if (mListener != null) {
            mListener.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismisses an open popup so it does not outlive the view's window.
        closePopup();
        super.onDetachedFromWindow();
    }
}
