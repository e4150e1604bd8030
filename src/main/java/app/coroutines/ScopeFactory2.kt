package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Creates a new CoroutineScope with the given dispatcher and an optional name.
 *
 * @param dispatcher The [CoroutineDispatcher] to run the coroutines on.
 * @param name An optional name for the [CoroutineScope] used for debugging.
 * @return A new [CoroutineScope] with the specified dispatcher and optional name.
 */
fun createScope(dispatcher: CoroutineDispatcher, name: String?): CoroutineScope {
    return buildScope(dispatcher, name)
}

private fun buildScope(dispatcher: CoroutineDispatcher, name: String?): CoroutineScope {
    // A SupervisorJob keeps one failing child from cancelling its siblings or the scope.
    val rootJob = SupervisorJob()
    var coroutineContext: CoroutineContext = dispatcher + rootJob
    // With a null name the scope carries no CoroutineName element.
    if (name != null) {
        coroutineContext += CoroutineName(name)
    }
    return CoroutineScope(coroutineContext)
}
