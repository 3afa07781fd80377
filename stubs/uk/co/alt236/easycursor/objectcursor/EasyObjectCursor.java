/*
 * Plain stand-in, written for this project, for the object cursor of the easycursor library (no
 * registry serves it): a read-only list of objects in a fixed order. Only the members that the
 * project's code calls.
 */
package uk.co.alt236.easycursor.objectcursor;

import java.util.ArrayList;
import java.util.List;

public class EasyObjectCursor<T> {
    private final List<T> mItems;

    public EasyObjectCursor(Class<T> clazz, List<T> items, String idMethodName) {
        // clazz and idMethodName are ignored here, unlike the library's cursor, which uses them
        // for its columns and row ids.
        mItems = new ArrayList<>(items);
    }

    public int getCount() {
        return mItems.size();
    }

    public T getItem(int position) {
        return mItems.get(position);
    }
}
