/*
 * Builds the speech options sheet: a speed slider whose thumb is a rendered label, and a radio
 * group with one button per voice name from the host. User drags on the slider and user picks in
 * the group go to the host as setSpeed and setVoice. Syncs from the host in onShown are kept from
 * echoing back: the slider by the fromUser flag, and the group by disarming its listener around
 * check(). Views are built once in the constructor, which also runs onShown, and onShown runs
 * again each time the base class shows the panel.
 */
package app.reader.speaker;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.R;

import java.util.Locale;

public class OptionsPanel extends OverlayPanel<OptionsPanel.OptionsHost> {

    /**
     * setSpeed receives slider progress unchanged (0 to 100), and getSpeed's value is set as
     * progress as is; voice indices are zero-based positions in getVoiceNames.
     */
    public interface OptionsHost extends OverlayPanel.Host {
        int getVoiceIndex();
        void setVoice(int idx);
        int getSpeed();
        String[] getVoiceNames();
        void setSpeed(int v);
    }

    /**
     * Forwards voice selections to the host only while armed, so check() calls made while disarmed
     * are recorded but never sent.
     */
    public class VoiceChangeListener implements RadioGroup.OnCheckedChangeListener {

        /**
         * Starts at 0, which matches no button because button ids start at 1; RadioGroup reports
         * -1 when cleared.
         */
        public int lastChecked = 0;
        /**
         * Stays false until syncVoice first succeeds, since arm() is called only there.
         */
        public boolean armed = false;

        private void arm(){
            armed = true;

        }

        public void disarm(){
            armed = false;
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            try {
                // The previous id is kept before overwriting so a repeat of the same id is
                // ignored; lastChecked updates even while disarmed, so a programmatic check
                // becomes the new baseline.
                final int last = lastChecked;
                lastChecked = checkedId;
                // Example: armed, last 1, checkedId 3 gives setVoice(2); a cleared group's -1 is
                // dropped by the > 0 test.
                if (armed && last != lastChecked && lastChecked > 0) {
                    OptionsPanel.this.getHost().setVoice(checkedId - 1);
                }
            }
            catch(Throwable t) {
                Logger.error(t);
            }
        }
    }

    public View rootView;
    public SeekBar speedSeekBar;
    public View thumbView;
    public TextView speedLabel;
    public RadioGroup voiceGroup;
    public VoiceChangeListener voiceListener;

    public OptionsPanel(@NonNull OptionsHost host) {
        super(host);

        setupViews();
    }

    /**
     * Identity mapping in both directions: progress 50 is sent to setSpeed as 50, and speed 50
     * becomes progress 50.
     */
    private int progressToValue(int p) {
        return p;
    }

    private int valueToProgress(int v){
        return v;
    }


    /**
     * Progress is divided by 50, so 50 gives "1.0x", 75 gives "1.5x" and 100 gives "2.0x";
     * Locale.US keeps the decimal separator a dot in every device locale.
     */
    private String formatSpeed(int p){
        float s = p / 50.0F;

        return String.format(Locale.US, "%.1fx", s);
    }

    /**
     * Draws the off-screen thumbView, with its new label, into a bitmap of its measured size and
     * installs that bitmap as the SeekBar thumb. A new bitmap is made on every progress change,
     * and setupThumb must have measured and laid out thumbView first.
     */
    private void updateThumb(int p){
        speedLabel.setText(formatSpeed(p));

        final int w = thumbView.getMeasuredWidth();
        final int h = thumbView.getMeasuredHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        thumbView.draw(canvas);

        speedSeekBar.setThumb(new BitmapDrawable(getContext().getResources(), bitmap));
    }

