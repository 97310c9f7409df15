/*
 * Wraps a PopupWindow holding a ListView whose adapter is backed by mItems. Items are appended
 * with addItems, clicks go to the listener given to setOnItemClickListener, and showAsDropDown
 * places the popup below a view.
 */
package com.galmefen.super2048;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A drop-down list of items shown under a button, in a PopupWindow.
 */
public class PopMenu {
    private final Context mContext;
    /**
     * The adapter reads this list directly, so changes to it show after notifyDataSetChanged.
     */
    private final List<String> mItems = new ArrayList<String>();
    private final ArrayAdapter<String> mAdapter;
    private final ListView mListView;
    private final PopupWindow mPopupWindow;

    public PopMenu(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
        mListView = (ListView) view.findViewById(R.id.listView);
        mAdapter = new ArrayAdapter<String>(context, R.layout.pomenu_item, R.id.textView, mItems);
        mListView.setAdapter(mAdapter);
        // The width is fixed from a dimension resource; the height follows the items.
        mPopupWindow = new PopupWindow(view,
                context.getResources().getDimensionPixelSize(R.dimen.popmenu_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background lets a touch outside the list close it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        // Focusable, so the popup gets key input, which lets Back close it.
        mPopupWindow.setFocusable(true);
    }

    public void addItems(String[] items) {
        // Appends, so calling twice keeps the first items.
        Collections.addAll(mItems, items);
        mAdapter.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void showAsDropDown(View parent) {
        // Shown at the anchor's left edge, shifted down by popmenu_yoff pixels.
        mPopupWindow.showAsDropDown(parent, 0,
                mContext.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
