/*
 * RecyclerView adapter that shows one row per BleInfo with its name and a connect button. A tap on
 * the button is reported to an OnItemClickListener with the row position and item. All rows share
 * one click listener, which reads the position from the button's tag and looks the item up in the
 * current list at tap time.
 */
package com.pelveren.lercenker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.util.OnItemClickListener;
import com.pelveren.open.android.assistlink.entity.BleInfo;

import java.util.ArrayList;
import java.util.List;

public class BleListAdapter extends RecyclerView.Adapter<BleListAdapter.ViewHolder> {

    private final List<BleInfo> mListData = new ArrayList<>();

    private OnItemClickListener<BleInfo> mOnItemClickListener = null;

    /**
     * Each position has its own view type, so a holder inflated for one position is never recycled
     * into another.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    /**
     * Copies into the adapter's own list without notifying, so the caller must refresh the view. A
     * null list throws from addAll.
     */
    public void setData(List<BleInfo> listData) {
        mListData.clear();
        mListData.addAll(listData);
    }

    public void setOnItemClickListener(OnItemClickListener<BleInfo> listener) {
        mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_ble_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        BleInfo info = mListData.get(position);
        holder.nameTv.setText(info.getName());
        // Stores the position for the shared listener below to read back.
        holder.bleConnectBtn.setTag(position);
        holder.bleConnectBtn.setOnClickListener(onConnClickListener);
    }

    private final View.OnClickListener onConnClickListener = view -> {
        Integer position = (Integer) view.getTag();
        // Taps made before a listener is set are ignored.
        if (mOnItemClickListener != null) {
            BleInfo bleInfo = mListData.get(position);
            mOnItemClickListener.onClick(position, bleInfo);
        }
    };


    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTv;
        private Button bleConnectBtn;

        ViewHolder(View itemView) {
            super(itemView);

            nameTv = itemView.findViewById(R.id.ble_name_tv);
            bleConnectBtn = itemView.findViewById(R.id.ble_connect_btn);
        }
    }
}
