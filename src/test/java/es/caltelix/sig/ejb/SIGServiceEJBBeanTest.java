/*
 * Integration tests that start the bean in an embedded OpenEJB container through
 * LocalInitialContextFactory, look up its remote home and call every operation through the remote
 * interface. Helpers build inputs: a blank one-page PDF, self-signed certificates with a chosen
 * validity window, and XMLBeans requests. Outputs are checked independently with BouncyCastle and
 * PDFBox, so a signature counts only if it verifies outside the service. All tests share the
 * remote reference made once in arrenca. The asynchronous test depends on the bean's static maps,
 * so reusing its module and request id elsewhere would interfere.
 */
package es.caltelix.sig.ejb;

import static cat.gencat.justicia.sig.xmlbeans.AtributCertificatType.*;
import static org.junit.Assert.*;

import cat.gencat.justicia.sig.xmlbeans.*;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.*;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import psis.Psis;

/** Cada feina del servei, cridada a través del home remot del bean dins OpenEJB. */
public class SIGServiceEJBBeanTest {

    /**
     * The signed content shared by several tests; signaDocument and signaHash receive its SHA-256
     * digest, not the bytes themselves.
     */
    static final byte[] DOCUMENT = "Resolució 7/2026".getBytes();
    /**
     * One day in milliseconds, the unit of the offsets that certificat adds to the current time.
     */
    static final long DIA = 86400000L;
    static SIGServiceEJBRemote sig;

    @BeforeClass
    public static void arrenca() throws Exception {
        Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        // create() on the remote home returns the bean reference that every test uses.
        sig = ((SIGServiceEJBRemoteHome) new InitialContext(p).lookup("SIGServiceEJBRemoteHome")).create();
    }

    /** Els atributs de la resposta, ordenats, com a ATRIBUT=valor. */
    static String dades(ValidaResponse resposta) {
        // A TreeSet sorts the entries and drops duplicates, so expected strings can list
        // attributes alphabetically whatever order the response uses; two attributes print as
        // [A=x, B=y].
        Set<String> dades = new TreeSet<>();
        for (DadaCertificatType dada : resposta.getDadesCertificatArray()) {
            dades.add(dada.getAtribut() + "=" + dada.getValor());
        }
        return dades.toString();
    }

    /**
     * Each call builds a fresh, unsigned PDF with one blank page, in memory.
     */
    static byte[] pdf() throws Exception {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Verifica la signatura CMS separada sobre contingut i en torna el certificat que porta. */
    static X509CertificateHolder verificaCms(byte[] cms, byte[] contingut) throws Exception {
        // Detached form: the content is supplied separately, so verification fails if the CMS was
        // made over other bytes.
        CMSSignedData signada = new CMSSignedData(new CMSProcessableByteArray(contingut), cms);
        // Takes the first certificate carried in the CMS. The lambda below hands the verifier
        // built from it to every signer id.
        X509CertificateHolder certificat = (X509CertificateHolder) signada.getCertificates().getMatches(null).iterator().next();
        SignerInformationVerifier verificador = new JcaSimpleSignerInfoVerifierBuilder().build(certificat);
        assertTrue(signada.verifySignatures(sid -> verificador));
        return certificat;
    }

    static void verificaPdf(byte[] pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDSignature signatura = document.getLastSignatureDictionary();
            // getSignedContent gathers the byte ranges covered by the last signature, which are
            // then verified against that signature's CMS contents.
            verificaCms(signatura.getContents(), signatura.getSignedContent(pdf));
        }
    }

    /**
     * Offsets are relative to now: certificat(-DIA, DIA) is valid from 24 hours ago until 24 hours
     * ahead, and certificat(-2 * DIA, -DIA) expired a day ago. Each call uses a new key pair. The
     * subject has a common name and a serial number, which come back as SUBJECT_COMMON_NAME and
     * SUBJECT_NIF.
     */
    static byte[] certificat(long desDe, long finsA) throws Exception {
        long ara = System.currentTimeMillis();
        return Psis.certificat("CN=Joan Garcia,SERIALNUMBER=12345678Z", Psis.claus(), new Date(ara + desDe), new Date(ara + finsA)).getEncoded();
    }

