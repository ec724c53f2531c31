package app.adblock;

import androidx.annotation.NonNull;

import android.net.Uri;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class AdHostFilter {

  /**
   * Scans one line from left to right; position marks where the next readToken call starts, so
   * repeated calls return successive tokens separated by spaces or tabs.
   */
  public class LineParser {
    public int position;
    public int length;
    public String line;

    public LineParser(@NonNull String line) {
      this.line = line;
      this.length = line.length();
      this.position = 0;
    }

    private boolean isSeparator(char ch) {
      return ch == ' ' || ch == '\t';
    }

    private boolean isEnd(int position) {
      if (position >= this.length) {
        return true;
      }

      if (this.line.charAt(position) == '#') {
        return true;
      }

      return false;
    }

    private String readToken() {
      int start = this.position;

      while (!isEnd(start)) {
        char ch = this.line.charAt(start);
        if (!isSeparator(ch)) {
          break;
        }

        ++start;
      }

      // end or comment
      if (isEnd(start)) {
        return null;
      }

      int end = start;
      while (!isEnd(end)) {
        char ch = this.line.charAt(end);
        if (isSeparator(ch)) {
          break;
        }

        ++end;
      }

      if (end <= start) {
        return null;
      }

      this.position = end;

      // [start,end)
      return this.line.substring(start, end);
    }
  }

  /**
   * Guards only the lazy creation in getInstance.
   */
  public static final Object lock = new Object();
  public static AdHostFilter m_instance;

  public static AdHostFilter getInstance() {
    synchronized (lock) {
      if (null == m_instance) {
        m_instance = new AdHostFilter();
      }

      return m_instance;
    }
  }

  /**
   * Filled under synchronized(this) while loading; isBlockedUrl reads it without that lock.
   */
  public final Set<String> hosts = new HashSet<>();

  public AdHostFilter() {
    init();
  }

  private void init() {
    Logger.debug("in");
    loadHosts();
  }

  /**
   * Clears the target set first, so a failure partway through leaves it partly filled. It returns
   * false only when an exception is thrown. Lines with fewer than two tokens are skipped, tokens
   * after the second are ignored, duplicate hosts merge in the set, and the address token is not
   * checked.
   */
  private boolean readHosts(BufferedReader reader, Set<String> hosts) {
    try {
      hosts.clear();

      Logger.debug("begin");
      int lineIndex = 0;

      while (true) {
        String line = reader.readLine();
        if (null == line) {
          break;
        }

        // Counts every line read, including blank and comment lines; it is used only in the log.
        lineIndex += 1;
        // each line: <address> <host>
        LineParser parser = new LineParser(line);
        String address = parser.readToken();
        if (null == address) {
          continue;
        }

        String host = parser.readToken();
        if (null == host) {
          continue;
        }

        hosts.add(host);
      }

      // never block localhost
      hosts.remove("localhost");
      Logger.debug(
        String.format(
          "end got %s from %s lines",
          hosts.size(),
          lineIndex
        )
      );

      return true;

    } catch (Throwable error) {
      Logger.error(error);
    }

    return false;
  }

  private boolean readAdsFile() {
    InputStream stream = null;
    BufferedReader reader = null;

    try {
      stream = AppContext.getContext().getAssets().open("ads.txt");
      reader = new BufferedReader(new InputStreamReader(stream));

      // Locks the instance so that two loads do not interleave clearing and adding on the same
      // set.
      synchronized (this) {
        return readHosts(reader, this.hosts);
      }

    } catch (Throwable error) {
      Logger.error(error);

    } finally {
      if (null != reader) {
        AppContext.closeQuietly(reader);
        // closing the reader already closed the stream
        stream = null;
      }

      // Closes the asset stream when the reader was never created.
      AppContext.closeQuietly(stream);
    }

    return false;
  }

  public void loadHosts() {
    readAdsFile();
  }

  public boolean isBlockedUrl(String url) {
    try {
      if (!StringUtil.isNotEmpty(url)) {
        Logger.warn("bad url string");
        return false;
      }

      String host = Uri.parse(url).getHost();
      if (!StringUtil.isNotEmpty(host)) {
        Logger.warn("get host failed: " + url);
        return false;
      }

      if (this.hosts.contains(host)) {
        Logger.debug("hit: " + host);
        return true;
      }

      if (this.hosts.contains("www." + host)) {
        Logger.debug("hit.www: " + host);
        return true;
      }

      return false;

    } catch (Throwable error) {
      Logger.error(error);
    }

    return false;
  }
}
