/*
 * Checks two rules of offline request files: which fields the stored checksum protects, and where
 * the response file for a request is placed. The checksum test writes real deactivation and
 * activation requests through the repository. It then edits one field at a time in a copy and
 * reads the copy back to see whether its checksum still holds. The path test first creates the
 * request file on disk, because a request path that does not exist leaves the given output
 * unchanged.
 */
package com.vector.licensing.client.licenses.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.licensing.client.actions.model.LicenseOfflineActivationContext;
import com.vector.licensing.client.actions.model.LicenseOfflineDeactivationContext;
import com.vector.licensing.client.com.files.FileAccess;
import com.vector.licensing.client.model.ContainerType;
import com.vector.licensing.client.model.ELicenseAction;
import com.vector.licensing.client.model.impl.BaseLicense;
import com.vector.licensing.client.offline.OfflineContainer;
import com.vector.licensing.client.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestFileTest {

    @TempDir
    Path dir;

    /**
     * One local container with serial 130-1000001 serves both requests; its buffer is stored
     * Base64-encoded.
     */
    private final OfflineContainer container = new OfflineContainer(ContainerType.LOCAL, "130-1000001", "PC", false,
        Base64.getEncoder().encodeToString("box serial=1000001".getBytes()));

    /**
     * Returns whether the first context of an edited copy still has a valid checksum. The contains
     * check makes a mistyped from string fail loudly, instead of leaving the text unchanged and
     * reporting it valid. The original file is never touched, so each call edits a fresh copy of
     * the untouched request.
     */
    private boolean validAfter(Path file, String from, String to) throws Exception {
        Path edited = dir.resolve("edited.vlc");
        String text = Files.readString(file);
        assertTrue(text.contains(from), text);
        Files.writeString(edited, text.replace(from, to));
        return FileAccess.readRequestFile(edited.toString()).getContextFiles().iterator().next().isCheckSumValid();
    }

    @Test
    void checksumCoversTheRequestButNotTheComment() throws Exception {
        VectorRemoteLicenseRepository repository = new VectorRemoteLicenseRepository();
        BaseLicense license = new BaseLicense();
        license.setLicenseId(11);
        license.setVectorLicenseId(12345);

        Path deactivation = dir.resolve("deact.vlc");
        LicenseOfflineDeactivationContext context = new LicenseOfflineDeactivationContext(container,
            deactivation.toString(), false);
        context.addLicense(license);
        assertTrue(repository.deactivateOffline(context));
        // The comment lies outside the checksum: filling the empty Comment element keeps the file
        // valid. Changing either licence id list, or even putting a leading zero before the
        // checksum text, makes it invalid.
        assertTrue(validAfter(deactivation, "<Comment/>", "<Comment>sent by mail</Comment>"));
        assertEquals(false, validAfter(deactivation, "<LicenseIds>11<", "<LicenseIds>12<"));
        assertEquals(false, validAfter(deactivation, "<vLicenseIds>12345<", "<vLicenseIds>12346<"));
        assertEquals(false, validAfter(deactivation, "<CheckSum>", "<CheckSum>0"));

        Path activation = dir.resolve("act.vlc");
        LicenseOfflineActivationContext activationContext = new LicenseOfflineActivationContext(container,
            new KeyRepositoryIdentifier("K1"), activation.toString(), false);
        activationContext.addLicense(license);
        assertTrue(repository.activateOffline(activationContext));
        // For activation requests the ticket is covered too, so changing K1 to K2 invalidates the
        // file.
        assertEquals(false, validAfter(activation, "<Ticket>K1<", "<Ticket>K2<"));
    }

    @Test
    void responsePathFollowsTheRequestFile() throws Exception {
        Path request = Files.createFile(dir.resolve("key.vlc"));
        Path update = Files.createFile(dir.resolve("key.VLU"));
        Path out = Files.createDirectory(dir.resolve("out"));
        String in = request.toString();

        // With no output or an empty one, the response goes beside the request as key.vlu, for
        // activation and deactivation alike. An existing directory gets key.vlu inside it, a name
        // without an extension gets .vlu added, and an explicit .VLU name is kept as written.
        assertEquals(dir.resolve("key.vlu").toString(), FileUtil.correctOutputFilePath(in, null, ELicenseAction.ACTIVATE));
        assertEquals(dir.resolve("key.vlu").toString(), FileUtil.correctOutputFilePath(in, "", ELicenseAction.DEACTIVATE));
        assertEquals(out.resolve("key.vlu").toString(), FileUtil.correctOutputFilePath(in, out.toString(), ELicenseAction.ACTIVATE));
        assertEquals(out.resolve("res.vlu").toString(),
            FileUtil.correctOutputFilePath(in, out.resolve("res").toString(), ELicenseAction.ACTIVATE));
        assertEquals(out.resolve("res.VLU").toString(),
            FileUtil.correctOutputFilePath(in, out.resolve("res.VLU").toString(), ELicenseAction.ACTIVATE));
        // An update response (key.VLU) given as the input yields key.vlr, so the extension follows
        // the kind of the input file. Repair, and any request path that does not exist, return the
        // given output untouched.
        assertEquals(out.resolve("key.vlr").toString(),
            FileUtil.correctOutputFilePath(update.toString(), out.toString(), ELicenseAction.DEACTIVATE));
        assertEquals("res", FileUtil.correctOutputFilePath(in, "res", ELicenseAction.REPAIR));
        assertEquals("res", FileUtil.correctOutputFilePath(dir.resolve("none.vlc").toString(), "res",
            ELicenseAction.ACTIVATE));
    }
}
