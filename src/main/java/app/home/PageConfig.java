package app.home;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Colours of the reader pages: the page background, the book text, and the dimmer labels around
 * it.
 */
public class PageConfig {

    public final int backgroundColor;
    public final int textColor;

    public PageConfig(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public int getBackgroundColor(Context context) {
        return backgroundColor;
    }

    public void applyTextStyle(Context context, TextView view) {
        view.setTextColor(textColor);
    }

    /**
     * Labels get the text colour at two thirds opacity.
     */
    public void applyViewStyle(Context context, TextView view) {
        view.setTextColor((textColor & 0x00FFFFFF) | 0xAA000000);
    }

    public void applyStyle(Context context, View view) {
        if (view instanceof TextView) {
            applyViewStyle(context, (TextView) view);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter((textColor & 0x00FFFFFF) | 0xAA000000);
        }
    }

    public void applySmallStyle(Context context, TextView view) {
        applyViewStyle(context, view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }
}
