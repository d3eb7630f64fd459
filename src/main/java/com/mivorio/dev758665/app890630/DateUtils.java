/*
 * Converts dates between the stored text form and Date, trying the stored format, four RFC 822
 * variants and an ISO 8601 pattern in turn. It also renders relative "ago" text. Each call builds
 * its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.mivorio.dev758665.app890630;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates of the feed reader. Stored dates are "yyyy-MM-dd HH:mm:ss" in UTC, so they sort as text.
 */
public final class DateUtils {

	private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** RFC 822 dates of RSS 2.0, with and without the day name and the seconds. */
	private static final String[] RFC822_FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm z" };

	/** ISO 8601 dates of Atom: 2024-01-02T10:00:00Z, 2024-01-02T10:00:00.123+01:00. */
	private static final Pattern ISO8601 = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})");

	private DateUtils() {
	}

	private static SimpleDateFormat format(final String pattern) {
		// Locale.US keeps English day and month names whatever the device language, and strict
		// parsing rejects values such as a 13th month.
		final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	/** Parses the whole text, or returns null. */
	private static Date parse(final String pattern, final String text) {
		final ParsePosition position = new ParsePosition(0);
		final Date date = format(pattern).parse(text, position);
		// Trailing text makes the parse fail; for example, "2024-01-02 10:00:00 extra" gives null.
		return position.getIndex() == text.length() ? date : null;
	}

	public static String getCurrentDateString() {
		return formatDate(new Date());
	}

	/** The stored form of a date. */
	public static String formatDate(final Date date) {
		return format(STORED_FORMAT).format(date);
	}

	/**
	 * Parses a stored date or a feed date (RFC 822 or ISO 8601); null when it is none of them.
	 */
	public static Date parseDate(final String text) {
		if (text == null) {
			return null;
		}

		final String value = text.trim();
		Date date = parse(STORED_FORMAT, value);

		for (int i = 0; date == null && i < RFC822_FORMATS.length; i++) {
			date = parse(RFC822_FORMATS[i], value);
		}

		if (date == null) {
			final Matcher m = ISO8601.matcher(value);
			if (m.matches()) {
				// Example: "2024-01-02T10:00:00.123+01:00" gives group 1 "2024-01-02T10:00:00" and
				// zone "+0100"; the fraction is dropped, and "Z" becomes "+0000", which the Z
				// pattern letter reads.
				final String zone = m.group(3).equals("Z") ? "+0000" : m.group(3).replace(":", "");
				date = parse("yyyy-MM-dd'T'HH:mm:ssZ", m.group(1) + zone);
			}
		}
		return date;
	}

	/** "just now", "5 minutes ago", "3 hours ago", "2 days ago", "4 months ago", "1 year ago". */
	public static String formatRelativeDate(final Date date, final Date now) {
		// Integer division truncates, so 119 minutes gives "1 hour ago"; a future date gives a
		// negative count and "just now".
		final long minutes = (now.getTime() - date.getTime()) / 60000L;

		if (minutes < 1) {
			return "just now";
		} else if (minutes < 60) {
			return ago(minutes, "minute");
		} else if (minutes < 24 * 60) {
			return ago(minutes / 60, "hour");
		} else if (minutes < 30L * 24 * 60) {
			return ago(minutes / (24 * 60), "day");
		} else if (minutes < 365L * 24 * 60) {
			// Months are 30-day blocks, so 364 days give "12 months ago" before the year branch
			// takes over.
			return ago(minutes / (30L * 24 * 60), "month");
		}
		return ago(minutes / (365L * 24 * 60), "year");
	}

	private static String ago(final long count, final String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}
}
