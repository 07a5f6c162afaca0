/*
 * Adapter listing users as rows of name and email joined by a hyphen. Rows are reused through a
 * ViewHolder kept in the view's tag. Tapping a row passes that row's user to the hosting
 * NoteAddActivity through onSelectUser, so the context given to the constructor must be that
 * activity or the click fails its cast.
 */
package io.jalvarex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.jalvarex.NoteAddActivity;
import io.jalvarex.R;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.utility.AppData;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {

    /**
     * Has no initializer, so it stays null when null is passed in; getCount then returns 0.
     */
    private ArrayList<AppData.User> users;

    private Context context;

    public UserAdapter(Context context, ArrayList<AppData.User> data) {

        this.context = context;
        setData(data);
    }


    public void setData(ArrayList<AppData.User> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final    UserAdapter.ViewHolder viewHolder;
        // Inflation happens only when no view can be reused. Otherwise the holder saved in the tag
        // is read back.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_user, parent, false);
            viewHolder = new UserAdapter.ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (UserAdapter.ViewHolder) convertView.getTag();
        }

        // Binding is skipped when the list is empty, which leaves a reused view showing its old
        // text.
        if (users != null && users.size() != 0) {
            final AppData.User user = users.get(position);

            // The listener captures the user bound at this time. A later bind of the same view
            // replaces the listener, so a click always reports the user currently shown.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((NoteAddActivity)context).onSelectUser(user);

                }
            });

            viewHolder.index = position;

            // Name and email are joined by a hyphen with no spaces, for example "Ana" and "ana.b"
            // become "Ana-ana.b".
            String userInfo = user.name + "-" + user.email;
            viewHolder.nameTextView.setText(userInfo);

        }

        return convertView;
    }


    private void onImportant(int position) {

        ((LeadsActivity) context).updateImportant(position);
    }


    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    private class ViewHolder {

        int index = 0;

        TextView nameTextView;

        ViewHolder(View view) {

            nameTextView = view.findViewById(R.id.name);
        }
    }
}