    private void setupThumb(){
        try {
            Logger.debug("in");

            Context context = getContext();
            Resources.Theme theme = context.getTheme();

            // Inflated with no parent and never attached to a window, so it gets no layout pass of
            // its own; the measure and layout calls below size it by hand so draw() has bounds.
            this.thumbView = LayoutInflater.from(getContext()).inflate(R.layout.book_speaker_speed_thumb, null);
            GradientDrawable g = new GradientDrawable();
            g.setColor(ViewUtils.getAttrColor(context, theme, R.attr.windowBackground, 0));
            g.setCornerRadius(ViewUtils.dpToPx(10.0F));
            thumbView.setBackground(g);

            speedLabel = thumbView.findViewById(R.id.book_speaker_speed_label);


            final int minSide = ViewUtils.dpToPx(30.0F);
            // EXACTLY specs fix the thumb at 40 by 30 dp whatever the label length.
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewUtils.dpToPx(40.0F), View.MeasureSpec.EXACTLY);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(minSide, View.MeasureSpec.EXACTLY);

            thumbView.measure(widthMeasureSpec, heightMeasureSpec);
            thumbView.layout(0, 0,thumbView.getMeasuredWidth(), thumbView.getMeasuredHeight());
        }
        catch(Throwable t){
            Logger.error(t);
        }
    }

    private void setupSeekBar(){
        try {
            SeekBar s = speedSeekBar;

            // Progress runs 0 to 100, which formatSpeed shows as 0.0x to 2.0x.
            s.setMax(100);
            s.incrementProgressBy(10);
            Context context = getContext();
            Resources.Theme theme = context.getTheme();


            GradientDrawable g = new GradientDrawable();
            g.setColor(ViewUtils.getAttrColor(context, theme, R.attr.colorStroke, 0));
            g.setCornerRadius(ViewUtils.dpToPx(10.0F));
            s.setBackground(g);

            // A transparent progress drawable hides the filled portion, so only the rounded
            // colorStroke track and the thumb are drawn.
            s.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));

            setupThumb();

            // setSplitTrack exists only from API 21; turning it off keeps the track from being cut
            // away around the thumb.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                s.setSplitTrack(false);
            }
        }
        catch(Throwable t){
            Logger.error(t);
        }
    }

    /**
     * Order matters here: the seek bar and its listener are set up before onShown, so the first
     * syncSpeedProgress already builds the thumb, and the voice buttons exist before syncVoice
     * checks one.
     */
    private void setupViews(){
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.book_speaker_options, null);

        applyBackground(rootView);

        // background trap:
        rootView.setOnClickListener(new View.OnClickListener() {
            // The empty handler makes the sheet clickable, so taps on it are consumed here instead
            // of reaching the backdrop, whose click listener dismisses the panel.
            public void onClick(View v) {
            }
        });


        speedSeekBar = findView(R.id.speaker_opt_speed);
        setupSeekBar();

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    Logger.debug(String.format("in: %s %s", progress, fromUser));
                    // The thumb is redrawn for both user and programmatic changes, but only user
                    // drags continue to setSpeed, so syncSpeedProgress never writes the host's own
                    // value back.
                    updateThumb(progress);

                    if (!fromUser) {
                        return;
                    }

                    OptionsPanel.this.getHost().setSpeed(progressToValue(progress));
                } catch (Throwable t) {
                    Logger.error(t);
                }
            }
        });

        voiceGroup = findView(R.id.speaker_opt_voice_group);

        String[] entries = getHost().getVoiceNames();
        if(entries != null){
            String entry;
            RadioButton button;
            for(int i = 0; i < entries.length; ++i){
                entry = entries[i];
                button = (RadioButton)LayoutInflater.from(getContext())
                        .inflate(R.layout.speaker_voice_radio_button, null);
                button.setText(entry);
                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Id is index plus one, so the listener maps back with id minus one; for example,
                // the third name gets id 3 and a tap calls setVoice(2). A null names array adds no
                // buttons.
                button.setId(1 + i);
                voiceGroup.addView(button, params);
            }
        }

        voiceListener = new VoiceChangeListener();
        voiceGroup.setOnCheckedChangeListener(voiceListener);

        // Syncs the new views with the host during construction, before show() is ever called.
        onShown();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    private void syncSpeedProgress(){
        int v = getHost().getSpeed();
        // setProgress clamps to 0 to 100 and fires onProgressChanged, with fromUser false, only
        // when the progress actually changes.
        speedSeekBar.setProgress(valueToProgress(v));
    }

    private void syncVoice(){
        try {
            int idx = getHost().getVoiceIndex();
            // A negative index leaves nothing checked and leaves the armed state as it was, so on
            // the first sync the listener stays disarmed.
            if (idx < 0) {
                Logger.error("get current voice index failed");
                return;
            }

            // Disarming around check() stops selecting the host's current voice from being sent
            // back as setVoice; arming afterwards lets later user taps through.
            voiceListener.disarm();
            voiceGroup.check(idx + 1);
            voiceListener.arm();
        }
        catch (Throwable t){
            Logger.error(t);
        }
    }

    @Override
    public void onShown(){
        try {
            Logger.debug("in");
            super.onShown();

            syncSpeedProgress();
            syncVoice();
        }
        catch (Throwable t){
            Logger.error(t);
        }
    }
}
