package app.pixely.pro

import android.icu.text.DateFormat
import android.icu.util.Calendar
import android.icu.util.ULocale
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Date display for widgets.
 *
 * Renders with Persian digits and resolves the Jalali date via android.icu
 * (android.icu.text.DateFormat + android.icu.util.Calendar with
 * ULocale fa_IR@calendar=persian).
 */
object PersianDate {

    /**
     * Index i holds the Persian digit for ASCII digit i, so toPersianDigits can index by c - '0'.
     */
    private val persianDigits =
        charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')

    /**
     * Maps only ASCII 0-9; every other character, including Persian text and separators, passes
     * through unchanged. An empty input gives an empty string.
     */
    fun toPersianDigits(input: String): String {
        val out = StringBuilder()
        for (c in input) {
            out.append(
                if (c in '0'..'9') persianDigits[c - '0'] else c
            )
        }
        return out.toString()
    }

    /**
     * The date rows shown by the widgets: day of month, Persian weekday with
     * the Jalali date, and the Gregorian date.
     */
    data class Dates(
        val dayNumber: String,   // e.g. "۱"
        val persian: String,     // e.g. persian weekday + full jalali date
        val gregorian: String,
    )

    /**
     * Builds the date rows for the current moment. Falls back to plain
     * java.util.Calendar/SimpleDateFormat if android.icu fails for any
     * reason, so the widget never shows an empty date.
     */
    fun today(): Dates {
        val farsi = Locale("fa", "IR")
        /**
         * One instant is read once and shared by both calendars, so the Jalali and Gregorian rows
         * cannot straddle midnight.
         */
        val nowMillis = System.currentTimeMillis()

        return try {
            // Persian pass: Jalali date via ICU. The gregorian caption is
            // filled from a separate Gregorian calendar instance below.
            val persianLocale = ULocale("fa_IR@calendar=persian")
            val persianCal = Calendar.getInstance(persianLocale).apply {
                timeInMillis = nowMillis
            }

            // Day of month in the Jalali calendar, still in ASCII digits until toPersianDigits
            // converts it.
            val dayNum = persianCal[Calendar.DAY_OF_MONTH].toString()

            // Weekday and Jalali date, e.g. "شنبه" + "۱ تیر ۱۴۰۵"
            val weekday = DateFormat
                .getPatternInstance(persianCal, "EEEE", persianLocale)
                .format(persianCal)
            // ICU may already emit Persian digits for fa_IR; converting again below is harmless
            // because only ASCII digits are replaced.
            val jalaliDate = DateFormat
                .getPatternInstance(persianCal, "d MMMM y", persianLocale)
                .format(persianCal)

            // Gregorian instance pinned to the same instant.
            val gregLocale = ULocale("fa_IR@calendar=gregorian")
            val gregCal = Calendar.getInstance(gregLocale).apply {
                timeInMillis = nowMillis
            }
            val gregorianDate = DateFormat
                .getPatternInstance(gregCal, "d MMMM y", gregLocale)
                .format(gregCal)

            Dates(
                dayNumber = toPersianDigits(dayNum),
                persian = toPersianDigits("$weekday $jalaliDate"),
                gregorian = toPersianDigits(gregorianDate),
            )
        } catch (e: Exception) {
            // Never let the date widget come up blank.
            val cal = java.util.Calendar.getInstance()
            // The fallback uses java.util.Calendar, so this day number is Gregorian, not Jalali.
            val dayNum = cal[java.util.Calendar.DAY_OF_MONTH].toString()
            // Only this row keeps the Persian locale; the fallback Gregorian row below uses
            // English month names.
            val weekdayAndDate = SimpleDateFormat("EEEE d MMMM y", farsi)
                .format(cal.time)
            Dates(
                dayNumber = toPersianDigits(dayNum),
                persian = toPersianDigits(weekdayAndDate),
                gregorian = toPersianDigits(SimpleDateFormat("d MMMM y", Locale.ENGLISH).format(cal.time))
            )
        }
    }
}
