package com.pelveren.lercenker.common.util;

/**
 * A tap on a list row: its position and the item it shows.
 */
public interface OnItemClickListener<T> {

    void onClick(int position, T data);
}
