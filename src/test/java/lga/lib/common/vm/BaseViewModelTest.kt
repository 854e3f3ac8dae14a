/*
 * Drives BaseViewModel's launch, async and cancelJob on a StandardTestDispatcher installed as
 * Main, so delays run in virtual time. Vm logs which error handler ran and passes the exception on
 * to the caller's error callback. The tests show that a failing block is retried a second apart,
 * up to three tries, and only the last exception is routed by its type.
 */
package lga.lib.common.vm

import com.squareup.moshi.JsonDataException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import lga.lib.common.exception.ApiException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest {

    class Vm : BaseViewModel() {
        val log = mutableListOf<String>()
        /**
         * Each override logs its name, then invokes the caller's callback, so one test sees both
         * the routing and the delivery.
         */
        override suspend fun onApiError(e: ApiException, error: (suspend (e: Exception) -> Unit)?) = handle("api ${e.errorCode} ${e.message}", e, error)
        override suspend fun onInternetError(e: Exception, error: (suspend (e: Exception) -> Unit)?) = handle("internet", e, error)
        override suspend fun onJsonError(e: Exception, error: (suspend (e: Exception) -> Unit)?) = handle("json", e, error)
        override suspend fun onErrors(e: Exception, error: (suspend (e: Exception) -> Unit)?) = handle("other", e, error)

        private suspend fun handle(name: String, e: Exception, error: (suspend (e: Exception) -> Unit)?) {
            log += name
            error?.invoke(e)
        }
    }

    /**
     * Main is set while the field initializes, before vm or any launch exists; tearDown restores
     * it.
     */
    private val dispatcher = StandardTestDispatcher().also { Dispatchers.setMain(it) }
    private val vm = Vm()

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun launchRetriesBlockOneSecondApartUntilItSucceeds() = runTest(dispatcher) {
        val events = mutableListOf<String>()
        // A block that succeeds runs once at time 0, with start before it and complete after it.
        vm.launch(start = { events += "start" }, block = { events += "try $currentTime" }, complete = { events += "complete" })
        advanceUntilIdle()
        assertEquals(listOf("start", "try 0", "complete"), events)

        events.clear()
        var tries = 0
        vm.launch(block = {
            events += "try $currentTime"
            if (++tries < 3) throw IllegalStateException("flaky")
        }, complete = { events += "complete" })
        advanceUntilIdle()
        // Two failures give tries at 0, 1000 and 2000 ms. The third try succeeds, so no handler is
        // logged.
        assertEquals(listOf("try 0", "try 1000", "try 2000", "complete"), events)
        assertEquals(emptyList<String>(), vm.log)
    }

    @Test
    fun lastFailureReachesTheHandlerOfItsType() = runTest(dispatcher) {
        // One of each kind: ApiException goes to onApiError, ConnectException to onInternetError,
        // JsonDataException to onJsonError, anything else to onErrors.
        val failures = listOf(ApiException(401, "login"), ConnectException(), JsonDataException(), IllegalStateException())
        for (failure in failures) {
            var tries = 0
            var completes = 0
            val errors = mutableListOf<Exception>()
            vm.launch(block = { tries++; throw failure }, error = { errors += it }, complete = { completes++ })
            // runCurrent runs the first try. After 1500 ms the second try has also failed but the
            // third is pending, so no error has been delivered yet.
            runCurrent()
            delay(1500)
            assertEquals(0, errors.size)
            advanceUntilIdle()
            // The third failure at 2000 ms ends the retries; the error and complete callbacks each
            // run exactly once, with the last exception.
            assertEquals(3, tries)
            assertEquals(1, completes)
            assertEquals(listOf(failure), errors)
        }
        assertEquals(listOf("api 401 login", "internet", "json", "other"), vm.log)
    }

    @Test
    fun cancellingTheJobCallsCancelAndNoHandler() = runTest(dispatcher) {
        val cancels = mutableListOf<Exception>()
        // awaitCancellation suspends until the job is cancelled. Only the cancel callback receives
        // the cancellation; error and the type handlers are never called.
        val job = vm.launch(block = { awaitCancellation() }, error = { cancels += it }, cancel = { cancels += it })
        runCurrent()
        vm.cancelJob(job)
        advanceUntilIdle()
        assertTrue(job.isCancelled)
        assertEquals(1, cancels.size)
        assertEquals(emptyList<String>(), vm.log)
    }

    @Test
    fun asyncCancelJobAndHttpErrMap() = runTest(dispatcher) {
        val answer = vm.async { 42 }
        assertEquals(42, answer.await())
        // cancelJob accepts null, and cancelling a Deferred that has already completed leaves
        // isCancelled false.
        vm.cancelJob(null)
        vm.cancelJob(answer)
        assertFalse(answer.isCancelled)
        assertEquals("无法找到指定位置的资源", vm.httpErrMap[404])
        // Codes without an entry, such as 418, give null.
        assertNull(vm.httpErrMap[418])
    }
}
