/*
 * Provides Kotlin extension helpers used across screens. They widen a ViewPager2's drag threshold
 * through reflection and convert between epoch millis, Date and UTC ISO-style strings. They also
 * format numbers, currency and phone numbers against '#' masks, choose a display Locale from a
 * stored preference, and compute day, week and month boundaries on a Calendar. The phone helpers
 * form a chain: phoneByMask calls preparedPhone, which calls validePhoneByMask to decide whether
 * to strip the mask's own digits. toDate reads the same preference as getLocale and uses startDay
 * and start to label nearby days; every Calendar helper here mutates its receiver.
 */
package com.beldaren.remonlineowner.extentions

import android.content.Context
import android.content.res.Resources
import android.text.Html
import android.text.Spanned
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.DatePreset
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.reflect.KClass

/**
 * Reads ViewPager2's private RecyclerView and that view's private touch slop through reflection,
 * then multiplies the slop by 8, so a swipe must travel eight times farther before paging starts.
 * The factor compounds on each call, so call it once per pager; a renamed private field makes
 * getDeclaredField throw NoSuchFieldException.
 */
fun ViewPager2.reduceDragSensitivity() {
    val mRecyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
    mRecyclerViewField.isAccessible = true
    val mRecyclerView = mRecyclerViewField.get(this) as RecyclerView

    val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
    touchSlopField.isAccessible = true
    val touchSlop = touchSlopField.get(mRecyclerView) as Int
    touchSlopField.set(mRecyclerView, touchSlop * 8)
}

/**
 * Formats epoch millis with the given pattern; a null receiver formats the current time. With
 * isUtc the formatter uses UTC, otherwise the device zone, so 0L gives "1970-01-01T00:00:00Z" only
 * in UTC mode; the quoted 'Z' is a literal, not an offset.
 */
fun Long?.toStringISO(
        pattern: String = "yyyy-MM-dd'T'HH:mm:ss'Z'",
        isUtc: Boolean = true
): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).apply {
        if (isUtc) timeZone = TimeZone.getTimeZone("UTC")
    }.format(this?.let { Date(it) } ?: Date())
}

/**
 * Parses the fixed ISO-style pattern. A null receiver yields the current time, while a non-null
 * string that does not match makes parse throw ParseException.
 */
fun String?.toDateTime(
        isUtc: Boolean = true
): Date {
    return this?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
        if (isUtc) timeZone = TimeZone.getTimeZone("UTC")
    }.parse(it) } ?: Date()
}

/**
 * Parses exactly as toDateTime, but a null receiver returns null instead of now.
 */
fun String?.toDateTimeNull(
    isUtc: Boolean = true
): Date? {
    return this?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
        if (isUtc) timeZone = TimeZone.getTimeZone("UTC")
    }.parse(it) } ?: kotlin.run{ return null }
}

/**
 * Prints two decimals when the value has a fractional part and none otherwise, with Russian number
 * formatting: 12.5 gives "12,50" and 12.0 gives "12". A null receiver takes the whole-number
 * branch.
 */
fun Double?.formatNumber(): String{
    return if ((this?.rem(1) ?: 0.0) != 0.0) {
        String.format(Locale("ru", "RU"), "%.2f", this)
    } else {
        String.format(Locale("ru", "RU"), "%.0f", this)
    }
}

fun Date.toStringISO(
    pattern: String = "yyyy-MM-dd'T'HH:mm:ss'Z'",
    isUtc: Boolean = true
): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).apply {
        if (isUtc) timeZone = TimeZone.getTimeZone("UTC")
    }.format(this)
}

fun String.toHtmlSpan(): Spanned {
    return Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
}

/**
 * Scans the enum constants linearly; a null ordinal or one outside their range returns null rather
 * than throwing.
 */
fun <T : Enum<*>> KClass<T>.fromOrdinal(ordinal: Int?): T? {
    for (enumValue in this.java.enumConstants) {
        if(ordinal != null){
            if (enumValue.ordinal == ordinal) {
                return enumValue
            }
        }
    }
    return null
}

/**
 * Walks the mask with '?' removed: each '#' takes the next prepared digit and every other
 * character is copied. Mask "+7 (###) ###-##-##" with "79991234567" gives "+7 (999) 123-45-67".
 * When digits run out, '#' slots are skipped but later literals are still appended. When
 * preparedPhone rejects the number, its raw characters, separators included, fill the slots.
 */
