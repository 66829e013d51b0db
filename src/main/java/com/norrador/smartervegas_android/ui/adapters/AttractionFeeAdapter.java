/*
 * Adapts a single fee text, given as HTML, into a list with at most one disabled row. The count is
 * 1 only for a non-null, non-empty string. getView renders that string as styled text through
 * Html.fromHtml.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;

public class AttractionFeeAdapter extends BaseAdapter {
    private final Context context;
    private String feeText;
    int fontSize = 12;


    public AttractionFeeAdapter(Context context, String feeText) {
        super();
        this.context = context;
        this.feeText = feeText;
    }

    @Override
    public int getCount() {
        // A null or empty fee gives an empty list, so getView is never called for it.
        return feeText != null && !feeText.isEmpty() ? 1 : 0;
    }

    @Override
    public String getItem(int position) {
        return feeText;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_attraction_fee_item, parent, false);
        }

        TextView txtView = convertView.findViewById(R.id.attractions_fee_item_text);
        // The same feeText is rendered whatever the position, which matches the single-row count.
        txtView.setText(Html.fromHtml(feeText));

        // The row is disabled so the list treats it as non-interactive.
        convertView.setEnabled(false);

        return convertView;
    }
}
