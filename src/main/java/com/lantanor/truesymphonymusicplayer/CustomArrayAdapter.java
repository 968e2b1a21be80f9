package com.lantanor.truesymphonymusicplayer;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One-line rows, the twin of CustomArrayAdapterWithSub without its second line. The list is
 * shared with the caller, so it shows whatever the caller last put in it.
 */
public class CustomArrayAdapter extends ArrayAdapter<String> {

    public CustomArrayAdapter(Context context, ArrayList<String> stringArrayList){
        super(context, R.layout.activity_list_view, R.id.itemArrayAdapter1, stringArrayList);
    }
}
