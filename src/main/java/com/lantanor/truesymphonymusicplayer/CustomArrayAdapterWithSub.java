/*
 * Shows two parallel string lists in a list view: entry i of the first list is the main line of
 * row i, and entry i of the second is its sub line. The row count comes from the first list only,
 * so the second list has to be at least as long.
 */
package com.lantanor.truesymphonymusicplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomArrayAdapterWithSub extends BaseAdapter {
    Context context;
    ArrayList<String> stringArrayList;
    ArrayList<String> stringArrayList2;

    public CustomArrayAdapterWithSub(Context context, ArrayList<String> stringArrayList, ArrayList<String> stringArrayList2){
        this.context = context;
        this.stringArrayList = stringArrayList;
        this.stringArrayList2 = stringArrayList2;
    }

    @Override
    public int getCount() {
        return stringArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the row id.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, and the view passed in is ignored.
        view = inflater.inflate(R.layout.activity_list_view_wsub,viewGroup,false);
        TextView text1 = view.findViewById(R.id.itemArrayAdapter1);
        TextView text2 = view.findViewById(R.id.itemArrayAdapter2);

        // Both lists are read at the same index, so they must stay aligned row by row.
        text1.setText(stringArrayList.get(i));
        text2.setText(stringArrayList2.get(i));

        return view;
    }
}
