package app.pixely.pro

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import kotlin.math.ceil

/**
 * Renders one task row as an ARGB bitmap: a check box on the right and the
 * right-aligned, ellipsized title to its left.
 *
 * Sizes come in dp + scale; the caller passes `widthPx` as the row's actual
 * pixel width.
 */
internal object TaskRowArt {
    // Side of the check box in dp; multiply by the row `scale` for the actual size.
    private const val CHECK_DP = 22f

    /** Height of a row in dp for the given row scale. */
    fun rowHeightDp(scale: Float): Float = 32f * scale

    private const val GAP_DP = 10f

    private fun isDark(context: Context): Boolean {
        return (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    private fun font(context: Context): Typeface = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.resources.getFont(R.font.pixely_medium)
        } else {
            // Fallback for API levels below 26, where Resources.getFont is unavailable.
            Typeface.createFromAsset(context.assets, "flutter_assets/assets/fonts/vm.ttf")
        }
    } catch (_: Exception) {
        // A missing or unreadable font falls back to the default, so rendering never fails on it.
        Typeface.DEFAULT
    }

    /**
     * @param widthPx pixel width the row can fill.
     * @param scale row scale; affects row height, corner radius, check icon,
     *   and text size in lockstep.
     */
    fun row(context: Context, title: String, colorValue: Int, done: Boolean,
            widthPx: Int, scale: Float): Bitmap {
        val density = context.resources.displayMetrics.density
        val dark = isDark(context)

        // Rounded up so a fractional row height never clips the check box; at least 1 px because
        // createBitmap rejects a zero height. Example: scale 1, density 2.625 gives 84 px.
        val height = maxOf(1, ceil(rowHeightDp(scale) * density).toInt())
        val check = CHECK_DP * scale * density
        val bitmap = Bitmap.createBitmap(maxOf(1, widthPx), height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The box sits flush against the right edge; everything else is laid out leftward from
        // here.
        val left = widthPx - check
        val box = RectF(left, 0f, widthPx.toFloat(), check)
        val radius = 8f * scale * density
        val stroke = 2f * density

        if (done) {
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorValue }
            canvas.drawRoundRect(box, radius, radius, fill)
            val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = stroke
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val tick = Path().apply {
                // Tick points are fractions of the box side, so the mark scales with it and stays
                // inside.
                moveTo(box.left + check * 0.27f, box.top + check * 0.52f)
                lineTo(box.left + check * 0.44f, box.top + check * 0.70f)
                lineTo(box.left + check * 0.75f, box.top + check * 0.32f)
            }
            canvas.drawPath(tick, mark)
        } else {
            // Outline only, inset by half the stroke so it stays inside the box.
            val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // In light mode the outline is the task colour at about half opacity (alpha 128 of
                // 255).
                color = if (dark) Color.argb(97, 255, 255, 255) else Color.argb(128,
                    Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue))
                style = Paint.Style.STROKE
                strokeWidth = stroke
            }
            val inset = RectF(box).apply { inset(stroke / 2f, stroke / 2f) }
            canvas.drawRoundRect(inset, radius, radius, outline)
        }

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = font(context)
            textSize = 13f * scale * density
            color = when {
                !done && dark -> Color.WHITE
                !done -> Color.parseColor("#2D3436")
                // Done titles are muted and struck through so finished rows recede.
                dark -> Color.argb(77, 255, 255, 255)
                else -> Color.argb(153, 158, 158, 158)
            }
            textAlign = Paint.Align.RIGHT
            isStrikeThruText = done
        }
        val gap = GAP_DP * scale * density
        // With right alignment, drawText anchors at this x, so the title ends one gap before the
        // box.
        val textRight = left - gap
        // A box wider than the row makes this negative, and ellipsize then returns an empty label.
        val label = TextUtilsCompat.ellipsize(title, text, textRight)
        val metrics = text.fontMetrics
        // Centres the text vertically on the check box: ascent is negative, so this shifts the
        // baseline down by half the glyph height.
        val baseline = check / 2f - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(label, textRight, baseline, text)

        return bitmap
    }
}
