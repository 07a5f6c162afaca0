/*
 * Shows a list of Person rows in a RecyclerView, each with a tick icon that mirrors the person's
 * selected flag. Tapping a row flips that flag and adds or removes the person in personsList, and
 * the listener gets a copy of that list after every change. When multi-select is off,
 * previousPosition remembers the last tapped row so that the earlier choice is cleared on the next
 * tap. If personsList holds only the tapped person and that person is selected, the tap is
 * ignored.
 */
package io.jalvarex.screnns.sms;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.jalvarex.R;
import io.jalvarex.adapter.sms.Person;

import java.util.ArrayList;
import java.util.List;

public class PersonsAdapter extends RecyclerView.Adapter<PersonsAdapter.SimpleViewHolder> {

    /**
     * Holds the selected persons in the order they were chosen; only selected() adds to it or
     * removes from it.
     */
    private List<Person> personsList = new ArrayList<>();

    private Person[] persons;
    /**
     * -1 means no row has been tapped yet; it is updated only while multi-select is off.
     */
    private int previousPosition = -1;
    private PersonsUpdateListener listener;
    private boolean mutliSelecteEnable;

    public void setMutliSelected(boolean val) {
        this.mutliSelecteEnable = val;
    }


    public PersonsAdapter(Person[] objects, PersonsUpdateListener listener) {
        persons = objects;
        this.listener = listener;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_simple_row, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        final Person person = persons[position];
        holder.text.setText(person.getName());
        // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift when a row
        // is toggled.
        holder.icon.setVisibility(person.selected?View.VISIBLE:View.INVISIBLE);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position is read at tap time, because the position bound earlier may
                // have changed since.
                int pos = holder.getAdapterPosition();
                boolean selected = person.selected;

                // the last remaining selection cannot be removed
                if (personsList.size() == 1 && selected && personsList.contains(person)) {
                    return;
                }

                // The flag must flip before selected() runs, because selected() reads it to decide
                // between add and remove.
                person.selected = !selected;
                selected(person);
                notifyItemChanged(pos);
                if (!mutliSelecteEnable) {
                    // Example with multi-select off: tap row 2, then row 5; previousPosition is 2,
                    // so row 2 is cleared and redrawn, and previousPosition becomes 5. Tapping row
                    // 5 again only toggles row 5 itself.
                    if (previousPosition != pos && previousPosition != -1) {
                        Person previousPerson = persons[previousPosition];
                        previousPerson.selected = false;
                        selected(previousPerson);
                        notifyItemChanged(previousPosition);
                    }
                    previousPosition = pos;
                }
            }
        });
    }

    private void selected(Person person) {
        if (person.selected) {
            onTokenAdded(person);
        } else {
            onTokenRemoved(person);
        }
        // Runs once per toggle, so a single-select switch notifies twice: once for the new row and
        // once for the cleared one.
        listener.updated(new ArrayList<>(personsList));
    }

    private void onTokenAdded(Person person) {
        personsList.add(person);
    }

    private void onTokenRemoved(Person person) {
        personsList.remove(person);
    }

    @Override
    public int getItemCount() {
        return persons.length;
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        protected View root;
        protected TextView text;
        protected ImageView icon;

        public SimpleViewHolder(View view) {
            super(view);
            root = view;
            text = view.findViewById(R.id.text_id);
            icon = view.findViewById(R.id.icon);
        }
    }

    public interface PersonsUpdateListener {
        public void updated(List<Person> persons);
    }
}
