/*
 * Shows a list of string arrays in a list view, one row per array, reusing recycled row views.
 * Each array needs at least three elements: element 0 goes to the date field, element 2 to the
 * content field and element 1 to the price field.
 */
package com.baidu.input.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.input.R;

import java.util.List;

public class ResultListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<String[]> items;

    public ResultListAdapter (Context context, List<String[]> items) {
        super ();
        inflater = LayoutInflater.from (context);
        this.items = items;
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    public int getCount () {
        // The list is held by reference, so the count reflects the caller's list at the time of
        // each call.
        return items.size ();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem (int position) {
        // Returns the position itself, not the array; callers read the data from their own list.
        return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId (int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView (int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no root, so the layout root's own layout parameters are not applied
            // until the list attaches the row.
            convertView = inflater.inflate (R.layout.dialog_result_item, null);
        }

        String[] item = items.get (position);
        // For a null entry the row keeps whatever text it had, which for a recycled view is the
        // previous row's text.
        if (item != null) {
            TextView fieldText = (TextView) convertView.findViewById (R.id.imagesDate);
            fieldText.setText (item[0]);

            fieldText = (TextView) convertView.findViewById (R.id.imageContent);
            fieldText.setText (item[2]);

            fieldText = (TextView) convertView.findViewById (R.id.imagePrice);
            fieldText.setText (item[1]);
        }

        return convertView;
    }
}
