package app.coroutines

import com.bitmovin.player.base.internal.util.DispatcherProvider
import com.bitmovin.player.base.internal.util.ScopeProvider
import kotlinx.coroutines.CoroutineScope

/**
 * A concrete implementation of [ScopeProvider] that creates a new [CoroutineScope]
 * with a [SupervisorJob] to ensure that child failures do not cancel sibling jobs.
 * The [CoroutineScope] inherits the given [CoroutineDispatcher] from
 * [dispatchers].
 */
internal class ScopeProviderImpl : ScopeProvider {

    /**
     * Each scope built here uses a dispatcher taken from this provider.
     */
    override val dispatchers: DispatcherProvider = DispatcherProviderImpl()

    /**
     * Creates a new [CoroutineScope] using the default dispatcher provided by
     * [DispatcherProvider].
     *
     * @param name Optional name for the coroutine, useful for debugging purposes.
     * @return A [CoroutineScope] with the default dispatcher.
     */
    override fun createDefaultScope(name: String?): CoroutineScope {
        // Every call returns a new scope with its own SupervisorJob, so cancelling one scope never
        // cancels another.
        return createScope(dispatcher = dispatchers.default, name = name)
    }

    /**
     * Creates a new [CoroutineScope] using the IO dispatcher provided by
     * [DispatcherProvider].
     *
     * @param name Optional name for the coroutine, useful for debugging purposes.
     * @return A [CoroutineScope] with the IO dispatcher.
     */
    override fun createIoScope(name: String?): CoroutineScope {
        return createScope(dispatcher = dispatchers.io, name = name)
    }

    /**
     * Creates a new [CoroutineScope] using the main dispatcher provided by
     * [DispatcherProvider].
     *
     * @param name Optional name for the coroutine, useful for debugging purposes.
     * @return A [CoroutineScope] with the main dispatcher.
     */
    override fun createMainScope(name: String?): CoroutineScope {
        return createScope(dispatcher = dispatchers.main, name = name)
    }
}
