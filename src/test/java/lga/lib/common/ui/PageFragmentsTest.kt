/*
 * Hosts StaterFragment, BackAbleStaterFragment and RefresherFragment subclasses in a Robolectric
 * activity and checks what each UiState shows, using a hand-built binding. The state texts checked
 * here are the labels of the StateView on the test classpath. host commits each fragment
 * synchronously into the content view so its binding exists before any assertion, and idle
 * advances the main looper so the refresh layout's delayed work runs.
 */
package lga.lib.common.ui

import android.os.Looper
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
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.wrapper.RefreshFooterWrapper
import lga.lib.common.vm.UiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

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
            // The label sits in its own inner FrameLayout, so a state view injected beside the
            // label lands in that box rather than in the root, as
            // staterContainerTakesActivityViewGroupOrView checks.
            val root = FrameLayout(context).apply { addView(refresh); addView(FrameLayout(context).apply { addView(label) }) }
            return PageBinding(root, label, refresh)
        }
    }
}

class StaterPage : StaterFragment<PageBinding>() {
    /**
     * Lets a test choose what staterContainer returns. It is read through the getter each time,
     * and null falls back to the binding root.
     */
    var container: (() -> Any)? = null
    var retries = 0
    override val staterContainer: Any get() = container?.invoke() ?: mBinding.root
    override fun doRetryClick() { retries++ }
}

class BackAblePage : BackAbleStaterFragment<PageBinding>() {
    var retries = 0
    override val staterContainer: Any get() = mBinding.root
    override fun doRetryClick() { retries++ }
}

class RefresherPage : RefresherFragment<PageBinding>() {
    val calls = mutableListOf<String>()
    /**
     * The first page is 1 here, which refresherFragmentEndsRefreshAndLoadByState expects as the
     * initial page.
     */
    override val DEF_FIRST_PAGE = 1
    override val staterContainer: Any get() = mBinding.root
    override val refreshLayout get() = mBinding.refresh
    override fun doRetryClick() {}
    override fun doRefresh(refresher: RefreshLayout) { calls += "refresh" }
    override fun doLoadMore(refresher: RefreshLayout) { calls += "loadMore" }
}

@RunWith(RobolectricTestRunner::class)
class PageFragmentsTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * With backStack true, Back pops this fragment instead of finishing the activity.
     */
    private fun <F : Fragment> host(fragment: F, backStack: Boolean = false): F {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment)
            .apply { if (backStack) addToBackStack(null) }.commit()
        // Runs the commit now, so onCreateView has set mBinding before the caller touches the
        // page.
        activity.supportFragmentManager.executePendingTransactions()
        return fragment
    }

    /**
     * Runs every main-looper task due within two seconds of virtual time, including the delayed
     * callbacks that autoRefresh and autoLoadMore schedule.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** The text of the state view that shows, or null when the content shows. */
    private fun StateView.shown(): String? = shownView()?.text?.toString()

    /**
     * Gives null while the StateView itself is hidden (content showing). Otherwise it gives the
     * one visible child; single throws if none or several are visible.
     */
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
        // Init and Complete leave the current state page in place, so Empty is still shown
        // afterwards.
        page.setRequestUiState(UiState.Init)
        page.setRequestUiState(UiState.Complete)
        assertEquals("Empty", page.stater.shown())
        page.setSucceedUiState(UiState.Success("data"))
        assertNull(page.stater.shown())
        // Once a success has been set, a later Loading no longer covers the content.
        page.setRequestUiState(UiState.Loading())
        assertNull(page.stater.shown())
    }

    @Test
    fun staterContainerTakesActivityViewGroupOrView() {
        // Returning the activity injects into android.R.id.content. A ViewGroup receives the state
        // view itself, and any other View gets it added to its parent.
        val inActivity = host(StaterPage().apply { container = { requireActivity() } })
        assertSame(activity.findViewById(android.R.id.content), inActivity.stater.parent)
        val inGroup = host(StaterPage())
        assertSame(inGroup.mBinding.root, inGroup.stater.parent)
        val beside = host(StaterPage().apply { container = { mBinding.label } })
        assertSame(beside.mBinding.label.parent, beside.stater.parent)
        val wrong = host(StaterPage().apply { container = { "page" } })
        // Hosting succeeds, and the IllegalArgumentException comes only when stater is first read,
        // because the container is resolved then.
        assertThrows(IllegalArgumentException::class.java) { wrong.stater }
    }

    @Test
    fun backAbleStaterFragmentShowsStatesAndGoesBack() {
        val page = host(BackAblePage(), backStack = true)
        page.setRequestUiState(UiState.Loading())
        assertEquals("Loading…", page.stater.shown())
        page.setRequestUiState(UiState.Error())
        page.stater.shownView()!!.performClick()
        assertEquals(1, page.retries)
        page.setEmptyDataUiState()
        assertEquals("Empty", page.stater.shown())
        page.setRequestSucceed(UiState.Success(1))
        page.setRequestUiState(UiState.Loading())
        assertNull(page.stater.shown())

        // Back goes through the dispatcher to the callback registered in onViewCreated; with a
        // back-stack entry it pops, so the page is removed.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()
        assertFalse(page.isAdded)
    }

    @Test
    fun refresherFragmentEndsRefreshAndLoadByState() {
        val page = host(RefresherPage())
        assertEquals(1, page.page)
        // 8 is the default page size, since RefresherPage does not override limit.
        assertEquals(8, page.limit)

        page.refresher.autoRefresh()
        idle()
        assertEquals(listOf("refresh"), page.calls)
        page.setRequestUiState(UiState.Success(listOf(1)))
        assertFalse(page.refresher.isRefreshing)
        assertNull(page.stater.shown())

        idle()
        page.refresher.autoLoadMore()
        idle()
        assertEquals(listOf("refresh", "loadMore"), page.calls)
        // NoMoreData ends the load, shows its message as a toast and keeps the content visible.
        page.setRequestUiState(UiState.NoMoreData("no more"))
        assertFalse(page.refresher.isLoading)
        assertEquals("no more", ShadowToast.getTextOfLatestToast())
        assertNull(page.stater.shown())
    }

    @Test
    fun refresherFragmentToastsWithLocalDataElseShowsStatePage() {
        val page = host(RefresherPage())
        page.refresher.autoRefresh()
        idle()
        // An Error built without hasLocalData is treated as having local data: the refresh ends,
        // the message is toasted and no state page covers the content.
        page.setRequestUiState(UiState.Error("offline"))
        assertFalse(page.refresher.isRefreshing)
        assertEquals("offline", ShadowToast.getTextOfLatestToast())
        assertNull(page.stater.shown())
        // Without local data the same error shows the retry page instead of a toast, and
        // NoMoreData shows the empty page. That is why only one toast was counted.
        page.setRequestUiState(UiState.Error("offline", hasLocalData = false))
        assertEquals("Tap to retry", page.stater.shown())
        page.setRequestUiState(UiState.NoMoreData(hasLocalData = false))
        assertEquals("Empty", page.stater.shown())
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
