package hooks

/**
 * Told once when a chain of hooks has run to its end, or when one of them failed.
 */
interface HookCompletion {
    fun onComplete()
    fun onError(error: Throwable)
}
