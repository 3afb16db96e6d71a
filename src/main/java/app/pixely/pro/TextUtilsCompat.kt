/*
 * Shortens a string to fit a pixel width, measured with the given Paint, by dropping characters
 * from the end and adding an ellipsis.
 */
package app.pixely.pro

import android.graphics.Paint

internal object TextUtilsCompat {
    fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (maxWidth <= 0f) return ""
        if (paint.measureText(text) <= maxWidth) return text
        val ellipsis = "\u2026"
        var end = text.length
        while (end > 0) {
            val candidate = text.substring(0, end) + ellipsis
            if (paint.measureText(candidate) <= maxWidth) return candidate
            end--
        }
        // Reached when even one character plus the ellipsis is too wide; the bare ellipsis is
        // returned even if it overflows.
        return ellipsis
    }
}
