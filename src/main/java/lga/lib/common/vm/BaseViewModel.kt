/*
 * Provides an abstract ViewModel that runs work in viewModelScope with up to three attempts and
 * sends the final failure to one of four abstract handlers, chosen by exception type. launch calls
 * start once and then retries block. It calls complete after a success or after the last failure,
 * and calls cancel whenever an attempt throws a cancellation. Subclasses decide how each failure
 * category is reported through the caller's error callback.
 */
package lga.lib.common.vm

import android.util.SparseArray
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lga.lib.common.exception.ApiException
import retrofit2.HttpException

/**
 * ViewModel基类,对网络请求的异常进行统一处理
 */
abstract class BaseViewModel : ViewModel() {
    /**
     * TIMES is the number of attempts launch makes, and DURATION is the wait in milliseconds after
     * each failed attempt.
     */
    companion object {
        const val TIMES = 3
        const val DURATION = 1000L
    }

    /**
     * Maps HTTP status codes to user-facing messages and is built on first access; SparseArray.get
     * returns null for any code not listed, such as 429.
     */
    val httpErrMap: SparseArray<String> by lazy {
        SparseArray<String>(3).apply {
            put(400, "Open API 已变更，请更新 App，或联系开发者")
            put(401, "当前请求需要用户验证")
            put(403, "资源不可用")
            put(404, "无法找到指定位置的资源")
            put(408, "请求超时")
            put(500, "服务器异常")
            put(502, "非法应答")
            put(503, "服务器未能应答")
            put(504, "服务器未能应答")
        }
    }

    /**
     * 启动异步并发协程(针对接口产生的异常)
     * @param start: 块执行之前预先执行的方法
     * @param block: 异步并发方法体
     * @param error: 异常处理
     * @param cancel: 任务取消时执行
     * @param complete: 完成后执行（不管是否异常）
     */
    fun launch(
        start: (suspend () -> Unit)? = null,
        block: suspend CoroutineScope.() -> Unit,
        error: (suspend (e: Exception) -> Unit)? = null,
        cancel: (suspend (e: Exception) -> Unit)? = null,
        complete: (suspend () -> Unit)? = null
    ): Job =
        viewModelScope.launch {
            start?.invoke()// 启动块执行之前预先执行的方法
            // Lets the finally block know whether this attempt failed, so that complete runs only
            // after a success or after the third failure.
            var isRetry = false
            for (i in 0 until TIMES) { // 如果失败则重发执行3次
                try {
                    isRetry = false
                    block()
                    // Breaking inside try still runs finally, so complete fires before the loop
                    // exits, and no delay follows a success.
                    break
                } catch (e: Exception) {
                    isRetry = true
                    if (e is CancellationException) {
                        cancel?.invoke(e)//任务取消
                    } else {
                        // Index 2 is the last attempt only while TIMES is 3; errors from earlier
                        // attempts are not reported, and the block is simply retried.
                        if (i == 2) {//最后一次仍失败，进行异常处理
                            onError(e, error)
                        }
                    }
                } finally {
                    if (!isRetry || i == 2) {//成功或最后一次失败时执行
                        complete?.invoke()
                    }
                }
                // Reached only after a failed attempt, so three failures mean three 1000 ms waits
                // before the coroutine ends.
                delay(DURATION)
            }
        }

    /**
     * Checks ApiException first. Connection, timeout, DNS, TLS handshake and Retrofit
     * HttpException errors go to onInternetError, Moshi parse errors go to onJsonError, and
     * anything else goes to onErrors.
     */
    private suspend fun onError(e: Exception, error: (suspend (e: Exception) -> Unit)?) {
        when (e) {
            is ApiException -> onApiError(e, error)
            is ConnectException, is SocketTimeoutException, is UnknownHostException, is HttpException, is SSLHandshakeException ->
                onInternetError(e, error)
            is JsonDataException, is JsonEncodingException -> onJsonError(e, error)
            else -> onErrors(e, error)
        }
    }

    /**
     * Each handler receives the caller's error callback, which may be null, and decides whether to
     * invoke it.
     */
    abstract suspend fun onApiError(e: ApiException, error: (suspend (e: Exception) -> Unit)?)

    abstract suspend fun onInternetError(e: Exception, error: (suspend (e: Exception) -> Unit)?)

    abstract suspend fun onJsonError(e: Exception, error: (suspend (e: Exception) -> Unit)?)

    abstract suspend fun onErrors(e: Exception, error: (suspend (e: Exception) -> Unit)?)

    /**
     *启动异步并发协程
     */
    fun <T> async(block: suspend CoroutineScope.() -> T): Deferred<T> =
        viewModelScope.async { block() }

    fun cancelJob(job: Job?) {
        job?.run {
            // A null job, or one that is already completed or cancelled, is left untouched.
            if (isActive && !isCompleted && !isCancelled) cancel()
        }
    }
}
