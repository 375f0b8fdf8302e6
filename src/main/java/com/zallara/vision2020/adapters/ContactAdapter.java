/*
 * ListView adapter showing each Contact's name, address and phone, with call and email buttons. It
 * keeps its own contacts list beside ArrayAdapter's storage, and add() appends to both. The
 * buttons call into ContactInfoActivity by casting the constructor's context, so that context must
 * be that activity or a button press throws ClassCastException.
 */
package com.zallara.vision2020.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallara.vision2020.ContactInfoActivity;
import com.zallara.vision2020.R;
import com.zallara.vision2020.models.Contact;

import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> implements AdapterView.OnItemClickListener {


    public List<Contact> Contacts;
    private Context context;

    public ContactAdapter(Context context, List<Contact> contacts) {
        super(context, R.layout.list_item_contact);
        this.Contacts = contacts;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        if (this.Contacts == null) {
            return 0;
        }
        return this.Contacts.size();
    }

    public void add(Contact item) {
        this.Contacts.add(item);
        super.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Final, so the click listeners created below capture the contact for this row.
            final Contact con = Contacts.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_contact, parent, false);
            }

            TextView tvName = (TextView) convertView.findViewById(R.id.tvContactTitle);
            TextView tvDescription = (TextView) convertView.findViewById(R.id.tvContactDesc);

            ImageView ibCall = (ImageView) convertView.findViewById(R.id.ibCallContact);
            ImageView ibEmail = (ImageView) convertView.findViewById(R.id.ibEmailContact);

            //   Set formatted address into Description
            String addrAndPhone = (con.address != null) ? con.address + "\n" : "";
            // With both address and phone the text is "address\nphone". With only a phone it is
            // just the phone, and with only an address it ends in the newline.
            addrAndPhone += (con.phone != null) ? con.phone : "";

            tvName.setText(con.name);
            tvDescription.setText(addrAndPhone);

            // Each branch sets both the colour and the listener because rows are recycled.
            // Clearing the listener in the else branch stops a reused row from still dialling the
            // previous contact.
            if (con.phone != null) {
                ibCall.setBackgroundColor(context.getResources().getColor(android.R.color.holo_green_dark));
                ibCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A non-null but empty phone still gets the green button, but a click then
                        // shows no dialog.
                        if (!con.phone.isEmpty()) {
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(context);
                            builder.setTitle("Confirm Call");
                            builder.setMessage("Call this number (" + con.phone + ")?");
                            builder.setPositiveButton("Call",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((ContactInfoActivity) context).makeCall(con.phone);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            //   cancel
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            } else {
                ibCall.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
                ibCall.setOnClickListener(null);
            }

            // Follows the call button's pattern: the button is active when an email exists and
            // grey with no listener otherwise. On click it passes the contact's name, not the
            // email field, to sendEmail.
            if (con.email != null) {
                ibEmail.setBackgroundColor(context.getResources().getColor(R.color.colorButton));
                ibEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ContactInfoActivity) context).sendEmail(con.name);
                    }
                });
            } else {
                ibEmail.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
                ibEmail.setOnClickListener(null);
            }
        } catch (Exception ex) {
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
