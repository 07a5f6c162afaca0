package io.jalvarex.tagview;

import android.database.Cursor;

public class Utils {

    public static Constants.TASK_LABEL getTaskLabel(String name) {
        if (name == null) {
            return null;
        }
        for (Constants.TASK_LABEL label : Constants.TASK_LABEL.values()) {
            if (label.getName().equalsIgnoreCase(name)) {
                return label;
            }
        }
        return null;
    }

    /**
     * Uses getCount() so the cursor position is left untouched for the caller's moveToNext() loop.
     */
    public static boolean isCursorEmpty(Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }

    public static int getSqlLiteBoolean(boolean value) {
        return value ? 1 : 0;
    }
}
