/*
 * Stand-in for the segmented button group library, which no registry here serves. A horizontal row
 * whose child views are the buttons: a click selects the child and reports its position.
 */
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonPosition {
        void onClickedButtonPosition(int position);
    }

    private OnClickedButtonPosition onClickedButtonPosition;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPosition(position, 0);
                    if (onClickedButtonPosition != null) {
                        onClickedButtonPosition.onClickedButtonPosition(position);
                    }
                }
            });
        }
    }

    public void setOnClickedButtonPosition(OnClickedButtonPosition listener) {
        onClickedButtonPosition = listener;
    }

    /**
     * Marks the button at position as the selected one, light blue against the others' grey; the
     * duration of the move is not drawn.
     */
    public void setPosition(int position, int duration) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
            getChildAt(i).setBackgroundColor(i == position ? 0xFF90CAF9 : 0xFFE0E0E0);
        }
    }
}
