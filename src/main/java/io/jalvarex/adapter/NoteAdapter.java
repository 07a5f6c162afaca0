/*
 * Shows notes as rows with the author's name, a formatted update time and a body rendered from
 * HTML. The caller's list is held directly and redrawn through setData; rows are recycled through
 * a ViewHolder kept in the view's tag.
 */
package io.jalvarex.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.jalvarex.R;
import io.jalvarex.screnns.leads.LeadsActivity;
import io.jalvarex.utility.AppData;
import io.jalvarex.utility.Helper;

import java.util.List;

public class NoteAdapter extends BaseAdapter {
    private Context context;
    /**
     * May be null, in which case getCount reports 0.
     */
    private List<AppData.Note> notes;

    public NoteAdapter(Context context, List<AppData.Note> notes) {
        this.context = context;

        setData(notes);
    }

    public void setData(List<AppData.Note> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (notes == null)
            return 0;
        return notes.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so stable ids cannot be used.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_note, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no notes the row is returned unbound.
        if (notes == null || notes.size() == 0) {
            return convertView;
        }


        final AppData.Note note = notes.get(position);
        viewHolder.index = position;


        viewHolder.nameTextView.setText(note.created_by_name);
        // updated_at is passed to Helper.updateTimeGMT, and its result is what is displayed.
        viewHolder.timeTextView.setText(Helper.updateTimeGMT(note.updated_at));
        // From API 24 the compact HTML mode is used; older versions fall back to the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewHolder.descriptionTextView.setText(Html.fromHtml(note.text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            viewHolder.descriptionTextView.setText(Html.fromHtml(note.text));
        }


        // Measures the description and then the whole row with unspecified size specs after the
        // HTML text is set.
        viewHolder.descriptionTextView.measure(0, 0);
        convertView.measure(0,0);

        return convertView;
    }

    private void onImportant(int index) {
        final LeadsActivity leadsActivity = (LeadsActivity)context;
        leadsActivity.updateImportant(index);
    }

    private class ViewHolder {
        TextView nameTextView;
        TextView timeTextView;
        TextView descriptionTextView;

        int index = 0;

        public ViewHolder(View convertView) {
            nameTextView = convertView.findViewById(R.id.name);
            timeTextView= convertView.findViewById(R.id.time);
            descriptionTextView = convertView.findViewById(R.id.description);

        }
    }
}
