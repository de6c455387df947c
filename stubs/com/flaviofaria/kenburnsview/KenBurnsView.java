// Our own small replacement for the KenBurnsView library: pans and zooms between random crops.
package com.flaviofaria.kenburnsview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

public class KenBurnsView extends ImageView {

    public interface TransitionListener {
        void onTransitionStart(Transition transition);

        void onTransitionEnd(Transition transition);
    }

    private static final long DURATION = 10000;

    private final Random mRandom = new Random();
    private final Matrix mMatrix = new Matrix();
    private TransitionListener mListener;
    private Transition mTransition;
    private long mStartTime;
    private boolean mPaused;
    private final Runnable mFrame = this::nextFrame;

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionListener(TransitionListener listener) {
        mListener = listener;
    }

    /** A new picture starts the movement afresh. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setScaleType(ScaleType.MATRIX);
        mTransition = null;
        mPaused = false;
        removeCallbacks(mFrame);
        postOnAnimation(mFrame);
    }

    /** The crops take the view's shape, so a new size starts the movement afresh. */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        mTransition = null;
    }

    /** Stops the movement where it is. */
    public void pause() {
        // Here pausing also stops frames from being posted, and no method resumes them, so only a
        // new drawable restarts the movement. The library's KenBurnsView has resume(), which goes
        // on from the paused point.
        mPaused = true;
    }

    /** Stops the movement and shows the whole picture. */
    public void everything() {
        mPaused = true;
        setScaleType(ScaleType.FIT_CENTER);
    }

    private void nextFrame() {
        Drawable drawable = getDrawable();
        if (mPaused || drawable == null || !isShown()) {
            return;
        }
        if (getWidth() > 0 && getHeight() > 0) {
            long now = SystemClock.uptimeMillis();
            if (mTransition == null) {
                startTransition(randomCrop(drawable), now);
            }
            float done = Math.min(1f, (now - mStartTime) / (float) mTransition.getDuration());
            mMatrix.setRectToRect(mTransition.getInterpolatedRect(done),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
            setImageMatrix(mMatrix);
            if (done == 1f) {
                Transition ended = mTransition;
                if (mListener != null) {
                    mListener.onTransitionEnd(ended);
                }
                if (mTransition != ended) {
                    // a new picture has started afresh
                    return;
                }
                startTransition(ended.getDestinyRect(), now);
            }
        }
        postOnAnimation(mFrame);
    }

    private void startTransition(RectF from, long now) {
        mTransition = new Transition(from, randomCrop(getDrawable()), DURATION);
        mStartTime = now;
        if (mListener != null) {
            mListener.onTransitionStart(mTransition);
        }
    }

    /** A crop of the picture with the view's shape, from three quarters to all of its size. */
    private RectF randomCrop(Drawable drawable) {
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        float shape = getWidth() / (float) getHeight();
        float cropWidth = Math.min(width, height * shape) * (0.75f + 0.25f * mRandom.nextFloat());
        float cropHeight = cropWidth / shape;
        float left = mRandom.nextFloat() * (width - cropWidth);
        float top = mRandom.nextFloat() * (height - cropHeight);
        return new RectF(left, top, left + cropWidth, top + cropHeight);
    }
}
