/*
 * Robolectric tests show the app's dialogs on a started BaseActivity and press their buttons
 * directly. ConfirmDialog and InputDialog pass a confirm through a listener whose boolean result
 * decides whether the dialog closes. ActionSheet runs a listener per item and a separate cancel
 * listener. The arrays and lists captured by the lambdas record what each listener saw.
 */
package app.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.core.widget.dialog.ConfirmDialog;
import app.ui.core.widget.sheet.ActionSheet;

import com.telritra.quickbrowser.BaseActivity;
import com.telritra.quickbrowser.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Dialogs need a real activity window, so each test gets a freshly set-up activity.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** A listener that returns false keeps the dialog open (the download warning waits for a permission). */
    @Test
    public void confirmDialogConfirmsThroughItsListener() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage(R.string.warning_exit);
        final boolean[] answer = {false};
        final int[] calls = {0};
        dialog.setOnConfirmListener(d -> {
            calls[0]++;
            return answer[0];
        });
        dialog.show();
        // The message is the first child of the content layout and shows the text of the string
        // resource.
        TextView message = (TextView) dialog.getContentLayout().getChildAt(0);
        assertEquals(activity.getString(R.string.warning_exit), message.getText().toString());

        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(1, calls[0]);
        // The listener returned false, so the click was counted but the dialog stays shown.
        assertTrue(dialog.isShowing());

        answer[0] = true;
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(2, calls[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputDialogConfirmsItsTextOnTheImeAction() {
        final InputDialog dialog = new InputDialog(activity);
        final String[] confirmed = {null};
        dialog.setOnConfirmListener(d -> {
            confirmed[0] = ((InputDialog) d).getInputText();
            return true;
        });
        dialog.show();
        dialog.setInputText("example.com", true);

        // The IME action alone confirms, with no click on the confirm button, and the listener
        // reads the text set just before.
        dialog.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("example.com", confirmed[0]);
        assertFalse(dialog.isShowing());
    }

    /** As the file chooser uses it: an action keeps or dismisses the sheet; only a cancel reports a cancel. */
    @Test
    public void actionSheetRunsActionsAndReportsCancel() {
        ActionSheet sheet = new ActionSheet(activity);
        final List<String> events = new ArrayList<>();
        sheet.addItem(R.string.action_open_gallery).setListener(item -> events.add("gallery"));
        // events.add returns true, so the gallery listener returns true and the camera listener
        // returns false; false keeps the sheet shown and true dismisses it.
        sheet.addItem(R.string.action_open_camera).setListener(item -> !events.add("camera"));
        sheet.setCancelListener(() -> events.add("cancel"));
        sheet.show();
        LinearLayout items = sheet.findViewById(R.id.action_sheet_items);

        items.getChildAt(1).performClick();
        assertTrue(sheet.isShowing());
        items.getChildAt(0).performClick();
        assertFalse(sheet.isShowing());

        sheet.show();
        sheet.findViewById(R.id.action_sheet_cancel).performClick();
        // The cancel report is recorded only after the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        // Dismissing through an action did not count as a cancel; only the cancel button added
        // one.
        assertEquals(List.of("camera", "gallery", "cancel"), events);
    }
}
