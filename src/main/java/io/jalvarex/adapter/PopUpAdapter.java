/*
 * Lists workflows for a pop-up, each row showing the name and a colour taken from one of the
 * workflow's labels. Tapping a row passes that workflow to LeadsActivity.onWorkflowFilter, so the
 * adapter's context must be a LeadsActivity.
 */
package io.jalvarex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.jalvarex.R;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.utility.AppData;

import java.util.List;
import java.util.Random;

public class PopUpAdapter extends BaseAdapter {
    private Context context;
    private List<AppData.Workflow> workflows;
    /**
     * Chooses which label colour a row shows; a new pick is made on each bind, so a row's colour
     * can change when it is redrawn.
     */
    Random random;

    public PopUpAdapter(Context context, List<AppData.Workflow> workflows) {
        this.context = context;
        random = new Random();
        setData(workflows);
    }

    public void setData(List<AppData.Workflow> workflows) {
        this.workflows = workflows;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (workflows == null)
            return 0;
        return workflows.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return workflows.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.popup_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no workflows the row is returned unbound.
        if (workflows == null || workflows.size() == 0) {
            return convertView;
        }


        final AppData.Workflow workflow = workflows.get(position);
        // The listener is replaced on every bind so it always carries the workflow now shown; the
        // cast throws if the context is not a LeadsActivity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeadsActivity leadsActivity = (LeadsActivity) context;
                leadsActivity.onWorkflowFilter(workflow);
            }
        });

        viewHolder.index = position;


        viewHolder.nameTextView.setText(workflow.name);

        // With 3 labels the index is 0, 1 or 2; a workflow with no labels makes nextInt throw
        // IllegalArgumentException.
        int randomIndex = random.nextInt(workflows.get(position).labels.size());
        // hex must be a colour string that Color.parseColor accepts, such as "#RRGGBB", or it
        // throws IllegalArgumentException.
        int labelColor = Color.parseColor(workflows.get(position).labels.get(randomIndex).hex);
        viewHolder.colorView.setBackgroundColor(labelColor);


        // The row is measured with unspecified size specs before it is returned.
        convertView.measure(0,0);

        return convertView;
    }

    private void onImportant(int index) {
        final LeadsActivity leadsActivity = (LeadsActivity)context;
        leadsActivity.updateImportant(index);
    }

    private class ViewHolder {
        TextView nameTextView;
        View colorView;

        int index = 0;

        public ViewHolder(View convertView) {
            nameTextView = convertView.findViewById(R.id.popup_item_name);
            colorView = convertView.findViewById(R.id.popup_item_color);

        }
    }
}
