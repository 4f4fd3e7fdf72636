package es.caltelix.sig.ejb;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;

/** Arrenca OpenEJB dins la JVM de les proves i crea el bean a través del seu home remot. */
public abstract class SIGServiceTestBase {

    protected static SIGServiceEJBRemote sig;

    @BeforeClass
    public static void arrenca() throws Exception {
        if (sig == null) {
            Properties p = new Properties();
            p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
            sig = ((SIGServiceEJBRemoteHome) new InitialContext(p).lookup("SIGServiceEJBRemoteHome")).create();
        }
    }
}
