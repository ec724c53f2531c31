/*
 * Drives ad requests through the Pangle SDK. load or reload asks a PangleLoader to fetch one
 * express ad and render it, then hands the rendered view, or null, to the pending ShowCallback.
 * The loader is the SDK's listener for load, render, interaction and download events, and it
 * records click, dislike, install and download state for its ad. After a failure, or when the user
 * dislikes the ad, the loader detaches itself, so the next load builds a new one. show and
 * setClickListener act on whichever loader is current and do nothing when there is none.
 */
package ads.pangle;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.ui.core.AppException;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.io.File;
import java.util.List;

/**
 * Wraps one code id and one ad type. Holds the current loader and the single pending callback. A
 * new load request replaces any callback still pending.
 */
public class PangleAd
{
  public enum AdType
  {
    NATIVE, BANNER
  }

  public String codeId;
  /**
   * Replaced by reload and set to null by the loader's clearSelf after a failure or dislike.
   */
  public PangleLoader loader;
  /**
   * Accepted express view size in dp. doLoad reads it when it builds the request, so it must be
   * set before loading to take effect; it stays 0 if never set.
   */
  public float width, height;
  public AdType adType = null;
  public ShowCallback pendingCallback;

  public PangleAd(AdType type, String codeId)
  {
    this.adType = type;
    this.codeId = codeId;
  }

  public interface ShowCallback
  {
    void onShow(PangleAd ad, View view);
  }

  /**
   * Keeps an existing loader, so a second call after a successful render reports the cached view
   * again instead of making a new SDK request.
   */
  public void load(ShowCallback showCallback)
  {
    try
    {
      Logger.info("in");

      pendingCallback = showCallback;

      if (loader == null) loader = new PangleLoader();

      loader.doLoad();
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }
  }

  /**
   * Needs a loaded loader. The close listener is bound to that loader's ad, so it must be attached
   * again after reload replaces it.
   */
  public void show(Context ctx, final OnAdCloseListener onClose)
  {
    try
    {
      if (loader == null)
      {
        Logger.error("empty ad");

        return;
      }

      loader.setDislikeListener(ctx, onClose);
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }
  }

  /**
   * Discards the current loader every time, so a new SDK request is made even when a rendered view
   * is cached.
   */
  public void reload(ShowCallback showCallback)
  {
    try
    {
      Logger.info("in");

      pendingCallback = showCallback;

      loader = new PangleLoader();

      loader.doLoad();
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }
  }

  /**
   * Returns null until the current loader has rendered, and after a failure or dislike, because
   * both of those clear the loader.
   */
  public View getView()
  {
    try
    {
      if (loader == null)
      {
        return null;
      }

      return loader.getExpressView();
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }

    return null;
  }

  public PangleAd setHeight(int height)
  {
    this.height = height;

    return this;
  }

  public PangleAd setWidth(int width)
  {
    this.width = width;

    return this;
  }

  public void setClickListener(OnAdClickListener clickListener)
  {
    try
    {
      if (loader == null)
      {
        Logger.info("no ad");

        return;
      }

      loader.setClickListener(clickListener);
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }
  }

