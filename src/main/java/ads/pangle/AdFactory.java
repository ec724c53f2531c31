/*
 * Maps a slot name to a channel code through getChannel from the ConfigProvider base and builds
 * the matching controller from this package: BannerAd for express slots, NativeAd for native slots
 * and SplashAd for reward slots. Each create method logs and returns null when the slot has no
 * non-empty code, so callers must handle a null ad.
 */
package ads.pangle;

import androidx.annotation.NonNull;

import android.content.Context;

import ads.core.AdController;
import ads.core.ConfigProvider;
import ads.core.ExpressAd;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

public class AdFactory
  extends ConfigProvider
{
  public AdFactory(@NonNull ConfigReader reader)
  {
    super(reader);
  }

  @Override
  @NonNull
  public String getName()
  {
    return PROVIDER_ID;
  }

  @Override
  public ExpressAd createExpressAd(Context context, String slot)
  {
    String code = getChannel(slot);
    if (!StringUtil.isNotEmpty(code))
    {
      Logger.error("no code: " + slot);

      return null;
    }

    return new BannerAd(context, code);
  }

  @Override
  public ads.core.NativeAd createNativeAd(Context context, String slot)
  {
    String code = getChannel(slot);
    if (!StringUtil.isNotEmpty(code))
    {
      Logger.error("no code: " + slot);

      return null;
    }

    return new ads.pangle.NativeAd(context, code);
  }

  @Override
  public AdController createRewardAd(Context context, String slot)
  {
    String code = getChannel(slot);
    if (!StringUtil.isNotEmpty(code))
    {
      Logger.error("no code: " + slot);

      return null;
    }

    return new SplashAd(context, code);
  }
}
