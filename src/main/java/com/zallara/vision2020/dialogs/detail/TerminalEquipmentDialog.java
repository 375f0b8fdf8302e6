/*
 * Shows a list of terminal equipment in a modal AlertDialog with the shared detail header titled
 * TERMINAL EQUIPMENT. The data comes from setData, which must be called before the dialog is
 * created. onCreateDialog passes that stored list straight into a TerminalEquipmentListAdapter
 * bound to the ListView. The adapter is built with the context saved in onAttach.
 */
package com.zallara.vision2020.dialogs.detail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zallara.vision2020.R;
import com.zallara.vision2020.adapters.TerminalEquipmentListAdapter;
import com.zallara.vision2020.models.TerminalEquipment;

import java.util.List;

public class TerminalEquipmentDialog extends DialogFragment {
    private View mRoot;
    private List<TerminalEquipment> mTerminalEquip;
    private View mHeader;
    private ListView mTerminalEquipmentListView;
    private TerminalEquipmentListAdapter mTerminalEquipmentListAdapter;
    /**
     * Overwritten in onAttach with the attached context; onCreateDialog hands it to the adapter.
     */
    private Context context = getActivity();

    /**
     * Stores the caller's list reference as given; it is read only when onCreateDialog runs.
     */
    public void setData(List<TerminalEquipment> data) {
        this.mTerminalEquip = data;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // inflate layout
        mRoot = inflater.inflate(R.layout.dialog_terminal_equipment_list, null, false);

        // inflate header and set title / listener
        mHeader = inflater.inflate(R.layout.dialog_detail_header, null, false);
        TextView tvTitle = mHeader.findViewById(R.id.dialog_title);
        tvTitle.setText("TERMINAL EQUIPMENT");
        ImageView closeButton = mHeader.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss dialog when close button is pressed
                getDialog().dismiss();
            }
        });

        // The inflated header replaces the standard title, so its close icon dismisses the dialog
        // through getDialog().
        builder.setCustomTitle(mHeader);
        builder.setView(mRoot);

        // instantiate and attach adapter to listview
        mTerminalEquipmentListAdapter = new TerminalEquipmentListAdapter(context, mTerminalEquip);
        mTerminalEquipmentListView = mRoot.findViewById(R.id.terminalEquipmentListView);
        mTerminalEquipmentListView.setAdapter(mTerminalEquipmentListAdapter);

        return builder.create();
    }
}
