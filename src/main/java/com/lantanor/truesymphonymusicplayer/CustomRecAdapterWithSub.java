/*
 * Binds two parallel string lists to a RecyclerView, one row per entry of the first list, each row
 * showing a title and a subtitle. Tapping a row writes its position into PlaybackService's static
 * songIndexSelected. It then starts PlaybackService with a "Button" extra of
 * "listclicknowplaying", so the index is already set when the intent is sent. The second list must
 * be at least as long as the first.
 */
package com.lantanor.truesymphonymusicplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomRecAdapterWithSub extends RecyclerView.Adapter<CustomRecAdapterWithSub.ViewHolder> {
    Context context;
    ArrayList<String> stringArrayList;
    ArrayList<String> stringArrayList2;

    public CustomRecAdapterWithSub(Context context, ArrayList<String> stringArrayList, ArrayList<String> stringArrayList2){
        this.context = context;
        this.stringArrayList = stringArrayList;
        this.stringArrayList2 = stringArrayList2;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's context is used for inflation, so rows pick up the RecyclerView's theme.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_rec_view_wsub, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {
        // Both texts are read at the holder's current adapter position, from the same index in
        // each list.
        final String text1 = stringArrayList.get(holder.getAdapterPosition());
        final String text2 = stringArrayList2.get(holder.getAdapterPosition());

        holder.itemArrayAdapter1.setText(text1);
        holder.itemArrayAdapter2.setText(text2);

        //List on click action player
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a row that has moved since binding
                // reports where it is now.
                PlaybackService.songIndexSelected = holder.getAdapterPosition();
                Intent intent = new Intent(context, PlaybackService.class);
                intent.putExtra("Button", "listclicknowplaying");
                // From Android O, a service started while the app may be in the background must be
                // started with startForegroundService, which then obliges the service to call
                // startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                }else{
                    context.startService(intent);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // Only the first list decides the row count.
        return stringArrayList.size();
    }

    /**
     * Holds the row's clickable container and its two text views, looked up once for each inflated
     * row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mainLayout;
        public TextView itemArrayAdapter1;
        public TextView itemArrayAdapter2;


        public ViewHolder(@NonNull View v) {
            super(v);

            mainLayout = v.findViewById(R.id.recMainView);
            itemArrayAdapter1 = v.findViewById(R.id.itemArrayAdapter1);
            itemArrayAdapter2 = v.findViewById(R.id.itemArrayAdapter2);
        }
    }
}