fun String.phoneByMask(mask: String): String {
    val newMask = mask.replace("?", "")
    val formattedText = StringBuilder()
    val digitsText = preparedPhone(newMask)

    var digitsIndex = 0
    for (maskChar in newMask) {
        if (maskChar == '#') {
            if (digitsText.getOrNull(digitsIndex) != null)
                formattedText.append(digitsText[digitsIndex])
            digitsIndex++
        } else {
            formattedText.append(maskChar)
        }
    }

    return formattedText.toString()
}

/**
 * Returns only the digits when validePhoneByMask accepts them, otherwise the untouched receiver.
 */
fun String.preparedPhone(mask: String): String {
    val maskDigits = mask.filter { it.isDigit() }
    val newText = this.filter { it.isDigit() }

    return if (newText.validePhoneByMask(mask)) {
        // Drops the mask's own leading digits only when the number carries them, i.e. has more
        // digits than the mask has '#' slots. For mask "+7 (###) ###-##-##", "+7 999 123 45 67"
        // loses its "7" and "999 123 45 67" keeps every digit; both give "9991234567".
        newText.substring(if (newText.length > mask.count { it == '#' }) maskDigits.length else 0)
    } else {
        this
    }
}

/**
 * Counts digit slots while ignoring the mask's own digits: minLimit counts '#' before the first
 * '?', and maxLimit counts all of them. A length passes if it fits that range as is, or after
 * removing as many digits as the mask contains. Mask "+7 (###) ###-##-?##" accepts 8 to 10 digits,
 * or 9 to 11 with the leading 7. Calls from phoneByMask arrive with '?' already stripped, so the
 * range is a single length.
 */
fun String.validePhoneByMask(mask: String): Boolean {
    val newMask = mask.filterNot { it.isDigit() }
    val maskDigitCount = mask.filter { it.isDigit() }.length

    val minLimit = newMask.substringBefore("?")
        .replace("#", "1")
        .filter { it.isDigit() }
        .length
    val maxLimit = newMask
        .replace("#", "1")
        .filter { it.isDigit() }
        .length

    return (this.length in minLimit..maxLimit) ||
            ((this.length - maskDigitCount) in minLimit..maxLimit)
}

/**
 * Puts the currency before or after the value with one space; a null receiver is printed as "null"
 * by the string template.
 */
fun String?.formatCurrency(currency: String, isLeft: Boolean): String{
    return if(isLeft) "$currency $this" else "$this $currency"
}

/**
 * Maps the stored language code, which defaults to "none" when unset, to a fixed Locale. Any other
 * value keeps the device's primary locale if its tag contains a handled code, such as "en-US";
 * otherwise it falls back to ru-RU, so "de-DE" gives Russian. The match is a case-sensitive
 * substring test on the whole tag.
 */
fun Context.getLocale(): Locale{
    var localeLang = this.getSharedPreferences(
        getString(R.string.prefs_name),
        Context.MODE_PRIVATE
    ).getString(resources.getString(R.string.prefs_locale), "none")

    val systemLang = resources.configuration.locales[0].toLanguageTag()
    return if("ru" == "ru"){
        when (localeLang) {
            "ru" -> Locale("ru", "RU")
            "en" -> Locale("en")
            "pl" -> Locale("pl", "PL")
            "uk" -> Locale("uk", "UK")
            "tr" -> Locale("tr", "TR")
            else -> {
                if(systemLang.contains("ru") ||
                    systemLang.contains("uk") ||
                    systemLang.contains("pl") ||
                    systemLang.contains("en") ||
                    systemLang.contains("tr")
                ) resources.configuration.locales.get(0) else Locale("ru", "RU")
            }
        }
    }else{
        when (localeLang) {
            "es" -> Locale("es", "ES")
            "pt" -> Locale("pt", "PT")
            "en" -> Locale("en")
            "pl" -> Locale("pl", "PL")
            else -> {
                if(systemLang.contains("es") ||
                    systemLang.contains("pt") ||
                    systemLang.contains("pl") ||
                    systemLang.contains("en")
                ) resources.configuration.locales.get(0) else Locale("en")
            }
        }
    }
}

/**
 * Formats epoch millis in a locale chosen the same way as getLocale; a null receiver gives the
 * "not selected" label. When the date falls in the current year, isRemoveCurrentYear cuts "yyyy"
 * from the pattern, so "dd MMMM yyyy" becomes "dd MMMM " with its trailing space.
 */
