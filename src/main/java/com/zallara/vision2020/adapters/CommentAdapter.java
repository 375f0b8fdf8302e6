/*
 * ListView adapter that draws each Comment's note in one text row, coloured by the comment's type.
 * The comments list is kept apart from ArrayAdapter's own storage, so getCount() and getView()
 * read it directly. add() appends to both lists so ArrayAdapter's change notification still fires.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallara.vision2020.R;
import com.zallara.vision2020.models.Comment;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment>  {
    public List<Comment> comments;
    private Context context;

    public CommentAdapter (Context context, List<Comment> comments) {
        super(context, R.layout.list_item_order_detail_instructions);
        this.comments = comments;
        this.context = context;
    }

    public int getCount(){
        // A null list counts as zero rows.
        if(this.comments == null){
            return 0;
        }
        return this.comments.size();
    }

    public void add(Comment item) {
        this.comments.add(item);
        super.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Rows are read by position from the comments field, not from ArrayAdapter's internal
            // list, which holds only the items passed through add().
            Comment cmmt = comments.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_order_detail_instructions, parent, false);
            }

            TextView tvComment = convertView.findViewById(R.id.tvComment);

            // Comments of type "HC" are drawn in red, the others in the layout's dark text colour.
            if("HC".equals(cmmt.type))
                tvComment.setTextColor(Color.RED);
            else
                tvComment.setTextColor(context.getResources().getColor(R.color.colorTextDark));

            tvComment.setText(cmmt.note);
        } catch (Exception ex) {
        }
        return convertView;
    }
}
