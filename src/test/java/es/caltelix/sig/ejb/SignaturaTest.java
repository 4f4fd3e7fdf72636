package es.caltelix.sig.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.sig.xmlbeans.SignaPdfRequest;
import cat.gencat.justicia.sig.xmlbeans.SignaResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaResponse;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

/** Les signatures que fa el servei verifiquen amb el certificat que porten. */
public class SignaturaTest extends SIGServiceTestBase {

    static final byte[] DOCUMENT = "Resolució 7/2026".getBytes();

    static byte[] pdf() throws Exception {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Verifica la signatura CMS separada sobre contingut i en torna el certificat del signant. */
    static X509Certificate verificaCms(byte[] cms, byte[] contingut) throws Exception {
        CMSSignedData signada = new CMSSignedData(new CMSProcessableByteArray(contingut), cms);
        SignerInformation signant = signada.getSignerInfos().getSigners().iterator().next();
        X509Certificate certificat = new JcaX509CertificateConverter().getCertificate(
                (X509CertificateHolder) signada.getCertificates().getMatches(signant.getSID()).iterator().next());
        assertTrue(signant.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificat)));
        return certificat;
    }

    static void verificaPdf(byte[] pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDSignature signatura = document.getLastSignatureDictionary();
            verificaCms(signatura.getContents(), signatura.getSignedContent(pdf));
        }
    }

    @Test
    public void signaDocumentISignaHashVerifiquen() throws Exception {
        byte[] resum = MessageDigest.getInstance("SHA-256").digest(DOCUMENT);
        X509Certificate certificat = verificaCms(Base64.getDecoder().decode(sig.signaDocument(resum)), DOCUMENT);
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(certificat);
        rsa.update(DOCUMENT);
        assertTrue(rsa.verify(Base64.getDecoder().decode(sig.signaHash(resum))));
    }

    @Test
    public void signaPDFAttSignaElPdf() throws Exception {
        verificaPdf(sig.signaPDFAtt(pdf(), "resolucio.pdf"));
        verificaPdf(sig.signaPDFAtt(pdf()));
    }

    @Test
    public void signaPdfSignaIValidaSignaturaPdfHoConfirma() throws Exception {
        SignaPdfRequest peticio = SignaPdfRequest.Factory.newInstance();
        peticio.setDocument(pdf());
        ValidaRequest validacio = ValidaRequest.Factory.newInstance();
        validacio.setContingut(sig.signaPdf(peticio).getSignatura());
        verificaPdf(validacio.getContingut());
        ValidaResponse resposta = sig.validaSignaturaPdf(validacio);
        assertTrue(resposta.getValid());

        SignaResponse senseDocument = sig.signaPdf(SignaPdfRequest.Factory.newInstance());
        assertEquals(3, senseDocument.getError().getCodiError());
    }
}
