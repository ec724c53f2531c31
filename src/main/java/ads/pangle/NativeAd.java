/*
 * Adapts a native-type PangleAd to the ads.core.NativeAd contract, following BannerAd's pattern
 * for loading and sizing. handleLoad receives the result of PangleAd.load and reports an error
 * when the view is null. Otherwise it attaches a close listener to the current loader before
 * reporting the ad loaded.
 */
package ads.pangle;

import android.content.Context;
import android.view.View;

import app.ui.core.util.Logger;
import app.ui.core.util.ViewUtils;

public class NativeAd
  extends ads.core.NativeAd
{
  public PangleAd pangleAd;

  public NativeAd(Context context, String codeId)
  {
    super(context);

    pangleAd = new PangleAd(PangleAd.AdType.NATIVE, codeId);
  }

  @Override
  public void loadAd()
  {
    pangleAd.load(new PangleAd.ShowCallback()
    {
      @Override
      public void onShow(PangleAd ad, View view)
      {
        notifyViewReady(NativeAd.this, view);
      }
    });
  }

  @Override
  public void setWidth(int width)
  {
    // Converts pixels to dp before storing, because PangleAd sends dp to the SDK as the accepted
    // view size.
    pangleAd.setWidth(ViewUtils.pxToDp(width));
  }

  @Override
  public View getView()
  {
    return pangleAd.getView();
  }

  public static void notifyViewReady(NativeAd ad, View view)
  {
    ad.handleLoad(view);
  }

  private void handleLoad(View view)
  {
    try
    {
      Logger.info("in: " + (view != null));

      if (view == null)
      {
        Logger.error("failed");

        notifyError();

        return;
      }

      Logger.info("success");

      pangleAd.show(getContext(), new OnAdCloseListener()
      {
        @Override
        public void onClose()
        {
          notifyClosed(NativeAd.this);
        }
      });

      notifyLoaded();
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }
  }

  @Override
  public void setHeight(int height)
  {
    pangleAd.setHeight(ViewUtils.pxToDp(height));
  }

  public static void notifyClosed(NativeAd ad)
  {
    ad.notifyClosed();
  }
}
