/*
 * Gives the orders list its own sort dialog and listener type; all behaviour comes from
 * SearchSortDialog.
 */
package com.zallara.vision2020.dialogs;

import java.util.ArrayList;

/**
 * The sort dialog of the orders list.
 */
public class OrdersSortDialog extends SearchSortDialog {

    public interface OrdersSortDialogListener extends SearchSortDialogListener {
    }

    public OrdersSortDialog() {
        super();
    }

    public OrdersSortDialog(ArrayList<String> labels, OrdersSortDialogListener listener) {
        super(labels, listener);
    }
}
