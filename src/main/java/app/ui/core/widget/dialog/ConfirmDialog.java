/*
 * A confirm dialog whose message may be set before or after the dialog is created.
 */
package app.ui.core.widget.dialog;

import android.content.Context;
import android.widget.TextView;

/** A BaseDialog that shows one message above its confirm and cancel buttons. */
public class ConfirmDialog extends BaseDialog {

    /**
     * Kept so that a message set before onCreate, while messageView is still null, is shown once
     * initContent builds the view.
     */
    private CharSequence message;
    private TextView messageView;

    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog setMessage(int resId) {
        return setMessage(getContext().getString(resId));
    }

    public ConfirmDialog setMessage(String text) {
        message = text;
        if (messageView != null) messageView.setText(text);
        return this;
    }

    @Override
    public void initContent() {
        messageView = new TextView(getContext());
        messageView.setText(message);
        getContentLayout().addView(messageView);
    }
}
