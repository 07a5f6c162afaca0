/*
 * Lists plain strings in a RecyclerView, and one row shows an icon as the chosen entry. A choice
 * comes either from a tap or from selectItem, which stores a pending position and asks for that
 * row to be redrawn. The bind then completes the choice and reports it to the listener.
 * previousPosition tracks the row whose icon must be cleared when another row is tapped.
 */
package io.jalvarex.screnns.sms;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.jalvarex.R;

public class SimpleTextAdapter extends RecyclerView.Adapter<SimpleTextAdapter.SimpleViewHolder> {

    private String[] texts;
    /**
     * Starts at 0, so the first tap on any other row also redraws row 0.
     */
    private int previousPosition = 0;
    private ClickListener listener;
    /**
     * Pending choice from selectItem; it is used up by the next bind of that row and then reset to
     * -1.
     */
    private int positionSelected = -1;
    /**
     * The chosen row, -1 before any choice; a rebind shows its icon.
     */
    private int chosenPosition = -1;

    public SimpleTextAdapter(String[] texts) {
        this.texts = texts;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_simple_row, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        final String text = texts[position];
        holder.text.setText(text);
        boolean selected = positionSelected == position;
        holder.icon.setVisibility(selected || chosenPosition == position ? View.VISIBLE : View.INVISIBLE);
        if (selected) {
            previousPosition = positionSelected;
            chosenPosition = positionSelected;
            positionSelected = -1;
            // This call has no null check, so setListener must come before selectItem's redraw
            // reaches this row.
            listener.selected(position, text);
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While no listener is set, taps do nothing, and the icon does not change either.
                if (listener != null) {
                    int pos = holder.getAdapterPosition();
                    chosenPosition = pos;
                    if (previousPosition != pos) {
                        // Rebinding the old row hides its icon, because it is no longer the chosen
                        // one.
                        notifyItemChanged(previousPosition);
                    }
                    // The tapped row's icon is set here directly instead of redrawing the row;
                    // chosenPosition keeps it visible on later binds.
                    holder.icon.setVisibility(View.VISIBLE);
                    listener.selected(pos, text);
                    previousPosition = pos;
                }
            }
        });
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return texts.length;
    }

    /**
     * Example: selectItem(3) redraws row 3, whose bind shows the icon, sets chosenPosition and
     * previousPosition to 3, and calls the listener with 3 and texts[3].
     */
    public void selectItem(int position) {
        positionSelected = position;
        notifyItemChanged(positionSelected);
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

    public interface ClickListener {
        public void selected(int position, String str);
    }
}
