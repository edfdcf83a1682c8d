/*
 * Turns each PushMsgModel in the list it is given into a ListView row of three labelled text
 * views. It keeps a reference to that list, not a copy, so later changes to the list appear only
 * after notifyDataSetChanged. A row is inflated only when the ListView passes none to reuse, and
 * the ViewHolder kept in the row's tag avoids repeating the findViewById lookups.
 */
package com.selralio.kheni.nuktamember.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selralio.kheni.nuktamember.Model.PushMsgModel;
import com.selralio.kheni.nuktamember.R;

import java.util.List;

public class PushMsgAdapter extends BaseAdapter {

    private Context mContext;
    private List<PushMsgModel> mDataSet;

    public PushMsgAdapter(Context mContext, List<PushMsgModel> presetList) {
        this.mContext = mContext;
        this.mDataSet = presetList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public PushMsgModel getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Gives the first index at which indexOf finds this item; that is position unless an
        // earlier entry compares equal.
        return mDataSet.indexOf(mDataSet.get(position));
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View row;
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            row = layoutInflater.inflate(R.layout.listdesign_pushmsg, null);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.tv_time = row.findViewById(R.id.tv_time);
            viewHolder.tv_subject = row.findViewById(R.id.tv_subject);
            viewHolder.tv_messages = row.findViewById(R.id.tv_messages);

            // The font is loaded and applied only when a row is first created; recycled rows keep
            // it.
            Typeface type= Typeface.createFromAsset(mContext.getAssets(),"font/AmpleSoft Medium.otf");
            viewHolder.tv_time.setTypeface(type);
            viewHolder.tv_subject.setTypeface(type);
            viewHolder.tv_messages.setTypeface(type);
            // Makes links in the message body respond to taps.
            viewHolder.tv_messages.setMovementMethod(LinkMovementMethod.getInstance());
            row.setTag(viewHolder);
        } else {
            row = view;
        }

        // Works for both new and recycled rows, because every row created above carries its holder
        // in the tag.
        ViewHolder holder = (ViewHolder) row.getTag();
        holder.tv_time.setText("Time : " + mDataSet.get(position).getMessageDate());
        holder.tv_subject.setText("Subject : " + mDataSet.get(position).getMessageSubject());
        holder.tv_messages.setText("Message : " + mDataSet.get(position).getMessageBody());

        return row;
    }

    static class ViewHolder {
        TextView tv_time,tv_subject, tv_messages;
    }
}
