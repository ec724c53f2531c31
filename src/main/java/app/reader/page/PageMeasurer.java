/*
 * Inflates a page layout off-screen, sizes it to the full screen by hand, and uses its text view
 * to find how much of a chapter fits on one page. Each cut method sets the banner's visibility,
 * re-runs the measure and layout so the text view's height reflects it, then binary-searches a cut
 * point by setting text and reading the line count. The probe text and banner visibility stay on
 * the shared views after each call.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;
import app.ui.core.util.ViewUtils;

import com.telritra.quickbrowser.R;

/**
 * 负责页面计算和布局
 */

public class PageMeasurer {
    public Context context;
    public TextView pageText;
    public FrameLayout bannerContainer;
    public View pageView;

    public PageMeasurer(@NonNull Context context) {
        this.context = context;
        initViews();
    }


    // 可完整显示的行数，少算一行
    private int computeMaxLines() {
        // Integer division floors the count, and one more line is dropped as a margin. For
        // example, a height of 1000 and a line height of 48 give 20, then 19.
        return pageText.getHeight() / getLineHeight() - 1;
    }

    private boolean isLetterAt(String text, int position) {
        if (!StringUtil.isNotEmpty(text)) {
            return false;
        }
        if (position < 0 || position >= text.length()) {
            return false;
        }
        char c = text.charAt(position);
        return (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z');
    }

    private int getLineHeight() {
        Paint.FontMetrics fm = pageText.getPaint().getFontMetrics();
        // Rounding up makes the computed line count err toward fewer lines.
        return (int) Math.ceil((double) (fm.bottom - fm.top) + pageText.getLineSpacingExtra());
    }

    private void initViews() {
        // There is no parent, so the view is never shown, and its sizes stay zero until
        // measureLayout runs.
        pageView = LayoutInflater.from(context).inflate(R.layout.book_content_page, null);
        pageText = pageView.findViewById(R.id.page_text);
        bannerContainer = pageView.findViewById(R.id.bottom_banner_container);
        bannerContainer.setVisibility(View.GONE);
        measureLayout();
        Logger.debug(String.format("text size: %sx%s -- %s", pageText.getWidth(), pageText.getHeight(), getLineHeight()));
    }

    // 按屏幕尺寸手工测量并布局页面
    private void measureLayout() {
        try {
            // EXACTLY forces the page to the full screen size, whatever the layout's own
            // parameters say.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewUtils.getScreenWidth(context), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewUtils.getScreenHeight(context), View.MeasureSpec.EXACTLY);
            pageView.measure(widthSpec, heightSpec);
            // The layout call is what makes getHeight return real values, which computeMaxLines
            // depends on.
            pageView.layout(0, 0, pageView.getMeasuredWidth(), pageView.getMeasuredHeight());
            Logger.debug(String.format("line space: %s, height: %s, lines: %s",
                    pageText.getLineSpacingExtra(),
                    getLineHeight(),
                    computeMaxLines()));
        } catch (Throwable e) {
            Logger.error(e);
        }

    }

    // 截掉尾部，使剩余文字放得下一页
    public String cutTail(String chapterContent, boolean hasBanner) {
        // Null and very short chapters are returned as they are, without any measuring.
        if (chapterContent == null || chapterContent.length() <= 10) {
            return chapterContent;
        }

        bannerContainer.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
        measureLayout();
        int maxLines = computeMaxLines();
        int len = chapterContent.length();
        int end = 0;
        Logger.debug("max lines: " + maxLines);
        while (end < len) {
            // binary search for the longest prefix that fits in maxLines
            int probe = (end + len + 1) / 2;
            pageText.setText(chapterContent.substring(0, probe));
            if (pageText.getLineCount() <= maxLines) {
                end = probe;
            } else {
                len = probe - 1;
            }
        }
        // don't cut in the middle of a word: back off to the word's start
        if (end < chapterContent.length() && isLetterAt(chapterContent, end)) {
            // Only ASCII letters count as word characters, so text in other scripts may be cut at
            // any position.
            for (; end > 0 && isLetterAt(chapterContent, end - 1); end--) {
            }
        }
        if (end <= 0) {
            Logger.error("cut tail failed");
            // After the search, len equals the found length, so this keeps the search result even
            // if it splits a word.
            end = len;
        }

        return chapterContent.substring(0, end);
    }

    public void setBannerOffset(int y) {
        ViewUtils.setPosition(bannerContainer, -200, y);
    }

    // 截掉开头，使剩余文字放得下一页
    public String cutHead(String chapterContent, boolean hasBanner) {
        if (chapterContent == null || chapterContent.length() <= 10) {
            return chapterContent;
        }

        bannerContainer.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
        measureLayout();
        int maxLines = computeMaxLines();
        int start = 0;
        int end = chapterContent.length() - 1;
        int length = chapterContent.length();
        while (start < end) {
            // This finds the smallest start whose suffix fits. Rounding down keeps probe below
            // end, so the loop ends.
            int probe = (end + start) / 2;
            pageText.setText(chapterContent.substring(probe, length));
            if (pageText.getLineCount() > maxLines) {
                start = probe + 1;
            } else {
                end = probe;
            }
        }

        // 从完整单词开始
        if (start > 0 && isLetterAt(chapterContent, start - 1)) {
            // Skips forward past the partial word, so the page begins at a non-letter.
            for (; start < length && isLetterAt(chapterContent, start); start++) {
            }
        }
        if (start >= length) {
            Logger.error("cut head failed");
            // end still holds the search result, so that position is used instead.
            start = end;
        }

        return chapterContent.substring(start, length);
    }

    public void setTextSize(int value) {
        Logger.debug("in: " + value);
        // Sizes are in sp, so they follow the system font scale. The re-measure refreshes the line
        // height for later cuts.
        pageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
        measureLayout();
    }
}
