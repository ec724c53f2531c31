/*
 * Counts page steps through acquire and release, and once the count reaches a threshold drawn by
 * updateThreshold, takeAd hands out the oldest preloaded ad. loadAd asks ConfigManager for a new
 * ExpressAd, and its listener appends the ad to the pool only when loading succeeds. Each
 * successful take moves the threshold forward from the current count and starts another load, so
 * the pool gains one ad for each ad taken. Width and height stay 0 until setSize is called, and
 * loadAd passes them to every ad it creates.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import ads.core.ConfigManager;
import ads.core.ExpressAd;

import android.content.Context;

import app.ui.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out preloaded banner ads only after acquire() calls (pages turned forward) have pushed the
 * count past a randomized threshold. Ads join the pool asynchronously through onLoaded.
 */
public class BannerAdPool
{
    /**
     * Preloaded ads in load order: takeAd removes from the front and onLoaded appends to the back.
     */
    private List<ExpressAd> ads;
    private String adUnitId;
    private Context context;
    private int width;
    private int height;
    /**
     * Net count of acquire() minus release() calls, compared against threshold in isReady().
     */
    private int stepCount = 0;
    /**
     * Step count at which isReady turns true; it is redrawn by reset and after each ad is taken.
     */
    private int threshold = 0;


    public BannerAdPool(@NonNull Context ctx, @NonNull String adUnitId)
    {
        this.ads = new ArrayList<>();
        this.context = ctx;
        this.adUnitId = adUnitId;
        // reset zeroes the count and draws the first threshold, so a new pool waits for that many
        // acquire calls before takeAd returns anything.
        reset();
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }


    /**
     * Undoes one step of acquire().
     */
    public void release()
    {
        // The count is not clamped, so calling release right after reset takes it below 0, and
        // acquire must then make up the difference.
        stepCount--;
        Logger.log("out: " + stepCount);
    }

    /**
     * Counts one step toward the next ad.
     */
    public void acquire()
    {
        stepCount++;
        Logger.log("out: " + stepCount);
    }

    public void reset()
    {
        stepCount = 0;
        updateThreshold();
        Logger.log("out: " + threshold);
    }

    /**
     * Sets the target relative to the current count. With stepCount 7 and a random value of 4,
     * isReady() turns true once stepCount reaches 11.
     */
    private void updateThreshold()
    {
        int random = (int) ConfigManager.getInstance().getRandomDelay(adUnitId, 4, 4);
        threshold = stepCount + random;
        Logger.log(String.format("next: %s <- %s", threshold, random));
    }

    public ExpressAd takeAd()
    {
        try
        {
            // Before the threshold is reached, takeAd neither returns an ad nor starts a load.
            if (!isReady())
                return null;

            if (ads.isEmpty())
            {
                Logger.log("no ad");
                // The threshold is reached but the pool is empty, so a load starts and null is
                // returned. The threshold is left unchanged, so a later call can return the ad
                // once onLoaded adds it.
                loadAd();
                return null;
            }

            ExpressAd ad = ads.remove(0);
            // The next ad needs a fresh random number of steps counted from now, and the taken ad
            // is replaced by a new load.
            updateThreshold();
            loadAd();

            Logger.log("got");
            return ad;
        }
        catch (Throwable e)
        {
            Logger.error(e);
            return null;
        }
    }

    public boolean isReady()
    {
        Logger.log(String.format("%s <--> %s", threshold, stepCount));
        // Example: with threshold 11 and stepCount 10 this is false, and after one acquire (11 <=
        // 11) it is true.
        return (threshold <= stepCount);
    }


    public void loadAd()
    {
        try
        {
            Logger.log("in");
            // When ads are not allowed for this unit, nothing is created and the pool stays as it
            // is.
            if (!ConfigManager.getInstance().isAdAllowed(adUnitId))
            {
                Logger.log("not enabled, bye");
                return;
            }

            ExpressAd bannerAd = ConfigManager.getInstance().createExpressAd(adUnitId, context);
            if (bannerAd == null)
            {
                Logger.error("new banner ad failed");
                return;
            }

            bannerAd.setHeight(height);
            bannerAd.setWidth(width);
            bannerAd.load(new ExpressAd.ExpressAdListener()
            {
                @Override
                public void onShown(ExpressAd ad)
                {
                    Logger.log("in");
                }

                @Override
                public void onClicked(ExpressAd ad)
                {
                    Logger.log("in");
                }


                @Override
                public void onLoaded(ExpressAd ad)
                {
                    Logger.log("in: " + ad);
                    // Only loaded ads enter the pool; onError adds nothing and starts no retry.
                    ads.add(ad);
                }

                @Override
                public void onClosed(ExpressAd ad)
                {
                    Logger.log("in");
                }

                @Override
                public void onError(ExpressAd ad)
                {
                    Logger.log("in");
                }
            });
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }
    }


}
