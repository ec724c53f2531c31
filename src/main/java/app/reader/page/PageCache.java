/*
 * Keeps a run of PageView objects whose indexes are consecutive and ascending, bounded by a
 * capacity that falls back to 100 when 0 or less is given. addPage grows the run by one page at
 * either end and trims the opposite end when it exceeds capacity. When a new page leaves a gap,
 * addPage replaces the whole run with that page. Pages that are not ready are never stored, and
 * both lookups scan the list linearly.
 */
package app.reader.page;

import app.ui.core.home.model.Cursor;
import app.ui.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PageCache
{
    private int capacity;
    /**
     * Invariant: indexes rise by exactly 1 from head to tail, because addPage inserts only first-1
     * at the head or last+1 at the tail, and otherwise restarts the list.
     */
    private List<PageView> pages;

    public PageCache(int capacity)
    {
        this.pages = new ArrayList<>();
        this.capacity = capacity;

        if (this.capacity <= 0)
        {
            this.capacity = 100;
        }
    }


    public void clear()
    {
        pages.clear();
    }


    /**
     * Returns the first cached page whose cursor is in the chapter, is valid and has delay 0, or
     * null if there is none.
     */
    public PageView findPageOfChapter(int chapterIndex)
    {
        for (PageView pv : pages)
        {
            Cursor page = pv.getPage();
            if (page != null
                    && page.chapterIndex == chapterIndex
                    && page.isValid()
                    && page.getDelay() == 0)
            {
                Logger.log("hit: " + pv.getIndex());
                return pv;
            }
        }

        return null;
    }


    public PageView findPage(int pageIndex)
    {
        for (PageView pv : pages)
        {
            if (pv.getIndex() == pageIndex)
            {
                Logger.log("hit: " + pageIndex);
                return pv;
            }
        }
        return null;
    }


    public void addPage(PageView page)
    {

        try
        {
            if (page == null)
            {
                Logger.error("bad page");
                return;
            }

            // A page whose cursor has not resolved is not cached at all.
            if (!page.isReady())
            {
                Logger.log("NOT ready");
                return;
            }

            if (pages.isEmpty())
            {
                Logger.log("empty cache, just add it");
                pages.add(page);
                return;
            }

            int index = page.getIndex();
            // Marks where the page went: 0 for the head, the old size for the tail, and -1 for
            // neither. -1 happens when the index already lies inside the run, as with a duplicate,
            // and then the cache is left unchanged.
            int mode = -1;

            PageView first = pages.get(0);
            if (index < first.getIndex())
            {
                // Example: with 5..9 cached, adding 4 inserts it at the head, while adding 2 would
                // leave a gap, so the cache restarts as just [2].
                if (index == first.getIndex() - 1)
                {
                    pages.add(0, page);
                    Logger.log("insert to head: " + pages.size());
                    mode = 0;
                }
                else
                {
                    Logger.log(String.format("clean old: too small: %s - %s", index, first.getIndex()));
                    pages.clear();
                    pages.add(page);
                    return;
                }
            }


            // After a head insert, last is unchanged and the new index is below it, so this branch
            // is skipped.
            PageView last = pages.get(pages.size() - 1);
            if (index > last.getIndex())
            {
                if (index == last.getIndex() + 1)
                {
                    mode = pages.size();
                    pages.add(page);
                    Logger.log("append to tail: " + pages.size());
                }
                else
                {
                    //直接清除以前的
                    Logger.log(String.format("clean old: too large: %s - %s", index, first.getIndex()));
                    pages.clear();
                    pages.add(page);
                    return;
                }
            }


            // The end opposite the new page is trimmed so the new page stays. Example: with
            // capacity 3 and 5,6,7 cached, appending 8 gives 5..8 and then removes 5.
            if (mode >= 0 && pages.size() > capacity)
            {
                if (mode == 0)
                {
                    pages.remove(pages.size() - 1);
                }
                else
                {
                    pages.remove(0);
                }
            }
        }
        catch (Throwable e)
        {
            Logger.error(e);
        }
    }
}
