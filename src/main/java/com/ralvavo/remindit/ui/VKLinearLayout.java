/*
 * Reports soft keyboard visibility by comparing the height offered in each measure pass with the
 * view's current height. A smaller proposed height means the window shrank, so onShow fires; a
 * larger one means it grew, so onHide fires.
 */
package com.ralvavo.remindit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout который напрямую сообщает о том что отображается
 * виртуальная клавиатура. Работает при условии что окно в
 * AndroidManifest.xml задано как
 * android:windowSoftInputMode="stateAlwaysVisible|adjustResize"
 */
public class VKLinearLayout extends LinearLayout
{
    public interface VirtualKeyboardHandler
    {
        public void onShow();

        public void onHide();
    }

    /**
     * Optional. When it is null the size changes are ignored.
     */
    private VirtualKeyboardHandler virtualKeyboardHandler;

    public VKLinearLayout(Context ctx)
    {
        super(ctx);
    }

    public VKLinearLayout(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    public void setVirtualKeyboardHandler(VirtualKeyboardHandler virtualKeyboardHandler)
    {
        this.virtualKeyboardHandler = virtualKeyboardHandler;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Before the first layout, getHeight is 0, so any positive proposed height takes the
        // onHide branch.
        int actualHeight = getHeight();
        // Fires on every measure pass where the heights differ, so a handler can be called
        // repeatedly for one keyboard change. Equal heights call nothing.
        if (actualHeight > proposedheight)
        {
            if (virtualKeyboardHandler != null)
                virtualKeyboardHandler.onShow();
        }
        else if (actualHeight < proposedheight)
        {
            if (virtualKeyboardHandler != null)
                virtualKeyboardHandler.onHide();
        }
        // Measurement always goes ahead normally, so layout is the same whether a handler is set
        // or not.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
