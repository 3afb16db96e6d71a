/*
 * Draws the two bitmaps the date notification shows: a rounded square badge holding the day
 * number, and a right-aligned two-line block sized tightly around its text. Both public methods
 * multiply every size they use by the screen density. Each reads the system night mode when it is
 * called to choose its colours. Fonts come from a shared helper that falls back to a platform
 * typeface. The receiver in this document places the returned bitmaps into image views of a
 * RemoteViews layout.
 */
package app.pixely.pro

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import kotlin.math.ceil

/**
 * ساخت بیت‌مپ‌های اعلان تاریخ: نشان عدد روز و دو خط تاریخ (شمسی و میلادی).
 */
object DateNotificationArt {
    /**
     * Pixels per dp, so a dp size times this value gives pixels; for example, 40 dp at density
     * 2.75 is 110 px.
     */
    private fun density(c: Context) = c.resources.displayMetrics.density

    // حالت شب سیستم
    private fun isDark(context: Context): Boolean {
        // The mask keeps only the night-mode bits of uiMode, so other flags packed into the same
        // int don't affect the comparison.
        return (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * On API 26+ the fonts come from bundled resources, and older versions read font files from
     * the Flutter asset folder. Any exception while loading, such as a missing asset, falls back
     * to the platform default typeface in the matching weight.
     */
    private fun font(c: Context, bold: Boolean): Typeface = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.resources.getFont(if (bold) R.font.pixely_bold else R.font.pixely_medium)
        } else {
            Typeface.createFromAsset(
                c.assets,
                if (bold) "flutter_assets/assets/fonts/vb.ttf"
                else "flutter_assets/assets/fonts/vm.ttf",
            )
        }
    } catch (_: Exception) {
        Typeface.defaultFromStyle(if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /** مربع گوشه‌گرد آبی نرم با عدد روز. */
    fun badge(context: Context, day: String): Bitmap {
        val d = density(context)
        // Rounding up keeps the badge at least the full 40 dp; at density 1.5 this is 60 px, and
        // at 2.7 it is ceil(108.0) = 108 px.
        val size = ceil(40f * d).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val iconColor = Color.parseColor("#2A4C9A")
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isDark(context)) Color.parseColor("#33507FE0") else Color.parseColor("#1A2A4C9A")
        }
        // A 13 dp radius on a 40 dp square gives a rounded square rather than a circle.
        canvas.drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), 13f * d, 13f * d, bg)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isDark(context)) Color.parseColor("#9DBBFF") else iconColor
            typeface = font(context, bold = true)
            textSize = 19f * d
            textAlign = Paint.Align.CENTER
        }
        val fm = text.fontMetrics
        // The baseline is shifted so the glyph box is vertically centred. Ascent is negative, so
        // with ascent -18, descent 5 and size 110, the baseline is 55 + 6.5 = 61.5.
        canvas.drawText(
            day, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, text
        )
        return bmp
    }

    /**
     * دو خطِ راست‌چین: خط اصلی (بولد) و خط زیرش (مدیوم، کوچک‌تر).
     * اندازهٔ بیت‌مپ دقیقاً به اندازهٔ متن‌ها به‌اضافهٔ حاشیهٔ کم است.
     */
    fun dateLines(context: Context, primary: String, secondary: String): Bitmap {
        val d = density(context)
        val primaryColor = if (isDark(context)) Color.WHITE else Color.parseColor("#14161A")
        val primaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = primaryColor
            typeface = font(context, bold = true)
            textSize = 15f * d
        }
        val secondaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isDark(context)) Color.parseColor("#B3FFFFFF") else Color.parseColor("#8A14161A")
            typeface = font(context, bold = false)
            textSize = 12f * d
        }
        val pad = ceil(2f * d).toInt()
        // The width is set by the wider of the two lines plus padding on both sides; measuring
        // 120.3 and 98 px with a pad of 6 gives 121 + 12 = 133 px.
        val textW = maxOf(primaryPaint.measureText(primary), secondaryPaint.measureText(secondary))
        val w = ceil(textW).toInt() + 2 * pad
        val lineGap = 5f * d
        // The height stacks each line's full ascent-to-descent box and the gap, rounds up, then
        // adds top and bottom padding.
        val h = ceil(
            (primaryPaint.fontMetrics.descent - primaryPaint.fontMetrics.ascent) +
                (secondaryPaint.fontMetrics.descent - secondaryPaint.fontMetrics.ascent) + lineGap
        ).toInt() + 2 * pad
        val bmp = Bitmap.createBitmap(maxOf(w, 1), maxOf(h, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // With RIGHT alignment, the x passed to drawText is where each line ends, so both lines
        // share the right edge at w - pad.
        primaryPaint.textAlign = Paint.Align.RIGHT
        secondaryPaint.textAlign = Paint.Align.RIGHT
        val right = (w - pad).toFloat()
        // Subtracting the negative ascent pushes the baseline down, so the tallest glyphs start
        // just below the top padding.
        canvas.drawText(primary, right, pad - primaryPaint.fontMetrics.ascent, primaryPaint)
        // The second line's box starts where the first line's box ends, plus the gap, and its
        // baseline is found the same way as the first.
        val secondaryTop = (pad +
            (primaryPaint.fontMetrics.descent - primaryPaint.fontMetrics.ascent) + lineGap)
        canvas.drawText(
            secondary, right, secondaryTop - secondaryPaint.fontMetrics.ascent, secondaryPaint,
        )
        return bmp
    }
}
