// Stand-in for com.github.nukc.stateview.StateView, which no reachable registry serves: a layer laid
// over the content that shows a plain loading, empty or retry view made in code, or hides to show the
// content. Only what the fragments call. An app's build brings the real one.
package com.github.nukc.stateview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class StateView(context: Context) : FrameLayout(context) {

    interface OnRetryClickListener {
        fun onRetryClick()
    }

    private var onRetryClickListener: OnRetryClickListener? = null
    private val loadingView = label("Loading…")
    private val emptyView = label("Empty")
    private val retryView = label("Tap to retry").apply {
        setOnClickListener { onRetryClickListener?.onRetryClick() }
    }

    init {
        setBackgroundColor(Color.WHITE)
        visibility = GONE
    }

    private fun label(text: String) = TextView(context).also {
        it.text = text
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setOnRetryClickListener(listener: OnRetryClickListener) {
        onRetryClickListener = listener
    }

    fun showLoading() = show(loadingView)

    fun showEmpty() = show(emptyView)

    fun showRetry() = show(retryView)

    fun showContent() {
        visibility = GONE
    }

    private fun show(view: View) {
        for (i in 0 until childCount) getChildAt(i).visibility = if (getChildAt(i) == view) VISIBLE else GONE
        visibility = VISIBLE
        bringToFront()
    }

    companion object {
        @JvmStatic
        fun inject(activity: Activity): StateView = inject(activity.findViewById<View>(android.R.id.content) as ViewGroup)

        @JvmStatic
        fun inject(parent: ViewGroup): StateView = StateView(parent.context).also {
            parent.addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        @JvmStatic
        fun inject(view: View): StateView = inject(view.parent as ViewGroup)
    }
}
