package com.vector.licensing.client.actions;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.cli.CliUtil;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.util.Tuple;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Prints the licenses of the supplied containers as a table with one row per license. Licenses
 * with a quantity of zero or below are left out.
 */
public class ListLicenses implements IAction {

	private static final String[] HEADER_COMPACT = { 
		Messages.getString("licenseList.Table.status"),
		Messages.getString("licenseList.Table.product"),
		Messages.getString("licenseList.Table.maxVersion"),
		Messages.getString("licenseList.Table.vectorLicenseId"),
		Messages.getString("licenseList.Table.container"),
		Messages.getString("licenseList.Table.licenseType"),
		Messages.getString("licenseList.Table.owner"),
		Messages.getString("licenseList.Table.licenseRestriction"),
		Messages.getString("licenseList.Table.licenseModel"),
		Messages.getString("licenseList.Table.expirationDate"),
		Messages.getString("licenseList.Table.borrowedUntilDate"),
		Messages.getString("licenseList.Table.reactivationPeriod") };

	private static final String[] HEADER_VERBOSE = { 
		Messages.getString("licenseList.Table.status"),
		Messages.getString("licenseList.Table.product"),
		Messages.getString("licenseList.Table.minVersion"),
		Messages.getString("licenseList.Table.maxVersion"),
		Messages.getString("licenseList.Table.vectorLicenseId"),
		Messages.getString("licenseList.Table.productCode"),
		Messages.getString("licenseList.Table.container"),
		Messages.getString("licenseList.Table.licenseType"),
		Messages.getString("licenseList.Table.licenseQuantity"),
		Messages.getString("licenseList.Table.scope"),
		Messages.getString("licenseList.Table.noOfCommitter"),
		Messages.getString("licenseList.Table.owner"),
		Messages.getString("licenseList.Table.licenseRestriction"),
		Messages.getString("licenseList.Table.licenseModel"),
		Messages.getString("licenseList.Table.expirationDate"),
		Messages.getString("licenseList.Table.finalExpirationDate"),
		Messages.getString("licenseList.Table.borrowedUntilDate"),
		Messages.getString("licenseList.Table.reactivationPeriod") };

	private final boolean verbose ;
	private final Supplier<Collection<IContainer>> containerSupplier;
	private final boolean onlyBorrowable;

	/**
	 * Creates a new {@link ListLicenses} instance that lists all licenses of the containers supplied by
	 * the {@link Supplier}.
	 * @param verbose If true, prints more details for each entry. 
	 * @param containerSupplier Supplier function that returns the containers whose licenses are printed.
	 */
	public ListLicenses(boolean verbose, Supplier<Collection<IContainer>> containerSupplier) {
		this(verbose, containerSupplier, false);
	}

	/**
	 * Creates a new {@link ListLicenses} instance that lists all licenses of the containers supplied by
	 * the {@link Supplier}.
	 * @param verbose If true, prints more details for each entry. 
	 * @param containerSupplier Supplier function that returns the containers whose licenses are printed.
	 * @param onlyBorrowable Only print licenses where {@link ILicense#isBorrowable()}.
	 */
	public ListLicenses(boolean verbose, Supplier<Collection<IContainer>> containerSupplier, boolean onlyBorrowable) {
		this.verbose = verbose;
		this.containerSupplier = containerSupplier;
		this.onlyBorrowable = onlyBorrowable;
	}
	
