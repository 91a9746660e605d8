/*
 * Maps a flat run of RecyclerView positions onto groups and their children. Each group takes one
 * row, plus one row per child while it is expanded, and every count, type lookup and bind walks
 * the group list from the start to find the group and child a position means. Subclasses supply
 * the holders and the binding for the two row types. The base sets a tap handler on each bound
 * group row; the handler flips the group's expanded state, tells RecyclerView which rows appeared
 * or went away, and then calls the subclass hook.
 */
package com.pelveren.lercenker.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A RecyclerView adapter for groups that expand to show their children. It reads the list it was
 * given, and each group's child list, on every count and bind, so callers refill those same lists
 * and notify. A tap on a group row expands or collapses it.
 */
public abstract class ExpandableBaseAdapter<G, C> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_GROUP = 0;
    protected static final int TYPE_CHILD = 1;

    /**
     * A group and its live child list; the expanded state stays with the item while the lists are
     * refilled.
     */
    public static class ItemData<G, C> {
        private final G group;
        private final List<C> children;
        /**
         * Starts collapsed, so a new group shows only its own row; only toggle changes it, and it
         * lives on the item rather than the holder, so it survives rebinding and refilling the
         * lists.
         */
        private boolean expanded = false;

        public ItemData(G group, List<C> children) {
            this.group = group;
            this.children = children;
        }

        public G getGroup() {
            return group;
        }

        public List<C> getChildren() {
            return children;
        }

        public boolean isExpanded() {
            return expanded;
        }
    }

    protected final Context mContext;
    protected final List<ItemData<G, C>> mDataList;

    public ExpandableBaseAdapter(Context context, List<ItemData<G, C>> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    protected abstract RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent);

    protected abstract RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent);

    protected abstract void onBindGroupViewHolder(RecyclerView.ViewHolder holder, ItemData<G, C> item);

    protected abstract void onBindChildViewHolder(RecyclerView.ViewHolder holder, ItemData<G, C> item, C child);

    /** Called after a tap expanded or collapsed the group shown by holder. */
    protected void onGroupExpandChanged(RecyclerView.ViewHolder holder, ItemData<G, C> item) {
    }

    /**
     * Rows a group takes: 1 when collapsed, and 1 + 3 = 4 when expanded with three children.
     */
    private int rowCount(ItemData<G, C> item) {
        return 1 + (item.expanded ? item.children.size() : 0);
    }

    /** The group index at position and, for a child row, the child index (else -1). */
    private int[] locate(int position) {
        // Example: group A expanded with two children and group B collapsed give A at 0, A's
        // children at 1 and 2, and B at 3; position 2 gives {0, 1} and position 3 gives {1, -1},
        // because the group row itself is offset -1 from its first child.
        int start = 0;
        for (int i = 0; i < mDataList.size(); i++) {
            int rows = rowCount(mDataList.get(i));
            if (position < start + rows) {
                return new int[]{i, position - start - 1};
            }
            start += rows;
        }
        // Reached only for a position at or past getItemCount().
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (ItemData<G, C> item : mDataList) {
            count += rowCount(item);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // A negative child index means the position is a group row.
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == TYPE_GROUP ? onCreateGroupViewHolder(parent) : onCreateChildViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] index = locate(position);
        ItemData<G, C> item = mDataList.get(index[0]);
        if (index[1] < 0) {
            onBindGroupViewHolder(holder, item);
            // Set again on every bind, so the handler holds the item this recycled holder shows
            // now, not an item from an earlier bind.
            holder.itemView.setOnClickListener(v -> toggle(holder, item));
        } else {
            onBindChildViewHolder(holder, item, item.children.get(index[1]));
        }
    }

    private void toggle(RecyclerView.ViewHolder holder, ItemData<G, C> item) {
        // The group's position is the sum of the rows of every group before it, matched by
        // identity; only earlier groups count, so taking it before the flip gives the same number.
        int groupPosition = 0;
        for (ItemData<G, C> before : mDataList) {
            if (before == item) {
                break;
            }
            groupPosition += rowCount(before);
        }
        // The child rows sit right after the group row, so they are inserted or removed from
        // groupPosition + 1, using the child list's size at the moment of the tap.
        item.expanded = !item.expanded;
        if (item.expanded) {
            notifyItemRangeInserted(groupPosition + 1, item.children.size());
        } else {
            notifyItemRangeRemoved(groupPosition + 1, item.children.size());
        }
        // Runs after the notify calls, so the subclass sees the new expanded state.
        onGroupExpandChanged(holder, item);
    }
}
