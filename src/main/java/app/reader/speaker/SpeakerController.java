/*
 * Runs a floating speaker icon that reads a book aloud, segment by segment, through a
 * text-to-speech session. attach releases any earlier state and then initialize registers a
 * SourceCallback, builds the icon and both panels, and requests a session. onSessionDone stores
 * the session and opens the source, whose onStarted leads to startReading and navigate. navigate
 * picks a Cursor, speakCursor resolves and speaks it, and each successful onSessionResult advances
 * to the next one. The callbacks share mode, ready, cursor, pendingCursor and tts, and release
 * resets them for the next attach.
 */
package app.reader.speaker;

import androidx.annotation.NonNull;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.ui.core.channel.ChannelHelper;
import app.ui.core.home.model.BookSource;
import app.ui.core.home.model.Chapter;
import app.ui.core.home.model.Cursor;
import app.speech.tts.TtsEngine;
import app.speech.tts.TtsParams;
import app.speech.tts.TtsSession;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.Point;
import app.ui.core.util.StringUtil;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.BrowserActivity;
import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.BookSpeakerIcon;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeakerController {

	/**
	 * isSpeaking requires MODE_PLAYING as well as a speaking session, so pausing or releasing
	 * makes it false even before the engine reacts.
	 */
	public static final int MODE_IDLE = 0;
	public static final int MODE_PLAYING = 1;
	public static final int MODE_PAUSED = 2;

	/**
	 * Static, so every controller shares one lock around reading and writing the config file in
	 * loadParams and writeParams.
	 */
	public static final Object LOCK = new Object();

	public Context context;

	public TtsSession tts;
	public BookSource bookSource;
	/**
	 * Created in initialize and removed from the book source in release.
	 */
	public SourceCallback cursorListener;

	public RelativeLayout container;

	public BookSpeakerIcon speakerIcon;
	public ToolsPanel toolsPanel;
	public OptionsPanel optionsPanel;

	// 外部参数
	public ReaderListener listener;

	/**
	 * Set by the first startReading and cleared by release, so a later attach starts reading
	 * again.
	 */
	public boolean ready = false;
	public int mode = MODE_IDLE;

	// 记录当前/待播放位置
	public Cursor cursor;
	/**
	 * Position asked for but not yet resolved by the source; kept so onChapterChanged or
	 * onBookLoaded can retry it, and cleared once resolve succeeds.
	 */
	public Cursor pendingCursor;
	/**
	 * True from attach until release; PanelCallback.attachPanel does nothing while it is false.
	 */
	public boolean attached;

	/**
	 * Only stores its arguments; no views or sessions exist until attach.
	 */
	public SpeakerController(@NonNull Context context, @NonNull BookSource bookSource, ReaderListener listener) {
		super();
		this.context = context;
		this.bookSource = bookSource;
		this.listener = listener;
	}

	/////////////////////////////////////////////////////////////////////////
	// position

	private void moveIcon(int x, int y) {
		// Clamps the position so the icon stays fully inside the container, stored as left and top
		// margins. Example: container 1080 px wide, icon 144 px, x 1000 gives maxX 936, so x
		// becomes 936; x -20 becomes 0.
		try {
			Logger.debug(String.format("in: %s, %s", x, y));

			int containerWidth = container.getWidth();
			int containerHeight = container.getHeight();
			int iconWidth = getIconWidth();
			int iconHeight = getIconHeight();

			int maxX = containerWidth - iconWidth;
			if (x < 0) {
				x = 0;
			}
			else if (x > maxX) {
				x = maxX;
			}
			int maxY = containerHeight - iconHeight;
			if (y < 0) {
				y = 0;
			}
			else if (y > maxY) {
				y = maxY;
			}

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) speakerIcon.getLayoutParams();
			lp.setMargins(x, y, 0, 0);
			speakerIcon.setLayoutParams(lp);
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	private void moveToPoint(Point point) {
		try {
			// A null point is logged and the icon stays where it is.
			if (point == null) {
				Logger.error("bad point");
				return;
			}
			moveIcon(point.getX(), point.getY());
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	private Point loadIconPosition() {
		// Starts from defaultPoint and keeps it unless both saved coordinates are non-negative; -1
		// is the default when nothing was saved.
		Point result = defaultPoint();
		try {
			int x = (int) ChannelHelper.getLong(getContext(), "book.speaker.icon.x",
					-1L);
			if (x < 0) {
				Logger.debug("no x: " + result);
				return result;
			}

			int y = (int) ChannelHelper.getLong(getContext(), "book.speaker.icon.y",
					-1L);
			if (y < 0) {
				Logger.debug("no y: " + result);
				return result;
			}

			result.x = x;
			result.y = y;
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
		Logger.debug("out: " + result);
		return result;
	}

	private void saveIconPosition() {
		try {
			// Reads back the margins set by moveIcon, so the saved values are already clamped.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) speakerIcon
					.getLayoutParams();
			int x = lp.leftMargin;
			int y = lp.topMargin;
			ChannelHelper.putLong(getContext(), "book.speaker.icon.x", x);
			ChannelHelper.putLong(getContext(), "book.speaker.icon.y", y);
			Logger.debug(String.format("done: %s, %s", x, y));
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}

	}

	private Point defaultPoint() {
		int w = getIconWidth();
		int h = getIconHeight();
		// Puts the icon at the right edge with a half-icon gap, vertically centered. Example:
		// container 1080x1920, icon 144: x = 1080 - 216 = 864, y = (1920 - 144) / 2 = 888.
		int x = container.getWidth() - w * 3 / 2;
		int y = (container.getHeight() - h) / 2;
		return new Point(x, y);
	}

	private int getIconWidth() {
		// Both sides are 48 dp; setupIcon pads by a third of this.
		return ViewUtils.dpToPx(48.0F);
	}

	private int getIconHeight() {
		return ViewUtils.dpToPx(48.0F);
	}

	//////////////////////////////////////////////////////////////////////////

	private void openReaderActivity() {
		try {
			Logger.debug("in");
			// A real reader listener means the reader is already open; a PlaceholderListener does
			// not count.
			if (hasReaderListener()) {
				Logger.debug("already in reader, bye");
				return;
			}
			// Only a BrowserActivity can open the book; it receives this controller.
			if (context instanceof BrowserActivity) {
				Logger.debug("opening...");
				((BrowserActivity) context).openBook(bookSource, this);
			}
			else {
				Logger.error("unsupported context: " + context);
			}
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}

	}

	private void openSource() {
		try {
			Logger.debug("in");
			// Called from onSessionDone after tts is set, because the source's onStarted leads to
			// speaking through tts.
			bookSource.open();
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private void startReading() {
		try {
			Logger.debug("in");
			// Only the first onStarted starts reading; later ones return here.
			if (ready) {
				Logger.debug("already ready, bye");
				return;
			}
			ready = true;
			// With no cursor yet, navigate takes the saved-cursor branch, so the direction has no
			// effect on the first start.
			navigate(1, false);
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	private void resumeTts() {
		mode = MODE_PLAYING;
		Logger.debug("in: " + tts.getState());
		// A paused session continues where it stopped; in any other state navigate with retry
		// tries the pending cursor first, else the segment after cursor.
		if (tts.getState() == TtsSession.STATE_PAUSED) {
			tts.resume();
		}
		else {
			navigate(1, true);
		}
	}

	private void pauseTts() {
		// mode is set before pausing, so isSpeaking is already false when updateState runs.
		mode = MODE_PAUSED;
		tts.pause();
	}

	private void restartCursor() {
		// Direction 0 with retry replays the pending cursor, or else the current cursor again.
		navigate(0, true);
	}

	//////////////////////////////////////////////////////////////////////////
	// tts and navigation

	private boolean isSpeaking() {
		return mode == MODE_PLAYING && tts != null && tts.isSpeaking();
	}

	private void updateState() {
		try {
			// Called after every speak attempt and session callback; after release the icon is
			// null and the throw is only logged.
			speakerIcon.setPlaying(isSpeaking());
			toolsPanel.onShown();
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	private void navigate(int direction, boolean retry) {
		try {
			Logger.debug("in: " + direction);

			mode = MODE_PLAYING;

			// Choice order: a pending cursor when retrying, then a step from the current cursor,
			// then the saved cursor, then chapter 0 offset 0. Example: retry false and cursor set,
			// direction -1 gives cursor.previous(0).
			Cursor c = null;
			if (retry && pendingCursor != null) {
				c = pendingCursor;
			}
			else if (cursor != null) {
				if (direction < 0) {
					c = cursor.previous(0);
				}
				else if (direction > 0) {
					c = cursor.next(0);
				}
				else {
					c = cursor;
				}
			}
			else {
				c = bookSource.getSavedCursor();
				if (c == null) {
					c = new Cursor(Cursor.NEXT, 0, 0L, 0L, null);
				}
			}

			speakCursor(c);
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	private void speakCursor(Cursor c) {
		try {
			// A null argument falls back to the pending cursor, so a retry with nothing new still
			// has a target.
			if (c == null) {
				c = pendingCursor;
			}
			if (c == null) {
				Logger.error("bad cursor");
				return;
			}

			// Kept before resolving so that if the source is not ready yet, onChapterChanged or
			// onBookLoaded can retry this same position through restartCursor.
			pendingCursor = c;
			c = bookSource.resolve(c);
			if (c == null) {
				Logger.debug("not ready, wait...");
				return;
			}
			cursor = c;
			pendingCursor = null;

			// Speaks the resolved cursor's text, then tells the listener so the reader can follow.
			tts.speak(cursor.text);
			if (listener != null) {
				listener.onCursorChanged(cursor);
			}
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
		finally {
			// Runs on every path, including the early returns, so the icon matches the outcome.
			updateState();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// icon actions

	public class DragTouchListener implements View.OnTouchListener {

		/**
		 * A press becomes a drag only by holding at least 500 ms; downTime is the start of that
		 * count.
		 */
		public long downTime = 0;
		public Point downPoint = new Point();
		public boolean dragging = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Down, move and up all return true so the icon keeps the gesture; a short press ends
			// in performClick, which shows the tools panel.
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				dragging = false;
				downTime = SystemClock.uptimeMillis();
				downPoint.x = event.getRawX();
				downPoint.y = event.getRawY();
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				updateDragging();
				if (dragging) {
					// Centers the icon under the finger, from raw screen coordinates made relative
					// to the container.
					int[] origin = new int[2];
					container.getLocationOnScreen(origin);
					// Example: raw x 500, container left 100, icon 144: x = 500 - 100 - 72 = 328.
					int x = (int) event.getRawX() - origin[0] - getIconWidth() / 2;
					int y = (int) event.getRawY() - origin[1] - getIconHeight() / 2;
					moveIcon(x, y);
				}
				return true;
			}
			case MotionEvent.ACTION_UP: {
				updateDragging();
				if (dragging == false) {
					v.performClick();
				}
				else {
					// Only a finished drag saves the position; a click leaves it unchanged.
					saveIconPosition();
				}
				return true;
			}
			default:
				break;
			}
			return false;
		}

		private void updateDragging() {
			// Once a drag starts it stays a drag until the next ACTION_DOWN. Example: release
			// after 300 ms is a click, a move after 600 ms starts a drag.
			if (dragging) {
				return;
			}
			long delta = SystemClock.uptimeMillis() - downTime;
			dragging = delta >= 500;
		}

	}

	//////////////////////////////////////////////////////////////////////////
	// icon view

	private void setupIcon() {
		// create a speaker image and add to container
		speakerIcon = new BookSpeakerIcon(getContext());
		int w = getIconWidth();
		int h = getIconHeight();

		// A third of the width on each side; a 144 px icon gets 48 px padding, leaving 48 px for
		// the image.
		int p = w/3;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		speakerIcon.setPadding(p, p, p, p);
		// Aligning to the parent's top left makes the margins absolute offsets, which moveIcon and
		// saveIconPosition rely on.
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		container.addView(speakerIcon, lp);

		speakerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					toolsPanel.show();
				}
				catch (Throwable tr) {
					Logger.error(tr);
				}
			}
		});
		// The touch listener decides between click and drag; the saved position is applied after
		// the icon is added.
		speakerIcon.setOnTouchListener(new DragTouchListener());
		moveToPoint(loadIconPosition());
	}

	/////////////////////////////////////////////////////////////////////////
	// config

	private File getConfigFile() {
		return new File(getContext().getFilesDir(), "reading.ttscfg");
	}

	private TtsParams newParams() {
		// Speed 50 is the default; any saved keys override it in loadParams.
		TtsParams params = new TtsParams();
		params.setSpeed(50);
		return params;
	}

	private TtsParams loadParams() {
		TtsParams ret = newParams();

		try {
			synchronized (LOCK) {
				// The file holds one JSON object of string pairs; a missing or empty file yields
				// the defaults.
				byte[] bs = AppContext.readFile(getConfigFile());
				if (bs == null || bs.length <= 0) {
					Logger.debug("no data: " + ret);
					return ret;
				}

				// format:
				// { "key1": "value1", ... }
				JSONObject obj = new JSONObject(new String(bs));
				JSONArray keys = obj.names();
				if (keys != null) {
					for (int i = 0; i < keys.length(); i++) {
						String key = keys.optString(i);
						if (key == null) {
							continue;
						}
						String value = obj.optString(key, null);
						if (value == null) {
							continue;
						}
						ret.put(key, value);
					}
				}
			}
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
		Logger.debug("out: " + ret);
		return ret;
	}

	private void putParam(String key, String value) {
		try {
			// Empty keys are rejected; otherwise the whole file is read, changed and written back.
			if (StringUtil.isNotEmpty(key) == false) {
				Logger.error("bad key");
				return;
			}
			TtsParams ps = loadParams();
			ps.put(key, value);
			writeParams(ps);
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	private void writeParams(TtsParams ps) {
		try {
			synchronized (LOCK) {
				if (ps == null) {
					Logger.error("bad parameters");
					return;
				}

				JSONObject obj = new JSONObject();
				// Pairs with an empty key or value are dropped, and the file is replaced by the
				// full object each time.
				for (Map.Entry<String, String> entry : ps.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					if (StringUtil.isNotEmpty(key) && StringUtil.isNotEmpty(value)) {
						obj.putOpt(key, value);
					}
				}
				String text = obj.toString();
				AppContext.writeFile(getConfigFile(), text.getBytes());
				Logger.debug("done: " + text);
			}
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private boolean hasReaderListener() {
		return listener != null && listener instanceof PlaceholderListener == false;
	}

	public interface ReaderListener {

		public void onCursorChanged(Cursor cursor);

		public void onClosed(SpeakerController controller);
	}

	/**
	 * Installed by detachListener when no reader is shown; it keeps the book source's position in
	 * step with speech, and onClosed does nothing.
	 */
	public class PlaceholderListener implements ReaderListener {

		@Override
		public void onCursorChanged(Cursor cursor) {
			try {
				bookSource.setPosition(cursor);
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void onClosed(SpeakerController controller) {
		}
	}

	public class PanelCallback implements OptionsPanel.OptionsHost {

		@Override
		public int getSpeed() {
			if (tts != null) {
				return tts.getSpeed();
			}
			// Same value as the default in newParams, used when there is no session.
			return 50;
		}

		@Override
		public void setSpeed(int speed) {
			try {
				// save to params
				tts.setSpeed(speed);
				TtsParams params = loadParams();
				params.setSpeed(speed);
				writeParams(params);

				// update tts
				boolean playing = SpeakerController.this.isSpeaking();
				tts.stop();
				updateState();
				if (playing) {
					AppContext.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Replays the pending or current cursor rather than moving on to the
							// next.
							navigate(0, true);
						}
					}, 200L);
				}
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public int getVoiceIndex() {
			if (tts != null) {
				return tts.getVoiceIndex();
			}
			return -1;
		}

		@Override
		public String[] getVoiceNames() {
			return SpeakerController.this.getVoices();
		}

		@Override
		public void setVoice(int voice) {
			try {
				// save to params
				tts.setVoice(voice);
				TtsParams params = loadParams();
				params.setVoiceIndex(voice);
				writeParams(params);

				// update tts
				boolean playing = SpeakerController.this.isSpeaking();
				tts.stop();
				updateState();
				if (playing) {
					AppContext.postDelayed(new Runnable() {
						@Override
						public void run() {
							navigate(0, true);
						}
					}, 200L);
				}
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void attachPanel(OverlayPanel overlayPanel) {
			// Ignored once the controller has been released.
			if (attached == false) {
				return;
			}
			toolsPanel.onShown();
		}

		@Override
		public Context getContext() {
			return SpeakerController.this.getContext();
		}

		@Override
		public RelativeLayout getContainer() {
			return container;
		}
		
	}

	/**
	 * Host for the tools panel; its buttons map to the controller's play, pause, navigation,
	 * options and close.
	 */
	public class ViewHost implements ToolsPanel.ToolsHost {

		@Override
		public boolean isPlaying() {
			return SpeakerController.this.isSpeaking();
		}

		@Override
		public void play() {
			resumeTts();
		}

		@Override
		public void previous() {
			navigate(-1, false);
		}

		@Override
		public void pause() {
			pauseTts();
		}

		@Override
		public void next() {
			navigate(1, false);
		}

		@Override
		public boolean isInReader() {
			return hasReaderListener();
		}

		@Override
		public void attachPanel(OverlayPanel overlayPanel) {
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public RelativeLayout getContainer() {
			return container;
		}

		@Override
		public void showOptions() {
			optionsPanel.show();
		}

		@Override
		public void close() {
			SpeakerController.this.close();
		}

		@Override
		public void toggleTextMode() {
			openReaderActivity();
		}

		@Override
		public String getTitle() {
			try {
				// Returns an empty string when there is no cursor, no chapter for its index, or an
				// error.
				if (cursor == null) {
					return "";
				}
				Chapter ch = bookSource.getChapter(cursor.getChapterIndex());
				if (ch == null) {
					return "";
				}
				return StringUtil.normalize(ch.getTitle());
			}
			catch (Throwable tr) {
				Logger.error(tr);
				return "";
			}
		}
	}

	public class SourceCallback implements BookSource.CursorListener {

		@Override
		public void onStarted(BookSource source) {
			// reader can read from here now
			startReading();
		}

		@Override
		public void onChapterChanged(BookSource source, Chapter ch) {
			// load new page, continue playing
			try {
				// Retries only while playing with a cursor still waiting to resolve; otherwise
				// there is nothing to resume.
				if (mode != MODE_PLAYING || pendingCursor == null) {
					return;
				}
				restartCursor();
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void onBookLoaded(BookSource source) {
			try {
				if (mode != MODE_PLAYING || pendingCursor == null) {
					return;
				}
				restartCursor();
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void onError(BookSource source, String error) {
			try {
				Logger.debug("in: " + error);
				// Shows a warning and closes, notifying the listener.
				ViewUtils.showToast(getContext(), R.string.warning_open_book_error);
				SpeakerController.this.close();
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}
	}

	public class TtsListener implements TtsSession.SessionClient {

		@Override
		public int getPriority() {
			return 100;
		}

		@Override
		public TtsParams getParams() {
			// Reads the config file again for each request.
			return loadParams();
		}

		@Override
		public void onSessionResult(TtsSession session, int code) {
			try {
				Logger.debug(String.format("in: %s %s", code, session));
				// A nonzero code shows a warning and closes; zero means the segment ended, so
				// reading moves on to the next.
				if (code != 0) {
					Logger.error("sth wrong");
					ViewUtils.showToast(getContext(), R.string.warning_exception);
					SpeakerController.this.close();
					return;
				}
				updateState();
				navigate(1, false);
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void onSessionText(TtsSession session, int percent, int beginPos, int endPos, String info) {

		}

		@Override
		public void onSessionStarted(TtsSession session) {
			try {
				Logger.debug("in");
				updateState();
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void onSessionPaused(TtsSession session) {
			try {
				Logger.debug("in");
				updateState();
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void onSessionProgress(TtsSession session, int percent, int beginPos, int endPos) {
			try {
				// The phrase being spoken, [beginPos, endPos) of the cursor's text, is highlighted
				// and the reader turns to its page.
				if (cursor != null && listener != null) {
					// Example: cursor start 1000 with text "Hello world.", beginPos 6, endPos 11,
					// gives offsets 1006 to 1011 and text "world".
					listener.onCursorChanged(new Cursor(Cursor.NEXT, cursor.chapterIndex, cursor.start + beginPos,
							cursor.start + endPos, cursor.text.substring(beginPos, endPos)));
				}
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void onSessionResumed(TtsSession session) {
			try {
				Logger.debug("in");
				updateState();
			}
			catch (Throwable tr) {
				Logger.error(tr);
			}
		}

		@Override
		public void onSessionError(TtsSession session, int error) {
			// Callbacks from an earlier or released session are ignored.
			if (session != tts) {
				// not current tts
				Logger.debug("NOT current tts, bye");
				return;
			}

			Logger.debug("in: " + error);
			// Cleared before close so that release does not call release on the failed session
			// again.
			tts = null;
			SpeakerController.this.close();
		}

		@Override
		public void onSessionDone(TtsSession session, int code) {
			try {
				Logger.debug(String.format("in: %s %s", code, session));
				// A null session shows an init-failed warning and closes.
				if (session == null) {
					ViewUtils.showToast(getContext(), R.string.warnig_init_failed);
					SpeakerController.this.close();
					return;
				}
				// The session must be stored before the source is opened, because the source's
				// onStarted leads to startReading and then speakCursor, which speaks through
				// tts.
				tts = session;
				openSource();
			}
			catch (Throwable tr) {
				Logger.error(tr);
				ViewUtils.showToast(getContext(), R.string.warning_exception);
				close();
			}
		}

		@Override
		public void onSessionEvent(TtsSession session, int eventType, int arg1, int arg2, Bundle bundle) {

		}

	}

	//////////////////////////////////////////////////////////////////////////
	// PUBLIC methods

	public void close() {
		// Tears down and notifies the listener with onClosed.
		release(true);
	}

	public void attach(RelativeLayout container) {
		// Clears any earlier icon, source listener and session first, so attaching twice does not
		// duplicate them; the listener is kept.
		release(false);

		this.attached = true;
		this.container = container;
		initialize();
	}

	public void detachListener(ReaderListener reader) {
		// Only the listener now in place is replaced, and with a placeholder rather than null, so
		// the saved position keeps following speech.
		if (reader == listener) {
			listener = new PlaceholderListener();
			updateState();
		}
	}

	/**
	 * The order matters. attached, mode and ready are cleared first so callbacks arriving during
	 * teardown see an idle controller, and a later attach starts reading again. The tts field is
	 * nulled before release, so isSpeaking is false from then on. With notifyListener set, the
	 * listener is cleared before onClosed runs, so a re-entrant close cannot notify it twice.
	 */
	public void release(boolean notifyListener) {
		try {
			Logger.debug("in");
			
			this.attached = false;
			this.mode = MODE_IDLE;
			this.ready = false;

			if (bookSource != null) {
				bookSource.removeListener(cursorListener);
			}
			
			TtsSession tts = this.tts;
			this.tts = null;
			if (tts != null) {
				tts.release();
			}

			BookSpeakerIcon icon = speakerIcon;
			this.speakerIcon = null;
			if (icon != null) {
				ViewUtils.removeFromParent(icon);
			}

			if (toolsPanel != null) {
				toolsPanel.hide(false);
			}
			if (optionsPanel != null) {
				optionsPanel.hide(false);
			}

			if (notifyListener) {
				ReaderListener listener = this.listener;
				this.listener = null;
				if (listener != null) {
					listener.onClosed(this);
				}
			}
		}
		catch (Throwable tr) {
			Logger.error(tr);
		}
	}

	public void setListener(ReaderListener listener) {
		// Null is ignored; detachListener or close clear the listener instead.
		if (listener == null) {
			return;
		}
		this.listener = listener;
	}

	public Cursor currentCursor() {
		// Last resolved cursor; null until the first segment is spoken.
		return cursor;
	}

	///////////////////////////////////////////////////////////////

	private void initialize() {
		// init bookSource
		cursorListener = new SourceCallback();
		// Registered before the session is requested, so the source's onStarted, which follows
		// openSource in onSessionDone, reaches this controller.
		bookSource.addListener(cursorListener);

		setupIcon();

		// view
		toolsPanel = new ToolsPanel(new ViewHost());
		optionsPanel = new OptionsPanel(new PanelCallback());

		// tts
		registerListener();
	}

	private void registerListener() {
		// Each attach requests a new session; the result arrives in TtsListener.onSessionDone.
		TtsEngine.getInstance().requestSession(new TtsListener());
	}

	public String[] getVoices() {
		return TtsEngine.getInstance().getVoiceNames();
	}

	private Context getContext() {
		return context;
	}

}
