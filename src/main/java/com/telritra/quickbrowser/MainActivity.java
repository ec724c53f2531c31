/*
 * The normal-mode browser screen, which reports private mode as off.
 */
package com.telritra.quickbrowser;

import android.content.Intent;

/** The browser in normal mode: tabs are saved and restored. */
public class MainActivity extends BrowserActivity {

    @Override
    public boolean isPrivateMode() {
        return false;
    }

    @Override
    public void togglePrivateMode() {
        // PrivateActivity opens on top of this one, and its finish brings the user back here.
        startActivity(new Intent(this, PrivateActivity.class));
    }
}
