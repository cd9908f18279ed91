/*
 * Checks installation of offline update files: updateFile builds a file for a container found in
 * the current state, the install command applies it, and the asserts read the state, the listing
 * and the receipt written next to the update. Failed installs must leave both the state and the
 * receipt paths untouched.
 */
package com.vector.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vector.licensing.client.codemeter.CmContainerManager;
import com.vector.licensing.client.com.files.FileAccess;
import com.vector.licensing.client.com.files.VectorContextFile;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerOfflineRequest;
import com.vector.licensing.client.model.ELicenseAction;
import com.vector.licensing.client.model.IContainer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C13 through the client: an offline update file (.vlu) is installed and its receipt written. */
class InstallJobTest {

    private static final String LOCAL = "box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no";
    /**
     * The entry the update adds; it appears nowhere else in the state, so pir=41 in the file shows
     * the update was applied.
     */
    private static final String INSTALLED = "entry firm=6000166 product=10020 pir=41 quantity=1 expiry=2099-12-31T23:59:59"
            + " mstart=600 mend=1020 text=\"Installed Tool\" prot=\"0010000000000000000000000000000000\" ext0=00003050";

    @TempDir
    Path dir;

    private Path state;

    @BeforeEach
    void state() throws Exception {
        // Each test starts from the local box alone, without the entry.
        state = ClientRun.state(dir, LOCAL);
    }

    /** Writes an update file for the container as the project writes offline files: the response buffer in a context file. */
    private static Path updateFile(Path file, String serial, String update) throws Exception {
        // The container is looked up in the state active at this moment, so a box with that serial
        // must exist in it.
        IContainer container = new CmContainerManager().getContainerBySerial(serial).orElseThrow();
        // The response wraps an UPDATE request context for the same container and carries the
        // update text; its checksum is set before the file is written.
        VectorContextFile response = new VectorContextFile(container, new VectorContextFile(container, ELicenseAction.UPDATE), update);
        response.setCheckSum();
        VectorLicenseServerOfflineRequest content = new VectorLicenseServerOfflineRequest();
        content.addContextFile(response);
        FileAccess.writeRequestFile(content, file.toString(), true);
        return file;
    }

    @Test
    void installAppliesTheUpdateAndWritesTheReceipt() throws Exception {
        Path vlu = updateFile(dir.resolve("U.vlu"), "130-1000001", "box mask=130 serial=1000001\n" + INSTALLED);

        String printed = ClientRun.run("-install", "-updateFile", vlu.toString());

        assertTrue(printed.contains("Installation finished."), printed);
        assertTrue(ClientRun.run("-list", "-local").contains("Installed Tool"));
        // The receipt takes the update file's name plus "_Receipt.vlr" in the same folder; it must
        // be a RECEIPT with a valid checksum.
        VectorContextFile receipt = FileAccess.readRequestFile(dir.resolve("U_Receipt.vlr").toString()).getContextFiles().iterator().next();
        assertEquals(ELicenseAction.RECEIPT, receipt.getLicenseAction());
        assertTrue(receipt.isCheckSumValid());
    }

    @Test
    void installChecksFileChecksumAndTarget() throws Exception {
        Path vlu = updateFile(dir.resolve("U.vlu"), "130-1000001", "box mask=130 serial=1000001\n" + INSTALLED);
        // Changing the device name after the checksum was set must make the install fail.
        Path tampered = Files.writeString(dir.resolve("T.vlu"), Files.readString(vlu).replace("<DeviceName>", "<DeviceName>X"));
        assertTrue(ClientRun.run("-install", "-updateFile", tampered.toString()).contains("Installation failed."));

        assertTrue(ClientRun.run("-install", "-updateFile", dir.resolve("none.vlu").toString()).contains("does not exist"));

        // an update made for a container this machine does not have
        ClientRun.state(Files.createDirectory(dir.resolve("other")), "box server=\"\" mask=130 serial=7777777 version=7.10 kind=cmact vm=no");
        // The state was switched to a machine with serial 7777777 only to build this file and is
        // switched back next, so the update targets a container the client does not find.
        Path foreign = updateFile(dir.resolve("F.vlu"), "130-7777777", "box mask=130 serial=7777777\n" + INSTALLED);
        ClientRun.state(dir, LOCAL);
        assertTrue(ClientRun.run("-install", "-updateFile", foreign.toString()).contains("Target must not be null."));

        // None of the failed installs applied the entry or wrote a receipt.
        assertFalse(Files.readString(state).contains("pir=41"));
        assertFalse(Files.exists(dir.resolve("T_Receipt.vlr")) || Files.exists(dir.resolve("F_Receipt.vlr")));

        // with -outputPath the receipt goes where it says
        Path receipt = dir.resolve("r.vlr");
        // With -outputPath the default receipt name is not used.
        assertTrue(ClientRun.run("-install", "-updateFile", vlu.toString(), "-outputPath", receipt.toString())
                .contains("Installation finished."));
        assertTrue(Files.exists(receipt) && !Files.exists(dir.resolve("U_Receipt.vlr")));
    }
}
