/*
 * Shows a list of users as single-choice rows, each with a name and a radio button. A tap records
 * the row's position as the selection, hands that user to the AssignedUserCallback given at
 * construction, and redraws so that only the chosen row is checked.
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
import io.jalvarex.utility.AppData;

import java.util.ArrayList;

public class AssignUserAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AppData.User> users = new ArrayList<>();
    /**
     * Position in users of the checked row; -1 means none, so no row is checked.
     */
    private int selectedItem = -1;

    private AssignedUserCallback assignedUserCallback;

    public AssignUserAdapter(Context context, ArrayList<AppData.User> users, AssignedUserCallback callback) {
        this.context = context;
        this.assignedUserCallback = callback;

        setData(users);
    }

    public void setData(ArrayList<AppData.User> users) {
        // Holds the caller's list itself, so later changes to it show up on the next redraw.
        this.users = users;
        notifyDataSetChanged();
    }

    public void setSelectedItem(int index) {
        selectedItem = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (users == null)
            return 0;
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so stable ids cannot be used with this adapter.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_workflow_select, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no users nothing is bound, and an empty row is returned.
        if (users == null || users.size() == 0) {
            return convertView;
        }


        final AppData.User user = users.get(position);
        // Refreshed on every bind because recycled rows move between positions; the click listener
        // reads this field when tapped.
        viewHolder.index = position;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection comes from the holder's current index, so it matches the row as it
                // is shown now.
                selectedItem = viewHolder.index;

                assignedUserCallback.assignedUser(users.get(selectedItem));
                notifyDataSetChanged();
            }
        });

        viewHolder.nameTextView.setText(user.name);

        // Cleared first because a recycled row may still be checked from its earlier position.
        viewHolder.checkBoxImage.setChecked(false);
        if (viewHolder.index == selectedItem) {
            viewHolder.checkBoxImage.setChecked(true);
        }

        return convertView;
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

    public interface AssignedUserCallback {
        void assignedUser(AppData.User user);
    }
}
