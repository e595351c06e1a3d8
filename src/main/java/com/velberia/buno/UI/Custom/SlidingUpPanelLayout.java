package com.velberia.buno.UI.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The note panel. The note list fragment keeps the list fields below up to date, and the panel's
 * touch handling reads them so that drags over the list go to the list.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public boolean isRecyclerViewAtTop;
    public boolean isHeightGreaterThanScreen;
    public int viewHeight;

    // sothree 3.2.1 has no edge tracking of its own to switch off (its drag helper is private and
    // never tracks edges), so edge drag is this flag: once set, a gesture that starts within a
    // 20dp band at the layout's top or bottom border of the open note never drags the panel, so
    // edge gestures over the open note stay with the note.
    private boolean mEdgeDragDisabled;
    private final float mEdgeSize;
    /**
     * Set on each ACTION_DOWN: the gesture is left to the children and does not drag the panel.
     */
    private boolean mLeaveToChildren;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mEdgeSize = 20 * context.getResources().getDisplayMetrics().density;
    }

    public void disableEdgeDrag() {
        mEdgeDragDisabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float y = ev.getY();
            // Over the list means below the collapsed panel, which sits at the top.
            boolean overList = getPanelState() == PanelState.COLLAPSED && y >= getPanelHeight();
            boolean onEdge = mEdgeDragDisabled && getPanelState() == PanelState.EXPANDED
                    && (y < mEdgeSize || y >= getHeight() - mEdgeSize);
            mLeaveToChildren = (overList && !isRecyclerViewAtTop) || onEdge;
            // The down still goes to the panel so it records where the gesture started.
            boolean intercept = super.onInterceptTouchEvent(ev);
            return intercept && !mLeaveToChildren;
        }
        if (mLeaveToChildren) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A gesture left to the children does not drag the panel even when no child takes it.
        if (mLeaveToChildren) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
