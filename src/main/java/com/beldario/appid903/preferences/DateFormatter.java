/*
 * Formats millisecond timestamps as long dates with one formatter built at construction. The day
 * comes first when the default language is Russian and the month comes first otherwise.
 */
package com.beldario.appid903.preferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatter {
    SimpleDateFormat formatter;
    public DateFormatter() {
        String formatString;
        if (Locale.getDefault().getLanguage().equals("ru")) {
            formatString = "dd MMMM yyyy";
        } else {
            formatString = "MMMM dd yyyy";
        }
        formatter = new SimpleDateFormat(formatString, Locale.getDefault());
    }
    public String format(long date) {
        return formatter.format(date);
    }
}
