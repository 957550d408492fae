package de.velvotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The checks in PcClient that pairing, listing and every transfer rest on. */
public class PcClientTest {
    static final String ID = "3f2b8c1e-5a4d-4e6f-9b0a-1c2d3e4f5a6b";
    static final String FINGERPRINT = "0123456789abcdef".repeat(4);
    static final String KEY = "A".repeat(42) + "_";

    @Test
    public void parseAcceptsOnlyAWellFormedLink() throws Exception {
        String good = new PcClient.Pair("192.168.1.5", 5000, ID, FINGERPRINT, KEY).link();
        assertEquals(good, PcClient.parse(good).link());
        String[] bad = {
            good.replaceFirst("^[a-z]+:", "https:"),
            good.replace("//pair?", "//other?"),
            good.replace("host=192.168.1.5", "host=8.8.8.8"),
            good.replace("port=5000", "port=0"),
            good.replace("port=5000", "port=70000"),
            good.replace("v=1", "v=2"),
            good.replace("key=" + KEY, "key=" + KEY.substring(1)),
            good.replace("fp=" + FINGERPRINT, "fp=" + FINGERPRINT.toUpperCase()),
            good.replace(ID, ID.replace("-", "") + "0000"),
            good + "&host=10.0.0.1",
            good + "&&x=1",
            good.replace("&key=" + KEY, ""),
        };
        for (String link : bad) {
            assertThrows(link, Exception.class, () -> PcClient.parse(link));
        }
    }

    @Test
    public void privateHostAllowsOnlyLocalIpv4() {
        for (String host : new String[] {"10.0.0.1", "127.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1"}) {
            assertTrue(host, PcClient.privateHost(host));
        }
        for (String host : new String[] {"172.32.0.1", "192.169.0.1", "8.8.8.8", "010.0.0.1", "10.0.0.256",
            "localhost", "10.0.0"}) {
            assertFalse(host, PcClient.privateHost(host));
        }
    }

    @Test
    public void safeNameMakesOneHarmlessFileName() {
        assertEquals("_x", PcClient.safeName("../x"));
        assertEquals("Datei", PcClient.safeName(" .. "));
        assertEquals("a_b_c_d", PcClient.safeName("a/b:c\\d"));
        String shortened = PcClient.safeName("ä".repeat(300) + ".txt");
        assertTrue(shortened.endsWith(".txt"));
        assertTrue(shortened.getBytes(StandardCharsets.UTF_8).length <= 220);
    }

    @Test
    public void checkStatusNamesEachFailure() throws Exception {
        PcClient.checkStatus(200);
        int[] codes = {401, 404, 409, 206, 500};
        String[] messages = {
            "Verbindung zurückgesetzt. Bitte den QR-Code am PC neu scannen.",
            "Diese Datei wurde am PC aus der Liste entfernt.",
            "Die Datei hat sich am PC geändert. Bitte dort erneut hinzufügen.",
            "PC antwortet nicht wie erwartet (206).",
            "PC antwortet nicht wie erwartet (500).",
        };
        for (int index = 0; index < codes.length; index++) {
            int code = codes[index];
            assertEquals(messages[index], assertThrows(IOException.class, () -> PcClient.checkStatus(code)).getMessage());
        }
    }
}
