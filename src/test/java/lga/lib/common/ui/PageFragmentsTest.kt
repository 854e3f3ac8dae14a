package lga.lib.common.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding
import com.github.nukc.stateview.StateView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.wrapper.RefreshFooterWrapper
import lga.lib.common.vm.UiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A binding as view binding generates it: a SmartRefreshLayout with a list, and a label in a box. */
class PageBinding(override val root: FrameLayout, val label: TextView, val refresh: SmartRefreshLayout) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PageBinding {
            val context = inflater.context
            val label = TextView(context)
            val refresh = SmartRefreshLayout(context).apply {
                addView(ScrollView(context))
                setRefreshFooter(RefreshFooterWrapper(TextView(context)))
            }
            val root = FrameLayout(context).apply { addView(refresh); addView(FrameLayout(context).apply { addView(label) }) }
            return PageBinding(root, label, refresh)
        }
    }
}

class StaterPage : StaterFragment<PageBinding>() {
    var container: (() -> Any)? = null
    var retries = 0
    override val staterContainer: Any get() = container?.invoke() ?: mBinding.root
    override fun doRetryClick() { retries++ }
}

@RunWith(RobolectricTestRunner::class)
class PageFragmentsTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun <F : Fragment> host(fragment: F): F {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        activity.supportFragmentManager.executePendingTransactions()
        return fragment
    }

    /** The text of the state view that shows, or null when the content shows. */
    private fun StateView.shown(): String? = shownView()?.text?.toString()

    private fun StateView.shownView(): TextView? =
        if (!isShown) null else (0 until childCount).map { getChildAt(it) as TextView }.single { it.isShown }

    @Test
    fun staterFragmentShowsEachUiState() {
        val page = host(StaterPage())
        page.setRequestUiState(UiState.Loading())
        assertEquals("Loading…", page.stater.shown())
        page.setRequestUiState(UiState.Error("down"))
        assertEquals("Tap to retry", page.stater.shown())
        page.stater.shownView()!!.performClick()
        assertEquals(1, page.retries)
        page.setEmptyDataUiState()
        assertEquals("Empty", page.stater.shown())
        page.setRequestUiState(UiState.Init)
        page.setRequestUiState(UiState.Complete)
        assertEquals("Empty", page.stater.shown())
        page.setSucceedUiState(UiState.Success("data"))
        assertNull(page.stater.shown())
        page.setRequestUiState(UiState.Loading())
        assertNull(page.stater.shown())
    }
}
