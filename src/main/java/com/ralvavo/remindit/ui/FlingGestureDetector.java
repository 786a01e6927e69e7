/*
 * Decides whether a fling counts as a horizontal swipe in the enabled directions. onFling returns
 * true for a match and false otherwise. The thresholds are given in dp and converted to pixels
 * once, in the constructor.
 */
package com.ralvavo.remindit.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener
{

    private static final float SWIPE_MIN_DISTANCE_DP = 120;

    private static final float SWIPE_THRESHOLD_VELOCITY_DP = 120;

    private int swipeMinDistance;

    private int swipeThresholdVelocity;

    private boolean leftToRight;

    private boolean rightToLeft;

    /**
     * @param leftToRight
     *            Проверять события перехода слева направо
     * @param rightToLeft
     *            Проверять события перехода справа налево
     */
    public FlingGestureDetector(Context context, boolean leftToRight,
            boolean rightToLeft)
    {
        this.leftToRight = leftToRight;
        this.rightToLeft = rightToLeft;

        final float density = context.getResources().getDisplayMetrics().density;
        // Truncated to whole pixels; at density 2.0 both limits become 240, i.e. 240 px of travel
        // and 240 px/s of velocity.
        swipeMinDistance = (int) (SWIPE_MIN_DISTANCE_DP * density);
        swipeThresholdVelocity = (int) (SWIPE_THRESHOLD_VELOCITY_DP * density);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY)
    {
        boolean result = false;
        // Either event may be null, and then nothing matches.
        if (e1 != null && e2 != null)
        {
            // Only horizontal travel and velocityX are checked. Both comparisons are strict, so
            // travel exactly equal to the minimum does not count. Both directions may be enabled
            // at once.
            if (rightToLeft && e1.getX() - e2.getX() > swipeMinDistance
                    && Math.abs(velocityX) > swipeThresholdVelocity)
            {
                result = true;
            }

            if (leftToRight && e2.getX() - e1.getX() > swipeMinDistance
                    && Math.abs(velocityX) > swipeThresholdVelocity)
            {
                result = true;
            }
        }
        return result;
    }
}
