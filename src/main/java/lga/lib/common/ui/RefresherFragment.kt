/*
 * Adds pull-to-refresh, load-more and paging fields to StaterFragment on top of a
 * SmartRefreshLayout that the subclass supplies. The refresher property lazily connects that
 * layout's refresh and load-more gestures to doRefresh and doLoadMore, and setRequestUiState reads
 * it first so the connection exists before any state is handled. Error and Success end whichever
 * refresh or load-more is running, and NoMoreData ends it with the no-more-data variant. When the
 * state reports local data, a Toast shows its message and the content already on screen is kept,
 * instead of switching to the retry or empty view. page and limit are public so subclasses can
 * track the paging query.
 */
package lga.lib.common.ui

import android.widget.Toast
import androidx.viewbinding.ViewBinding
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import lga.lib.base.ext.unsafeLazy
import lga.lib.common.vm.UiState

abstract class RefresherFragment<VB : ViewBinding> : StaterFragment<VB>() {

    /**
     * SmartRefreshLayout - 下拉刷新控件
     */
    val refresher: SmartRefreshLayout by unsafeLazy {
        // One listener handles both gestures, and each callback receives the layout that fired it.
        refreshLayout.apply {
            setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onRefresh(refresher: RefreshLayout) {
                    doRefresh(refresher)
                }
                override fun onLoadMore(refresher: RefreshLayout) {
                    doLoadMore(refresher)
                }
            })
        }
    }

    /**
     * 提供下拉刷新控件
     */
    abstract val refreshLayout: SmartRefreshLayout

    /**
     * 下拉刷新事件
     */
    abstract fun doRefresh(refresher: RefreshLayout)

    /**
     * 上拉加载更多事件
     */
    abstract fun doLoadMore(refresher: RefreshLayout)

    /**
     * 页码索引, 默认值, 分页查询加载数据
     */
    open val DEF_FIRST_PAGE: Int = 0
    /**
     * Null until page is assigned. For example, if a subclass overrides DEF_FIRST_PAGE to 1, page
     * reads 1, and after page = 3 it reads 3.
     */
    private var currentPage: Int? = null
    // Read on first use, since a subclass's DEF_FIRST_PAGE is not yet set while this class is built.
    var page: Int
        get() = currentPage ?: DEF_FIRST_PAGE
        set(value) {
            currentPage = value
        }
    /**
     * Page size, 8 unless a subclass overrides or assigns it.
     */
    open var limit: Int = 8

    /**
     * 设置请求结果 - UI状态 (加载数据分页 RV)
     * @param state [UiState.Loading] / [UiState.Error] / [UiState.Success]
     */
    override fun setRequestUiState(state: UiState<*>) {
        // Reading the lazy property here attaches the gesture listeners even when the first state
        // arrives before any refresh has started.
        val refresher = refresher // 确保refresher已初始化
        when (state) {
            is UiState.Init -> {
            }
            is UiState.Loading -> {
                // 尚未请求成功过时才显示加载loading
                if (!isRequested()) {
                    stater.showLoading()
                }
            }
            is UiState.Error -> {
                // 分页RV_刷新事件
                finishRefresher(false)
                // With local data the list stays visible and only the message is toasted. Without
                // local data the page switches to the retry view.
                if (state.hasLocalData) {
                    Toast.makeText(mContext, state.msg, Toast.LENGTH_SHORT).show()
                } else {
                    stater.showRetry()
                }
            }
            is UiState.Complete -> {
                //ignored
            }
            is UiState.NoMoreData -> {
                // 分页RV_加载事件
                finishRefresherWithNoMoreData()
                // Same split as Error: with local data the message is only toasted; without it the
                // page shows the empty view.
                if (state.hasLocalData) {
                    Toast.makeText(mContext, state.msg, Toast.LENGTH_SHORT).show()
                } else {
                    stater.showEmpty()
                }
            }
            is UiState.Success -> {
                // 分页RV_刷新事件
                finishRefresher(true)
                // The running refresh or load-more is ended as successful before the content view
                // is shown.
                stater.showContent()
            }
            else -> {
            }
        }
    }

    /**
     * The two checks are independent. If both actions are running, both end with the same success
     * flag, and if neither is running, nothing happens.
     */
    fun finishRefresher(success: Boolean) {
        // 分页RV_刷新事件
        if (refresher.isRefreshing) {
            refresher.finishRefresh(success)
        }
        // 分页RV_加载事件
        if (refresher.isLoading) {
            refresher.finishLoadMore(success)
        }
    }

    /**
     * Ends a running refresh or load-more with the layout's no-more-data variants instead of the
     * plain finish calls.
     */
    fun finishRefresherWithNoMoreData() {
        // 分页RV_刷新事件
        if (refresher.isRefreshing) {
            refresher.finishRefreshWithNoMoreData()
        }
        // 分页RV_加载事件
        if (refresher.isLoading) {
            refresher.finishLoadMoreWithNoMoreData()
        }
    }

}
