// Stand-in for the player engine's base utilities (the engine is not served by any registry).
package com.bitmovin.player.base.internal.util

import android.os.Build
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainCoroutineDispatcher

interface DispatcherProvider {
    val main: MainCoroutineDispatcher
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
}

interface ScopeProvider {
    val dispatchers: DispatcherProvider
    fun createDefaultScope(name: String? = null): CoroutineScope
    fun createIoScope(name: String? = null): CoroutineScope
    fun createMainScope(name: String? = null): CoroutineScope
}

object EnvironmentUtil {
    @JvmStatic
    fun getBuildSdkInt(): Int = Build.VERSION.SDK_INT
}
