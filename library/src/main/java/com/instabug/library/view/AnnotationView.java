/*
 * Shows an image and keeps a list of stroke paths, each with the paint that was current when the
 * stroke began. A down touch starts a new stroke, later touches extend the last one, and onDraw
 * paints all strokes over the image in order. changeColor affects only strokes begun after it,
 * since each stroke keeps its own paint.
 */
package com.instabug.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.instabug.library.util.InstabugIdentifierResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the screenshot and draws the user's finger strokes over it, each in the brush colour it
 * was drawn with.
 */
public class AnnotationView extends ImageView {

    /**
     * strokes and paints are parallel lists: they are added to and cleared together, so index i of
     * one matches index i of the other, as onDraw needs.
     */
    private final List<Path> strokes = new ArrayList<Path>();
    private final List<Paint> paints = new ArrayList<Paint>();
    /**
     * The resolved colour value, not the resource id.
     */
    private int color;

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeColor(new InstabugIdentifierResolver(context).getIdentifier("ig_blue", "color"));
    }

    /**
     * @param colorResId a colour resource id; the next strokes are drawn in it
     */
    public void changeColor(int colorResId) {
        // The id is resolved to a colour value at once, so the next stroke's paint uses it.
        color = getResources().getColor(colorResId);
    }

    public void deleteAnnotations() {
        strokes.clear();
        paints.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The width is 6 dp in pixels, e.g. 12 px wide on a density-2 screen.
            paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
            Path path = new Path();
            path.moveTo(event.getX(), event.getY());
            strokes.add(path);
            paints.add(paint);
        } else if (!strokes.isEmpty()) {
            strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
        }
        invalidate();
        // Returning true claims the gesture, so the view also receives the moves and up after the
        // down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < strokes.size(); i++) {
            canvas.drawPath(strokes.get(i), paints.get(i));
        }
    }
}
