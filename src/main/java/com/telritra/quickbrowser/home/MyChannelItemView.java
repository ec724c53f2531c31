/*
 * A channel tab item. Each constructor inflates the mychannel_item layout into this frame and
 * keeps its title button and pointer view. The title text is read and written through the
 * MenuButton label. setActive switches the button's active look and the pointer's visibility
 * together.
 */
package com.telritra.quickbrowser.home;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telritra.quickbrowser.MenuButton;
import com.telritra.quickbrowser.R;

public class MyChannelItemView extends FrameLayout {

    public MenuButton titleButton;
    public View pointerView;

    public MyChannelItemView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public MyChannelItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MyChannelItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MyChannelItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {

        // Inflating with a null root ignores the layout root's own layout params, so WRAP_CONTENT
        // params are supplied when adding it. The cast requires that root to be a LinearLayout.
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mychannel_item, null);
        FrameLayout.LayoutParams itemLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(itemView, itemLp);
        this.titleButton = itemView.findViewById(R.id.mychannel_title);
        this.pointerView = itemView.findViewById(R.id.mychannel_pointer);
    }

    public String getTitle() {
        return this.titleButton.getLabel();
    }

    public void setActive(boolean active) {
        this.titleButton.setActive(active);
        // INVISIBLE rather than GONE keeps the pointer's space, so the item keeps its size when
        // the state toggles.
        this.pointerView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTitle(String title) {
        this.titleButton.setLabel(title);
    }
}
