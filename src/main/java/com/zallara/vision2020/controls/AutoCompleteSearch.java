/*
 * An autocomplete text field that shows a tinted search icon while empty and a clear button while
 * it holds text, remembers the ID and position of the chosen suggestion, and can select an entry
 * by ID. setup() registers this view as its own item-click listener and adds a text watcher that
 * calls setSearchIcon. The clear button is built in setup() but only inserted beside this view in
 * onAttachedToWindow, and onPreDraw reserves right padding equal to the button's width. The
 * caller's item-click listener is kept in a field and called after the selection fields are
 * updated, both for drop-down clicks and for selectItemByID.
 */
package com.zallara.vision2020.controls;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.zallara.vision2020.R;
import com.zallara.vision2020.Utility;

import java.lang.reflect.Method;

public class AutoCompleteSearch extends AppCompatAutoCompleteTextView implements AdapterView.OnItemClickListener {

    /**
     * Holds the caller's listener, because setOnItemClickListener stores it here instead of
     * replacing the superclass listener, which stays this view.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    private View.OnClickListener onClearListener;
    /**
     * ID of the last chosen entry, set by onItemClick or selectItemByID; it is 0 until either
     * runs.
     */
    private long selectedID;
    private int selectedPosition;
    private ImageButton btnClearSearch;
    /**
     * Set by setAdapter only when the adapter has a public selectItem(long) method; while null,
     * selectItemByID does nothing.
     */
    private Function<Long, Cursor> adapterSelectItem;
    private Context context;

    public AutoCompleteSearch(Context context) {
        super(context);
        this.context = context;
        setup();
    }

    public AutoCompleteSearch(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setup();
    }

    private void setup() {
        // Makes onItemClick the superclass listener so the selection is recorded before the
        // caller's listener is forwarded to.
        super.setOnItemClickListener(this);

        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSearchIcon(s);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Built with 0x0 ConstraintLayout params; its real size comes from the constraints added
        // in onAttachedToWindow, which match this view's top and bottom with a 1:1 ratio.
        btnClearSearch = new ImageButton(context);
        btnClearSearch.setId(Utility.generateViewId());
        btnClearSearch.setCropToPadding(false);
        btnClearSearch.setBackgroundColor(Color.TRANSPARENT);
        btnClearSearch.setImageResource(R.drawable.ic_clear_black_48dp);
        btnClearSearch.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        params.setMargins(0, 0, 0, 0);
        btnClearSearch.setLayoutParams(params);
        btnClearSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which restores the search icon and hides
                // this button before the clear listener runs.
                getEditableText().clear();
                if (onClearListener != null) onClearListener.onClick(view);
            }
        });
        // Run once here as well as from the watcher, so the icon shows before the first text
        // change.
        setSearchIcon(getText());
    }

    @Override
    public <T extends ListAdapter & Filterable>void setAdapter(final T adapter) {
        // Cleared first, so an adapter without selectItem(long) leaves no selection function.
        adapterSelectItem = null;
        try {
            // Adapters exposing selectItem(long) allow selecting an entry by its ID
            final Method selectItem = adapter.getClass().getMethod("selectItem", long.class);
            if (selectItem != null) {
                adapterSelectItem = new Function<Long, Cursor>() {
                    @Override
                    public Cursor apply(Long id) {
                        try {
                            // Reflection failures or a non-Cursor return value give null instead
                            // of an exception.
                            return (Cursor)selectItem.invoke(adapter, id.longValue());
                        }
                        catch (Exception e) {
                            return null;
                        }
                    }
                };
            }
        }
        catch (Exception ignored) {}

        super.setAdapter(adapter);
    }

    public long getSelectedItemId() {
        return selectedID;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /**
     * Sets the text to the adapter's string for the row that selectItem returns, closes the
     * drop-down, records the ID at position 0, then calls the caller's listener with a new
     * ListView and the view for row 0. The adapter must be a CursorAdapter; anything thrown,
     * including a ClassCastException, is swallowed, and steps already done stay applied.
     */
    public void selectItemByID(long id) {
        if (adapterSelectItem != null) {
            try {
                CursorAdapter adapter = (CursorAdapter) getAdapter();
                setText(adapter.convertToString(adapterSelectItem.apply(id)));
                dismissDropDown();

                selectedID = id;
                // Position 0 matches the row whose view is built below for the listener.
                selectedPosition = 0;
                if (onItemClickListener != null) {
                    ListView listView = new ListView(context);
                    listView.setAdapter(adapter);
                    View view = adapter.getView(0, null, null);
                    onItemClickListener.onItemClick(listView, view, selectedPosition, selectedID);
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    private void setSearchIcon(CharSequence s) {
        // Line breaks are removed before the emptiness test, so text made only of newlines still
        // counts as empty and shows the icon.
        if (s.toString().replace("\n", "").length() == 0) {
            // Converts 25dp to pixels with rounding; at density 2.0 this is (int)(50 + 0.5) = 50
            // pixels square.
            int bounds = (int) (25 * getResources().getDisplayMetrics().density + 0.5f);
            Drawable icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_search_black)).getBitmap(), bounds, bounds, true));
            // mutate() keeps the color filter on this drawable alone; SRC_IN paints the icon's
            // opaque pixels with the fixed color.
            icon.mutate().setColorFilter(0xaaaaaaaa, PorterDuff.Mode.SRC_IN);
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            btnClearSearch.setVisibility(View.INVISIBLE);
        }
        else {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            btnClearSearch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnClearListener(OnClickListener listener) {
        onClearListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectedID = id;
        selectedPosition = position;
        if (onItemClickListener != null) onItemClickListener.onItemClick(adapterView, view, position, id);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requires a ViewGroup parent. The button is inserted directly after this view, taken out
        // first of the parent it was added to on an earlier attach.
        ViewGroup parent = (ViewGroup) getParent();
        if (btnClearSearch.getParent() != null) ((ViewGroup) btnClearSearch.getParent()).removeView(btnClearSearch);
        // Adding the button at the next child index puts it after this view in drawing order, so
        // it draws on top of the field.
        int index = parent.indexOfChild(this);
        parent.addView(btnClearSearch, index + 1);

        // Anchor the clear button to the right edge of this view
        if (parent instanceof ConstraintLayout) {
            // Cloning the layout's current constraints and applying them back adds the button's
            // anchors while keeping the other children's constraints.
            ConstraintSet set = new ConstraintSet();
            ConstraintLayout layout = (ConstraintLayout) parent;
            set.clone(layout);
            set.connect(btnClearSearch.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP);
            set.connect(btnClearSearch.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM);
            set.connect(btnClearSearch.getId(), ConstraintSet.RIGHT, getId(), ConstraintSet.RIGHT);
            // "W,1:1" derives the width from the height, giving a square button as tall as this
            // view.
            set.setDimensionRatio(btnClearSearch.getId(), "W,1:1");
            set.applyTo(layout);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onPreDraw() {
        setPadding(getPaddingLeft(), getPaddingTop(), btnClearSearch.getWidth(), getPaddingBottom());
        return super.onPreDraw();
    }

    /**
     * Single-method function type used for adapterSelectItem.
     */
    interface Function<A, B> {
        public B apply (A input);
    }
}
