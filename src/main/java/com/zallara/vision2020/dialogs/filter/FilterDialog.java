/*
 * Base for the filter dialogs, holding the listener that receives results. Simple listeners get
 * one string and compound listeners several; the empty interface only types the shared field.
 */
package com.zallara.vision2020.dialogs.filter;

import androidx.fragment.app.DialogFragment;

public class FilterDialog extends DialogFragment {
    protected FilterDialogListener listener;

    public FilterDialog() {

    }

    public FilterDialog(FilterDialogListener listener) {
        this.listener = listener;
    }

    public interface FilterDialogListener {

    }

    public interface SimpleFilterDialogListener extends FilterDialogListener {
        void onFinishEditDialog(String inputText);
    }

    public interface CompoundFilterDialogListener extends FilterDialogListener {
        void onFinishEditDialog(String... inputText);
    }
}
