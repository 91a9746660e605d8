/*
 * Fills the settings drawer from groups of menu entries on top of the expandable base adapter.
 * Group rows show a name and an arrow whose rotation mirrors the group's expanded state through a
 * flag stored on the group. The flag is set and animated after each tap and read back on every
 * bind, so a rebound row shows the same angle. Child rows show the setting's name and the display
 * text of its active option. Taps on clickable children go to the listener with the menu, the
 * row's position and this adapter, so the receiver can refresh the list.
 */
package com.pelveren.lercenker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.MenuChild;
import com.pelveren.lercenker.common.entity.MenuGroup;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;

import java.util.List;

/**
 * The settings drawer's list: group rows (name and an expand arrow that turns down while the group
 * is open) and child rows (the setting's name, the display text of its active option, an arrow
 * where the child has one). Only children that can be clicked report a tap.
 */
public class MenuExpandAdapter extends ExpandableBaseAdapter<MenuGroup, MenuChild> {

    public interface ChildItemOnclickListener {
        void onItemClick(LinkMenu menu, int pos, RecyclerView.Adapter adapter);
    }

    /**
     * May stay null; a tap on a child is then ignored.
     */
    private ChildItemOnclickListener mListener;

    public MenuExpandAdapter(Context context, List<ItemData<MenuGroup, MenuChild>> dataList) {
        super(context, dataList);
    }

    public void setListener(ChildItemOnclickListener listener) {
        mListener = listener;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent) {
        return new GroupHolder(LayoutInflater.from(mContext).inflate(R.layout.item_menu_group, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent) {
        return new ChildHolder(LayoutInflater.from(mContext).inflate(R.layout.item_menu_child, parent, false));
    }

    @Override
    protected void onBindGroupViewHolder(RecyclerView.ViewHolder holder, ItemData<MenuGroup, MenuChild> item) {
        GroupHolder groupHolder = (GroupHolder) holder;
        MenuGroup group = item.getGroup();
        groupHolder.name.setText(group.getName());
        // Uses the stored flag rather than animating, so a freshly bound or recycled row shows the
        // right angle at once.
        groupHolder.arrow.setRotation(group.rightAnimStatus ? 90f : 0f);
    }

    @Override
    protected void onGroupExpandChanged(RecyclerView.ViewHolder holder, ItemData<MenuGroup, MenuChild> item) {
        MenuGroup group = item.getGroup();
        // Copying the expanded state onto the group is what lets later binds restore the arrow
        // that this call animates over 200 ms.
        group.rightAnimStatus = item.isExpanded();
        ((GroupHolder) holder).arrow.animate().rotation(group.rightAnimStatus ? 90f : 0f).setDuration(200).start();
    }

    @Override
    protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, ItemData<MenuGroup, MenuChild> item, MenuChild child) {
        ChildHolder childHolder = (ChildHolder) holder;
        LinkMenu menu = child.getMenu();
        childHolder.name.setText(menu.getName());
        childHolder.value.setText(activeDisplay(menu));
        // INVISIBLE rather than GONE, so rows without an arrow keep the same layout width.
        childHolder.arrow.setVisibility(child.hasRightTag() ? View.VISIBLE : View.INVISIBLE);
        if (child.isCanClick()) {
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    // The position is read when the tap happens rather than when the row is bound,
                    // so it stays correct after groups above it expand or collapse.
                    mListener.onItemClick(menu, holder.getBindingAdapterPosition(), this);
                }
            });
        } else {
            // Holders are recycled, so a listener and clickable state left from an earlier
            // clickable child must be removed; setting a listener makes the view clickable, and
            // clearing the listener does not undo that.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    /** The display text of the active option; empty when no option is active. */
    private static String activeDisplay(LinkMenu menu) {
        List<LinkMenuOption> options = menu.getOptions();
        // Any active index outside the option list, for example 3 with three options, gives empty
        // text rather than an exception.
        if (options == null || menu.getActive() < 0 || menu.getActive() >= options.size()) {
            return "";
        }
        String display = options.get(menu.getActive()).getDisplay();
        return display == null ? "" : display;
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView arrow;

        GroupHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.menu_group_name);
            arrow = itemView.findViewById(R.id.menu_group_arrow);
        }
    }

    static class ChildHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView value;
        final ImageView arrow;

        ChildHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.menu_child_name);
            value = itemView.findViewById(R.id.menu_child_value);
            arrow = itemView.findViewById(R.id.menu_child_arrow);
        }
    }
}
