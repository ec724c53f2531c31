/*
 * Tests reading a book aloud from the reader. setUp opens Story.txt, taps the middle of the page
 * to show the tool pad, presses the speaker button and waits until a phrase is highlighted. The
 * tests then follow the highlight and the visible page as looper time advances. They drive the
 * floating speaker panel in floatLayer through its play, next, close and options buttons. One test
 * reaches the running SpeakerController by reflection, and another reads back the saved speech
 * settings file.
 */
package app.ui.core.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import app.home.BookRepository;
import app.reader.page.ReaderActivity;
import app.reader.speaker.SpeakerController;
import app.speech.tts.TtsEngine;
import app.ui.core.util.AppContext;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.BookSpeakerIcon;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** J20: reading a book aloud from the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // pages large enough that the seek reaches the next spoken part
public class SpeakerTest {

    private BookTabFixture f;

    @Before
    public void setUp() throws Exception {
        f = new BookTabFixture();
        // The engine must be initialised before the speaker button starts it.
        TtsEngine.getInstance().init(AppContext.getContext()); // done at the app's start (PangleSdk)
        f.tab.openBook(BookRepository.getInstance().importBook(BookTabFixture.writeBook("Story.txt")));
        f.waitForPage();
        f.tap(f.slot().container.getWidth() / 2f);
        f.find(R.id.tool_btn_speaker).performClick();
        BookTabFixture.waitFor(() -> highlighted());
    }

    private boolean highlighted() {
        return highlight().length() > 0;
    }

    private CharSequence highlight() {
        return BookTabFixture.highlight(f.top());
    }

    private BookSpeakerIcon icon() {
        return BookTabFixture.icon(f.floatLayer);
    }

    @Test
    public void playHighlightsTheSpokenPhraseAndTurnsThePageWithIt() {
        assertTrue(f.tab.isReading());
        String first = f.pageText().toString();
        String phrase = highlight().toString();
        // Speech starts at the top of the page, so the page text begins with the highlighted
        // phrase, which is at most 30 characters.
        assertTrue(phrase, phrase.length() <= 30 && first.startsWith(phrase));
        // Three seconds of looper time moves the highlight on to a later phrase.
        BookTabFixture.idleFor(Duration.ofSeconds(3));
        assertNotEquals(phrase, highlight().toString());
        // the speech reads on past the page, and the reader turns with it
        BookTabFixture.idleFor(Duration.ofMinutes(4));
        assertNotEquals(first, f.pageText().toString());
        assertTrue(highlight().length() <= 30 && highlighted());
    }

    @Test
    public void pauseNextAndClose() {
        // Clicking the floating icon opens the speaker panel in the float layer.
        icon().performClick();
        BookTabFixture.idle();
        // Play while speaking pauses. After that, ten minutes of looper time leaves the page where
        // it was.
        f.floatLayer.findViewById(R.id.speaker_btn_play).performClick();
        String paused = f.pageText().toString();
        BookTabFixture.idleFor(Duration.ofMinutes(10));
        assertEquals(paused, f.pageText().toString());

        // Next skips ahead far enough to turn the page, and speech goes on with a highlight.
        f.floatLayer.findViewById(R.id.speaker_btn_next).performClick();
        BookTabFixture.idle();
        assertNotEquals(paused, f.pageText().toString());
        assertTrue(highlighted());

        // Close stops the reading and removes the highlight.
        f.floatLayer.findViewById(R.id.speaker_btn_close).performClick();
        BookTabFixture.idle();
        assertFalse(f.tab.isReading());
        assertFalse(highlighted());
    }

    @Test
    public void attachedAgainItReadsOnUntilTheToolPadStopsIt() throws Exception {
        // the controller that the reader started, attached anew to the same layer
        Field pages = TabController.class.getDeclaredField("pages");
        pages.setAccessible(true);
        List<?> screens = (List<?>) pages.get(f.tab);
        Object reader = screens.get(screens.size() - 1);
        // The reader's private speaker field holds the controller that the speaker button started.
        Field field = ReaderActivity.class.getDeclaredField("speaker");
        field.setAccessible(true);
        SpeakerController speaker = (SpeakerController) field.get(reader);
        // The controller is attached again to the same layer, and the test waits until it speaks.
        speaker.attach(f.floatLayer);
        // tts is checked for null first, because it may not exist yet when polling starts.
        BookTabFixture.waitFor(() -> speaker.tts != null && speaker.tts.isSpeaking());

        // The speaker button on the tool pad still stops the controller that was attached again.
        f.tap(f.slot().container.getWidth() / 2f);
        f.find(R.id.tool_btn_speaker).performClick();
        BookTabFixture.idle();
        assertFalse(f.tab.isReading());
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp") // a phone-wide screen: every voice can still be picked
    public void speedAndVoiceAreSaved() throws Exception {
        icon().performClick();
        BookTabFixture.idle();
        f.floatLayer.findViewById(R.id.speaker_btn_options).performClick();
        BookTabFixture.idle();
        SeekBar speed = f.floatLayer.findViewById(R.id.speaker_opt_speed);
        // Sets the speed to 80 through the listener, as a drag would.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 80, true);
        RadioGroup voices = f.floatLayer.findViewById(R.id.speaker_opt_voice_group);
        // Each voice option must be laid out with a width and fit inside the group, so none is cut
        // off on this narrow screen.
        for (int i = 0; i < voices.getChildCount(); i++) {
            View voice = voices.getChildAt(i);
            assertTrue(voice.getWidth() > 0 && voice.getRight() <= voices.getWidth());
        }
        // Checking a button by id picks the second voice.
        voices.check(voices.getChildAt(1).getId());

        // The settings are written as soon as they change, as JSON in reading.ttscfg in the files
        // directory. The values are stored as strings: "80" for speed and "1" for the voice index.
        File file = new File(AppContext.getContext().getFilesDir(), "reading.ttscfg");
        JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath())));
        assertEquals("80", saved.getString("speed"));
        assertEquals("1", saved.getString("voice_index"));
    }
}
