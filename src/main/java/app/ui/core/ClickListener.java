/*
 * Routes onClick to onClicked, which does nothing unless a subclass overrides it.
 */
package app.ui.core;

import android.view.View;

/** A click listener whose subclasses override either onClick or onClicked. */
public abstract class ClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onClicked(v);
    }

    public void onClicked(View v) {
    }
}
