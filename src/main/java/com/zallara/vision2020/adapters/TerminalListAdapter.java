/*
 * Binds terminals to list rows that show a name, phone number and multi-line address, with call,
 * email and equipment buttons that pass the chosen terminal back to the hosting screen. Rows are
 * read from the caller's list in Terminals. Each button casts the stored context to
 * TerminalSearchActivity, so the adapter must be built with that activity as its context. Calling
 * asks for confirmation in a dialog first, while email and equipment go straight to the activity.
 */
package com.zallara.vision2020.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallara.vision2020.R;
import com.zallara.vision2020.TerminalSearchActivity;
import com.zallara.vision2020.models.Terminal;

import java.util.List;

public class TerminalListAdapter extends ArrayAdapter<Terminal> {
    public List<Terminal> Terminals;

    private Context context;

    public TerminalListAdapter(Context context, List<Terminal> items) {
        super(context, R.layout.list_item_terminal);

        this.Terminals = items;
        this.context = context;
    }

    /**
     * Returns zero while the list is null, so the adapter can be attached before data loads.
     */
    public int getCount() {
        if (Terminals == null) {
            return 0;
        } else {
            return Terminals.size();
        }
    }

    /**
     * Adds to both the held list and ArrayAdapter's storage, but row counting and binding read
     * only Terminals.
     */
    public void add(Terminal object) {
        Terminals.add(object);
        super.add(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Get the data item for this position
            final Terminal terminal = Terminals.get(position);

            // Use cached view if we have one
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_terminal, parent, false);
            }

            String uvNum = "";

            TextView title = convertView.findViewById(R.id.title);
            ImageView ibTermEquipment = convertView.findViewById(R.id.ibTermEquipment);

            // Both branches are needed because rows are recycled, so a view last used for a
            // terminal with equipment must be hidden again. INVISIBLE keeps the icon's space, so
            // the row layout does not shift.
            if (terminal.terminalEquip == null || terminal.terminalEquip.size() == 0) {
                ibTermEquipment.setVisibility(View.INVISIBLE);
            } else {
                ibTermEquipment.setVisibility(View.VISIBLE);
            }

            ImageView ibCall = convertView.findViewById(R.id.ibCallTerminal);
            ImageView ibEmail = convertView.findViewById(R.id.ibEmailTerminal);

            TextView snippet = convertView.findViewById(R.id.snippet);
            TextView phone = convertView.findViewById(R.id.phone);

            uvNum = terminal.terminalNumber;

            title.setText(terminal.terminalDescr);
            phone.setText(terminal.phone);
            // Only address2 is null-checked and dropped. For example, address1 "1 Main St", no
            // address2, city "Springfield", state "IL" and zip "62701" give "1 Main
            // St\nSpringfield,IL 62701". Any other null part prints as "null".
            snippet.setText(terminal.address1 + "\n" +
                            (terminal.address2 != null ? terminal.address2 + "\n" : "") +
                            terminal.city + "," + terminal.state + " " +
                            terminal.zip);
            // Listeners are replaced on every bind so that a recycled row acts on its current
            // terminal. They run after getView returns, so the surrounding try does not catch
            // their exceptions.
            ibCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context);
                    confirmDialog.setTitle("Confirm Call");
                    confirmDialog.setMessage("Call this number (" + terminal.phone + ")?");
                    // Only the positive button reaches the activity; Cancel just closes the
                    // dialog.
                    confirmDialog.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((TerminalSearchActivity)context).callTerminal(terminal);
                        }
                    });
                    confirmDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
            });
            ibEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TerminalSearchActivity)context).emailTerminal(terminal);
                }
            });
            ibTermEquipment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TerminalSearchActivity)context).OpenTerminalEquipmentDialog(terminal);
                }
            });

        } catch (Exception e) {
            // Ignore errors while binding the row
        }

        // Return the completed view
        return convertView;
    }
}
