package lga.lib.base.ext

/**
 * lazy without locking, for values touched on one thread only (the main thread)
 */
fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
