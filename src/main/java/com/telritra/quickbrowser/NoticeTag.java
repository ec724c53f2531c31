package com.telritra.quickbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The badge on a bottom menu item. It carries the notice path of its item (such as
 * "/more/download"); it stays hidden while no notice is posted for that path.
 */
public class NoticeTag extends View {

    private String noticePath;

    public NoticeTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setNoticePath(String path) {
        noticePath = path;
    }
}
