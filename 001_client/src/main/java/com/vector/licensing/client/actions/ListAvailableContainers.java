package com.vector.licensing.client.actions;

import com.vector.licensing.client.Messages;
import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.cli.CliUtil;
import com.vector.licensing.client.model.IContainer;

import java.util.Collection;

/**
 * Writes every known container to the output printer. 
 *
 */
public class ListAvailableContainers implements IAction {

	private static final String[] HEADER = new String[] {
		Messages.getString("listAvailableContainers.Table.name"),
		Messages.getString("listAvailableContainers.Table.serial"),
		Messages.getString("listAvailableContainers.Table.version"), };

	public ListAvailableContainers() {}
	
	@Override
	public void run() {
		Collection<IContainer> containers = VectorLicenseClient.getContainerManager().getAllContainers();
		// With no containers, a notice is printed instead of a table holding only the header.
		if (containers.isEmpty()) {
			VectorLicenseClient.getOutputPrinter().println(Messages.getString("listAvailableContainers.None"));
			return;
		}

		// One row per container plus the header row 0; for example, 3 containers give 4 rows.
		final int NUM_ROWS = containers.size() + 1;
		final int[] maxSize = new int[HEADER.length];
		final String[][] table = ListUtil.createTable(HEADER, NUM_ROWS, HEADER.length);

		// Row 0 is the header, so data rows start at 1.
		int row = 1; 
		for (IContainer container : containers) {
			table[row][0] = container.getName();
			table[row][1] = String.valueOf(container.getSerialNumber());
			table[row][2] = String.valueOf(container.getVersion());
			row++;
		}
		ListUtil.calcMaxSizes(table, maxSize, NUM_ROWS, HEADER.length);
		CliUtil.printTableToConsole(table, maxSize, VectorLicenseClient.getOutputPrinter());
	}
}
