/*
 * Declares the remote business interface of an EJB 2.x-style component. Clients obtain it through
 * the home interface's create(), and every call goes over RMI, so each method declares
 * RemoteException for transport failures. Most operations exchange XMLBeans request and response
 * documents, while a few take raw byte arrays and return strings or bytes. The interface itself
 * imposes no call order among its methods.
 */
package es.caltelix.sig.ejb;

import cat.gencat.justicia.sig.xmlbeans.RespostaValidatOSBRequestDocument;
import cat.gencat.justicia.sig.xmlbeans.RespostaValidatOSBResponseDocument;
import cat.gencat.justicia.sig.xmlbeans.SigValidaSignaturaRetornDocument;
import cat.gencat.justicia.sig.xmlbeans.SignaPdfRequest;
import cat.gencat.justicia.sig.xmlbeans.SignaResponse;
import cat.gencat.justicia.sig.xmlbeans.SignaXadesRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesAsincronRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesAsincronResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesSimpleRequest;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SIGServiceEJBRemote extends EJBObject {
	String getVersion() throws RemoteException;

	ValidaResponse obteDniCertificatLlistaBlanca(ValidaRequest payload) throws RemoteException;

	RespostaValidatOSBResponseDocument responValidacioOSB(RespostaValidatOSBRequestDocument contingut)
			throws RemoteException;

	String signaDocument(byte[] resum) throws RemoteException;

	String signaHash(byte[] resum) throws RemoteException;

	/**
	 * Overload of the single-argument signaPDFAtt below; the two-argument form also passes a file
	 * name alongside the content bytes.
	 */
	byte[] signaPDFAtt(byte[] contingut, String nomFitxer) throws RemoteException;

	byte[] signaPDFAtt(byte[] contingutPDF) throws RemoteException;

	SignaResponse signaPdf(SignaPdfRequest payload) throws RemoteException;

	SignaResponse signaXades(SignaXadesRequest payload) throws RemoteException;

	String testGetProxySelector() throws RemoteException;

	/**
	 * Takes no arguments and returns a plain int, the only primitive result type in this
	 * interface.
	 */
	int tractarValidacionsPendents() throws RemoteException;

	ValidaResponse validaCertificat(ValidaRequest payload) throws RemoteException;

	SigValidaSignaturaRetornDocument validaSignatura(byte[] document, byte[] signaturaBytes) throws RemoteException;

	ValidaResponse validaSignaturaPdf(ValidaRequest payload) throws RemoteException;

	ValidaXadesResponse validaSignaturaTramesaXades(ValidaXadesSimpleRequest payload) throws RemoteException;

	ValidaXadesResponse validaSignaturaXades(ValidaXadesRequest payload) throws RemoteException;

	ValidaXadesAsincronResponse validaSignaturaXadesAsinc(ValidaXadesAsincronRequest payload) throws RemoteException;
}
