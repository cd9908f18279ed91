/*
 * Checks the cell texts ListUtil builds for a licence and the table layout printed by CliUtil.
 * cellTexts reuses one BaseLicense and sets its fields step by step, so each assertion depends on
 * the values set before it. Dates print as day/month/year.
 */
package com.vector.licensing.client.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vector.licensing.client.cli.CliUtil;
import com.vector.licensing.client.model.impl.BaseLicense;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/** Cell texts of the licence table and the table layout. */
class ListUtilTest {

    /**
     * Noon on 7 May 2030; cells show only the date, 07/05/2030.
     */
    private static final LocalDateTime DAY = LocalDateTime.of(2030, 5, 7, 12, 0);

    @Test
    void cellTexts() {
        BaseLicense l = new BaseLicense();
        // A fresh licence has no reactivation period and no final expiry, so both print as -,
        // while an expiry with no final expiry prints its date.
        assertEquals("- - 07/05/2030", ListUtil.getReactivationPeriodString(l) + " " + ListUtil.getFinalExpirationDate(l) + " "
                + dates(l, DAY, null));
        l.setReactivationPeriod(1);
        assertEquals("1 month", ListUtil.getReactivationPeriodString(l));
        l.setReactivationPeriod(3);
        assertEquals("3 months", ListUtil.getReactivationPeriodString(l));

        // An expiry before the final expiry prints the expiry date; when the two are equal the
        // cell is empty.
        assertEquals("07/05/2030", dates(l, DAY, DAY.plusDays(1)));
        assertEquals("", dates(l, DAY, DAY));
        // Year 9999 counts as no final expiry and prints as -.
        l.setFinalExpirationDate(LocalDateTime.of(9999, 12, 31, 0, 0));
        assertEquals("-", ListUtil.getFinalExpirationDate(l));

        l.setQuantity(5);
        assertEquals("5 -", ListUtil.getLicenseQuantity(l) + " " + ListUtil.getNoOfCommitter(l));
        // Once a committer count is set, the quantity cell shows - and the count appears in its
        // own cell instead.
        l.setNoOfCommitter(4);
        assertEquals("- 4", ListUtil.getLicenseQuantity(l) + " " + ListUtil.getNoOfCommitter(l));

        assertEquals("-", ListUtil.getBorrowedUntilDate(l));
        l.setBorrowedUntilDate(DAY);
        assertEquals("07/05/2030", ListUtil.getBorrowedUntilDate(l));
    }

    private static String dates(BaseLicense l, LocalDateTime expiry, LocalDateTime finalExpiry) {
        l.setExpirationDate(expiry);
        l.setFinalExpirationDate(finalExpiry);
        return ListUtil.getExpirationDate(l);
    }

    @Test
    void table() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
        // createTable with 3 rows and 2 columns puts the header in row 0 and drops the third
        // header name.
        String[][] rows = ListUtil.createTable(new String[] { "A", "Bb", "unused" }, 3, 2);
        rows[1] = new String[] { "ccc", "d" };
        rows[2] = new String[] { "e", "" };
        int[] widths = new int[2];
        // Widths are the longest cell in each column: 3 for ccc and 2 for Bb.
        ListUtil.calcMaxSizes(rows, widths, 3, 2);
        CliUtil.printTableToConsole(rows, widths, print);
        // An empty table prints nothing, so the output holds only the first table.
        CliUtil.printTableToConsole(new String[0][], widths, print);
        String nl = System.lineSeparator();
        // Cells are padded to their width with a space on each side, giving 5 and 4 characters;
        // with the bar between them each line and the dash rule are 10 characters long.
        assertEquals(" A   | Bb " + nl + "----------" + nl + " ccc | d  " + nl + " e   |    " + nl, out.toString(StandardCharsets.UTF_8));
    }
}
