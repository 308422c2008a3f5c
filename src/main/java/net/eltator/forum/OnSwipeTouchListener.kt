/*
 * Turns horizontal flings on a view into calls to onSwipeRight or onSwipeLeft, which subclasses
 * override. The GestureDetector is built on the first touch, since it needs the view's context,
 * and every later touch event is passed to it.
 */
package net.eltator.forum

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

open class OnSwipeTouchListener : View.OnTouchListener {
    private var detector: GestureDetector? = null

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (detector == null) {
            detector = GestureDetector(v.context, object : GestureDetector.SimpleOnGestureListener() {
                // Must claim the down event, or no fling follows
                override fun onDown(e: MotionEvent): Boolean = true

                override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    // With no start event there is no distance to measure, so no swipe is
                    // reported.
                    if (e1 == null) return false
                    val dx = e2.x - e1.x
                    val dy = e2.y - e1.y
                    // A fling counts only when it is mostly horizontal, over 100 px and over 100
                    // px/s. For example, dx=150, dy=40, velocityX=300 is a swipe; dx=150, dy=200
                    // is not.
                    if (abs(dx) > abs(dy) && abs(dx) > 100 && abs(velocityX) > 100) {
                        if (dx > 0) onSwipeRight() else onSwipeLeft()
                        return true
                    }
                    return false
                }
            })
        }
        return detector!!.onTouchEvent(event)
    }

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}
}
