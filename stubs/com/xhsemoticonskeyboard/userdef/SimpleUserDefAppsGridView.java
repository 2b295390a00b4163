/*
 * Stand-in for the emoticon keyboard library's apps panel
 * (com.xhsemoticonskeyboard.userdef.SimpleUserDefAppsGridView), which no package registry serves:
 * a grid of the chat's functions; position 0 images, 1 camera, 2 transfer.
 */
package com.xhsemoticonskeyboard.userdef;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

public class SimpleUserDefAppsGridView extends GridView {
    private static final String[] ITEMS = {"图片", "拍照", "转接"};

    public SimpleUserDefAppsGridView(Context context, AdapterView.OnItemClickListener listener) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setNumColumns(4);
        setGravity(Gravity.CENTER);
        setVerticalSpacing((int) (12 * density));
        setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density), 0);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ITEMS.length;
            }

            @Override
            public Object getItem(int position) {
                return ITEMS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                item.setText(ITEMS[position]);
                item.setGravity(Gravity.CENTER);
                item.setTextColor(Color.rgb(0x33, 0x33, 0x33));
                item.setBackgroundColor(Color.WHITE);
                item.setMinHeight((int) (64 * density));
                return item;
            }
        });
        setOnItemClickListener(listener);
    }
}
