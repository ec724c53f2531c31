/*
 * Initialises the ad SDK unless the current process is the download process, then initialises
 * TtsEngine. Any Throwable is logged and not rethrown, so a failed SDK init also skips the
 * TtsEngine step.
 */
package ads.pangle;

import android.content.Context;

import app.speech.tts.TtsEngine;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class PangleSdk
  extends AdSdk
{
  @Override
  public void init(Context ctx)
  {
    try
    {
      String msg = "init invoked";

      // The SDK must not be initialised in the download process.
      if (AppContext.isDownloadProcess(ctx))
      {
        msg = "download process, do NOT init sdk";
      }
      else
      {
        Logger.info("init sdk...");

        TTAdSdk.init(ctx,
          new TTAdConfig.Builder().appId("PANGLE_APP_ID").
            appName("快趣浏览器").
            titleBarTheme(1).
            allowShowNotify(true).
            supportMultiProcess(true).
            directDownloadNetworkType(4, 3)
          .build());
      }

      Logger.info(msg);

      // Reached in the download process too, because only the SDK init sits inside the branch
      // above.
      TtsEngine.getInstance().init(ctx);

      Logger.info("out");
    }
    catch (Throwable e)
    {
      Logger.error(e);
    }
  }
}
