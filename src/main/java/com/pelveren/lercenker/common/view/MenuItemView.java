/*
 * A horizontal row view that inflates its own title and content text views into itself and fills
 * them from XML attributes when it is built. Afterwards the setters change the two texts and the
 * icon after the content text. All of them act on the two child views that the constructor finds
 * once.
 */
package com.pelveren.lercenker.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelveren.lercenker.R;

/**
 * One row of a settings list: a title on the left and, on the right, an optional text with an
 * optional icon after it (a tick, an arrow). Set in XML with app:menuTitle and app:menuContent.
 */
public class MenuItemView extends LinearLayout {

    private final TextView mTitleTV;
    private final TextView mContentTV;

    public MenuItemView(Context context) {
        this(context, null);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflating with attachToRoot true must come before the findViewById calls, because the
        // two text views exist as children only once the layout has been added to this view.
        LayoutInflater.from(context).inflate(R.layout.view_menu_item, this, true);
        mTitleTV = findViewById(R.id.menu_item_title);
        mContentTV = findViewById(R.id.menu_item_content);
        // Built in code through the one-argument constructor, attrs is null, so both texts stay as
        // the layout sets them. The TypedArray is recycled once both texts have been read.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView);
            mTitleTV.setText(a.getText(R.styleable.MenuItemView_menuTitle));
            mContentTV.setText(a.getText(R.styleable.MenuItemView_menuContent));
            a.recycle();
        }
    }

    public void setTitle(CharSequence title) {
        mTitleTV.setText(title);
    }

    public void setContent(CharSequence content) {
        mContentTV.setText(content);
    }

    public CharSequence getContent() {
        return mContentTV.getText();
    }

    /**
     * Puts the icon with this resource id after the text on the right.
     */
    public void setContentDrawableRight(int resId) {
        setContentDrawableRight(ContextCompat.getDrawable(getContext(), resId));
    }

    /**
     * Puts this icon after the text on the right; null takes it away.
     */
    public void setContentDrawableRight(Drawable drawable) {
        mContentTV.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    public Drawable getContentDrawableRight() {
        // Index 2 of the compound drawables is the right-hand slot, the one
        // setContentDrawableRight fills. It is null when no icon is set.
        return mContentTV.getCompoundDrawables()[2];
    }
}
