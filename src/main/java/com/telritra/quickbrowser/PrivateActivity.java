/*
 * The private-mode browser screen, which reports private mode as on.
 */
package com.telritra.quickbrowser;

/** The browser in private mode: no tab record; leaving it clears its data and returns to normal. */
public class PrivateActivity extends BrowserActivity {

    @Override
    public boolean isPrivateMode() {
        return true;
    }

    @Override
    public void togglePrivateMode() {
        // Finishing returns to the MainActivity that opened it.
        finish();
    }
}
