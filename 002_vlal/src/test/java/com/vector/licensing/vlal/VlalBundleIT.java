package com.vector.licensing.vlal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Job V1: Equinox starts the packaged bundle (run by failsafe, after the jar is built), a caller uses
 * the LicenseRepository service over a CodeMeter stand-in state, and the bundle stops cleanly.
 */
class VlalBundleIT {

	@TempDir
	Path dir;

	@Test
	void repositoryServiceInEquinox() throws Exception {
		// Expiry dates are set relative to the current UTC time: one expired yesterday, one ends
		// in five days, and the rest are a year or more away.
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
		Path state = dir.resolve("cm.state");
		// Each flags string gives the perpetual, type and model digits. The ext0 value gives the
		// licence id in hex (0103 is 259), and the product code is 1 followed by ext0. Only two
		// entries have a user set, each with a different name.
		Files.writeString(state, String.join("\n",
				"box server=\"\" mask=130 serial=1000001 version=7.10 kind=cmact vm=no",
				entry(6000166, "Perpetual", 185, 662, now.plusYears(70), "100", "0001", ""),
				entry(6000166, "Expired", 600, 1020, now.minusDays(1), "021", "0002", ""),
				entry(6000166, "Soon", 600, 1020, now.plusDays(5), "032", "0103", ""),
				entry(6000166, "OtherUser", 600, 1020, now.plusYears(1), "011", "0004", "bob"),
				entry(6000166, "MyUser", 600, 1020, now.plusYears(1), "041", "0005", "alice"),
				entry(1000, "OtherFirm", 600, 1020, now.plusYears(1), "000", "0006", "")));
		System.setProperty("codemeter.state", state.toString());

		// Framework storage lives in the temp directory and is cleaned on first init, so no data
		// from an earlier run is reused.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				"org.osgi.framework.storage", dir.resolve("osgi").toString(),
				"org.osgi.framework.storage.clean", "onFirstInit"));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			// The bundles are the jars on the test class path (reactor build or local repository).
			for (Class<?> c : new Class<?>[] { com.wibu.cm.CodeMeter.class, StringUtils.class }) {
				context.installBundle("reference:" + c.getProtectionDomain().getCodeSource().getLocation());
			}
			Bundle vlal = context.installBundle("reference:" + LicenseRepository.class.getProtectionDomain().getCodeSource().getLocation());
			vlal.start();

			// The test's own copy of the interface is another class than the bundle's, so the service is
			// looked up without the assignability filter and used through reflection.
			ServiceReference<?>[] refs = context.getAllServiceReferences(LicenseRepository.class.getName(), null);
			assertNotNull(refs, "LicenseRepository service");
			Object repository = context.getService(refs[0]);
			// The int and string arguments line up with the results. The entry ending in five days
			// counts as soon within 10 days, and of the two named-user entries only the one whose
			// user matches the given name is listed.
			repository.getClass().getMethod("collect", boolean.class, int.class, String.class).invoke(repository, true, 10, "alice");
			Map<String, String> found = new TreeMap<>();
			for (Object l : (Collection<?>) repository.getClass().getMethod("getLicenses").invoke(repository)) {
				found.put((String) get(l, "getProduct"), get(l, "getMinProductVersionMajor") + "." + get(l, "getMinProductVersionMinor")
						+ "-" + get(l, "getMaxProductVersionMajor") + "." + get(l, "getMaxProductVersionMinor") + " " + get(l, "getLicenseType")
						+ " " + get(l, "getLicenseModel") + " id=" + get(l, "getLicenseId") + " perpetual=" + get(l, "isPerpetual")
						+ " expired=" + get(l, "isExpired") + " soon=" + get(l, "isExpiresSoon") + " named=" + get(l, "isNamedUser"));
			}
			// The entry with the other firm code and the named-user entry of the other user are
			// absent. Versions fit major = value / 60 and minor = value % 60: for example, 185 =
			// 3·60 + 5 gives 3.5, and 1020 gives 17.0. An expired licence also counts as expiring
			// soon.
			assertEquals(Map.of(
					"Perpetual", "3.5-11.2 DEVICE PERPETUAL id=1 perpetual=true expired=false soon=false named=false",
					"Expired", "10.0-17.0 SERVER SUBSCRIPTION id=2 perpetual=false expired=true soon=true named=false",
					"Soon", "10.0-17.0 DEVICE_CAL EVALUATION id=259 perpetual=false expired=false soon=true named=false",
					"MyUser", "10.0-17.0 NAMED_USER_CAL SUBSCRIPTION id=5 perpetual=false expired=false soon=false named=true"), found);

			// The listener thread is looked up before the stop so the test can wait on it
			// afterwards. A cleanly stopped bundle returns to RESOLVED, and its thread must end
			// within three seconds.
			Thread listener = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> "WIBU Change Listener".equals(t.getName())).findFirst().orElseThrow();
			vlal.stop();
			assertEquals(Bundle.RESOLVED, vlal.getState());
			listener.join(3000);
			assertFalse(listener.isAlive(), "refresh thread still running after stop");
		} finally {
			framework.stop();
			framework.waitForStop(10000);
			System.clearProperty("codemeter.state");
		}
	}

	/** flags: perpetual digit (byte 2), type digit (byte 16), model digit (byte 33) of the protected data. */
	private static String entry(long firm, String product, int mstart, int mend, LocalDateTime expiry, String flags, String ext0, String user) {
		// Places the three flag characters at indices 2, 16 and 33 of a 34-character string of
		// zeros.
		String prot = "00" + flags.charAt(0) + "0".repeat(13) + flags.charAt(1) + "0".repeat(16) + flags.charAt(2);
		return "entry firm=" + firm + " product=1" + ext0 + " pir=" + ext0 + " quantity=1 expiry=" + expiry
				+ " mstart=" + mstart + " mend=" + mend + " text=\"" + product + "\" prot=\"" + prot + "\" ext0=" + ext0 + " user=\"" + user + "\"";
	}

	private static Object get(Object target, String method) throws Exception {
		return target.getClass().getMethod(method).invoke(target);
	}
}