fun Long?.toDate(
    pattern: String = "dd MMMM yyyy",
    isRemoveCurrentYear: Boolean = false,
    context: Context,
    isTodayModificate: Boolean = false
): String {
    return (if(this == null) null
    else {
        val d = Date(this)
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTime(d)

        val systemLang = context.resources.configuration.locales[0].toLanguageTag()
        var localeLang = context.getSharedPreferences(
            context.getString(R.string.prefs_name),
            Context.MODE_PRIVATE
        ).getString(context.resources.getString(R.string.prefs_locale), "none")

        val locale = if("ru" == "ru"){
            when (localeLang) {
                "ru" -> Locale("ru", "RU")
                "en" -> Locale("en")
                "pl" -> Locale("pl", "PL")
                "uk" -> Locale("uk", "UK")
                "tr" -> Locale("tr", "TR")
                else -> {
                    if(systemLang.contains("ru") ||
                        systemLang.contains("uk") ||
                        systemLang.contains("pl") ||
                        systemLang.contains("en") ||
                        systemLang.contains("tr")
                    ) context.resources.configuration.locales.get(0) else Locale("ru", "RU")
                }
            }
        }else{
            when (localeLang) {
                "es" -> Locale("es", "ES")
                "pt" -> Locale("pt", "PT")
                "en" -> Locale("en")
                "pl" -> Locale("pl", "PL")
                else -> {
                    if(systemLang.contains("es") ||
                        systemLang.contains("pt") ||
                        systemLang.contains("pl") ||
                        systemLang.contains("en")
                    ) context.resources.configuration.locales.get(0) else Locale("en")
                }
            }
        }

        // Compares the date's midnight millis with midnight of today, yesterday and tomorrow. Each
        // is built from a fresh Calendar, so no comparison shifts another. On a match the label
        // replaces the formatted date.
        if(isTodayModificate){
            val date =  this.let { n ->
                Calendar.getInstance().apply { timeInMillis = n }
            }.startDay()

            when(date){
                Calendar.getInstance().startDay() -> context.getString(R.string.label_today)
                Calendar.getInstance().start(DatePreset.YESTERDAY).time -> context.getString(R.string.label_yesterday)
                Calendar.getInstance().start(DatePreset.TOMORROW).time -> context.getString(R.string.label_tomorrow)
                else -> {
                    if(isRemoveCurrentYear && calendar.get(Calendar.YEAR) == currentYear) {
                        SimpleDateFormat(pattern.replace("yyyy",""), locale).format(d)
                    }else {
                        SimpleDateFormat(pattern, locale).format(d)
                    }
                }
            }
        }else{
            if(isRemoveCurrentYear && calendar.get(Calendar.YEAR) == currentYear) {
                SimpleDateFormat(pattern.replace("yyyy",""), locale).format(d)
            }else {
                SimpleDateFormat(pattern, locale).format(d)
            }
        }
    }) ?: context.getString(R.string.label_not_selected)
}

/**
 * Truncates the calendar to midnight in its own time zone, in place, and returns that instant in
 * millis.
 */
fun Calendar.startDay(): Long {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)

    return timeInMillis
}

/**
 * Sets only hour and minute, so seconds and milliseconds keep whatever the calendar already held.
 */
fun Calendar.endDay(): Long {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)

    return timeInMillis
}

fun Calendar.endDayDate(): Date {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)

    return time
}

/**
 * Moves the calendar to midnight at the start of the preset's range and returns it as a Date. Day
 * arithmetic relies on the default lenient Calendar: setting day 0 for YESTERDAY on the 1st rolls
 * to the previous month's last day. Presets not listed only truncate the current day.
 */
