/*
 * Shows a BaseDialog whose content is a single text field inflated into the base dialog's content
 * area. initContent builds the field, focuses it and opens the keyboard. Any editor action from
 * the keyboard clears focus and confirms the dialog, and losing focus or dismissing the dialog
 * hides the keyboard. setInputText, focusInput and getInputText all use editText, so they need
 * initContent to have run first.
 */
package app.ui.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;

import app.ui.core.widget.dialog.BaseDialog;

import com.telritra.quickbrowser.R;

public class InputDialog extends BaseDialog {

    public EditText editText;

    public InputDialog(@NonNull Context context) {
        super(context);
    }

    public InputDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public InputDialog(@NonNull Context context, boolean cancelable,
                       @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * With needSelect true, all the text is selected so the next typing replaces it.
     */
    public InputDialog setInputText(String text, boolean needSelect) {
        editText.setText(text);
        if (needSelect) editText.selectAll();
        return this;
    }

    public void focusInput(boolean needSelect) {
        editText.requestFocus();
        if (needSelect) editText.selectAll();
        ViewUtils.showKeyboard(editText);
    }

    @Override
    public void initContent() {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this.getContext())
                .inflate(R.layout.dialog_content_edit, null);
        editText = contentView.findViewById(R.id.dialog_content_edit);
        ViewGroup content = getContentLayout();
        // The field fills the width and wraps its height.
        content.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Focus is requested before showKeyboard at the end, because the keyboard is opened for
        // the focused field.
        editText.requestFocus();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    try {
                        ViewUtils.hideKeyboard(getContext(), v);
                    } catch (Throwable ignore) {
                    }
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // If the field had focus, clearing it fires the focus listener, which hides the
                // keyboard before confirm runs.
                getEditText(InputDialog.this).clearFocus();
                closeDialog(InputDialog.this);
                // True is returned for every actionId, so any editor action, not only Done,
                // consumes the event and confirms.
                return true;
            }
        });
        ViewUtils.showKeyboard(editText);
    }

    public static EditText getEditText(InputDialog dlg) {
        return dlg.editText;
    }

    public static void closeDialog(InputDialog dlg) {
        dlg.confirm();
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before the base dismiss runs; if hiding throws, super.dismiss is
        // skipped and the error is only logged.
        try {
            ViewUtils.hideKeyboard(getContext(), editText);
            super.dismiss();
        } catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public String getInputText() {
        return editText.getText().toString();
    }
}
