/*
 * Lists the licenses in the repository named by a key and prints them as a console table. run
 * loads the licenses and drops migration licenses. Unless showAll is set, it keeps only licenses
 * that some known container can activate. If no container exists, each license decides for itself.
 * It then has buildTable fill a string matrix (header row plus one row per license) and column
 * widths through ListUtil, and prints that matrix. The verbose flag selects the header array and,
 * through setTable's printCol argument, which cells are written, so the two must stay in step.
 */
package com.vector.licensing.client.actions;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.cli.CliUtil;
import com.vector.licensing.client.licenses.repo.ILicenseRepository;
import com.vector.licensing.client.licenses.repo.KeyRepositoryIdentifier;
import com.vector.licensing.client.licenses.repo.RepositoryException;
import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;
import com.vector.licensing.client.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

public class ListServerLicenses implements IAction {

	/**
	 * Ten columns, one per setTable call in buildTable whose printCol is the constant true, in the
	 * same order; adding or moving a field means editing both.
	 */
	private static final String[] HEADER_COMPACT = new String[] {
			Messages.getString("licenseList.Table.activatable"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.product"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.maxVersion"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.licenseType"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.owner"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.vectorLicenseId"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.licenseRestriction"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.licenseModel"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.expirationDate"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.reactivationPeriod") //$NON-NLS-1$
	};

	/**
	 * Sixteen columns, one per setTable call in buildTable in the same order, because in verbose
	 * mode every call writes a cell.
	 */
	private static final String[] HEADER_VERBOSE = new String[] {
			Messages.getString("licenseList.Table.activatable"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.product"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.minVersion"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.maxVersion"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.licenseType"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.licenseQuantity"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.owner"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.vectorLicenseId"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.licenseRestriction"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.licenseModel"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.productCode"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.scope"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.noOfCommitter"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.expirationDate"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.finalExpirationDate"), //$NON-NLS-1$
			Messages.getString("licenseList.Table.reactivationPeriod") //$NON-NLS-1$
	};

	private final String key;
	/**
	 * With the one-argument constructor, showAll and verbose stay false, giving a compact list of
	 * activatable licenses only.
	 */
	private boolean showAll;
	private boolean verbose;

	public ListServerLicenses(final String repositoryKey) {
		this.key = repositoryKey;
	}

	public ListServerLicenses(final String repositoryKey, boolean showAll, boolean verbose) {
		this(repositoryKey);
		this.verbose = verbose;
		this.showAll = showAll;
	}

	/**
	 * Migration licenses are never listed, even with showAll; both branches of run apply this
	 * filter first.
	 */
	private final Predicate<ILicense> viewFilter = l -> !l.isMigration();

	@Override
	public void run() {
		try {
			final KeyRepositoryIdentifier repoId = new KeyRepositoryIdentifier(this.key);
			final ILicenseRepository licenseRepository = VectorLicenseClient.getLicenseRepository();

			// licenses to display
			Collection<ILicense> allLicenses = licenseRepository.getLicensesFromRepository(repoId);
			Collection<ILicense> licensesToShow = new ArrayList<>();

			if (showAll) {
				// if showAll is true select all licenses
				allLicenses.stream().filter(viewFilter).forEach(licensesToShow::add);
			} else {
				// else select only licenses that can be activated
				Collection<IContainer> containers = VectorLicenseClient.getContainerManager().getAllContainers();

				// The container list fetched here decides which rows appear; buildTable fetches it
				// again to fill the activatable column.
				allLicenses.stream().filter(viewFilter)
						.filter(l -> isLicenseActivatable(containers,l))
						.forEach(licensesToShow::add);
			}

			// An empty selection prints a message instead of a header-only table.
			if (licensesToShow.isEmpty()) {
				VectorLicenseClient.getOutputPrinter().println(Messages.getString("licenseList.NoneAvailable"));
				return;
			}

			Tuple<String[][],int[]> tableData = buildTable(licensesToShow);

			CliUtil.printTableToConsole(tableData.getFirst(), tableData.getSecond(), VectorLicenseClient.getOutputPrinter());
		} catch (final RepositoryException e) {
			// Repository failures reach the caller of run as an unchecked exception wrapping the
			// original.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Row 0 holds the header and each license fills the next row. setTable returns the next free
	 * column and advances only when it writes, so skipped verbose-only fields leave no gap. For
	 * example, in compact mode minVersion is skipped at column 2, so maxVersion lands in column 2.
	 */
	private Tuple<String[][],int[]> buildTable(Collection<ILicense> licenses) {
		// One extra row for the header; three licenses give four rows.
		final int NUM_ROWS = licenses.size() + 1;
		final int NUM_COLS = verbose ? HEADER_VERBOSE.length : HEADER_COMPACT.length;
		String[] HEADER = verbose ? HEADER_VERBOSE : HEADER_COMPACT;

		int[] maxSize = new int[NUM_COLS];
		String[][] table = ListUtil.createTable(HEADER, NUM_ROWS, NUM_COLS);

		int row = 1;
		final Collection<IContainer> containers = VectorLicenseClient.getContainerManager().getAllContainers();
		for (ILicense license : licenses) {
			int col = ListUtil.setTable(table, row, 0, ListUtil.getLicenseActivatableString(isLicenseActivatable(containers, license)), true);
			col = ListUtil.setTable(table, row, col, license.getText(), true);
			// Arguments are evaluated before setTable sees printCol, so getters such as
			// getMinVersion run for every license in both modes.
			col = ListUtil.setTable(table, row, col, license.getMinVersion().toString(), verbose);
			col = ListUtil.setTable(table, row, col, license.getMaxVersion().toString(), true);
			col = ListUtil.setTable(table, row, col, license.getLicenseType(), true);
			col = ListUtil.setTable(table, row, col, ListUtil.getLicenseQuantity(license), verbose);
			col = ListUtil.setTable(table, row, col, ListUtil.getAssignment(license), true);
			col = ListUtil.setTable(table, row, col, String.valueOf(license.getVectorLicenseId()), true);
			col = ListUtil.setTable(table, row, col, license.getLicenseRestriction(), true);
			col = ListUtil.setTable(table, row, col, ListUtil.getLicenseModelString(license), true);
			col = ListUtil.setTable(table, row, col, String.valueOf(license.getProductCode()), verbose);
			col = ListUtil.setTable(table, row, col, license.getScope(), verbose);
			col = ListUtil.setTable(table, row, col, ListUtil.getNoOfCommitter(license), verbose);
			col = ListUtil.setTable(table, row, col, ListUtil.getExpirationDate(license), true);
			col = ListUtil.setTable(table, row, col, ListUtil.getFinalExpirationDate(license), verbose);
			// The returned column is not needed because this is always the last field.
			ListUtil.setTable(table, row, col, ListUtil.getReactivationPeriodString(license), true);

			row++;
		}
		// Every cell must be non-null here: a getter returning null, for example getLicenseType or
		// getScope, makes calcMaxSizes throw NullPointerException.
		ListUtil.calcMaxSizes(table, maxSize, NUM_ROWS, NUM_COLS);

		return new Tuple<>(table, maxSize);
	}

	/**
	 * Without any containers the license decides on its own; otherwise it is
	 * activatable if it can be activated on at least one container.
	 */
	private static boolean isLicenseActivatable(Collection<IContainer> containers, ILicense license) {
		if (containers.isEmpty()) {
			return license.isAllowedToActivate();
		} else {
			// Uses the overload of isAllowedToActivate that takes a container; anyMatch stops at
			// the first container that allows activation.
			return containers.stream().anyMatch(license::isAllowedToActivate);
		}
	}
}