fun Calendar.start(preset: DatePreset): Date {
    when (preset) {
        DatePreset.YESTERDAY -> set(Calendar.DAY_OF_MONTH, get(Calendar.DAY_OF_MONTH) - 1)
        DatePreset.THIS_WEEK -> {
            val firstDayOfWeek = this.firstDayOfWeek

            // Goes back to the calendar's first day of the week. With Monday first, a Thursday
            // moves back 3 days; a day before firstDayOfWeek in numbering wraps round the week, so
            // Sunday moves back 6 (with Saturday first, a Wednesday moves back 4).
            val daysToSubtract = if (get(Calendar.DAY_OF_WEEK) >= firstDayOfWeek) {
                get(Calendar.DAY_OF_WEEK) - firstDayOfWeek
            }else{
                get(Calendar.DAY_OF_WEEK) + 7 - firstDayOfWeek
            }

            add(Calendar.DAY_OF_MONTH, -daysToSubtract)
        }
        // Goes back 7 days, then to that week's first day, so a Thursday with Monday as first day
        // lands on the Monday 10 days earlier.
        DatePreset.PAST_WEEK -> {
            val firstDayOfWeek = this.firstDayOfWeek

            set(Calendar.DAY_OF_MONTH, get(Calendar.DAY_OF_MONTH) - 7)
            val daysToSubtract = if (get(Calendar.DAY_OF_WEEK) >= firstDayOfWeek) {
                get(Calendar.DAY_OF_WEEK) - firstDayOfWeek
            }else{
                get(Calendar.DAY_OF_WEEK) + 7 - firstDayOfWeek
            }

            add(Calendar.DAY_OF_MONTH, -daysToSubtract)
        }
        DatePreset.THIS_MONTH -> {
            val actualMinimum = getActualMinimum(Calendar.DAY_OF_MONTH)
            set(Calendar.DAY_OF_MONTH, actualMinimum)
        }
        DatePreset.PAST_MONTH -> {
            add(Calendar.MONTH, -1)
            val actualMinimum = getActualMinimum(Calendar.DAY_OF_MONTH)
            set(Calendar.DAY_OF_MONTH, actualMinimum)
        }
        DatePreset.TOMORROW -> set(Calendar.DAY_OF_MONTH, get(Calendar.DAY_OF_MONTH) + 1)
        else -> {
        }
    }
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)

    return time
}

/**
 * Moves the calendar to 23:59 at the end of the preset's range, leaving seconds and milliseconds
 * unchanged. The week presets add 6 days to whatever day the calendar holds. They reach the week's
 * last day only when the receiver already sits on its first day, as after start with the same
 * preset on that instance.
 */
fun Calendar.end(preset: DatePreset): Date {
    when (preset) {
        DatePreset.YESTERDAY -> set(Calendar.DAY_OF_MONTH, get(Calendar.DAY_OF_MONTH) - 1)
        DatePreset.THIS_WEEK -> {
            val daysToAdd = 6
            add(Calendar.DAY_OF_MONTH, daysToAdd)
        }
        DatePreset.PAST_WEEK -> {
            val daysToAdd = 6
            add(Calendar.DAY_OF_MONTH, daysToAdd)
        }
        // getActualMaximum follows the calendar's month and year, giving 29 for February 2024 and
        // 30 for April.
        DatePreset.THIS_MONTH -> {
            val actualMaximum = getActualMaximum(Calendar.DAY_OF_MONTH)
            set(Calendar.DAY_OF_MONTH, actualMaximum)
        }
        // add clamps the day, so from March 31 the calendar moves to February's last day before
        // the maximum is applied; the result is always the previous month's last day.
        DatePreset.PAST_MONTH -> {
            add(Calendar.MONTH, -1)
            val actualMaximum = getActualMaximum(Calendar.DAY_OF_MONTH)
            set(Calendar.DAY_OF_MONTH, actualMaximum)
        }
        DatePreset.TOMORROW -> set(Calendar.DAY_OF_MONTH, get(Calendar.DAY_OF_MONTH) + 1)
        else -> {
        }
    }
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)

    return time
}

/**
 * Toggles the sheet: any state but expanded, including hidden, collapsed or mid-drag, expands it;
 * an expanded sheet is hidden.
 */
fun BottomSheetBehavior<View>.openHideBottomSheet(){
    if (this.state != BottomSheetBehavior.STATE_EXPANDED) {
        this.state = BottomSheetBehavior.STATE_EXPANDED
    } else {
        this.state = BottomSheetBehavior.STATE_HIDDEN
    }
}

/**
 * Writes the state only when it would change, so an already hidden sheet is left alone.
 */
fun BottomSheetBehavior<View>.hideBottomSheet(){
    if (this.state != BottomSheetBehavior.STATE_HIDDEN) {
        this.state = BottomSheetBehavior.STATE_HIDDEN
    }
}

/**
 * Converts dp to pixels with the system display density, rounding half up. For example, 10dp at
 * density 2.625 gives 26.25 + 0.5, which truncates to 26.
 */
val Int.dpToInt: Int
    get() = (this * Resources.getSystem().getDisplayMetrics().density + 0.5f).toInt()
