/*
 * Loads a Pangle splash ad for one code id and reports its lifecycle to the AdController base.
 * load() sends the request, SplashLoadListener stores the returned TTSplashAd and reports failure
 * or success, and isLoaded() passes the ad's splash view to onViewReady. The interaction and
 * download listeners attached on load share the clicked, installed and downloadedFile fields. Both
 * the click callback and the download-finished callback run openDownloadedFile, so the downloaded
 * file opens on whichever of the two events comes later.
 */
package ads.pangle;

import android.content.Context;
import android.view.View;

import ads.core.AdController;

import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;
import app.ui.core.util.ViewUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import java.io.File;

public class SplashAd extends AdController {
  /**
   * Sent as the slot code id in every load request.
   */
  public String codeId;
  /**
   * Set by the click callback and never reset, as are installed (set by onInstalled) and
   * downloadedFile, so each lasts for the life of this instance.
   */
  public boolean clicked;
  public boolean installed;
  public File downloadedFile;
  /**
   * Null until onSplashAdLoad runs; isLoaded treats null as not loaded.
   */
  public TTSplashAd splashAd;
  public TTAdNative adNative;

  public SplashAd(Context context, String codeId) {
    super(context);

    this.adNative = TTAdSdk.getAdManager().createAdNative(getContext());
    this.codeId = codeId;
  }

  /**
   * The checks run in order: there must be a click, no install report, and a known file path.
   * Errors from opening are logged, not thrown, because this runs inside SDK callbacks.
   */
  private void openDownloadedFile() {
    try {
      if (!clicked) {
        Logger.debug("NOT clicked, bye");
        return;
      }

      if (installed) {
        Logger.debug("already installed, bye");
        return;
      }

      if (null == downloadedFile) {
        Logger.debug("not downloaded yet");
        return;
      }

      Logger.debug("open " + downloadedFile);
      AppContext.openFile(downloadedFile);

    } catch (Throwable error) {
      Logger.error(error);
    }
  }

  @Override
  public void load() {
    // Asks for an image at the full screen width and height reported by ViewUtils, with deep links
    // allowed.
    AdSlot adSlot = new AdSlot.Builder()
      .setCodeId(this.codeId)
      .setSupportDeepLink(true)
      .setImageAcceptedSize(ViewUtils.getScreenWidth(getContext()), ViewUtils.getScreenHeight(getContext()))
      .build();

    // The result arrives later on a new SplashLoadListener, so load returns before any notify
    // call.
    this.adNative.loadSplashAd(adSlot, new SplashLoadListener());
  }

  /**
   * This is not a pure query: when an ad is present it also hands the splash view to onViewReady,
   * on every call. It returns false if the ad is null or if either step throws.
   */
  @Override
  public boolean isLoaded() {
    try {
      if (null == splashAd) { // assume not loaded
        Logger.warn("not loaded, bye");
        return false;
      }

      Logger.debug("invoking...");
      onViewReady(splashAd.getSplashView());
      Logger.debug("invoked");

      return true;

    } catch (Throwable error) {
      Logger.error(error);
    }

    return false;
  }

  public class SplashLoadListener implements TTAdNative.SplashAdListener {
    @Override
    public void onError(int code, String message) {
      // The code and message are only logged; errors and timeouts both end in notifyFailed.
      Logger.warn(String.format("in: %s %s", code, message));
      notifyFailed();
    }

    @Override
    public void onTimeout() {
      Logger.debug("timeout");
      notifyFailed();
    }

    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
      Logger.debug("in");

      // Stored before notifyLoaded so that isLoaded already sees the ad when the load is reported.
      splashAd = ad;

      splashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, int type) {
          Logger.debug("in");
          // Set before openDownloadedFile so that call passes its first check.
          clicked = true;
          notifyClicked();
          openDownloadedFile();
        }

        @Override
        public void onAdShow(View view, int type) {
          notifyShown();
        }

        @Override
        public void onAdSkip() {
          // A skip and the natural end (onAdTimeOver) are both reported as closed.
          notifyClosed();
        }

        @Override
        public void onAdTimeOver() {
          notifyClosed();
        }
      });

      splashAd.setDownloadListener(new TTAppDownloadListener() {
        @Override
        public void onIdle() {
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
          // silence
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
          // silence
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
          // silence
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
          try {
            Logger.debug(String.format("in: %s: (%s) / (%s)", totalBytes, fileName, appName));

            // An empty fileName keeps any earlier downloadedFile, and openDownloadedFile still
            // returns early if there is none.
            if (StringUtil.isNotEmpty(fileName)) {
              downloadedFile = new File(fileName);
            }

            openDownloadedFile();
          } catch (Throwable error) {
            Logger.error(error);
          }
        }

        @Override
        public void onInstalled(String fileName, String appName) {
          // From now on, clicks and finished downloads no longer open the file.
          installed = true;
        }
      });

      // Reported last, after both listeners are attached.
      notifyLoaded();
    }
  }
}
