/*
 * Wires each pad button to the host callback. Theme and brightness are also saved through
 * AppSettings, while the other controls go through the callback. syncState copies font size,
 * brightness and reading state from the callback into the pad's views. It runs on attach, each
 * time the pad is shown and after a font change. Chapter steps use the host index and item count
 * provided by PageItem and stay within them.
 */
package app.reader.page;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.home.AppSettings;
import app.home.PageConfig;

import com.telritra.quickbrowser.R;

/**
 * The reader's tool pad, shown and hidden by a tap in the middle of the page: close, contents,
 * read aloud, chapter steps, font size, theme and brightness.
 */
public class ToolPad extends PageItem {

    public interface ToolPadCallback extends Host {
        void onClose();

        void onStop();

        void onStopAndClose();

        boolean isReading();

        int getFontSize();

        void setFontSize(int size);

        void restartSpeaker();

        void gotoPage(int page);

        void setBrightness(int value);

        int getBrightness();

        void refreshPages(PageConfig config);
    }

    /**
     * Font size moves in steps of 2 and is clamped to 12..40.
     */
    private static final int MIN_FONT_SIZE = 12;
    private static final int MAX_FONT_SIZE = 40;

    private final ToolPadCallback callback;
    private final TextView speakerButton;
    private final TextView fontSizeLabel;
    private final SeekBar brightnessBar;

    public ToolPad(View view, ToolPadCallback callback) {
        super(view, callback);
        this.callback = callback;
        speakerButton = findView(R.id.tool_btn_speaker);
        fontSizeLabel = findView(R.id.tool_font_size);
        brightnessBar = findView(R.id.tool_brightness);

        findView(R.id.tool_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolPad.this.callback.onClose();
            }
        });
        findView(R.id.tool_btn_toc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                ToolPad.this.callback.onStopAndClose();
            }
        });
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                // Chooses by the host's reading state, so the button stops reading when it is on
                // and restarts it otherwise. updateIcon then shows the new state.
                if (isSpeakerActive()) {
                    ToolPad.this.callback.onStop();
                } else {
                    ToolPad.this.callback.restartSpeaker();
                }
                updateIcon();
            }
        });
        findView(R.id.tool_btn_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next theme and wraps after the last; for example, theme 2 of 3
                // becomes 0. It is saved before the pages repaint.
                int theme = (getConfig().getTheme() + 1) % PageConfig.getThemeCount();
                PageConfig config = new PageConfig(theme);
                AppSettings.getInstance().setPageConfig(config);
                ToolPad.this.callback.refreshPages(config);
            }
        });
        findView(R.id.tool_btn_prev_chapter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepChapter(-1);
            }
        });
        findView(R.id.tool_btn_next_chapter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepChapter(1);
            }
        });
        findView(R.id.tool_btn_font_smaller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(-2);
            }
        });
        findView(R.id.tool_btn_font_larger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(2);
            }
        });
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags apply and save a value. The setProgress call in syncState
                // reports fromUser as false, so showing the pad never writes the saved brightness
                // back.
                if (fromUser) {
                    ToolPad.this.callback.setBrightness(progress);
                    AppSettings.getInstance().setSavedBrightness(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void hide() {
        getView().setVisibility(View.GONE);
    }

    private void stepChapter(int step) {
        // Moves relative to the host's current index. Index 0 with step -1 gives -1, and a step
        // past the last chapter likewise does nothing.
        int chapter = getHostIndex() + step;
        if (chapter >= 0 && chapter < getItemCount()) {
            callback.gotoPage(chapter);
        }
    }

    private void changeFontSize(int step) {
        // Clamped to 12..40: 40 + 2 stays 40, and 13 - 2 becomes 12.
        int size = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, callback.getFontSize() + step));
        callback.setFontSize(size);
        // Refreshes the label with the size the host reports after the change.
        syncState();
    }

    /**
     * Shows the pad when hidden and hides it when shown.
     */
    public void refreshPanel() {
        if (getView().getVisibility() == View.VISIBLE) {
            hide();
        } else {
            // State is synced before the pad becomes visible, so it opens with current values.
            syncState();
            getView().setVisibility(View.VISIBLE);
        }
    }

    public void syncState() {
        fontSizeLabel.setText(String.valueOf(callback.getFontSize()));
        brightnessBar.setProgress(callback.getBrightness());
        updateIcon();
    }

    public boolean isSpeakerActive() {
        return callback.isReading();
    }

    public void updateIcon() {
        // The label follows the host's reading state at the moment of the call.
        speakerButton.setText(isSpeakerActive() ? R.string.action_stop_reading : R.string.action_read_aloud);
    }

    @Override
    public void applyConfig(PageConfig config) {
        getView().setBackgroundColor(config.getBackgroundColor(getContext()));
    }

    @Override
    public void onAttach() {
        // Fills the views once the pad is attached.
        syncState();
    }

    @Override
    public void onBookStarted() {
    }
}
