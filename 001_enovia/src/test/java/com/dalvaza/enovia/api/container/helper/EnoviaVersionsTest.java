/*
 * Checks that EnoviaVersions parses server version strings into a major year, an x-release flag, a
 * platform flag and a hotfix level. It then checks ordering between versions, the feature set of
 * each version and the size of a version range.
 */
package com.dalvaza.enovia.api.container.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvaza.enovia.api.container.EnoviaFeatures;
import com.dalvaza.enovia.api.container.EnoviaServerVersion;

import org.junit.jupiter.api.Test;

class EnoviaVersionsTest {

	@Test
	void parsesServerVersionStrings() {
		EnoviaServerVersion v = EnoviaVersions.parseServerVersion("V6R2015x.HF3");
		assertEquals(2015, v.getMajorVersion());
		assertTrue(v.isXVersion());
		assertFalse(v.is3DXP());
		assertEquals("HF3", v.getHotFixLevel());

		EnoviaServerVersion x = EnoviaVersions.parseServerVersion("3DEXPERIENCE R2019x Beta 1832");
		assertTrue(x.is3DXP());
		assertEquals(2019, x.getMajorVersion());
		assertNull(x.getHotFixLevel());

		EnoviaServerVersion plain = EnoviaVersions.parseServerVersion("V6R2013");
		assertFalse(plain.isXVersion());
		// An unrecognized string still yields a version object, with major version 0, rather than
		// null or an exception.
		assertEquals(0, EnoviaVersions.parseServerVersion("unknown").getMajorVersion());
	}

	@Test
	void comparesVersionsAndDerivesFeatures() {
		EnoviaServerVersion parsed = EnoviaVersions.parseServerVersion("3DEXPERIENCE R2023x");
		// A platform-prefixed 2023x string parses to a version equal to the V6R2023x constant.
		assertEquals(EnoviaVersions.V6R2023x, parsed);
		assertTrue(EnoviaVersions.V6R2015.isBefore(EnoviaVersions.V6R2015x));
		assertTrue(EnoviaVersions.V6R2016.isAfter(EnoviaVersions.V6R2015x));
		assertTrue(parsed.isAfter(EnoviaVersions.V6R2022x));

		assertFalse(EnoviaVersions.getFeaturesOnVersion(EnoviaVersions.V6R2013).contains(EnoviaFeatures.EVENT_MONITOR));
		assertTrue(EnoviaVersions.getFeaturesOnVersion(EnoviaVersions.V6R2013x).contains(EnoviaFeatures.EVENT_MONITOR));
		// The count of four matches 2015, 2015x, 2016 and 2016x, so the range includes both ends.
		assertEquals(4, EnoviaVersions.getVersionRange(EnoviaVersions.V6R2015, EnoviaVersions.V6R2016x).size());
	}
}
