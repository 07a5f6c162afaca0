/*
 * Holds the look and state of one tag as public mutable fields, which both constructors fill with
 * defaults through init and which callers may then overwrite directly.
 */
package io.jalvarex.tagview;

import android.graphics.drawable.Drawable;

public class Tag {
    public int id;
    /**
     * Set only by the three-argument constructor, and otherwise left at the field default of
     * false.
     */
    public boolean isAddTag;
    public String text;
    public String stateText;
    public int tagTextColor;
    public float tagTextSize;
    public int layoutColor;
    public int layoutColorPress;
    public boolean isShowState;
    public int deleteIndicatorColor;
    public float deleteIndicatorSize;
    public float radius;
    public String deleteIcon;
    public float layoutBorderSize;
    /**
     * init never assigns this field, so it stays null until a caller sets it.
     */
    public Drawable background;
    public int layoutBorderColor;
    public boolean isSelected;

    /**
     * Fills the defaults through init: id 0, text and delete-indicator size 14, radius 100, the
     * "×" delete icon, no border, and state hidden and unselected.
     */
    public Tag(String content, String state) {
        init(0, content, state, Constants.DEFAULT_TAG_TEXT_COLOR_NORMAL,
                14.0F, Constants.DEFAULT_TAG_LAYOUT_COLOR,
                Constants.DEFAULT_TAG_LAYOUT_COLOR_PRESS,
                false, Constants.DEFAULT_TAG_DELETE_INDICATOR_COLOR,
                14.0F,
                100.0F, "\u00d7", 0.0F,
                Constants.DEFAULT_TAG_LAYOUT_BORDER_COLOR, false);
    }

    /**
     * Runs the two-argument constructor first, so every default is set before isAddTag. A null
     * isAdd throws NullPointerException when it is unboxed.
     */
    public Tag(String content, String state, Boolean isAdd) {
        this(content, state);
        this.isAddTag = isAdd;
    }

    @Override
    public String toString() {
        // Text of "red" with the default id gives "0:red".
        return id + ":" + text;
    }

    /**
     * Copies each argument into its field unchanged. Any new display field needs both a parameter
     * here and an argument in the constructor call.
     */
    private void init(int id, String content, String state, int textColor, float textSize, int layoutColor,
                      int layoutColorPress, boolean isShowState, int deleteIndicatorColor, float deleteIndicatorSize,
                      float radius, String deleteIcon, float layoutBorderSize, int layoutBorderColor,boolean isSelected) {

        this.id = id;
        this.text = content;
        this.stateText = state;
        this.tagTextColor = textColor;
        this.tagTextSize = textSize;
        this.layoutColor = layoutColor;
        this.layoutColorPress = layoutColorPress;
        this.isShowState = isShowState;
        this.deleteIndicatorColor = deleteIndicatorColor;
        this.deleteIndicatorSize = deleteIndicatorSize;
        this.radius = radius;
        this.deleteIcon = deleteIcon;
        this.layoutBorderSize = layoutBorderSize;
        this.layoutBorderColor = layoutBorderColor;
        this.isSelected = isSelected;
    }
}
