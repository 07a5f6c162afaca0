/*
 * Shows workflow stages as single-choice rows, each with a name and a radio button. A tap stores
 * the row's position, reports it to WorkflowEditActivity.setSelectedStage, and redraws so that
 * only that row is checked. The context must therefore be a WorkflowEditActivity; setSelectedItem
 * lets the caller set the checked row from outside.
 */
package io.jalvarex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import io.jalvarex.R;
import io.jalvarex.WorkflowEditActivity;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.utility.AppData;

import java.util.ArrayList;

public class StageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AppData.Stage> stages = new ArrayList<>();
    /**
     * Position in stages of the checked row; -1 checks nothing.
     */
    private int selectedItem = -1;

    public StageAdapter(Context context, ArrayList<AppData.Stage> stages) {
        this.context = context;

        setData(stages);
    }

    public void setData(ArrayList<AppData.Stage> stages) {
        this.stages = stages;
        notifyDataSetChanged();
    }

    /**
     * Lets the caller check a row without a tap; a value outside the list's range checks no row.
     */
    public void setSelectedItem(int index) {
        selectedItem = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (stages == null)
            return 0;
        return stages.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return stages.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The layout needs views with ids name and icon_check, which the ViewHolder looks up.
            convertView = inflater.inflate(R.layout.item_workflow_select, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no stages the row is returned unbound.
        if (stages == null || stages.size() == 0) {
            return convertView;
        }


        final AppData.Stage stage = stages.get(position);
        // Refreshed on every bind because recycled rows change position; the click listener reads
        // it when tapped.
        viewHolder.index = position;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the index is passed on; the activity has to map it back to a stage itself.
                selectedItem = viewHolder.index;

                WorkflowEditActivity wfEditActivity = (WorkflowEditActivity)context;
                wfEditActivity.setSelectedStage(selectedItem);
                notifyDataSetChanged();
            }
        });

        viewHolder.nameTextView.setText(stage.name);

        // Cleared first so that a recycled row does not keep the check from its earlier position.
        viewHolder.checkBoxImage.setChecked(false);
        if (viewHolder.index == selectedItem) {
            viewHolder.checkBoxImage.setChecked(true);
        }

        return convertView;
    }

    private void onEdit(int index) {
        final LeadsActivity leadsActivity = (LeadsActivity)context;
        leadsActivity.updateImportant(index);
    }

    private class ViewHolder {
        TextView nameTextView;
        RadioButton checkBoxImage;

        int index = 0;

        public ViewHolder(View convertView) {
            nameTextView = convertView.findViewById(R.id.name);
            checkBoxImage = convertView.findViewById(R.id.icon_check);
        }
    }
}
