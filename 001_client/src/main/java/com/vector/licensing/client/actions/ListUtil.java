/*
 * Static helpers for the license listing that build and measure its string table and turn license
 * fields into display text. createTable puts the header in row 0, and setTable writes cells left
 * to right, returning the next column. calcMaxSizes then gives each column the width of its
 * longest cell. The formatters fall back to the localized empty-field message, an empty string or
 * "-" when a value is missing, zero or not applicable.
 */
package com.vector.licensing.client.actions;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.model.ILicense;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

public class ListUtil {

	/**
	 * Day and month as two digits and the year as four, separated by slashes.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final String NOT_ASSIGNED = "-";

	/**
	 * Copies the first colCount header entries into row 0, so the header needs at least colCount
	 * entries; all other rows start as nulls until setTable fills them.
	 */
	public static String[][] createTable(String[] header, int rowCount, int colCount) {
		String[][] table = new String[rowCount][colCount];
		System.arraycopy(header, 0, table[0], 0, colCount);
		return table;
	}

	/**
	 * When printCol is false nothing is written and col comes back unchanged. For example, col 2
	 * with false returns 2, so the next call writes column 2.
	 */
	public static int setTable(String[][] table, int row, int col, String content, boolean printCol) {
		if (printCol) {
			table[row][col] = content;
			col++;
		}
		return col;
	}

	/**
	 * maxSize needs colCount entries. Any null cell throws NullPointerException.
	 */
	public static void calcMaxSizes(String[][] table, int[] maxSize, int rowCount, int colCount) {
		// initialize based on header
		for (int col = 0; col < colCount; col++) {
			// Header lengths are the starting widths, so a column is never narrower than its
			// title.
			maxSize[col] = table[0][col].length();
		}
		// update based on actual content
		for (int row = 1; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				int length = table[row][col].length();
				if (length > maxSize[col]) {
					maxSize[col] = length;
				}
			}
		}
	}

	/**
	 * {@link ILicense#getExpirationDate()}
	 */
	public static String getExpirationDate(final ILicense license) {
		// Shows the expiration date only if it is strictly before the final expiration date, or if
		// no final date is known. A date equal to or after the final one gives an empty string
		// rather than the empty-field message.
		return Optional.ofNullable(license.getExpirationDate())
				.filter(date -> isBeforeExpiration(date, license.getFinalExpirationDate()))
				.map(DATE_TIME_FORMATTER::format)
				.orElse("");
	}

	private static boolean isBeforeExpiration(LocalDateTime reactivationDate, LocalDateTime expirationDate) {
		if (expirationDate == null) {
			// if we don't know the expiration date we assume it's possible to reactivate the license
			return true;
		}
		return reactivationDate.isBefore(expirationDate);
	}

	/**
	 * {@link ILicense#getFinalExpirationDate()}
	 */
	public static String getFinalExpirationDate(final ILicense license) {
		final LocalDateTime finalExpirationDate = license.getFinalExpirationDate();

		// A final expiration in year 9999 counts as none and shows the empty-field message, as
		// null does.
		if(finalExpirationDate == null || finalExpirationDate.getYear() == 9999) {
			return Messages.getString("licenseList.emptyField");
		}
		return finalExpirationDate.format(DATE_TIME_FORMATTER);
	}

	/**
	 * {@link ILicense#getBorrowedUntilDate()}
	 */
	public static String getBorrowedUntilDate(final ILicense license) {
		if (license.isBorrowed()) {
			final LocalDateTime borrowedUntil = license.getBorrowedUntilDate();
			return borrowedUntil.format(DATE_TIME_FORMATTER);
		}
		return Messages.getString("licenseList.emptyField");
	}

	/**
	 * {@link ILicense#getReactivationPeriod()}
	 */
	public static String getReactivationPeriodString(final ILicense license) {
		final int reactivation = license.getReactivationPeriod();
		// 1 gives "1 month" and 3 gives "3 months"; zero or negative shows the empty-field
		// message. The unit words are literal English, not localized.
		if(reactivation == 1) {
			return reactivation + " month";
		}
		else if(reactivation > 1) {
			return reactivation + " months";
		}
		else {
			return Messages.getString("licenseList.emptyField");
		}
	}

	/**
	 * {@link ILicense#isActive()}
	 */
	public static String getLicenseState(final ILicense license) {
		if(license.isActive()) {
			return Messages.getString("licenseList.activeLicense");
		}
		else {
			return Messages.getString("licenseList.inactiveLicense");
		}
	}

	/**
	 * {@link ILicense#isAllowedToActivate()}
	 */
	public static String getLicenseActivatableString(final boolean activatable) {
			if(activatable) {
				return Messages.getString("common.yes");
			}
			else {
				return Messages.getString("common.no");
			}
	}

	/**
	 * {@link ILicense#getOwner()} and {@link ILicense#getUserName()}
	 */
	public static String getAssignment(final ILicense license) {
		// Prefers the owner, then the user name, then "-". Both getters must return non-null,
		// since isEmpty is called on each.
		String assignment = license.getOwner();
		if (assignment.isEmpty()) {
			assignment = license.getUserName();
			if (assignment.isEmpty()) {
				assignment = NOT_ASSIGNED;
			}
		}
		return assignment;
	}

	/**
	 * {@link ILicense#isPerpetual()}
	 */
	public static String getLicenseModelString(final ILicense license) {
		if(license.isPerpetual()) {
			return Messages.getString("licenseList.Table.licenseModelPerpetual");
		}
		else {
			return Messages.getString("licenseList.Table.licenseModelSubscription");
		}
	}

	/**
	 * {@link ILicense#getQuantity()}
	 */
	public static String getLicenseQuantity(final ILicense license) {
		// Quantity and committer columns complement each other. With 5 committers, quantity shows
		// the empty-field message and getNoOfCommitter gives "5". With 0, quantity shows its
		// number and the committer column is empty.
		final long committers = license.getNoOfCommitter();
		if(committers > 0L) {
			return Messages.getString("licenseList.emptyField");
		}
		return String.valueOf(license.getQuantity());
	}

	/**
	 * {@link ILicense#getNoOfCommitter()}
	 */
	public static String getNoOfCommitter(final ILicense license) {
		final long committers = license.getNoOfCommitter();
		if(committers > 0L) {
			return String.valueOf(committers);
		}
		else {
			return Messages.getString("licenseList.emptyField");
		}
	}
}
