/*
 * The base dialog's onCreate lays out a shared frame, wires its two buttons and then lets the
 * subclass fill the content area. The confirm button runs confirm(), which consults the optional
 * listener. The cancel button goes through Dialog.cancel, so that listener is not asked.
 */
package app.ui.core.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.telritra.quickbrowser.R;

/**
 * A dialog with a content area that subclasses fill in initContent, and a confirm and a cancel
 * button. confirm() asks the OnConfirmListener and dismisses when it returns true (or when there
 * is none).
 */
public abstract class BaseDialog extends Dialog {

    public interface OnConfirmListener {
        boolean onConfirm(BaseDialog dialog);
    }

    /**
     * Null until set; with no listener, confirm always dismisses.
     */
    private OnConfirmListener onConfirmListener;

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base);
        findViewById(R.id.dialog_confirm).setOnClickListener(v -> confirm());
        findViewById(R.id.dialog_cancel).setOnClickListener(v -> cancel());
        // Runs last, after setContentView, so getContentLayout can find the area the subclass
        // fills.
        initContent();
    }

    public abstract void initContent();

    public ViewGroup getContentLayout() {
        return findViewById(R.id.dialog_content);
    }

    public BaseDialog setOnConfirmListener(OnConfirmListener listener) {
        this.onConfirmListener = listener;
        return this;
    }

    /**
     * A listener returning false leaves the dialog showing.
     */
    public void confirm() {
        if (onConfirmListener == null || onConfirmListener.onConfirm(this)) {
            dismiss();
        }
    }
}
