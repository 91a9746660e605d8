/*
 * Lists the camera's work modes as one label each for the preview's mode carousel. A mode whose
 * parent is -1 is labelled by its own mode, and any other mode by its parent. Mode 0 gets the
 * photo label and every other value the recording label. The tap handler is set once per holder
 * and reads the position when the tap happens, so it reports the item the holder shows at that
 * moment.
 */
package com.pelveren.lercenker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.WorkMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The work modes the camera offers, one label each (a photo mode or a recording mode, by the mode
 * or its parent), for the preview's mode carousel. A tap reports the item's position and mode.
 */
public class WorkModeListAdapter extends RecyclerView.Adapter<WorkModeListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, WorkMode mode);
    }

    private List<WorkMode> mWorkModeList = new ArrayList<>();

    /**
     * May stay null; taps are then ignored.
     */
    private OnItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public List<WorkMode> getWorkModeList() {
        return mWorkModeList;
    }

    /**
     * Only the reference is stored; the caller notifies the change.
     */
    public void setWorkModeList(List<WorkMode> workModeList) {
        mWorkModeList = workModeList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_mode, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                // Looks up the mode in the list held at tap time, so a list replaced through
                // setWorkModeList is the one used.
                mOnItemClickListener.onItemClick(position, mWorkModeList.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WorkMode workMode = mWorkModeList.get(position);
        // Example: a mode with parent 0 gets the photo label whatever its own mode is; one with
        // parent -1 and mode 1 gets the recording label.
        int mode = workMode.getParent() == -1 ? workMode.getMode() : workMode.getParent();
        holder.nameTv.setText(mode == 0 ? R.string.unifiedlink_command_group_photo
                : R.string.unifiedlink_command_group_video);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items instead of an exception.
        return mWorkModeList == null ? 0 : mWorkModeList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameTv;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.item_work_mode_name);
        }
    }
}
