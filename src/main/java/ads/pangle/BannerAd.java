/*
 * Adapts a banner-type PangleAd to the ExpressAd contract. loadAd requests an ad and may reuse a
 * view that is already loaded, while showAd always makes a fresh request through reload. Either
 * way the result arrives in handleLoad through notifyViewReady. handleLoad reports an error for a
 * null view, or else attaches close and click listeners to the loaded ad and reports it loaded.
 */
package ads.pangle;

import android.content.Context;
import android.view.View;

import ads.core.ExpressAd;
import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;

public class BannerAd
  extends ExpressAd
{
  public PangleAd pangleAd;

  public BannerAd(Context context, String codeId)
  {
    super(context);

    pangleAd = new PangleAd(PangleAd.AdType.BANNER, codeId);
  }

  @Override
  public void loadAd()
  {
    pangleAd.load(new PangleAd.ShowCallback()
    {
      @Override
      public void onShow(PangleAd ad, View view)
      {
        notifyViewReady(BannerAd.this, view);
      }
    });
  }

  @Override
  public void setWidth(int width)
  {
    // Sizes arrive in pixels and are stored in dp, the unit the load request sends as the accepted
    // view size.
    pangleAd.setWidth(ViewUtils.pxToDp(width));
  }

  @Override
  public void setHeight(int height)
  {
    pangleAd.setHeight(ViewUtils.pxToDp(height));
  }

  @Override
  public void showAd()
  {
    pangleAd.reload(new PangleAd.ShowCallback()
    {
      @Override
      public void onShow(PangleAd ad, View view)
      {
        notifyViewReady(BannerAd.this, view);
      }
    });
  }

  @Override
  public View getView()
  {
    return pangleAd.getView();
  }

  public static void notifyViewReady(BannerAd ad, View view)
  {
    ad.handleLoad(view);
  }

  private void handleLoad(View view)
  {
    try
    {
      if (view == null)
      {
        Logger.error("load failed");

        notifyError();

        return;
      }

      Logger.info("success");

      // Runs after every successful load, so the listeners bind to the loader that has just
      // produced this view.
      pangleAd.show(getContext(), new OnAdCloseListener()
      {
        @Override
        public void onClose()
        {
          notifyClosed(BannerAd.this);
        }
      });

      pangleAd.setClickListener(new OnAdClickListener()
      {
        @Override
        public void onAdClicked()
        {
          notifyClicked(BannerAd.this);
        }
      });

      this.notifyLoaded();
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }
  }

  public static void notifyClicked(BannerAd ad)
  {
    ad.notifyClicked();
  }

  public static void notifyClosed(BannerAd ad)
  {
    ad.notifyClosed();
  }
}
