package com.midedor.trackEditor;

import java.util.List;

/**
 * Hands out the items of a list in order, starting again at the first after the last.
 */
public class CircularList<T> {
    protected List<T> mItems;
    protected int mIndex;

    public CircularList(List<T> items) {
        mItems = items;
        mIndex = 0;
    }

    public synchronized T next() {
        T item = mItems.get(mIndex);
        mIndex = (mIndex + 1) % mItems.size();
        return item;
    }
}
