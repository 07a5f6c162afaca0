/*
 * Lays out tags as chips in wrapping rows. Tag i in mTags always has chip i, built by
 * createTagView, so addTag appends one of each and updatePage rebuilds every chip from the list.
 * Each chip is a horizontal LinearLayout holding a text view and an optional delete mark. The chip
 * passes its tag and build-time position to the listeners. onMeasure and onLayout walk the
 * children with the same wrapping rule, so the measured rows are the rows that get placed.
 */
package io.jalvarex.tagview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows tags as chips in rows that wrap at the available width. The tag list follows the child
 * views: removeAllViews() also empties it, and addTags() replaces the shown tags.
 */
public class TagView extends ViewGroup {

    /**
     * These are dp values that dp() turns into pixels at each use, so they follow the screen
     * density.
     */
    private static final float TAG_SPACING_DP = 6.0F;
    private static final float TAG_PADDING_HORIZONTAL_DP = 12.0F;
    private static final float TAG_PADDING_VERTICAL_DP = 6.0F;
    private static final float DELETE_PADDING_DP = 6.0F;

    /**
     * The index in this list matches the child view and the position given to listeners. getTags
     * returns this very list, so changes made through it show only after updatePage.
     */
    private final List<Tag> mTags = new ArrayList<>();
    private OnTagClickListener mClickListener;
    private OnTagLongClickListener mLongClickListener;
    private OnTagDeleteListener mDeleteListener;

    public interface OnTagClickListener {
        void onTagClick(Tag tag, int position);
    }

    public interface OnTagLongClickListener {
        void onTagLongClick(Tag tag, int position);
    }

    public interface OnTagDeleteListener {
        void onTagDeleted(TagView view, Tag tag, int position);
    }

    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mClickListener = listener;
    }

    public void setOnTagLongClickListener(OnTagLongClickListener listener) {
        mLongClickListener = listener;
    }

    /**
     * The delete mark is shown only while a delete listener is set. Tapping it only reports the
     * tag; removing it is up to the listener.
     */
    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        mDeleteListener = listener;
        // The chips are rebuilt because the delete mark is decided when a chip is created.
        updatePage();
    }

    public void addTag(Tag tag) {
        mTags.add(tag);
        // Only the new chip is built, and its position is the tag's index at the end of the list.
        addView(createTagView(tag, mTags.size() - 1));
    }

    public void addTags(List<Tag> tags) {
        mTags.clear();
        mTags.addAll(tags);
        updatePage();
    }

    public void removeAll() {
        removeAllViews();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        mTags.clear();
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public List<Tag> selectedTags() {
        List<Tag> selected = new ArrayList<>();
        for (Tag tag : mTags) {
            // Reads each tag's isSelected as it is now, whether or not the chips have been
            // rebuilt.
            if (tag.isSelected) {
                selected.add(tag);
            }
        }
        return selected;
    }

    /**
     * Rebuilds every chip from the current fields of the tags.
     */
    public void updatePage() {
        // Calls super rather than this class's removeAllViews, so the tag list survives the
        // rebuild.
        super.removeAllViews();
        for (int i = 0; i < mTags.size(); i++) {
            addView(createTagView(mTags.get(i), i));
        }
    }

    private View createTagView(final Tag tag, final int position) {
        LinearLayout tagLayout = new LinearLayout(getContext());
        tagLayout.setOrientation(LinearLayout.HORIZONTAL);
        tagLayout.setGravity(Gravity.CENTER_VERTICAL);
        tagLayout.setPadding(dp(TAG_PADDING_HORIZONTAL_DP), dp(TAG_PADDING_VERTICAL_DP),
                dp(TAG_PADDING_HORIZONTAL_DP), dp(TAG_PADDING_VERTICAL_DP));
        // A tag's own background wins. Otherwise one is built from its colours, radius and border.
        tagLayout.setBackground(tag.background != null ? tag.background : createBackground(tag));

        TextView textView = new TextView(getContext());
        textView.setText(getTagText(tag));
        textView.setTextColor(tag.tagTextColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        // One line with an end ellipsis keeps a long tag on a single line, and onMeasure's AT_MOST
        // spec caps its width.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        tagLayout.addView(textView);

        // The mark needs a listener, a tag that is not the add tag and non-empty deleteIcon text.
        if (mDeleteListener != null && !tag.isAddTag && !TextUtils.isEmpty(tag.deleteIcon)) {
            TextView deleteView = new TextView(getContext());
            deleteView.setText(tag.deleteIcon);
            deleteView.setTextColor(tag.deleteIndicatorColor);
            deleteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.deleteIndicatorSize);
            deleteView.setPadding(dp(DELETE_PADDING_DP), 0, 0, 0);
            deleteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeleteListener != null) {
                        // position is captured when the chip is built, so after the tag list
                        // changes it stays correct only once updatePage has rebuilt the chips.
                        mDeleteListener.onTagDeleted(TagView.this, tag, position);
                    }
                }
            });
            tagLayout.addView(deleteView);
        }

        tagLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onTagClick(tag, position);
                }
            }
        });
        tagLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when no listener is set leaves the press to normal handling, so
                // a click can still follow.
                if (mLongClickListener != null) {
                    mLongClickListener.onTagLongClick(tag, position);
                    return true;
                }
                return false;
            }
        });
        return tagLayout;
    }

    private String getTagText(Tag tag) {
        if (tag.isAddTag) {
            // For text "Label" the add tag reads "+ Label". A tag showing state "Done" reads
            // "Label · Done".
            return "+ " + tag.text;
        }
        if (tag.isShowState && !TextUtils.isEmpty(tag.stateText)) {
            return tag.text + " \u00b7 " + tag.stateText;
        }
        return tag.text;
    }

    /**
     * A selected tag is filled with the pressed colour; the pressed state uses it for every tag.
     */
    private Drawable createBackground(Tag tag) {
        StateListDrawable background = new StateListDrawable();
        // The pressed entry comes first because StateListDrawable uses the first matching entry,
        // and the empty state set matches every state.
        background.addState(new int[]{android.R.attr.state_pressed},
                createShape(tag, tag.layoutColorPress));
        background.addState(new int[]{},
                createShape(tag, tag.isSelected ? tag.layoutColorPress : tag.layoutColor));
        return background;
    }

    private GradientDrawable createShape(Tag tag, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(tag.radius));
        // A border size of zero or less draws no stroke.
        if (tag.layoutBorderSize > 0) {
            shape.setStroke(dp(tag.layoutBorderSize), tag.layoutBorderColor);
        }
        return shape;
    }

    private int dp(float value) {
        // Rounds to whole pixels, so 6 dp at density 1.5 gives 9 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An unspecified width sets no limit, so all chips share one row. Otherwise the limit is
        // the width inside the padding, never below zero.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int spacing = dp(TAG_SPACING_DP);

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            // A chip wraps only when its row already holds one, so a chip wider than maxWidth gets
            // a row to itself. With maxWidth 300, spacing 12 and chips of 120, 150 and 40: x is
            // 132 after the first, 132+150=282 fits, then 294+40=334 wraps.
            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += childWidth;
            // usedWidth is taken before the spacing is added, so the last chip in a row adds no
            // gap to the width.
            usedWidth = Math.max(usedWidth, x);
            x += spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // The height is the last row's top plus its tallest chip. With no visible children it is
        // just the padding.
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Wraps against the inner width of the final bounds with the same rule onMeasure used.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int spacing = dp(TAG_SPACING_DP);

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            // Children keep their measured size, so a shorter chip sits at the top of its row.
            child.layout(left, top, left + childWidth, top + childHeight);
            x += childWidth + spacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
