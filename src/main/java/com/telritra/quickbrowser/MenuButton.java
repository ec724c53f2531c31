/*
 * A vertical LinearLayout that builds its own icon and label views in code and fills them from the
 * menuIcon and menuLabel XML attributes. setActive keeps the selected state and the label colour
 * in step with the active flag.
 */
package com.telritra.quickbrowser;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.core.util.ViewUtils;

/** A button with an icon over a label; the active one is shown selected. */
public class MenuButton extends LinearLayout {

    private final ImageView icon;
    private final TextView label;
    /**
     * Mirrors the view's selected state and is set only through setActive.
     */
    private boolean active;

    public MenuButton(Context context) {
        // With no attributes both values read as absent, so the icon and the label start hidden.
        this(context, null);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        icon = new ImageView(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        // Takes the colour from the theme, with a fixed fallback when the theme lacks the
        // attribute.
        label.setTextColor(ViewUtils.getAttrColor(context.getTheme(), R.attr.colorText, 0xFF222222));
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuButton);
        int iconId = a.getResourceId(R.styleable.MenuButton_menuIcon, 0);
        String text = a.getString(R.styleable.MenuButton_menuLabel);
        // The TypedArray is released once its two values are read.
        a.recycle();
        setIcon(iconId);
        setLabel(text);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
        // Id 0 hides the icon, so a label-only button leaves no empty space.
        icon.setVisibility(resId == 0 ? GONE : VISIBLE);
    }

    public void setLabel(int resId) {
        setLabel(getContext().getString(resId));
    }

    public void setLabel(String text) {
        label.setText(text);
        // Null or empty text hides the label. getLabel then returns an empty string, because
        // TextView stores null text as empty.
        label.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public String getLabel() {
        return label.getText().toString();
    }

    public void setActive(boolean active) {
        this.active = active;
        setSelected(active);
        label.setTextColor(active ? ViewUtils.getAttrColor(getContext().getTheme(), R.attr.colorPrimary, 0xFF1E88E5)
                : ViewUtils.getAttrColor(getContext().getTheme(), R.attr.colorText, 0xFF222222));
    }

    public boolean isActive() {
        return active;
    }
}
