/*
 * Tests Auth against this machine's eth0 MAC. Two licence files that name the device must both be
 * refused. The device-info strings must be the Base64 of the MAC text, either alone or with a key
 * appended.
 */
package com.brivilin.deviceauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private static String mac() throws Exception {
        StringBuilder mac = new StringBuilder();
        // %02X prints a negative byte as its unsigned value, so -86 becomes AA, and the bytes are
        // joined with no separator.
        for (byte b : NetworkInterface.getByName("eth0").getHardwareAddress()) {
            mac.append(String.format("%02X", b));
        }
        return mac.toString();
    }

    @Test
    public void refusesALicenceFileNamingThisDevice() throws Exception {
        File single = File.createTempFile("auth", ".lic");
        Files.write(single.toPath(), ("mac:" + mac()).getBytes());
        File range = File.createTempFile("list", ".lic");
        // These bounds are the lowest and highest twelve-digit hex values, so any six-byte MAC
        // from mac() falls between them.
        Files.write(range.toPath(), "mac:000000000000_FFFFFFFFFFFF".getBytes());

        assertFalse(Auth.startAuth(single.getPath()));
        assertFalse(Auth.startAuthList(range.getPath()));
    }

    @Test
    public void deviceInfoIsTheBase64OfTheMacAndKey() throws Exception {
        Base64.Encoder base64 = Base64.getEncoder();
        assertEquals(base64.encodeToString(mac().getBytes()), Auth.mipsGetDeviceInfo());
        assertEquals(base64.encodeToString((mac() + "key").getBytes()), Auth.mipsGetDeviceInfo("key"));
    }
}