	@Override
	public void run() {
		// HashMap iteration order decides the container order in the table, not the supplier's
		// order.
		Map<IContainer, Collection<ILicense>> containerLicenses= new HashMap<>();

		Collection<IContainer> containers = containerSupplier.get();
		
		int entryCounter = 0;
		for (IContainer container : containers) {
			// Filtering uses removeIf on the collection getLicenses returns, so that collection
			// must be modifiable.
			Collection<ILicense> licenses = container.getLicenses();
			licenses.removeIf(license -> license.getQuantity() <= 0);
			
			if (onlyBorrowable) {
				licenses.removeIf(l -> !l.isBorrowable());
			}
			
			// Containers with nothing left are omitted. The counter sums the remaining licenses so
			// the table has exactly one row for each.
			if (!licenses.isEmpty()) {
				entryCounter += licenses.size();
				containerLicenses.put(container, licenses);
			}
		}
		
		// If every license was filtered out, a notice is printed instead of an empty table.
		if (containerLicenses.isEmpty()) {
			VectorLicenseClient.getOutputPrinter().println(Messages.getString("licenseList.NoneFound"));
			return;
		}

		final Tuple<String[][], int[]> tableData = buildTable(containerLicenses, entryCounter);
		CliUtil.printTableToConsole(tableData.getFirst(), tableData.getSecond(), VectorLicenseClient.getOutputPrinter());

	}
	
	/**
	 * numEntries must equal the total number of licenses in the map. If it is smaller, row
	 * indexing runs past the array.
	 */
	private Tuple<String[][], int[]> buildTable(final Map<IContainer, Collection<ILicense>> containerLicenses, final int numEntries) {
		// Header row plus one per license; for example, containers with 3 and 4 licenses give 8
		// rows.
		final int NUM_ROWS = numEntries + 1; 
		final int NUM_COLS = verbose ? HEADER_VERBOSE.length : HEADER_COMPACT.length;
		final String[] HEADER = verbose ? HEADER_VERBOSE : HEADER_COMPACT;

		final int[] maxSize = new int[NUM_COLS];
		final String[][] table  = ListUtil.createTable(HEADER, NUM_ROWS, NUM_COLS);
		
		int row = 1; // row 0 is the table header.
		
		for (Map.Entry<IContainer, Collection<ILicense>> containerLicensesEntry : containerLicenses.entrySet()) {
			Collection<ILicense> licenses = containerLicensesEntry.getValue();
			IContainer container = containerLicensesEntry.getKey();

			for (ILicense license : licenses) {
				// Content of each row
				int col = ListUtil.setTable(table, row, 0, ListUtil.getLicenseState(license), true);
				col = ListUtil.setTable(table, row, col, license.getText(), true);
				// The value is computed even in compact mode, so a null min version throws
				// regardless of verbose.
				col = ListUtil.setTable(table, row, col, license.getMinVersion().toString(), verbose);
				col = ListUtil.setTable(table, row, col, license.getMaxVersion().toString(), true);
				col = ListUtil.setTable(table, row, col, Long.toString(license.getVectorLicenseId()), true);
				col = ListUtil.setTable(table, row, col, String.valueOf(license.getProductCode()), verbose);

				col = ListUtil.setTable(table, row, col, container.getName(), true);
				col = ListUtil.setTable(table, row, col, license.getLicenseType(), true);
				col = ListUtil.setTable(table, row, col, ListUtil.getLicenseQuantity(license), verbose);
				col = ListUtil.setTable(table, row, col, license.getScope(), verbose);
				col = ListUtil.setTable(table, row, col, ListUtil.getNoOfCommitter(license), verbose);
				col = ListUtil.setTable(table, row, col, license.getOwner(), true);
				col = ListUtil.setTable(table, row, col, license.getLicenseRestriction(), true);
				col = ListUtil.setTable(table, row, col, ListUtil.getLicenseModelString(license), true);
				col = ListUtil.setTable(table, row, col, ListUtil.getExpirationDate(license), true);
				col = ListUtil.setTable(table, row, col, ListUtil.getFinalExpirationDate(license), verbose);
				col = ListUtil.setTable(table, row, col, ListUtil.getBorrowedUntilDate(license), true);
				ListUtil.setTable(table, row, col, ListUtil.getReactivationPeriodString(license), true);		
				row++;
			}
		}
		// Widths are measured only after every row, header included, is filled.
		ListUtil.calcMaxSizes(table, maxSize, NUM_ROWS, NUM_COLS);
		return new Tuple<>(table, maxSize);
	}


}
