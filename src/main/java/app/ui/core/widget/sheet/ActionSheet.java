/*
 * A bottom sheet dialog built entirely in its constructor, so rows can be added before it is
 * shown. Each addItem inflates one row into the items container and returns an ActionItem. The
 * row's click handler reads that item's listener when the row is tapped.
 */
package app.ui.core.widget.sheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telritra.quickbrowser.R;

/**
 * A list of actions shown at the bottom of the screen, with a cancel row. An item's
 * ActionListener returns true to dismiss the sheet; cancelling (cancel row, back, touch
 * outside, cancel()) calls the CancelListener.
 */
public class ActionSheet extends Dialog {

    public interface ActionListener {
        boolean onAction(ActionItem item);
    }

    public interface CancelListener {
        void onCancel();
    }

    public class ActionItem {
        private ActionListener listener;

        public ActionItem setListener(ActionListener listener) {
            this.listener = listener;
            return this;
        }
    }

    private final LinearLayout itemsView;

    public ActionSheet(Context context) {
        super(context, R.style.ActionSheet);
        setContentView(R.layout.action_sheet);
        itemsView = findViewById(R.id.action_sheet_items);
        findViewById(R.id.action_sheet_cancel).setOnClickListener(v -> cancel());
        // Pinned to the bottom edge at full width, and as tall as its rows need.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public ActionItem addItem(int textRes) {
        final ActionItem item = new ActionItem();
        // Inflated against the container to get its layout params but not attached, because
        // addView below attaches it.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.action_sheet_item, itemsView, false);
        row.setText(textRes);
        row.setOnClickListener(v -> {
            // With no listener a tap just closes the sheet. Dismiss does not count as a cancel, so
            // the CancelListener is not called here.
            if (item.listener == null || item.listener.onAction(item)) dismiss();
        });
        itemsView.addView(row);
        return item;
    }

    public void setCancelListener(final CancelListener listener) {
        // Replaces any earlier OnCancelListener; a null listener makes cancelling silent.
        setOnCancelListener(dialog -> {
            if (listener != null) listener.onCancel();
        });
    }
}
