/*
 * Maps Vector license ids to the license ids held in the license repository for an activation key.
 * Both methods load all licenses for the key, match on getVectorLicenseId and return getLicenseId
 * of the match. An id with no match throws NoSuchElementException naming the key.
 */
package com.vector.licensing.client.util;

import com.vector.licensing.client.VectorLicenseClient;
import com.vector.licensing.client.com.files.VectorContextFile;
import com.vector.licensing.client.licenses.repo.ILicenseRepository;
import com.vector.licensing.client.licenses.repo.KeyRepositoryIdentifier;
import com.vector.licensing.client.licenses.repo.RepositoryException;
import com.vector.licensing.client.model.ILicense;

import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LicenseUtil {

    /**
     * Returns 0 when the repository cannot be read, but throws when the read succeeds and nothing
     * matches; if several match, any one may be returned.
     */
    public static long resolveWibuID(KeyRepositoryIdentifier repoKey, ILicense license) {
        try {
            ILicenseRepository licenseRepo = VectorLicenseClient.getLicenseRepository();
            Collection<ILicense> repoLicenses = licenseRepo.getLicensesFromRepository(repoKey);
            Optional<ILicense> possibleLicense = repoLicenses.stream()
                    .filter(l -> l.getVectorLicenseId() == license.getVectorLicenseId())
                    .findAny();
            ILicense resolvedLicense = possibleLicense.orElseThrow(
                    () -> new NoSuchElementException(String.format("License cannot be found using the activation key \"%s\"", repoKey.getId()))
            );
            return resolvedLicense.getLicenseId();
        } catch (RepositoryException e) {
            return 0;
        }
    }

    public static Collection<Long> resolveWibuIDs(VectorContextFile context) throws RepositoryException {
        ILicenseRepository licenseRepo = VectorLicenseClient.getLicenseRepository();
        KeyRepositoryIdentifier repoKey = new KeyRepositoryIdentifier(context.getTicket());
        Collection<ILicense> repoLicenses = licenseRepo.getLicensesFromRepository(repoKey);

        // Holds the wanted ids as comma-separated text. For example, "12,34" gives two lookups and
        // a two-element result in that order.
        String licenseIds = context.getActivationArguments();

        Function<String, Optional<ILicense>> findLicense = id -> repoLicenses.stream()
                .filter(l -> l.getVectorLicenseId() == Long.parseLong(id)).findAny();
        Function<Optional<ILicense>, ILicense> requireLicense = o -> o.orElseThrow(
                () -> new NoSuchElementException(String.format("License cannot be found using the activation key \"%s\"", context.getTicket()))
        );


        return Arrays.stream(licenseIds.split(","))
                .map(findLicense)
                .map(requireLicense)
                .map(ILicense::getLicenseId)
                .collect(Collectors.toList());
    }
}
