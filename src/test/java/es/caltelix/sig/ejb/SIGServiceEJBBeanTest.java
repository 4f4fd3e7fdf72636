package es.caltelix.sig.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SIGServiceEJBBeanTest extends SIGServiceTestBase {

    @Test
    public void getVersionTornaLaVersioDelPom() throws Exception {
        assertEquals("1.0.0", sig.getVersion());
    }

    @Test
    public void testGetProxySelectorNomenaElProxy() throws Exception {
        System.setProperty("http.proxyHost", "proxy.justicia.local");
        System.setProperty("http.proxyPort", "3128");
        System.setProperty("http.nonProxyHosts", "");
        try {
            assertTrue(sig.testGetProxySelector().startsWith("[HTTP @ proxy.justicia.local"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }
}