  /**
   * Handles one request attempt. It is the SDK listener for loading, for rendering and clicks, and
   * for app downloads. Its flags describe only this ad, so a reload starts from clean state.
   */
  public class PangleLoader
    implements TTNativeExpressAd.ExpressAdInteractionListener,
    TTAdNative.NativeExpressAdListener, TTAppDownloadListener
  {
    public TTNativeExpressAd expressAd;
    /**
     * These flags, together with apkFile, gate openDownloadedFile; SDK callbacks set them and
     * nothing resets them.
     */
    public boolean disliked = false, clicked = false, installed = false;
    public OnAdClickListener clickListener;
    public View expressView;
    public File apkFile = null;
    public boolean downloaded = false;

    private void setClickListener(OnAdClickListener clickListener)
    {
      this.clickListener = clickListener;
    }

    /**
     * Requires expressAd from a completed onNativeExpressAdLoad. setDislikeCallback takes an
     * Activity, so when ctx does not resolve to one the ad gets no close path.
     */
    private void setDislikeListener(Context ctx, final OnAdCloseListener cb)
    {
      try
      {
        Logger.info("in");

        Activity activity = AppContext.getActivity(ctx);
        if (activity == null)
        {
          Logger.error("bad activity");

          return;
        }

        expressAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback()
        {
          @Override
          public void onSelected(int index, String text)
          {
            try
            {
              Logger.info(String.format("in: %s %s", index, text));

              // Blocks openDownloadedFile for any download that finishes after the dislike.
              disliked = true;

              // After detaching, a later load builds a new loader instead of returning this
              // disliked ad's view.
              clearSelf();

              if (cb != null)
              {
                cb.onClose();
              }
            }
            catch (Throwable e)
            {
              Logger.error(e);
            }
          }

          @Override
          public void onCancel()
          {
            Logger.info("in");
          }
        });
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }

    @Override
    public void onAdClicked(View view, int type)
    {
      try
      {
        Logger.info("in: " + type);

        clicked = true;

        // A download may have finished before the click; this is the second route to opening it,
        // the first being onDownloadFinished.
        openDownloadedFile();

        if (clickListener != null) clickListener.onAdClicked();
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }

    @Override
    public void onAdShow(View view, int type)
    {
      Logger.info("in: " + type);
    }

    @Override
    public void onRenderFail(View view, String msg, int code)
    {
      try
      {
        reportError(String.format("render error: %s %s", code, msg));

        Logger.error(String.format("in: %s %s", code, msg));

        finishLoad(false);
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }

    // Detaches this loader from the ad if it is still the current one.
    private void clearSelf()
    {
      try
      {
        // The identity check stops a loader that reload replaced from clearing its
        // successor.
        if (getLoader() == this)
        {
          setLoader(null);
        }
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }

    @Override
    public void onRenderSuccess(View view, float width, float height)
    {
      try
      {
        reportError("rendered: " + codeId);

        Logger.info(String.format("in: %sx%s %s", width, height, view));

        // Stored before the null check; doLoad's already-loaded shortcut and getExpressView both
        // read this field.
        expressView = view;

        if (expressView == null)
        {
          throw new AppException("bad view");
        }

        Logger.info("load success");

        finishLoad(true);
      }
      catch (Throwable e)
      {
        Logger.error(e);

        finishLoad(false);
      }
    }

    @Override
    public void onError(int code, String msg)
    {
      try
      {
        Logger.error(String.format("load error: %s %s", code, msg));

        reportError(String.format("load error: %s %s", code, msg));

        finishLoad(false);
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }

    // Hands the result to the pending callback once, on the UI thread.
    private void finishLoad(boolean isSuccess)
    {
      try
      {
        // The callback receives the view only on success; on failure it gets null, which BannerAd
        // and NativeAd treat as a load error.
        final View view = isSuccess ? expressView : null;

        if (!isSuccess)
        {
          clearSelf();
        }

        // Clearing the field before posting turns a repeated finishLoad for the same request into
        // a no-op.
        final ShowCallback cb = getPendingCallback();
        setPendingCallback(null);

        if (cb != null)
        {
          AppContext.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                cb.onShow(PangleAd.this, view);
              }
              catch (Throwable e)
              {
              }
            }
          });
        }
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }

    @Override
    public void onDownloadActive(long total, long current, String path, String name)
    {
    }

    @Override
    public void onDownloadPaused(long total, long current, String path, String name)
    {
    }

    @Override
    public void onInstalled(String path, String name)
    {
      installed = true;
    }

    private void doLoad()
    {
      try
      {
        Logger.info("in: " + codeId);

        // A loader that has already rendered reports success again without a new SDK request; this
        // is how a repeated load reuses its view.
        if ((expressAd != null) && (expressView != null))
        {
          Logger.info("already loaded");

          finishLoad(true);

          return;
        }

        Context appContext = AppContext.getContext();

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(appContext);

        // Asks for one ad at width by height; both are 0 if the setters were never called.
        AdSlot slot = new AdSlot.Builder().setCodeId(codeId).setSupportDeepLink(true).
          setExpressViewAcceptedSize(width, height).setAdCount(1).build();

        // Both ad types pass this loader as listener, so the SDK answers through
        // onNativeExpressAdLoad or onError.
        switch (adType)
        {
          case NATIVE:
            adNative.loadNativeExpressAd(slot, this);
            break;
          case BANNER:
            adNative.loadBannerExpressAd(slot, this);
            break;
          default:
            {
              throw new AppException("unknown type: " + adType);
            }
        }

        Logger.info("invoked");
      }
      catch (Throwable e)
      {
        // Any exception while building or sending the request, including a null or unlisted
        // adType, ends the attempt as a failure.
        Logger.info(e);

        finishLoad(false);
      }
    }

    @Override
    public void onDownloadFailed(long total, long current, String path, String name)
    {
    }

    @Override
    public void onDownloadFinished(long total, String path, String name)
    {
      try
      {
        Logger.info(String.format("in(%s): %s %s %s", downloaded, total, path, name));

        if (!StringUtil.isNotEmpty(path))
        {
          Logger.info("bad path");

          return;
        }

        // Ignores repeat finish events, so this route opens the file at most once; onAdClicked can
        // still open it again.
        if (downloaded) return;

        downloaded = true;

        apkFile = new File(path);

        openDownloadedFile();
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }

    @Override
    public void onIdle()
    {
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list)
    {
      try
      {
        reportStatus("loaded: " + codeId);

        Logger.info("in: " + ((list != null) ? list.size() : "null"));

        if ((list == null) || list.isEmpty())
        {
          throw new AppException("bad list: " + list);
        }

        // Only the first ad is used, matching setAdCount(1). Loading is not finished here: render
        // then reports through onRenderSuccess or onRenderFail.
        TTNativeExpressAd ad = list.get(0);
        if (ad == null)
        {
          throw new AppException("bad ad");
        }

        expressAd = ad;

        expressAd.setExpressInteractionListener(this);

        expressAd.setDownloadListener(this);

        Logger.info("rendering...");

        expressAd.render();
      }
      catch (Throwable e)
      {
        Logger.info(e);

        finishLoad(false);
      }
    }

    /**
     * Reads the view of the loader PangleAd holds now, not this loader's own view, so the result
     * is null once the loader field is cleared.
     */
    private View getExpressView()
    {
      try
      {
        PangleLoader current = getLoader();

        return current == null ? null : current.expressView;
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }

      return null;
    }

    // Opens the downloaded file only after a click, and not if disliked or already installed.
    private void openDownloadedFile()
    {
      try
      {
        // Null until onDownloadFinished records a path, so a click before the download ends does
        // nothing here.
        if (apkFile == null) return;

        if (!clicked)
        {
          Logger.info("NOT clicked yet");

          return;
        }

        if (disliked)
        {
          Logger.info("already disliked");

          return;
        }

        if (installed)
        {
          Logger.info("already installed");

          return;
        }

        Logger.info("open " + apkFile);

        AppContext.openFile(apkFile);
      }
      catch (Throwable e)
      {
        Logger.error(e);
      }
    }
  }

  private PangleLoader getLoader()
  {
    return loader;
  }

  private void reportError(String msg)
  {
  }

  private void reportStatus(String msg)
  {
  }

  private void setLoader(PangleLoader loader)
  {
    this.loader = loader;
  }

  private ShowCallback getPendingCallback()
  {
    return pendingCallback;
  }

  private void setPendingCallback(ShowCallback cb)
  {
    pendingCallback = cb;
  }
}
