/*
 * Renders a list of navigation buttons from NavItem records and forwards each button click to the
 * hosting HomeActivity. The constructor copies the given items' references into the adapter's own
 * list, so later changes to the caller's list are not seen. Each row gets its text from navText
 * and its image by looking up a drawable whose name is navImageResource. A click calls
 * NavItemClick with that item's navDestination, so the context passed in must be a HomeActivity.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.HomeActivity;
import com.zallara.vision2020.R;
import com.zallara.vision2020.models.NavItem;

import java.util.ArrayList;
import java.util.List;

public class NavRecyclerViewAdapter extends RecyclerView.Adapter<NavRecyclerViewAdapter.ViewHolder> {

    /**
     * Public and mutable; edits made here only show once the RecyclerView is told through one of
     * the adapter's notify methods.
     */
    public List<NavItem> NavItems = new ArrayList<>();
    private Context context;

    public NavRecyclerViewAdapter(Context context, List<NavItem> NavItems) {
        this.context = context;
        this.NavItems.addAll(NavItems);
    }

    @NonNull
    @Override
    public NavRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_nav_button, parent, false);
        return new NavRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NavRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.bindData(NavItems.get(position));
    }

    @Override
    public int getItemCount() {
        return NavItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNavButton;
        ImageView ivNavButton;
        ConstraintLayout clNavButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNavButton = (TextView) itemView.findViewById(R.id.tvNavButton);
            ivNavButton = (ImageView) itemView.findViewById(R.id.ivNavButton);
            clNavButton = itemView.findViewById(R.id.clNavButton);
        }

        public void bindData(final NavItem navItem) {
            // get img resource id based on the name
            String navImageResource = navItem.navImageResource;
            // getIdentifier looks the name up among this app package's drawables at bind time and
            // returns 0 when no drawable has that name.
            int navResId = context.getResources().getIdentifier(navImageResource, "drawable", context.getPackageName());
            tvNavButton.setText(navItem.navText);
            ivNavButton.setImageResource(navResId);

            // The listener is replaced on every bind, so a recycled row always reports the
            // destination of the item it now shows.
            clNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This cast throws ClassCastException if the adapter was built with any
                    // context other than a HomeActivity.
                    HomeActivity activity = (HomeActivity) context;
                    activity.NavItemClick(navItem.navDestination);
                }
            });
        }
    }

}
