/*
 * Turns a semicolon-separated user selection into search specs built by the subclass, then applies
 * them three ways: filtering a known license list, picking one license per entry for online
 * activation, or building placeholder licenses for offline use. Entries are parsed again on every
 * call, so a malformed entry fails when a selection runs, not at construction.
 */
package com.vector.licensing.client.actions.selection;

import com.vector.licensing.client.model.IContainer;
import com.vector.licensing.client.model.ILicense;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

abstract class SearchingLicenseSelection implements ILicenseSelection {

    private final String[] searchEntries;

    SearchingLicenseSelection(final String userInput) {
        // String.split drops trailing empty pieces, so "101;202;" gives two entries, while an
        // empty input still gives one empty entry.
        this.searchEntries = userInput.split(";");
    }

    protected abstract ISearchSpec parseSearchSpec(String input);

    @Override
    public Collection<ILicense> selectFromList(final Collection<ILicense> allLicenses) {
        final List<Predicate<ILicense>> predicates = Arrays.stream(this.searchEntries).map(this::parseSearchSpec).map(ISearchSpec::toOnlinePredicate)
                .collect(Collectors.toList());

        // A license is kept when any entry matches it; the result keeps the input order and lists
        // each license once even if several entries match it.
        return allLicenses.stream().filter(license -> predicates.stream().anyMatch(p -> p.test(license))).collect(Collectors.toList());
    }

    @Override
    public Collection<ILicense> selectOnline(final Collection<ILicense> allLicenses, final IContainer targetContainer, final boolean selectAll,
                                             final String userOverride) {

        final List<ILicense> result = new ArrayList<>();

        for (final String searchEntry : this.searchEntries) {
            final ISearchSpec searchSpec = this.parseSearchSpec(searchEntry);
            final Predicate<ILicense> predicate = searchSpec.toOnlinePredicate();

            // Adds one result per entry in entry order, so a repeated entry contributes twice; the
            // raw entry text goes along with the predicate.
            result.add(BaseLicenseSelection.findBestLicenseForActivation(targetContainer, allLicenses, predicate, searchEntry, userOverride));
        }

        return result;
    }

    @Override
    public Collection<ILicense> selectOffline() {
        return Arrays.stream(this.searchEntries).map(this::parseSearchSpec).map(ISearchSpec::toOfflineLicense).collect(Collectors.toList());
    }
}
