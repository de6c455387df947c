// Part of the replacement for the KenBurnsView library: a pan and zoom from one crop to another.
package com.flaviofaria.kenburnsview;

import android.graphics.RectF;

public class Transition {

    private final RectF mSrcRect;
    private final RectF mDstRect;
    private final long mDuration;

    public Transition(RectF srcRect, RectF dstRect, long duration) {
        mSrcRect = srcRect;
        mDstRect = dstRect;
        mDuration = duration;
    }

    public RectF getDestinyRect() {
        return mDstRect;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * This moves linearly by a fraction, unlike the library, which eases through an interpolator.
     */
    public RectF getInterpolatedRect(float done) {
        return new RectF(mSrcRect.left + done * (mDstRect.left - mSrcRect.left),
                mSrcRect.top + done * (mDstRect.top - mSrcRect.top),
                mSrcRect.right + done * (mDstRect.right - mSrcRect.right),
                mSrcRect.bottom + done * (mDstRect.bottom - mSrcRect.bottom));
    }
}
