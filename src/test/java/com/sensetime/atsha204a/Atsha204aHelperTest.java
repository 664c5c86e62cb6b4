/*
 * Checks that the authorization check returns false when it runs under Robolectric.
 */
package com.sensetime.atsha204a;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Atsha204aHelperTest {
    @Test
    public void authorizationCheckRefuses() {
        assertFalse(Atsha204aHelper.authorizationCheck());
    }
}
