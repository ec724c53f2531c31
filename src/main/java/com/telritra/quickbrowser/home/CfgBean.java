/*
 * Plain holder for a configuration with top-level flags and two nested page sections. Each field
 * is public and paired with a getter and setter named after it. Switches such as ads_enable,
 * news_enable, books_enable and hot_enable are ints rather than booleans. In a fresh object every
 * int is 0, and each nested bean, string and list stays null until set.
 */
package com.telritra.quickbrowser.home;

import java.util.List;

public class CfgBean {

    public int ads_enable;
    public int default_page;
    public SearchPageBean search_page;
    public NovelPageBean novel_page;

    public int getAds_enable() {
        return ads_enable;
    }

    public void setAds_enable(int ads_enable) {
        this.ads_enable = ads_enable;
    }

    public int getDefault_page() {
        return default_page;
    }

    public void setDefault_page(int default_page) {
        this.default_page = default_page;
    }

    public SearchPageBean getSearch_page() {
        return search_page;
    }

    public void setSearch_page(SearchPageBean search_page) {
        this.search_page = search_page;
    }

    public NovelPageBean getNovel_page() {
        return novel_page;
    }

    public void setNovel_page(NovelPageBean novel_page) {
        this.novel_page = novel_page;
    }

    /**
     * Search page settings: the search value, a background image string, two int switches and a
     * bookmark list.
     */
    public static class SearchPageBean {

        public String search;
        public int news_enable;
        public String img_bg;
        public int books_enable;
        /**
         * The element type is left open as List<?>, so callers must cast the items to use them.
         */
        public List<?> bookmarks;

        public String getSearch() {
            return search;
        }

        public void setSearch(String search) {
            this.search = search;
        }

        public int getNews_enable() {
            return news_enable;
        }

        public void setNews_enable(int news_enable) {
            this.news_enable = news_enable;
        }

        public String getImg_bg() {
            return img_bg;
        }

        public void setImg_bg(String img_bg) {
            this.img_bg = img_bg;
        }

        public int getBooks_enable() {
            return books_enable;
        }

        public void setBooks_enable(int books_enable) {
            this.books_enable = books_enable;
        }

        public List<?> getBookmarks() {
            return bookmarks;
        }

        public void setBookmarks(List<?> bookmarks) {
            this.bookmarks = bookmarks;
        }
    }

    /**
     * Novel page settings, holding a single int switch.
     */
    public static class NovelPageBean {

        public int hot_enable;

        public int getHot_enable() {
            return hot_enable;
        }

        public void setHot_enable(int hot_enable) {
            this.hot_enable = hot_enable;
        }
    }
}
