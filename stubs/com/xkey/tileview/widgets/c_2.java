/*
 * Stand-in for the tile-view library's zoom and pan layout, which is not served here. It holds its
 * child at the child's full size, pans on a one-finger drag and zooms on a two-finger pinch,
 * scaling the child about its origin, and tells each registered d_2 listener: pan begin, update
 * and end (e, b, c, with the scroll position), zoom begin, update and end (f, g, d, with the
 * scale), with a_2 naming the gesture.
 */
package com.xkey.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class c_2 extends ViewGroup {
    public interface d_2 {
        enum a_2 { DRAG, PINCH }

        void e(int x, int y, a_2 detail);

        void b(int x, int y, a_2 detail);

        void c(int x, int y, a_2 detail);

        void f(float scale, a_2 detail);

        void g(float scale, a_2 detail);

        void d(float scale, a_2 detail);
    }

    private final ArrayList<d_2> listeners = new ArrayList<>();
    private float scale = 1;
    private float startScale;
    private float startSpan;
    private boolean pinching;
    private float lastX;
    private float lastY;

    public c_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addListener(d_2 listener) {
        listeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                for (d_2 listener : listeners) listener.e(getScrollX(), getScrollY(), d_2.a_2.DRAG);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    startScale = scale;
                    startSpan = span(event);
                    for (d_2 listener : listeners) listener.f(scale, d_2.a_2.PINCH);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching) {
                    scale = startScale * span(event) / startSpan;
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        child.setPivotX(0);
                        child.setPivotY(0);
                        child.setScaleX(scale);
                        child.setScaleY(scale);
                    }
                    for (d_2 listener : listeners) listener.g(scale, d_2.a_2.PINCH);
                } else {
                    scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
                    lastX = event.getX();
                    lastY = event.getY();
                    for (d_2 listener : listeners) listener.b(getScrollX(), getScrollY(), d_2.a_2.DRAG);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pinching) {
                    pinching = false;
                    for (d_2 listener : listeners) listener.d(scale, d_2.a_2.PINCH);
                }
                // The drag goes on from the finger that stays.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (d_2 listener : listeners) listener.c(getScrollX(), getScrollY(), d_2.a_2.DRAG);
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
