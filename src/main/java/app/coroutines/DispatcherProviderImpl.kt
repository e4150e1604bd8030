/*
 * Implements DispatcherProvider by reading the three standard kotlinx Dispatchers once into
 * private fields. The main, default and io getters return those same instances, so repeated reads
 * always yield identical dispatcher objects.
 */
package app.coroutines

import com.bitmovin.player.base.internal.util.DispatcherProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Provides the standard [Dispatchers] as [CoroutineDispatcher] instances.
 */
internal class DispatcherProviderImpl : DispatcherProvider {
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main
    private val ioDispatcher = Dispatchers.IO

    override val main: MainCoroutineDispatcher
        get() = mainDispatcher
    override val default: CoroutineDispatcher
        get() = defaultDispatcher
    override val io: CoroutineDispatcher
        get() = ioDispatcher
}
