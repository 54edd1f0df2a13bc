/*
 * Builds the rows of a string list, inflating a new row with one label on each getView call and
 * styling it by position, selection, per-row enabled flags, darkMode and largeText. Row 0 is drawn
 * as a header, and the row at selectedPosition is drawn in yellow. A click on any row passes its
 * position to the listener from setListener, which must be set before the first click.
 */
package jp.co.norvirel.polarieU;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.co.norvirel.polarie_u.R;

public class ObjectListAdapter extends BaseAdapter {

    private Context context;
    private String[] items;
    private Resources resources;
    private static LayoutInflater inflater = null;
    private OnItemSelectListener listener;
    /**
     * Public and read on every getView call. It starts at 0, so the header row shows as selected
     * until the caller changes it.
     */
    public int selectedPosition;
    private boolean[] itemEnabled;
    public boolean darkMode = false;
    public boolean largeText = false;
    private boolean allEnabled = false;

    /**
     * Leaves itemEnabled null, which getView never reads here because allEnabled short-circuits
     * the enabled check.
     */
    public ObjectListAdapter(TimeLapsePro context, String[] items, Resources resources) {
        this.items = items;
        this.context = context;
        this.resources = resources;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        allEnabled = true;
    }

    /**
     * A non-null itemEnabled needs at least items.length entries, because getView indexes it by
     * row position.
     */
    public ObjectListAdapter(SsidPasswordDialog context, String[] items, boolean[] itemEnabled, Resources resources) {
        this.items = items;
        this.context = context;
        this.resources = resources;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without flags every row is enabled.
        this.itemEnabled = itemEnabled;
        allEnabled = itemEnabled == null;
    }

    public void setListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    /**
     * Returns the position boxed as an Integer, not the row's string.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        View rowView = inflater.inflate(R.layout.object_list, null);
        holder.label = (TextView) rowView.findViewById(R.id.textView);

        // The base size is 14, or 12 when per-row flags are in use, and 20 with largeText in both
        // cases.
        float textSize = !largeText ? 14 : 20;
        if (!allEnabled) {
            textSize = !largeText ? 12 : 20;
        }
        // The header replaces the size chosen above with 16, or 24 with largeText, while its text
        // colour still follows the rules below.
        if (position == 0) {
            rowView.setBackgroundColor(darkMode ? Color.rgb(40, 0, 0) : Color.rgb(0, 40, 90));
            textSize = largeText ? 24 : 16;
        }
        holder.label.setTextSize(textSize);
        holder.label.setText(items[position]);
        // Selection is checked first, so a selected row shows yellow even when its enabled flag is
        // false.
        if (position == selectedPosition) {
            holder.label.setTextColor(Color.YELLOW);
        } else if (allEnabled || itemEnabled[position]) {
            holder.label.setTextColor(!darkMode ? Color.WHITE : Color.rgb(80, 0, 0));
        } else {
            holder.label.setTextColor(!darkMode ? Color.GRAY : Color.rgb(40, 0, 0));
        }

        // Disabled rows stay clickable, and the listener receives their position like any other
        // row's.
        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onItemSelected(position);
            }
        });
        return rowView;
    }


    public class ViewHolder {
        TextView label;
    }

    interface OnItemSelectListener {
        void onItemSelected(int position);
    }
}
