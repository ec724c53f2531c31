/*
 * PageScreen base that reads the TabController passed as the "tab" argument in onCreate and
 * exposes it through getTab; until onCreate runs, tab is null.
 */
package app.home;

import app.ui.core.book.TabController;
import app.ui.core.common.page.PageScreen;

public class TabPage extends PageScreen {

    public TabController tab;

    @Override
    public void onCreate() {
        super.onCreate();

        this.tab = getArgs().get("tab", TabController.class);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public TabController getTab() {
        return this.tab;
    }

}
