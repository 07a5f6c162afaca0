/*
 * Same single-choice workflow list used when adding a lead, except that it takes any List and
 * reports clicks to a LeadAddWorkflowAddActivity. Each row shows a name and a radio button, and
 * rows are reused via a ViewHolder in the view tag. A click records the row's position in
 * selectedItem, sends that position to the activity's setSelectedWorkflow and redraws so only that
 * row is checked. The selection is a bare position and survives setData.
 */
package io.jalvarex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import io.jalvarex.LeadAddWorkflowAddActivity;
import io.jalvarex.R;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.utility.AppData;

import java.util.ArrayList;
import java.util.List;

public class WorkflowSelectLeadAddAdapter extends BaseAdapter {

    private List<AppData.Workflow> workflows = new ArrayList<>();

    private Context context;
    /**
     * -1 leaves every radio button unchecked until a row is tapped.
     */
    private    int selectedItem = -1;

    public WorkflowSelectLeadAddAdapter(Context context, List<AppData.Workflow> data) {

        this.context = context;
        setData(data);
    }

    /**
     * Keeps the caller's list reference. selectedItem is left as it was, so the same position
     * stays checked after new data.
     */
    public void setData(List<AppData.Workflow> workflows) {
        this.workflows = workflows;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return workflows.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are all 0 and carry no meaning.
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

            // Updated on every bind because the view may be reused for a different position, and
            // the click listener reads it at click time.
            viewHolder.index = position;


            // The hosting context must be a LeadAddWorkflowAddActivity, or the cast throws on
            // click.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedItem = viewHolder.index;

                    ((LeadAddWorkflowAddActivity)context).setSelectedWorkflow(viewHolder.index);
                    notifyDataSetChanged();

                }
            });

            viewHolder.nameTextView.setText(workflow.name);

            // A reused view may still be checked from its previous row. It is unchecked first so
            // only the selected position ends up checked.
            viewHolder.checkBoxImage.setChecked(false);

            // Example: after tapping row 3, a redraw checks row 3 and leaves rows 0, 1, 2 and the
            // rest unchecked.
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
