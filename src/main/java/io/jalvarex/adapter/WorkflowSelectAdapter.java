/*
 * Single-choice list of workflows, where each row shows a workflow name and a radio button and at
 * most one button is checked. Rows are reused through a ViewHolder kept in the view's tag. A click
 * stores the row's position in selectedItem, passes that position to the hosting
 * WorkflowAddActivity through setSelectedWorkflow and redraws so the check follows the selection.
 * Only the position is kept, so replacing the data keeps the same position checked.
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
import io.jalvarex.WorkflowAddActivity;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.utility.AppData;

import java.util.ArrayList;

public class WorkflowSelectAdapter extends BaseAdapter{

    private ArrayList<AppData.Workflow> workflows = new ArrayList<>();

    private Context context;
    /**
     * -1 means no row is checked, because no position equals it.
     */
    private    int selectedItem = -1;

    public WorkflowSelectAdapter(Context context, ArrayList<AppData.Workflow> data) {

        this.context = context;
        setData(data);
    }

    /**
     * Does not reset selectedItem, so a checked position carries over to the new list.
     */
    public void setData(ArrayList<AppData.Workflow> workflows) {
        this.workflows = workflows;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return workflows.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final    ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_workflow_select_background, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (workflows != null && workflows.size() != 0) {

            final AppData.Workflow workflow = workflows.get(position);

            viewHolder.index = position;


            // The context must be a WorkflowAddActivity or the cast fails. The activity receives a
            // position, not the workflow object.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedItem = viewHolder.index;

                    ((WorkflowAddActivity)context).setSelectedWorkflow(viewHolder.index);
                    // The redraw unchecks the previously checked row and checks this one.
                    notifyDataSetChanged();

                }
            });

            viewHolder.nameTextView.setText(workflow.name);

            // Cleared first because a reused view may still be checked from another position.
            // Without this, two rows could look checked at once.
            viewHolder.checkBoxImage.setChecked(false);

            if (viewHolder.index == selectedItem) {
                viewHolder.checkBoxImage.setChecked(true);
            }


        }

        return convertView;
    }


    private void onEdit(int position) {

        ((LeadsActivity) context).updateImportant(position);
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return workflows == null ? 0 : workflows.size();
    }

    private class ViewHolder {

        int index = 0;
        TextView nameTextView;

        RadioButton checkBoxImage;

        ViewHolder(View view) {

            nameTextView = view.findViewById(R.id.name);
            checkBoxImage = view.findViewById(R.id.icon_check);

        }



    }
}
