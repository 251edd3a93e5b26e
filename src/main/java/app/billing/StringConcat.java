package app.billing;

/**
 * Simple class that calls StringBuilder and appends all arguments
 */
public final class StringConcat {
	/**
	 * initial_size only presizes the builder; longer results still build correctly.
	 */
	public static String concat(int initial_size, String sis, int ci, String query, int timezoneHash) {
		return new StringBuilder(initial_size)
				.append(sis)
				.append(ci)
				.append(query)
				.append(timezoneHash)
				.toString();
	}
}
