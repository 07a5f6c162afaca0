/*
 * Holds default colour values for tag chips and the fixed set of task labels, each pairing a
 * display name with a drawable resource.
 */
package io.jalvarex.tagview;

import android.support.annotation.DrawableRes;

import io.jalvarex.R;

public class Constants {

    // Dark grey text stays readable on both the normal and the pressed/selected fill.
    public static final int DEFAULT_TAG_TEXT_COLOR_NORMAL = 0xFF424242;
    public static final int DEFAULT_TAG_TEXT_COLOR_ACTIVE = 0xFFE53935;
    public static final int DEFAULT_TAG_LAYOUT_COLOR = 0xFFEEEEEE;
    public static final int DEFAULT_TAG_LAYOUT_COLOR_PRESS = 0xFF7FC4B6;
    public static final int DEFAULT_TAG_DELETE_INDICATOR_COLOR = 0xFF757575;
    public static final int DEFAULT_TAG_LAYOUT_BORDER_COLOR = 0xFFBDBDBD;

    /**
     * Utils.getTaskLabel finds a label by this name ignoring case and returns the first match in
     * declaration order, or null when none matches.
     */
    public enum TASK_LABEL {
        URGENT("Urgent", R.drawable.label_urgent),
        HIGH("High", R.drawable.label_high),
        MEDIUM("Medium", R.drawable.label_medium),
        LOW("Low", R.drawable.label_low);

        private final String name;
        @DrawableRes
        private final int drawableResource;

        TASK_LABEL(String name, @DrawableRes int drawableResource) {
            this.name = name;
            this.drawableResource = drawableResource;
        }

        public String getName() {
            return name;
        }

        @DrawableRes
        public int getDrawableResource() {
            return drawableResource;
        }
    }
}
