package lga.lib.base.listener

import android.view.GestureDetector

/**
 * Every gesture callback a no-op, to override as needed. Being also an OnDoubleTapListener, it lets
 * GestureDetector call onSingleTapConfirmed.
 */
open class FullGestureListener : GestureDetector.SimpleOnGestureListener()
