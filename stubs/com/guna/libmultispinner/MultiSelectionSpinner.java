package com.guna.libmultispinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libmultispinner's MultiSelectionSpinner (not served here): a tap opens a dialog of
 * the items to tick; the ticked ones are shown as its text and reported to the listener.
 */
public class MultiSelectionSpinner extends TextView {

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    private String[] items = new String[0];
    private boolean[] selected = new boolean[0];
    private OnMultipleItemsSelectedListener listener;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(String[] items) {
        this.items = items;
        selected = new boolean[items.length];
        showSelection();
    }

    /** Ticks exactly the items among the given strings. */
    public void setSelection(List<String> strings) {
        for (int i = 0; i < items.length; i++) selected[i] = strings.contains(items[i]);
        showSelection();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        boolean[] ticked = selected.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, ticked, (dialog, which, isChecked) -> ticked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    selected = ticked;
                    showSelection();
                    if (listener != null) {
                        listener.selectedIndices(selectedIndices());
                        listener.selectedStrings(selectedStrings());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    private List<Integer> selectedIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.length; i++) if (selected[i]) indices.add(i);
        return indices;
    }

    private List<String> selectedStrings() {
        List<String> strings = new ArrayList<>();
        for (int i : selectedIndices()) strings.add(items[i]);
        return strings;
    }

    private void showSelection() {
        setText(TextUtils.join(", ", selectedStrings()));
    }
}
