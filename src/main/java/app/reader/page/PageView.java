/*
 * Builds and drives one reader page. It inflates the page layout, tags the root view with itself
 * so fromView can get the PageView back, and shows the text of its Cursor. load asks the host's
 * BookSource to resolve the cursor, trims the text through the host's PageMeasurer, stores the
 * result and always refreshes the title and progress labels. An optional banner sits in the bottom
 * container and is shown again through reloadBanner when it closes. pageIndex is the position
 * PageCache uses to keep neighbours consecutive.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ads.core.ExpressAd;

import app.home.AppSettings;
import app.home.PageConfig;
import app.ui.core.home.model.BookSource;
import app.ui.core.home.model.Chapter;
import app.ui.core.home.model.Cursor;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.R;

import java.util.Locale;

public class PageView
{
    /**
     * Everything the page needs from its owner comes through this interface: font size, context,
     * measurer, book source and banner placement.
     */
    public interface PageHost
    {
        int getFontSize();

        @NonNull
        Context getContext();

        @NonNull
        PageMeasurer getTextLayouter();

        @NonNull
        BookSource getBookStore();

        void releaseBanner();

        int getBannerHeight();

        int getBannerY();

        Cursor getPage();
    }

    private Cursor page;
    private TextView textView;
    private PageHost host;
    private View rootView;
    private TextView titleView;
    private TextView progressView;
    private FrameLayout bannerContainer;
    private int pageIndex;
    /**
     * Banner given at construction, or null for none; whether it is present is passed to the
     * measurer in load.
     */
    private ExpressAd banner;


    public PageView(@NonNull PageHost host, int index, @NonNull Cursor page, ExpressAd banner)
    {
        this.host = host;

        this.pageIndex = index;
        this.page = page;
        this.banner = banner;

        // All other methods use the views, so they must be created here before the object is
        // handed out.
        createViews();
    }

    public static PageView fromView(View view)
    {
        if (view == null)
            return null;

        try
        {
            Object tag = view.getTag();
            // Only roots made by createViews carry this tag, so any other view gives null.
            if (tag instanceof PageView)
                return (PageView) tag;

            return null;
        }
        catch (Throwable e)
        {
            Logger.error(e);
            return null;
        }
    }


    private BookSource getBookStore()
    {
        return host.getBookStore();
    }


    private Context getContext()
    {
        return host.getContext();
    }


    private boolean hasBanner()
    {
        return banner != null;
    }

    private void createViews()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        rootView = inflater.inflate(R.layout.book_content_page, null);
        rootView.setTag(this);

        textView = rootView.findViewById(R.id.page_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, host.getFontSize());

        progressView = rootView.findViewById(R.id.page_progress);
        titleView = rootView.findViewById(R.id.page_title);
        bannerContainer = rootView.findViewById(R.id.bottom_banner_container);

        ViewUtils.setBannerLayout(bannerContainer, -200, host.getBannerY());

        Logger.log("banner: " + banner);
        if (banner != null)
        {
            Logger.log("add banner!!");
            bannerContainer.addView(banner.getView());
            bannerContainer.setVisibility(View.VISIBLE);
            // This listener lets a close of this banner trigger reloadBanner.
            banner.setListener(new BannerListener());
        }

        rootView.findViewById(R.id.page_top_divider).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.page_bottom_divider).setVisibility(View.INVISIBLE);
    }


    private void reloadBanner()
    {
        try
        {
            // The host releases its banner and the container is emptied before show is called
            // again. The new listener's onLoaded then adds the view back.
            host.releaseBanner();
            bannerContainer.removeAllViews();

            banner.show(new BannerListener());
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }
    }


    private class BannerListener implements ExpressAd.ExpressAdListener
    {
        @Override
        public void onShown(ExpressAd ad)
        {
        }

        @Override
        public void onClicked(ExpressAd ad)
        {
        }

        @Override
        public void onLoaded(ExpressAd ad)
        {
            try
            {
                Logger.log("in");
                View expressView = ad.getView();
                if (expressView == null)
                {
                    Logger.error("bad view");
                    return;
                }

                Logger.log("loaded");
                // The banner view re-enters the container here after reloadBanner removed it.
                bannerContainer.addView(expressView);
            }
            catch (Throwable e)
            {
                Logger.error(e);
            }
        }

        @Override
        public void onClosed(ExpressAd ad)
        {
            reloadBanner();
        }

        @Override
        public void onError(ExpressAd ad)
        {
            Logger.error("in");
        }
    }

    private void refreshLabels()
    {
        updateTitle();
        updateProgress();
    }


    private void updateProgress()
    {
        String progress = "";

        try
        {
            float fraction = getBookStore().getProgress(page);
            if (fraction >= 0 && fraction <= 1)
            {
                // Only fractions within 0..1 are shown, so 0.4567 becomes "45.7%", and Locale.US
                // keeps the dot as the decimal separator. Any other value leaves the label empty.
                progress = String.format(Locale.US, "%.1f%%", fraction * 100);
            }
            progressView.setText(progress);
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }

        progressView.setText(progress);
    }

    private void updateTitle()
    {
        String title = "";
        try
        {
            int chapterIndex = page.getChapterIndex();
            Chapter chapter = getBookStore().getChapter(chapterIndex);
            if (chapter != null)
                title = StringUtil.normalize(chapter.getTitle());

        }
        catch (Throwable e)
        {
            Logger.error(e);
        }

        // A missing chapter or a failure sets the title to empty rather than leaving the old one.
        titleView.setText(title);
    }


    /**
     * 把 page 里存的文字显示出来
     */
    public void showText()
    {
        try
        {
            // With an invalid cursor, whatever text is already shown stays, such as the loading
            // message.
            if (page == null || !page.isValid())
                return;
            textView.setText(page.text);
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }
    }


    public void setFontSize(int fontSize)
    {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    public void applyConfig(PageConfig config)
    {
        try
        {
            Context ctx = getContext();
            if (config == null)
                config = AppSettings.getInstance().getPageConfig();

            rootView.setBackgroundColor(config.getBackgroundColor(ctx));

            //文字颜色和大小
            config.applyTextStyle(ctx, textView);

            config.applyViewStyle(ctx, titleView);
            config.applyViewStyle(ctx, progressView);
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }
    }


    public void highlight(Cursor found)
    {
        try
        {
            Logger.log("in: ");
            if (page == null || !page.isValid())
                return;

            // The returned pair is used as start and end offsets into page.text for the span. Null
            // means found does not overlap this page, and showText then clears any earlier
            // highlight.
            int[] pos = page.getHighlightRange(found);
            if (pos == null)
            {
                Logger.log("no intersection, bye");
                showText();
                return;
            }

            String text = page.text;

            Logger.log(String.format("highlight position: %s - %s / %s", pos[0], pos[1], text.length()));

            // The span is built from plain page.text each time, so only one highlight is shown at
            // once.
            SpannableString spannable = new SpannableString(text);
            int color = getContext().getResources().getColor(R.color.blue_200);

            spannable.setSpan(new BackgroundColorSpan(color), pos[0], pos[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }


    }


    /**
     * 显示 page 的文字; page 尚未就绪时显示 loading 提示.
     *
     * @param force 为 true 时即使已就绪也强制重新加载
     * @return true        成功, false 失败
     */
    public boolean load(boolean force)
    {
        try
        {
            // A valid page returns early unless force is set. With force, the cursor is
            // switched to the next direction and resolved again.
            if (page.isValid())
            {
                if (!force)
                {
                    Logger.log("already");
                    return true;
                }

                Logger.log("force reload, change direction to next");
                page.switchToNext();
            }

            Logger.log("in: " + page);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, host.getFontSize());

            page.delay = 1000L;

            // A null result means the content is not available yet, so the loading text is shown
            // centered, false is returned, and page keeps the unresolved cursor for a later call.
            Cursor newPage = getBookStore().resolve(page);
            if (newPage == null)
            {
                Logger.log("NOT ready");
                textView.setGravity(Gravity.CENTER);
                textView.setText(R.string.loading);
                return false;
            }

            String text = "";
            PageMeasurer textLayouter = host.getTextLayouter();

            // The direction of the resolved cursor picks which measurer call trims the text, and
            // both calls receive the banner flag.
            if (newPage.isForward())
                text = textLayouter.cutTail(newPage.text, hasBanner());
            else
                text = textLayouter.cutHead(newPage.text, hasBanner());

            // The cursor keeps the trimmed text, so showText and highlight later show exactly what
            // was measured.
            newPage.setText(text);
            page = newPage;

            // Restores the gravity that the loading message set to center.
            textView.setGravity(Gravity.TOP | Gravity.START);
            textView.setText(text);
            Logger.log(String.format("done(%s): %s", hasBanner(), text.length()));
            return true;
        }
        catch (Throwable e)
        {
            Logger.error(e);
            return false;
        }
        finally
        {
            // Runs in finally, so the labels update on success, on a not-ready result and after an
            // exception.
            refreshLabels();
        }
    }


    public void saveProgress()
    {

        // Only a resolved cursor is saved, so a page still loading never overwrites saved
        // progress.
        if (page.isValid())
        {
            Logger.log("saving progress: " + page);
            getBookStore().saveProgress(page);
        }
        else
        {
            Logger.log("NOT ready, bye");
        }
    }

    public View getView()
    {
        return rootView;
    }

    public Cursor getPage()
    {
        return page;
    }


    public int getChapterIndex()
    {
        return page.getChapterIndex();
    }

    public Cursor getNextPage()
    {
        return page.getNext(0);
    }

    public Cursor getPrevPage()
    {
        return page.getPrevious(0);
    }


    public int getNextIndex()
    {
        // Neighbour indexes match what PageCache.addPage accepts at the tail and head.
        return pageIndex + 1;
    }

    public int getPrevIndex()
    {
        return pageIndex - 1;
    }


    public float getProgress()
    {
        return getBookStore().getProgress(page);
    }


    public boolean isFirstPage()
    {
        // An invalid cursor counts as neither first nor last, so a page still loading never
        // reports a book boundary.
        if (!page.isValid())
            return false;

        return getBookStore().isFirst(page);
    }


    public boolean isLastPage()
    {
        if (!page.isValid())
            return false;

        return getBookStore().isLast(page);
    }


    public int getIndex()
    {
        return pageIndex;
    }

    public boolean isReady()
    {
        return page.isValid();
    }
}
