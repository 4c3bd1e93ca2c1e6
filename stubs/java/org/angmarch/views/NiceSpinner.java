// Stand-in for NiceSpinner's NiceSpinner: a text view showing the selected item that, on click,
// offers the items in a list dialog to pick from.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends TextView {

    private final List<String> items = new ArrayList<>();
    private int selectedIndex;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> showItems());
    }

    /**
     * Replaces the items and selects the first one.
     */
    public void attachDataSource(List<String> list) {
        items.clear();
        items.addAll(list);
        selectedIndex = 0;
        setText(items.isEmpty() ? "" : items.get(0));
    }

    /**
     * An index outside the items is ignored.
     */
    public void setSelectedIndex(int index) {
        if (index < 0 || index >= items.size()) return;
        selectedIndex = index;
        setText(items.get(index));
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void showItems() {
        if (items.isEmpty()) return;
        new AlertDialog.Builder(getContext())
                .setItems(items.toArray(new String[0]), (dialog, which) -> setSelectedIndex(which))
                .show();
    }
}
