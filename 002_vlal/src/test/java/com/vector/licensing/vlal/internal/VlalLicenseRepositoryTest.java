package com.vector.licensing.vlal.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VlalLicenseRepositoryTest {

	private static final String ONE = "box mask=1 serial=1\nentry firm=6000166 product=1\n";
	private static final String TWO = ONE + "entry firm=6000166 product=2\n";

	@TempDir
	Path dir;

	@AfterEach
	void clearState() {
		System.clearProperty("codemeter.state");
	}

	@Test
	void refreshesOnlyWhenForcedOrChangeCountMoved() throws Exception {
		Path state = dir.resolve("cm.state");
		Files.writeString(state, ONE);
		System.setProperty("codemeter.state", state.toString());
		WibuLicenseRepository wibu = new WibuLicenseRepository();
		VlalLicenseRepository repository = new VlalLicenseRepository(wibu);
		try {
			repository.collect(false, 10, "");
			assertEquals(1, repository.getLicenses().size());

			// the listener thread bumps the count when the state changes
			int count = wibu.getChangeCount();
			Files.writeString(state, TWO);
			for (int i = 0; i < 50 && wibu.getChangeCount() == count; i++) {
				Thread.sleep(100);
			}
			assertNotEquals(count, wibu.getChangeCount());
			repository.collect(false, 10, "");
			assertEquals(2, repository.getLicenses().size());
		} finally {
			wibu.stopRefreshCheck();
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("WIBU Change Listener".equals(t.getName())) {
				t.join(3000);
			}
		}

		// the count is frozen now: only a forced collect sees the changed state
		Files.writeString(state, ONE);
		repository.collect(false, 10, "");
		assertEquals(2, repository.getLicenses().size());
		repository.collect(true, 10, "");
		assertEquals(1, repository.getLicenses().size());
	}
}
