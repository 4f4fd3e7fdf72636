/*
 * Home factory: create() returns the remote interface, failing with CreateException or
 * RemoteException.
 */
package es.caltelix.sig.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SIGServiceEJBRemoteHome extends EJBHome {
	SIGServiceEJBRemote create() throws CreateException, RemoteException;
}
