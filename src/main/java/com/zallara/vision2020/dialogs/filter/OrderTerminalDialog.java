/*
 * Shows the default dialog that DialogFragment builds, since its only override hands
 * onCreateDialog straight to the superclass.
 */
package com.zallara.vision2020.dialogs.filter;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class OrderTerminalDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
