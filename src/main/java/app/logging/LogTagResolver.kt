/*
 * Derives a log tag from a fresh stack trace. It skips frames belonging to this resolver or to the
 * source class, then reduces the first remaining frame's class name to a short simple name.
 */
package app.logging

import android.os.Build
import com.bitmovin.player.base.internal.util.EnvironmentUtil
import kotlin.reflect.KClass

/**
 * Resolves the log tag from the name of the calling class.
 */
internal class LogTagResolver<T : Any>(source: KClass<T>) {
    /**
     * Frames whose class name equals either entry are skipped. A null qualified name, as for
     * anonymous source classes, simply matches no frame.
     */
    private val ignoredClassNames = listOf(
        LogTagResolver::class.qualifiedName,
        source.qualifiedName
    )

    private fun tagFromElement(element: StackTraceElement): String {
        // Example: frame class "app.ui.Screen$1$2" becomes "Screen$1$2" here and "Screen" once the
        // suffix match is removed.
        var tag = element.className.substringAfterLast('.')
        val m = anonymousSuffixPattern.matcher(tag)
        if (m.find()) {
            tag = m.replaceAll("")
        }

        // Below API 26 the tag is cut to 23 characters.
        return if (tag.length <= 23 || EnvironmentUtil.getBuildSdkInt() >= Build.VERSION_CODES.O) {
            tag
        } else {
            tag.take(23)
        }
    }

    fun resolveTag(): String {
        val stackTraceElements = Throwable().stackTrace
        val stackTraceElement = stackTraceElements.first { stackTraceElement ->
            !ignoredClassNames.contains(stackTraceElement.className)
        }

        return tagFromElement(stackTraceElement)
    }
}
