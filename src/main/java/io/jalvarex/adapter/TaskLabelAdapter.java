/*
 * Adapter for a list of task labels that shows each label's name on the label's own drawable
 * background, with an icon marking at most one chosen row. getView reuses row views by keeping a
 * ViewHolder in each view's tag. Tapping a row stores its position in selectedItem, hands that
 * label to the SelectedLabelCallback and redraws, so the icon moves to the tapped row. setData and
 * setSelectedItem change state from outside and also trigger a redraw.
 */
package io.jalvarex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageButton;

import io.jalvarex.R;
import io.jalvarex.tagview.Constants;

import java.util.ArrayList;

public class TaskLabelAdapter extends BaseAdapter {

    private ArrayList<Constants.TASK_LABEL> labels = new ArrayList<>();

     private Context context;
     /**
      * -1 matches no position, because positions start at 0, so every icon stays hidden until a
      * click or setSelectedItem picks a row.
      */
     private int selectedItem = -1;
     SelectedLabelCallback selectedLabelCallback;

    public TaskLabelAdapter(Context context,
                            ArrayList<Constants.TASK_LABEL> data,
                            SelectedLabelCallback selectedLabelCallback) {

        this.context = context;
        this.selectedLabelCallback = selectedLabelCallback;
        setData(data);
    }

    /**
     * Stores the caller's list reference itself. getCount reports 0 for a null list, so no rows
     * are drawn.
     */
    public void setData(ArrayList<Constants.TASK_LABEL> labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }

    /**
     * Moves the icon only and does not call the callback. An index outside 0..count-1 leaves every
     * icon hidden.
     */
    public void setSelectedItem(int index) {
        this.selectedItem = index;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return labels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        final ViewHolder viewHolder;
        // A view passed in for reuse already carries its holder, which avoids repeating the
        // findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_task_label, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        if (labels != null && !labels.isEmpty()) {

            Constants.TASK_LABEL label = labels.get(position);

            // Refreshed on every bind because a reused view may last have shown another position,
            // and the click listener reads this field when the click happens.
            viewHolder.index = position;


            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedItem = viewHolder.index;
                    selectedLabelCallback.selectedLabel(labels.get(selectedItem));
                    notifyDataSetChanged();

                }
            });

            viewHolder.labelTextView.setText(label.getName());


            viewHolder.labelContainer.setBackground(context.getResources().getDrawable(label.getDrawableResource()));


            // Example: after row 2 is tapped, selectedItem is 2 and the redraw shows the icon on
            // row 2 and hides it on every other row.
            if (viewHolder.index == selectedItem) {
                viewHolder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedIcon.setVisibility(View.GONE);
            }

        }

        return convertView;
    }


    @Override
    public int getCount() {
        return labels == null ? 0 : labels.size();
    }

    private class ViewHolder {

        /**
         * Position this reused view was last bound to.
         */
        int index = 0;
        TextView labelTextView;
        IconicsImageButton selectedIcon;
        RelativeLayout labelContainer;

        ViewHolder(View view) {
            labelTextView = view.findViewById(R.id.label_name);
            selectedIcon = view.findViewById(R.id.select_icon);
            labelContainer = view.findViewById(R.id.label_container);

        }
    }

    /**
     * Implemented by the owner to receive the label the user tapped.
     */
    public interface SelectedLabelCallback {
        void selectedLabel(Constants.TASK_LABEL label);
    }
}
