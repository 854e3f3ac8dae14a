/*
 * A FrameLayout that takes every touch and passes it to a GestureDetector, which turns confirmed
 * single taps and long presses into calls on click and long-click listeners kept in its own fields
 * instead of View's click handling.
 */
package lga.lib.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import lga.lib.base.ext.unsafeLazy
import lga.lib.base.listener.FullGestureListener

class EventFrameLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {


    internal val gestureListener: FullGestureListener = object :
        FullGestureListener() {
        // Runs only after the double-tap timeout passes without a second tap, so the click arrives
        // a little after the finger lifts.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            println("xxxx 0 click")
            clickListener?.onClick(this@EventFrameLayout)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            println("xxxx 0 long click")
            longClickListener?.onLongClick(this@EventFrameLayout)
        }
    }

    /**
     * Created on the first touch event, when gestureListener, declared above, is already set.
     */
    private val gestureDetector: GestureDetector by unsafeLazy {
        GestureDetector(context, gestureListener)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        // Returning true even when the detector ignores the event keeps this view receiving the
        // rest of the gesture after ACTION_DOWN.
        return true
    }

    private var clickListener: View.OnClickListener? = null
    /**
     * The superclass setter is not called, so the listener is only stored here and invoked from
     * the gesture listener.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

    private var longClickListener: View.OnLongClickListener? = null
    override fun setOnLongClickListener(l: View.OnLongClickListener?) {
        longClickListener = l
    }
}
