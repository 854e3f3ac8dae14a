/*
 * Turns request UiState values into StateView screens for fragments built on
 * BaseViewModelFragment. The subclass supplies the container and the retry action. The StateView
 * is injected on first use, and its retry click calls doRetryClick. setSucceedUiState sets the
 * requested flag before applying the state, so a Loading state only shows the loading view until
 * the first success has been recorded. Init and Complete change nothing.
 */
package lga.lib.common.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.github.nukc.stateview.StateView
import lga.lib.base.ext.unsafeLazy
import lga.lib.base.ui.fragment.BaseViewModelFragment
import lga.lib.common.vm.UiState

abstract class StaterFragment<VB : ViewBinding> : BaseViewModelFragment<VB>() {

    /**
     * StateView - 加载状态控件
     * 用于更便捷快速的实现各页面的 loading / empty / error / retry / content 各种状态展示
     */
    val stater: StateView by unsafeLazy {
        // The container's runtime type selects the inject overload. ViewGroup is checked before
        // View because a ViewGroup is also a View. Anything else throws IllegalArgumentException
        // the first time stater is read.
        when (val container = staterContainer) {
            is Activity -> {
                StateView.inject(container)
            }
            is ViewGroup -> {
                StateView.inject(container)
            }
            is View -> {
                StateView.inject(container)
            }
            else -> {
                throw IllegalArgumentException("StateView's parent must be the child of Activity/ViewGroup/View")
            }
        }.apply {
            // Attached once, when the lazy value is built, so retry taps always reach the
            // subclass's doRetryClick.
            setOnRetryClickListener(object : StateView.OnRetryClickListener {
                override fun onRetryClick() {
                    doRetryClick()
                }
            })
        }
    }

    /**
     * 仅支持为Activity/ViewGroup/View之一
     */
    abstract val staterContainer: Any

    /**
     * retry重试逻辑
     */
    abstract fun doRetryClick()

    /**
     * 设置请求结果 - UI状态 (如果是无数据的请求结果调用, 参看setEmptyDataUiState)
     * @param state [UiState.Loading] / [UiState.Error] / [UiState.Success]
     */
    open fun setSucceedUiState(state: UiState<*>) {
        // The flag is set first, so passing Loading here shows no loading view, since
        // isRequested() is already true when that branch checks it.
        setRequested(true)
        setRequestUiState(state)
    }

    /**
     * 设置请求结果 - UI状态
     * @param state [UiState.Loading] / [UiState.Error] / [UiState.Success]
     */
    open fun setRequestUiState(state: UiState<*>) {
        // Subclasses such as RefresherFragment override this method, so calls from
        // setSucceedUiState and setEmptyDataUiState use the override.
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
                stater.showRetry()
            }
            is UiState.Complete -> {
                //ignored
            }
            is UiState.NoMoreData -> {
                stater.showEmpty()
            }
            is UiState.Success -> {
                stater.showContent()
            }
        }
    }

    /**
     * 设置无数据的请求结果 - UI状态
     *  无数据统一页面状态empty显示
     */
    open fun setEmptyDataUiState() {
        // A new NoMoreData instance is passed through setRequestUiState, which here ends in
        // showEmpty.
        setRequestUiState(UiState.NoMoreData())
    }

}
