/*
 * Checks FlagAccessor against the pom-filled build values and against Android system properties
 * set through Robolectric's ShadowSystemProperties. Numeric flags are clamped into their range or
 * fall back to the default when unset or unparsable. String and boolean flags fall back to their
 * defaults. A key with an override id suffix is preferred over the plain key when it is set.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.FlagAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class FlagAccessorTest {
    @Test
    public void buildValuesComeFromThePom() {
        // The pom supplies versionCode 1 and versionName 1.0.0. An unknown key reads as null
        // rather than as any default.
        assertEquals(1, FlagAccessor.getVersionCode());
        assertEquals("1.0.0", FlagAccessor.getStringFlag("versionName"));
        assertNull(FlagAccessor.getStringFlag("no.such.value"));
    }

    @Test
    public void numbersAreReadClampedOrDefaulted() {
        ShadowSystemProperties.override("flag.int", "42");
        ShadowSystemProperties.override("flag.big", "9000000000");
        ShadowSystemProperties.override("flag.bad", "forty");
        assertEquals(42, FlagAccessor.getIntFlag("flag.int", 7, 0, 100));
        // 42 is above the maximum of 10, so it is clamped down to 10.
        assertEquals(10, FlagAccessor.getIntFlag("flag.int", 7, 0, 10));
        // 9000000000 does not fit in an int, so the expected Integer.MAX_VALUE means the value is
        // clamped before narrowing. Narrowing it first would give an unrelated int.
        assertEquals(Integer.MAX_VALUE, FlagAccessor.getIntFlag("flag.big", 7, 0, Integer.MAX_VALUE));
        // Text that is not a number and a key that is not set both yield the default 7.
        assertEquals(7, FlagAccessor.getIntFlag("flag.bad", 7, 0, 100));
        assertEquals(7, FlagAccessor.getIntFlag("flag.unset", 7, 0, 100));
        // A value below the range is raised to the minimum: 42 becomes 50.
        assertEquals(50L, FlagAccessor.getLongFlag("flag.int", 5L, 50L, 100L));
        assertEquals(5L, FlagAccessor.getLongFlag("flag.unset", 5L, 50L, 100L));
    }

    @Test
    public void stringsAndBooleansFallBackToTheirDefaults() {
        ShadowSystemProperties.override("flag.name", "blue");
        ShadowSystemProperties.override("flag.on", "yes");
        ShadowSystemProperties.override("flag.off", "0");
        ShadowSystemProperties.override("flag.odd", "maybe");
        assertEquals("blue", FlagAccessor.getStringFlagOrDefault("flag.name", "red"));
        assertEquals("red", FlagAccessor.getStringFlagOrDefault("flag.unset", "red"));
        assertTrue(FlagAccessor.getBooleanFlag("flag.on", false));
        assertFalse(FlagAccessor.getBooleanFlag("flag.off", true));
        // maybe is not a recognised boolean spelling, so the default true wins.
        assertTrue(FlagAccessor.getBooleanFlag("flag.odd", true));
    }

    @Test
    public void overridesAreLookedUpFirst() {
        ShadowSystemProperties.override("flag.level", "3");
        ShadowSystemProperties.override("flag.level.5", "9");
        // The key with the .5 suffix is set, so id 5 reads 9. Id 6 has no such key, so the plain
        // flag.level value 3 is read.
        assertEquals(9, FlagAccessor.getIntFlagWithOverride("flag.level", 1, 0, 100, 5, null));
        assertEquals(3, FlagAccessor.getIntFlagWithOverride("flag.level", 1, 0, 100, 6, null));
        // The override value 9 is clamped to the maximum of 8. A non-null last argument does not
        // change the result.
        assertEquals(8L, FlagAccessor.getLongFlagWithOverride("flag.level", 1L, 0L, 8L, 5, "device"));
    }
}
