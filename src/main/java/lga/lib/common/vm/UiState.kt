package lga.lib.common.vm

/**
 * Because R is covariant, the Nothing-typed states fit any UiState<R>.
 */
sealed interface UiState<out R> {
    object Init : UiState<Nothing>
    data class Loading(val msg: String = "") : UiState<Nothing>
    data class Error(val msg: String = "", var hasLocalData: Boolean = true) : UiState<Nothing>
    open class Success<out T>(val data: T) : UiState<T>
    /**
     * NoMoreData is a Success whose data equals hasLocalData, so Success handlers also receive it.
     */
    data class NoMoreData(val msg: String = "", val hasLocalData: Boolean = true) : Success<Boolean>(hasLocalData)
    object Complete : UiState<Nothing>
}
