/*
 * Feeds a list view with rows that pair a title from values, a summary from summaryInfo and an
 * icon from a fixed drawable array, all matched by position. Text colours are changed when the
 * DarkTheme preference is on.
 */
package com.obreVio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListMyAdapter extends BaseAdapter {
    private final Context context;
    private final String[] values;
    private final String[] summaryInfo;
    /**
     * getView indexes this array by row position, so icons exist only for positions 0 to 4.
     * Position 0 gets time_charged and position 4 gets temperature.
     */
    private int resImage[] = {R.drawable.time_charged, R.drawable.time_full_charged, R.drawable.discharged_battery, R.drawable.type, R.drawable.temperature};

    public ListMyAdapter(Context context, String[] values, String[] summaryInfo) {
        this.context = context;
        this.values = values;
        this.summaryInfo = summaryInfo;
    }

    @Override
    public int getCount() {
        // The row count follows values, while summaryInfo and resImage are read at the same
        // positions, so each needs at least as many entries.
        return values.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.item, parent, false);
        TextView itemTitle = rowView.findViewById(R.id.item_title);
        TextView itemSummary = rowView.findViewById(R.id.textInfo);
        ImageView imageView = rowView.findViewById(R.id.icon);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean DarkTheme = sp.getBoolean("DarkTheme", true);
        // Only the dark theme changes colours. The light theme keeps the text colours from the
        // item layout.
        if(DarkTheme){
            itemTitle.setTextColor(Color.parseColor("#d2d6df"));
            itemSummary.setTextColor(Color.parseColor("#ffffff"));
        }

        itemTitle.setText(values[position]);
        itemSummary.setText(summaryInfo[position]);
        imageView.setImageResource(resImage[position]);
        return rowView;
    }
}
