/*
 * Maps a theme index to a row of three colours and applies them to views. The background colour is
 * for pages, the text colour for body text and the label colour for everything else, reaching into
 * view groups recursively. The index is checked once in the constructor, so every later array
 * lookup stays in range.
 */
package app.home;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The look of the reader's pages: one of a few themes, each a page colour, a text colour and a
 * softer colour for the labels around the text.
 */
public class PageConfig {

    /** Background, text and label colours: paper, green, night. */
    private static final int[][] THEMES = {
            {0xFFF6F1E5, 0xFF2B2B2B, 0xFF7A7468},
            {0xFFCDE6CF, 0xFF1F3321, 0xFF5B725D},
            {0xFF1C1C1E, 0xFFB8B8B8, 0xFF6E6E72},
    };

    private final int theme;

    public PageConfig(int theme) {
        // Any index outside 0..2 becomes 0; for example, a stored 5 shows the first theme.
        this.theme = theme >= 0 && theme < THEMES.length ? theme : 0;
    }

    public int getTheme() {
        return theme;
    }

    /**
     * ToolPad cycles themes modulo this count.
     */
    public static int getThemeCount() {
        return THEMES.length;
    }

    public int getBackgroundColor(Context context) {
        return THEMES[theme][0];
    }

    public void applyTextStyle(Context context, TextView view) {
        view.setTextColor(THEMES[theme][1]);
    }

    public void applyViewStyle(Context context, TextView view) {
        view.setTextColor(THEMES[theme][2]);
    }

    public void applySmallStyle(Context context, TextView view) {
        applyViewStyle(context, view);
        // Label colour plus a fixed 12sp text size.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }

    /**
     * Gives a label, an icon or every one inside a group the label colour.
     */
    public void applyStyle(Context context, View view) {
        // TextView is tested first, so subclasses such as Button get the label colour as text. An
        // ImageView gets it as a colour filter, and any other view that is not a group is left
        // unchanged.
        if (view instanceof TextView) {
            applyViewStyle(context, (TextView) view);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(THEMES[theme][2]);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into every child, so nested groups are styled as well.
            for (int i = 0; i < group.getChildCount(); i++) {
                applyStyle(context, group.getChildAt(i));
            }
        }
    }
}
