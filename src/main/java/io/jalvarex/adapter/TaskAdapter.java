/*
 * Binds tasks to rows that show the name, a completion check box, an assignee line and an optional
 * label badge. Completed tasks get struck-through grey text, a filled red check box and no
 * assignee line. Open tasks get black text, an empty box and either "Nobody" or "Assigned to" plus
 * the name of the matching user. Tapping the box or the row body calls
 * TaskActivity.updateCompleted or editTask with the row's position, so the context must be a
 * TaskActivity.
 */
package io.jalvarex.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageButton;

import io.jalvarex.R;
import io.jalvarex.TaskActivity;
import io.jalvarex.tagview.Constants;
import io.jalvarex.tagview.Utils;
import io.jalvarex.utility.AppData;

import java.util.ArrayList;

public class TaskAdapter extends BaseAdapter {
    private Context context;
    /**
     * May be replaced with null by setData, in which case getCount reports 0.
     */
    private ArrayList<AppData.Task> tasks = new ArrayList<>();

    public TaskAdapter(Context context, ArrayList<AppData.Task> tasks) {
        this.context = context;

        setData(tasks);
    }

    public void setData(ArrayList<AppData.Task> tasks) {
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (tasks == null)
            return 0;
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_task, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With no tasks the row is returned unbound.
        if (tasks == null || tasks.size() == 0) {
            return convertView;
        }


        final AppData.Task task = tasks.get(position);
        // Both click listeners read this field when tapped, so it must be refreshed on every bind
        // of a recycled row.
        viewHolder.index = position;


        if (task.completed) {
            SpannableString spannableString = new SpannableString(task.name);
            spannableString.setSpan(new StrikethroughSpan(), 0, task.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // The strike-through comes from the paint flag, added with a bitwise OR so the other
            // flags are kept.
            viewHolder.nameView.setPaintFlags(viewHolder.nameView.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.nameView.setText(task.name);
            viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.text_grey));

            // Completed tasks show a filled 24dp check box in the red colour resource.
            IconicsDrawable finish = new IconicsDrawable(context, GoogleMaterial.Icon.gmd_check_box)
                    .sizeDp(24)
                    .colorRes(R.color.main_red)
                    .backgroundColorRes(R.color.colorTransparent);
            viewHolder.finishButton.setImageDrawable(finish);

            // Completed tasks hide the assignee line; the else branch makes it visible again when
            // the row is recycled.
            viewHolder.noteView.setVisibility(View.GONE);
        } else {
            // The flag has to be cleared with AND-NOT here, because a recycled row may still carry
            // it from a completed task.
            viewHolder.nameView.setPaintFlags(viewHolder.nameView.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.nameView.setText(task.name);
            viewHolder.nameView.setTextColor(context.getResources().getColor(android.R.color.black));


            IconicsDrawable finish = new IconicsDrawable(context, GoogleMaterial.Icon.gmd_check_box_outline_blank)
                    .sizeDp(24)
                    .colorRes(R.color.color_checkbox)
                    .backgroundColorRes(R.color.colorTransparent);
            viewHolder.finishButton.setImageDrawable(finish);

            viewHolder.noteView.setVisibility(View.VISIBLE);
            // Stays "Nobody" unless assigned_to_id is above 0 and a user with that id exists; for
            // example, id 5 and user 5 named Ana gives "Assigned to Ana", while id 0 or an unknown
            // id keeps "Nobody".
            viewHolder.noteView.setText("Nobody");

            if (task.assigned_to_id > 0) {
                for (AppData.User user: AppData.sharedInstance().getUsers()) {
                    if (user.id == task.assigned_to_id) {
                        viewHolder.noteView.setText("Assigned to " + user.name);
                        break;
                    }
                }
            }
        }

        // The label is shown only when Utils.getTaskLabel maps it to a TASK_LABEL; its name is
        // upper-cased and its drawable becomes the background.
        if (task.label != null && Utils.getTaskLabel(task.label) != null) {
            Constants.TASK_LABEL mTaskLabel = Utils.getTaskLabel(task.label);
            viewHolder.taskLabelView.setText(mTaskLabel.getName().toUpperCase());
            viewHolder.taskLabelView.setBackground(context.getResources().getDrawable(mTaskLabel.getDrawableResource()));
            viewHolder.taskLabelView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout stays the same
            // with or without a label.
            viewHolder.taskLabelView.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }

    /**
     * Receives the holder's current index; the cast throws if the context is not a TaskActivity.
     */
    private void onComplete(int index) {
        final TaskActivity taskActivity = (TaskActivity)context;
        taskActivity.updateCompleted(index);

    }

    /**
     * Passes the row position to TaskActivity.editTask, with the same TaskActivity requirement.
     */
    private void onEdit(int index) {
        final TaskActivity taskActivity = (TaskActivity)context;
        taskActivity.editTask(index);

    }

    private class ViewHolder {
        TextView nameView;
        TextView noteView;
        TextView taskLabelView;

        IconicsImageButton finishButton;
        IconicsImageButton editButton;

        RelativeLayout taskContainer;

        int index = 0;

        public ViewHolder(View convertView) {


            finishButton = convertView.findViewById(R.id.finish);
            nameView = convertView.findViewById(R.id.name);
            noteView = convertView.findViewById(R.id.note);
            editButton = convertView.findViewById(R.id.edit);
            taskContainer = convertView.findViewById(R.id.task_container);
            taskLabelView = convertView.findViewById(R.id.task_label);



            // Attached once, when the holder is created; since it reads index when tapped, it
            // follows whatever position the row was last bound to.
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onComplete(index);
                }
            });

            taskContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEdit(index);
                }
            });
        }
    }
}