    static ValidaRequest peticio(byte[] contingut, AtributCertificatType.Enum... atributs) {
        ValidaRequest peticio = ValidaRequest.Factory.newInstance();
        // A null content leaves the element unset, which is how the missing-parameter case is
        // built.
        if (contingut != null) {
            peticio.setContingut(contingut);
        }
        peticio.setAtributsaRetornarArray(atributs);
        return peticio;
    }

    /**
     * Gets the XAdES signature from the service itself, so the XAdES validation tests also depend
     * on signaXades.
     */
    static byte[] xades() throws Exception {
        SignaXadesRequest peticio = SignaXadesRequest.Factory.newInstance();
        peticio.setDocument(DOCUMENT);
        return sig.signaXades(peticio).getSignatura();
    }

    static ValidaXadesSimpleRequest tramesa(byte[] signatura) {
        ValidaXadesSimpleRequest peticio = ValidaXadesSimpleRequest.Factory.newInstance();
        peticio.setSignatura(signatura);
        return peticio;
    }

    @Test
    public void getVersionITestGetProxySelector() throws Exception {
        assertEquals("1.0.0", sig.getVersion());
        // The default ProxySelector reads these standard properties. The finally block clears them
        // so later tests see no proxy.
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

    @Test
    public void signaDocumentISignaHashVerifiquen() throws Exception {
        // signaDocument, given the SHA-256 digest, must give a detached CMS over DOCUMENT.
        // signaHash must give a raw SHA256withRSA signature by the same key, checked with the
        // certificate taken from that CMS.
        byte[] resum = MessageDigest.getInstance("SHA-256").digest(DOCUMENT);
        X509CertificateHolder certificat = verificaCms(Base64.getDecoder().decode(sig.signaDocument(resum)), DOCUMENT);
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(new JcaX509CertificateConverter().getCertificate(certificat));
        rsa.update(DOCUMENT);
        assertTrue(rsa.verify(Base64.getDecoder().decode(sig.signaHash(resum))));
    }

    @Test
    public void signaPDFAttSignaElPdf() throws Exception {
        verificaPdf(sig.signaPDFAtt(pdf(), "resolucio.pdf"));
        verificaPdf(sig.signaPDFAtt(pdf()));
    }

    @Test
    public void signaPdfIValidaSignaturaPdf() throws Exception {
        SignaPdfRequest peticio = SignaPdfRequest.Factory.newInstance();
        peticio.setDocument(pdf());
        // The signed PDF goes straight back in as contingut. The expected common name is that of
        // the service's own signing certificate.
        ValidaResponse resposta = sig.validaSignaturaPdf(peticio(sig.signaPdf(peticio).getSignatura(), SUBJECT_COMMON_NAME));
        assertTrue(resposta.getValid());
        assertEquals("[SUBJECT_COMMON_NAME=PSIS]", dades(resposta));
        // A request without a document must return code 3 in its error element rather than throw.
        assertEquals(3, sig.signaPdf(SignaPdfRequest.Factory.newInstance()).getError().getCodiError());
    }

    @Test
    public void validaCertificatIObteDni() throws Exception {
        byte[] vigent = certificat(-DIA, DIA);
        // The certificate made a day ago and valid for another day passes, and only the two
        // requested attributes come back.
        ValidaResponse valid = sig.validaCertificat(peticio(vigent, SUBJECT_COMMON_NAME, SUBJECT_NIF));
        assertTrue(valid.getValid());
        assertEquals("[SUBJECT_COMMON_NAME=Joan Garcia, SUBJECT_NIF=12345678Z]", dades(valid));
        // The certificate that expired a day ago is invalid with code 2 and carries two
        // translations.
        ValidaResponse caducat = sig.validaCertificat(peticio(certificat(-2 * DIA, -DIA)));
        assertFalse(caducat.getValid());
        assertEquals(2, caducat.getError().getCodiError());
        assertEquals(2, caducat.getError().sizeOfTraduccionsArray());
        // A missing certificate and a request for DESC_NUM_COLEGIAT are answered with these
        // negative codes from the helper's exception handling.
        assertEquals(-100, sig.validaCertificat(peticio(null)).getError().getCodiError());
        assertEquals(-500, sig.validaCertificat(peticio(vigent, DESC_NUM_COLEGIAT)).getError().getCodiError());

        // The NIF comes back with no attributes requested, while asking this operation for the
        // common name is rejected.
        assertEquals("[SUBJECT_NIF=12345678Z]", dades(sig.obteDniCertificatLlistaBlanca(peticio(vigent))));
        assertEquals(-500, sig.obteDniCertificatLlistaBlanca(peticio(vigent, SUBJECT_COMMON_NAME)).getError().getCodiError());
    }

    @Test
    public void validaSignaturaDetectaUnDocumentCanviat() throws Exception {
        byte[] cms = Base64.getDecoder().decode(sig.signaDocument(MessageDigest.getInstance("SHA-256").digest(DOCUMENT)));
        // The same CMS gives code 0 against DOCUMENT and code 1 against different bytes, which
        // shows that the document is used for detached verification.
        assertEquals(0, sig.validaSignatura(DOCUMENT, cms).getSigValidaSignaturaRetorn().getCodiRetorn().intValue());
        assertEquals(1, sig.validaSignatura("Resolució 8/2026".getBytes(), cms).getSigValidaSignaturaRetorn().getCodiRetorn().intValue());
    }

    @Test
    public void validaSignaturaXadesAmbSegellITramesa() throws Exception {
        ValidaXadesRequest peticio = ValidaXadesRequest.Factory.newInstance();
        peticio.setSignatura(xades());
        peticio.addAtributsaRetornar(SUBJECT_COMMON_NAME);
        // A non-null signaturaARetornar makes the response carry a new signature with a
        // SignatureTimeStamp and a ticket.
        peticio.setSignaturaARetornar("XAdES-T");
        ValidaXadesResponse resposta = sig.validaSignaturaXades(peticio);
        assertTrue(resposta.getValid());
        assertEquals("[SUBJECT_COMMON_NAME=PSIS]", dades(resposta));
        assertTrue(new String(resposta.getNovaSignatura()).contains("SignatureTimeStamp"));
        assertNotNull(resposta.getTicket());

        // The stamped signature must still verify when checked as a shipment.
        assertTrue(sig.validaSignaturaTramesaXades(tramesa(resposta.getNovaSignatura())).getValid());
        String b64 = Base64.getEncoder().encodeToString(DOCUMENT);
        // Lowercases the Base64 of DOCUMENT inside the original signature, changing the signed
        // content, which must make validation fail.
        byte[] canviada = new String(peticio.getSignatura()).replace(b64, b64.toLowerCase()).getBytes();
        assertFalse(sig.validaSignaturaTramesaXades(tramesa(canviada)).getValid());
    }

    @Test
    public void validacioAsincronaDePuntaAPunta() throws Exception {
        ValidaXadesAsincronRequest peticio = ValidaXadesAsincronRequest.Factory.newInstance();
        peticio.setSignatura(xades());
        peticio.addAtributsaRetornar(SUBJECT_COMMON_NAME);
        peticio.setIdentificadorSolicitud("42");
        // Without a module, the request is answered with code 3 and, through the bean's catch,
        // never queued; once a module is set, it is answered as deferred.
        assertEquals(3, sig.validaSignaturaXadesAsinc(peticio).getError().getCodiError());
        peticio.setModul("NOU");
        assertTrue(sig.validaSignaturaXadesAsinc(peticio).getResultatDiferit());

        RespostaValidatOSBRequestDocument osb = RespostaValidatOSBRequestDocument.Factory.newInstance();
        osb.addNewRespostaValidatOSBRequest().setModul("NOU");
        osb.getRespostaValidatOSBRequest().setIdentificadorSolicitud("42");
        // Before processing, the OSB query returns the stored placeholder, which is still
        // deferred.
        assertTrue(sig.responValidacioOSB(osb).getRespostaValidatOSBResponse().getResultatDiferit());
        // Expects exactly one queued request, so no other test may leave one pending.
        assertEquals(1, sig.tractarValidacionsPendents());
        ValidaXadesAsincronResponse resposta = sig.responValidacioOSB(osb).getRespostaValidatOSBResponse();
        assertFalse(resposta.getResultatDiferit());
        assertTrue(resposta.getValid());
        assertEquals("[SUBJECT_COMMON_NAME=PSIS]", dades(resposta));

        osb.getRespostaValidatOSBRequest().setIdentificadorSolicitud("43");
        // An id that was never submitted gets code 4.
        assertEquals(4, sig.responValidacioOSB(osb).getRespostaValidatOSBResponse().getError().getCodiError());
    }
}
