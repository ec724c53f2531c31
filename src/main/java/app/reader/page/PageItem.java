package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.View;

import app.home.AppSettings;
import app.home.PageConfig;
import app.ui.core.home.model.Book;
import app.ui.core.home.model.BookSource;
import app.ui.core.home.model.Chapter;

/**
 * <p>页面条目的抽象基类</p>
 */
public abstract class PageItem {

    /** 页面对应的视图 */
    public View view;
    public Host host;

    /**
     * <p>构造方法</p>
     * <pre>
     *   PageItem pi = new PageItem(view, host);
     * </pre>
     */
    public PageItem(@NonNull View view, @NonNull Host host) {
        this.view = view;
        this.host = host;
    }

    /**
     * <p>获取数据源的条目数</p>
     * <pre>
     *   int i = getItemCount();
     * </pre>
     * @return 数据源的条目数，没有数据源时为0
     */
    public int getItemCount() {
        // With no data source the count is 0 rather than an exception.
        BookSource dataSource = getDataSource();
        return dataSource == null ? 0 : dataSource.size();
    }

    /**
     * <p>按照id查找组件</p>
     * <pre>
     *   T view = findView(id);
     * </pre>
     * @return 自定义View
     */
    public <T extends View> T findView(int id) {
        // The return type is inferred at the call site, so asking for the wrong view type fails
        // with a ClassCastException in the caller.
        return view.findViewById(id);
    }

    /**
     * <p>应用指定的配置</p>
     * <pre>
     *   applyConfig(config);
     * </pre>
     */
    public abstract void applyConfig(PageConfig config);

    /**
     * <p>获取指定的数据源</p>
     * <pre>
     *   BookSource source = getDataSource();
     * </pre>
     * @return 数据源
     */
    public BookSource getDataSource() {
        return host.getBookSource();
    }

    public Chapter getItemAt(int position) {
        BookSource source = getDataSource();
        // Returns null when there is no data source; otherwise the lookup is left to
        // BookSource.getChapter.
        return source == null ? null : source.getChapter(position);
    }

    /**
     * <p>获取当前条目的标签</p>
     * <pre>
     *   String string = getLabel();
     * </pre>
     * @return 获取当前条目的标签
     */
    public String getLabel() {
        // Requires a data source with a book. Unlike getItemCount, getMeta() does no null check.
        return getMeta().getTitle();
    }

    /**
     * <p>获取书籍信息</p>
     * <pre>
     *   Book book = getMeta();
     * </pre>
     * @return 书籍信息
     */
    public Book getMeta() {
        return getDataSource().getBook();
    }

    /**
     * <p>获取Host提供的上下文</p>
     * <pre>
     *   Context context = getContext();
     * </pre>
     * @return Host提供的上下文
     */
    public Context getContext() {
        return host.getContext();
    }

    /**
     * <p>获取Host提供的序号</p>
     * <pre>
     *   int i = getHostIndex();
     * </pre>
     * @return Host提供的序号
     */
    public int getHostIndex() {
        return host.getCurrentPageIndex();
    }

    /**
     * <p>获取设置页面的配置</p>
     * <pre>
     *   PageConfig pc = getConfig();
     * </pre>
     * @return 设置页面的配置
     */
    public PageConfig getConfig() {
        // Read from the global AppSettings instance, not from the host, so every page sees the
        // same configuration.
        return AppSettings.getInstance().getPageConfig();
    }

    public View getView() {
        return view;
    }

    public abstract void onAttach();

    public abstract void onBookStarted();

    /**
     * <p>页面所需数据的提供者</p>
     */
    public interface Host {

        /**
         * <p>获取上下文</p>
         * <pre>
         *   Context context = getContext();
         * </pre>
         * @return 上下文
         */
        @NonNull
        Context getContext();

        /**
         * <p>获取当前展示的数据源</p>
         * <pre>
         *   BookSource source = getBookSource();
         * </pre>
         * @return 当前展示的数据源
         */
        @NonNull
        BookSource getBookSource();

        /**
         * <p>获取序号</p>
         * <pre>
         *   int i = getCurrentPageIndex();
         * </pre>
         * @return 序号
         */
        int getCurrentPageIndex();
    }
}
