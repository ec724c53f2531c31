/*
 * Lists the download service's downloads as rows with a name, a progress bar, a status text and
 * pause/resume, cancel and remove buttons. While the tab is shown, a runnable that reposts itself
 * calls refresh every REFRESH_DELAY. onPause and onClosed clear the flag, so the next run stops
 * reposting. refresh reuses the existing rows by position, and each button calls the service and
 * then refreshes at once.
 */
package app.ui.core;

import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.download.Download;

import download.ipc.Downloader;

import java.util.List;

/**
 * The downloads kept by the download service: name, progress and status of each, with pause or
 * resume, cancel and remove. While the tab is shown the list follows the service.
 */
public class DownloadTab extends ListTab {
    /**
     * Delay handed to AppContext.postDelayed between two refreshes.
     */
    private static final long REFRESH_DELAY = 500;

    public final Downloader downloader;
    /**
     * Status names from R.array.download_states, indexed by a download's volatile state.
     */
    private final String[] states;
    private boolean shown;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            // Once shown is false the runnable neither refreshes nor reposts, so the loop ends
            // until onResume starts it again.
            if (shown) {
                refresh();
                AppContext.postDelayed(this, REFRESH_DELAY);
            }
        }
    };

    public DownloadTab(TabHost tabHost, Downloader downloader, TabOptions options) {
        super(tabHost, options, R.string.download_title);
        this.downloader = downloader;
        states = getContext().getResources().getStringArray(R.array.download_states);
        // The tab opens after the tabs were resumed, so it starts following the service itself.
        onResume();
    }

    /**
     * One row a download, the rows kept and updated in place so a press on a button survives.
     */
    public void refresh() {
        try {
            List<Download> downloads = downloader.getDownloadsByStatus(-1);
            // Example: with 5 rows and 3 downloads the last two rows are removed; with 2 rows and
            // 4 downloads the loop below inflates rows 2 and 3.
            while (list.getChildCount() > downloads.size()) {
                list.removeViewAt(list.getChildCount() - 1);
            }
            for (int i = 0; i < downloads.size(); i++) {
                if (i == list.getChildCount()) {
                    list.addView(LayoutInflater.from(getContext()).inflate(R.layout.download_item, list, false));
                }
                bind(list.getChildAt(i), downloads.get(i));
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void bind(View row, Download download) {
        int state = download.getVolatileState();
        // A stopped download shows only the state name; otherwise the status text adds the
        // progress through R.string.download_progress.
        boolean over = download.getStatus() == Download.STATUS_STOPPED;
        String name = states[state];
        ((TextView) row.findViewById(R.id.download_name)).setText(download.getFilename());
        ((ProgressBar) row.findViewById(R.id.download_progress)).setProgress(download.getVolatileProgress());
        ((TextView) row.findViewById(R.id.download_status)).setText(over ? name
                : getContext().getString(R.string.download_progress, name, download.getVolatileProgress()));

        // A started download pauses; a paused, waiting or failed one resumes.
        Button pause = row.findViewById(R.id.download_pause);
        pause.setText(download.isStarted() ? R.string.download_pause : R.string.download_resume);
        // Pause/resume is hidden for stopped downloads except failed ones, which can be started
        // again; cancel is hidden for every stopped one.
        pause.setVisibility(!over || state == Download.STATE_FAILED ? View.VISIBLE : View.GONE);
        // isStarted is evaluated when the button is clicked, so the choice between pause and start
        // follows the download's state at that moment.
        pause.setOnClickListener(v -> act(download.isStarted() ? Downloader::pause : Downloader::start, download));

        View cancel = row.findViewById(R.id.download_cancel);
        cancel.setVisibility(over ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> act(Downloader::cancel, download));
        row.findViewById(R.id.download_remove).setOnClickListener(v -> act(Downloader::remove, download));
    }

    /**
     * Lets each button name one Downloader call, which may throw RemoteException.
     */
    private interface Action {
        void apply(Downloader downloader, Download download) throws RemoteException;
    }

    private void act(Action action, Download download) {
        try {
            action.apply(downloader, download);
        } catch (Throwable e) {
            Logger.error(e);
        }
        // Refreshes even when the call failed, so the row shows whatever the service now reports.
        refresh();
    }

    @Override
    public void onResume() {
        // The guard keeps a second onResume from starting a second refresh loop.
        if (!shown) {
            shown = true;
            refresher.run();
        }
    }

    @Override
    public void onPause() {
        shown = false;
    }

    @Override
    public void onClosed() {
        shown = false;
    }
}
