/*
 * Checks that EventFrameLayout turns raw touches into click and long-click through gesture
 * detection. A tap clicks only after the double-tap timeout passes without a second tap, and a
 * held press long-clicks without also clicking. Events go straight to onTouchEvent, and the main
 * looper is advanced in virtual time so the timed callbacks fire.
 */
package lga.lib.common.view

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventFrameLayoutTest {

    private val layout = EventFrameLayout(RuntimeEnvironment.getApplication())
    private var clicks = 0
    private var longClicks = 0

    init {
        layout.setOnClickListener { clicks++ }
        layout.setOnLongClickListener { longClicks++; true }
    }

    /**
     * DOWN and UP share downTime so they form one gesture, at a fixed point (10, 10).
     */
    private fun touch(action: Int, downTime: Long) =
        layout.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    /**
     * The extra 10 ms makes the timeout's message strictly due when the looper idles.
     */
    private fun wait(millis: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 10L))

    @Test
    fun tapClicksOnceAfterTheDoubleTapTimeout() {
        val down = SystemClock.uptimeMillis()
        assertTrue(touch(MotionEvent.ACTION_DOWN, down))
        assertTrue(touch(MotionEvent.ACTION_UP, down))
        // No click yet at UP, because a second tap could still turn this into a double tap.
        assertEquals(0, clicks)
        wait(ViewConfiguration.getDoubleTapTimeout())
        assertEquals(1, clicks)
        assertEquals(0, longClicks)
    }

    @Test
    fun heldPressLongClicks() {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, down)
        // Holding past the long-press timeout before UP triggers the long click; the later wait
        // confirms that no click follows.
        wait(ViewConfiguration.getLongPressTimeout())
        touch(MotionEvent.ACTION_UP, down)
        wait(ViewConfiguration.getDoubleTapTimeout())
        assertEquals(1, longClicks)
        assertEquals(0, clicks)
    }
}
