/*
 * Builds the playback toolbar sheet, whose buttons each forward straight to the host: previous,
 * next, play or pause, close, options and text mode. Views are built once in the constructor.
 * onShown runs each time the base class shows the sheet and refreshes the play icon, the text
 * button's enabled state and the title from the host. No button handler updates the views itself,
 * so they change only on the next onShown.
 */
package app.reader.speaker;

import androidx.annotation.NonNull;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.ui.core.ClickListener;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import com.telritra.quickbrowser.MenuButton;
import com.telritra.quickbrowser.R;

public class ToolsPanel extends OverlayPanel<ToolsPanel.ToolsHost> {
    /**
     * isPlaying, isInReader and getTitle are read on every onShown, and isPlaying is also read on
     * every play tap.
     */
    public interface ToolsHost extends OverlayPanel.Host {
        void previous();
        void play();
        void next();
        boolean isPlaying();
        void pause();

        String getTitle();
        boolean isInReader();
        void toggleTextMode();
        void close();

        void showOptions();
    }

    public View rootView;
    public MenuButton playButton;
    public MenuButton textButton;
    public TextView titleView;

    /**
     * Unlike OptionsPanel, this does not call onShown, so the icon, title and text button keep
     * their layout defaults until show().
     */
    public ToolsPanel(@NonNull final ToolsHost host) {
        super(host);

        setupViews();
    }

    private void setupViews(){

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.book_speaker_tools, null);

        applyBackground(rootView);

        // background trap:
        rootView.setOnClickListener(new View.OnClickListener() {
            // The empty handler makes the sheet clickable, so taps on it are consumed instead of
            // reaching the backdrop, which would dismiss it.
            public void onClick(View v) {
            }
        });


        findView(R.id.speaker_btn_previous).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getHost().previous();
            }
        });

        findView(R.id.speaker_btn_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getHost().next();
            }
        });


        playButton = findView(R.id.speaker_btn_play);
        playButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                // Play toggles on the host's state at tap time, not on the icon, and leaves the
                // icon unchanged here.
                if (getHost().isPlaying()) {
                    getHost().pause();
                } else {
                    getHost().play();
                }
            }
        });


        findView(R.id.speaker_btn_close).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                getHost().close();
            }
        });


        findView(R.id.speaker_btn_options).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                getHost().showOptions();
            }
        });


        titleView = findView(R.id.speaker_title);


        textButton = findView(R.id.speaker_btn_text);
        textButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                getHost().toggleTextMode();
            }
        });
    }

    @Override
    public View getContentView() {
        return rootView;
    }


    @Override
    public void onShown(){
        try {
            Logger.debug("in");

            super.onShown();

            // The icon shows the action a tap would take: pause while playing, play otherwise.
            if (getHost().isPlaying()) {
                playButton.setIcon(R.drawable.ic_pause_circle2);
            } else {
                playButton.setIcon(R.drawable.ic_play_circle2);
            }

            Logger.debug("in reader: " + getHost().isInReader());
            // The text-mode toggle is enabled only outside the reader.
            textButton.setEnabled(!getHost().isInReader());

            // The title goes through StringUtil.safeText before it is displayed.
            titleView.setText(StringUtil.safeText(getHost().getTitle()));
        }
        catch(Throwable t){
            Logger.error(t);
        }
    }
}
