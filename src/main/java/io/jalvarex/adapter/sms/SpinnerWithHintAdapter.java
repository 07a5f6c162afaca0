/*
 * Supplies a fixed list of strings to a spinner-style widget. Each collapsed entry is drawn as the
 * item text with a shared hint label beneath it, and each drop-down row as the text alone. The
 * strings come from an array resource or a list and are fixed at construction, and the hint is
 * resolved once from a string resource. Callers can set specialPreview to replace the drop-down
 * text of the row at prevPosition. The drop-down view clears that override as soon as a different
 * position is drawn.
 */
package io.jalvarex.adapter.sms;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.jalvarex.R;

import java.util.List;

public class SpinnerWithHintAdapter extends BaseAdapter {

    /**
     * Override text shown in place of the string at prevPosition in the drop-down; an empty string
     * means no override.
     */
    public String specialPreview = "";
    public int prevPosition = 0;
    final CharSequence[] strings;
    private final Context context;
    private final String hintTitle;
    /**
     * Layout for the collapsed view, which must contain text1 and text2 views; only the
     * four-argument constructor changes it.
     */
    private int layoutRes = R.layout.item_spinner_title_small;

    public SpinnerWithHintAdapter(Context context, @ArrayRes int arrayRes, @StringRes int hintTitle) {
        this.context = context;
        strings = context.getResources().getTextArray(arrayRes);
        this.hintTitle = context.getResources().getString(hintTitle);
    }

    public SpinnerWithHintAdapter(Context context, List<String> strings, @StringRes int hintTitle) {
        this.context = context;
        // The list is copied into an array, so later changes to the list do not reach the adapter.
        this.strings = strings.toArray(new String[strings.size()]);
        this.hintTitle = context.getResources().getString(hintTitle);
    }

    public SpinnerWithHintAdapter(Context context, List<String> strings, @StringRes int hintTitle, @LayoutRes int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.strings = strings.toArray(new String[strings.size()]);
        this.hintTitle = context.getResources().getString(hintTitle);
    }

    @Override
    public int getCount() {
        return strings.length;
    }

    @Override
    public Object getItem(int position) {
        return strings[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(context, layoutRes, null);
        TextView textTv = view.findViewById(android.R.id.text1);
        TextView hintTextTv = view.findViewById(android.R.id.text2);

        textTv.setText((String) getItem(position));
        hintTextTv.setText(hintTitle);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drawing a different row drops the override, so specialPreview applies only while the
        // same position keeps being drawn. For example, with prevPosition 2 and an override set,
        // drawing row 3 clears it and makes 3 the new prevPosition.
        if (prevPosition != position) {
            this.specialPreview = "";
            this.prevPosition = position;
        }
        View view = View.inflate(context, R.layout.item_sms_workflow_drop_down, null);

        TextView textTv = view.findViewById(android.R.id.text1);
        textTv.setText(specialPreview.isEmpty() ? strings[position] : specialPreview);
        return view;
    }
}
