package utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * The current local date and time to the millisecond, e.g. "2026-12-17 21:04:05.123".
	 */
	public static String getDateAndTime() {
		return LocalDateTime.now().format(FORMAT);
	}
}
