/*
 * A frame that shows and hides itself by vertical translation: 0 is fully shown, and its own
 * height puts it fully below its bounds. opened flips as soon as an open or close is asked for,
 * before the slide, so isOpened reflects the request rather than the animation. The listener hears
 * onOpen or onClose at the start and onOpened or onClosed when the slide ends. The layer is
 * INVISIBLE while closed and becomes VISIBLE before an open slide starts.
 */
package com.instabug.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layer that slides up into sight when opened and down out of sight when closed.
 */
public class SlidingLayer extends FrameLayout {

    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    /**
     * Slide length in milliseconds.
     */
    private static final int DURATION = 200;

    private OnInteractListener listener;
    private boolean opened;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden; onSizeChanged moves it below its bounds once its height is known.
        setVisibility(INVISIBLE);
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void toggle(boolean smooth) {
        if (opened) {
            closeLayer(smooth);
        } else {
            openLayer(smooth);
        }
    }

    public void openLayer(boolean smooth) {
        opened = true;
        if (listener != null) {
            listener.onOpen();
        }
        // Made visible before sliding, so the layer is seen as it moves in.
        setVisibility(VISIBLE);
        slide(smooth, 0, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    public void closeLayer(boolean smooth) {
        opened = false;
        if (listener != null) {
            listener.onClose();
        }
        // Slides down by its own height; it turns invisible only in the end action, after the
        // slide.
        slide(smooth, getHeight(), new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // While closed, a new height moves the layer down by that height, so it stays fully
        // hidden; an open layer keeps its translation.
        if (!opened) {
            setTranslationY(h);
        }
    }

    private void slide(boolean smooth, float toY, Runnable end) {
        // Cancelling skips the end action of any running slide, so a close that interrupts an open
        // is not followed by onOpened.
        animate().cancel();
        if (smooth) {
            animate().translationY(toY).setDuration(DURATION).withEndAction(end);
        } else {
            setTranslationY(toY);
            // Without animation the end action runs at once, on the calling thread.
            end.run();
        }
    }
}
