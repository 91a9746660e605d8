/*
 * RecyclerView adapter for the device list. When the list is null or empty it shows one
 * placeholder row. Otherwise it shows one row per DeviceInfo with its name, online and connection
 * state, last update time, and a thumbnail chosen from those two states. Taps on the whole row,
 * the name area and the delete icon go to three separate listeners with the position and device.
 * disableItemEvent and enableItemEvent gate all three at once.
 */
package com.pelveren.lercenker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.util.OnItemClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 设备列表数据适配器
 */
public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_EMPTY = 1;
    private static final int VIEW_TYPE_DATA = 2;

    /**
     * Captured from the parent in onCreateViewHolder. Binding needs it, and it is always set there
     * before any bind.
     */
    private Context mContext = null;

    /**
     * Kept by reference, not copied, so the caller's later changes show once the view is
     * refreshed.
     */
    private List<DeviceInfo> mDeviceList = null;

    private OnItemClickListener<DeviceInfo> mOnItemClickListener = null;
    private OnListEventListener mOnEditNameEventListener = null;
    private OnListEventListener mOnDeviceDeleteEventListener = null;

    /**
     * Formats getUpdateTime, taken by new Date as epoch milliseconds, in the device's default time
     * zone.
     */
    private final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
    /**
     * 结构化事件打断标志 true可以处理事件 false打断事件
     */
    private boolean mItemEventEnabled = true;

    public void setData(List<DeviceInfo> deviceList) {
        this.mDeviceList = deviceList;
    }

    public void setOnItemClickListener(OnItemClickListener<DeviceInfo> l) {
        this.mOnItemClickListener = l;
    }

    public void setOnEditNameEventListener(OnListEventListener l) {
        this.mOnEditNameEventListener = l;
    }

    public void setOnDeviceDeleteEventListener(OnListEventListener l) {
        this.mOnDeviceDeleteEventListener = l;
    }

    /**
     * 暂停处理事件
     */
    public void disableItemEvent() {
        this.mItemEventEnabled = false;
    }

    /**
     * 恢复事件功能
     */
    public void enableItemEvent() {
        this.mItemEventEnabled = true;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so the placeholder appears only when there are no
        // devices.
        return (mDeviceList != null && !mDeviceList.isEmpty()) ? VIEW_TYPE_DATA : VIEW_TYPE_EMPTY;
    }

    @Override
    public int getItemCount() {
        // Returns 1 for the single placeholder row when there is no data.
        return (mDeviceList != null && !mDeviceList.isEmpty()) ? mDeviceList.size() : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        RecyclerView.ViewHolder holder;

        if (viewType == VIEW_TYPE_DATA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_device_list_item, parent, false);
            holder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_device_list_item_empty, parent, false);
            holder = new EmptyViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The placeholder has nothing to bind.
        if (getItemViewType(position) == VIEW_TYPE_EMPTY) {
            return;
        }

        ViewHolder holderData = (ViewHolder) holder;
        DeviceInfo deviceInfo = mDeviceList.get(position);

        holderData.nameTv.setText(deviceInfo.getName());

        holderData.onlineStateTv.setText(deviceInfo.isOnline() ? mContext.getResources().getString(R.string.device_ble_state_online) : mContext.getResources().getString(R.string.device_ble_state_offline));

        holderData.connectStateTv.setText(deviceInfo.isConnected() ? mContext.getResources().getString(R.string.device_wifi_state_connect) : mContext.getResources().getString(R.string.device_wifi_state_unconnect));

        holderData.updateTimeTv.setText(mContext.getString(R.string.device_last_updated) + SDF.format(new Date(deviceInfo.getUpdateTime())));

        // 设置设备缩略图
        if (deviceInfo.isOnline()) {

            // A connected thumbnail shows only when the device is also online. An offline device
            // shows the normal thumbnail whatever its connection state.
            if (deviceInfo.isConnected()) {

                holderData.thumbIv.setImageResource(R.mipmap.ic_device_list_thumb_connected);
            } else {
                holderData.thumbIv.setImageResource(R.mipmap.ic_device_list_thumb_online);
            }
        } else {
            holderData.thumbIv.setImageResource(R.mipmap.ic_device_list_thumb_normal);
        }

        // The position is kept in the tag and read back at click time, so a handler uses the
        // position from the row's latest bind.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(view -> {

            // While disabled, taps are dropped, not queued.
            if (!mItemEventEnabled) return;

            int clickedPosition = (int) view.getTag();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(clickedPosition, mDeviceList.get(clickedPosition));
            }
        });

        // Name-area taps go to the edit-name listener, separate from the row tap.
        holderData.nameContainerRl.setTag(position);
        holderData.nameContainerRl.setOnClickListener(view -> {

            if (!mItemEventEnabled) return;

            int clickedPosition = (int) view.getTag();
            if (mOnEditNameEventListener != null) {
                mOnEditNameEventListener.onEvent(clickedPosition, mDeviceList.get(clickedPosition));
            }
        });

        // Delete taps go to their own listener. The adapter itself removes nothing.
        holderData.deleteIv.setTag(position);
        holderData.deleteIv.setOnClickListener(view -> {

            if (!mItemEventEnabled) return;

            int clickedPosition = (int) view.getTag();
            if (mOnDeviceDeleteEventListener != null) {
                mOnDeviceDeleteEventListener.onEvent(clickedPosition, mDeviceList.get(clickedPosition));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbIv;
        private LinearLayout nameContainerRl;
        private TextView nameTv;
        private TextView onlineStateTv;
        private TextView connectStateTv;
        private TextView updateTimeTv;
        private ImageView deleteIv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbIv = itemView.findViewById(R.id.iv_device_thumb);
            nameContainerRl = itemView.findViewById(R.id.rl_name_container);
            nameTv = itemView.findViewById(R.id.tv_device_name);
            onlineStateTv = itemView.findViewById(R.id.tv_device_online_state);
            connectStateTv = itemView.findViewById(R.id.tv_device_connect_state);
            updateTimeTv = itemView.findViewById(R.id.tv_update_time);
            deleteIv = itemView.findViewById(R.id.iv_delete_device);
        }
    }

    /**
     * The placeholder layout is static, so the holder keeps no view references.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {

        EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * 列表事件回调
     */
    public interface OnListEventListener {
        /**
         * Gets the tapped row's position and the DeviceInfo read from the list at tap time.
         */
        void onEvent(int position, DeviceInfo deviceInfo);
    }

}
