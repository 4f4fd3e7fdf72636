/*
 * Stand-in for the PSIS platform, a server that can't be had here. It signs with its own RSA key and
 * certificate, made when it starts, and validates certificates and signatures itself, with
 * BouncyCastle, PDFBox and the JDK's XML signature API. Its answers are DSS results.
 */
package psis;

import java.io.*;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.*;
import java.util.*;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.*;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.*;
import org.bouncycastle.asn1.x500.style.*;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.operator.*;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;
import org.w3c.dom.*;

public class Psis {

    private static final String DSS = "urn:oasis:names:tc:dss:1.0:";
    private static final String XSS = DSS + "profiles:XSS:certificateAttributes:";
    private static final String CATCERT = "urn:catcert:psis:certificateAttributes:";
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final String[] USOS_CLAU = {"digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
    private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
    private static final KeyPair CLAUS;
    private static final X509Certificate CERTIFICAT;

    static {
        try {
            CLAUS = claus();
            CERTIFICAT = certificat("CN=PSIS,O=Justicia", CLAUS, new Date(), new Date(System.currentTimeMillis() + 365L * 86400000));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Answer of a validation: valid or not, the DSS results, the message by language and the attributes. */
    public static class Resposta {
        public boolean valid;
        public String raoInvalid, resultMajor, resultMinor, tiquet;
        public Map<String, String> missatges = new HashMap<>(), atributs;
        public byte[] signatura;
        public Calendar validaFins;
    }

    /**
     * The url is only logged: this stub reaches no server. It signs and validates in this process
     * with a key pair and self-signed certificate made when the class loads, unlike the PSIS
     * platform, which does this in a remote service at that address.
     */
    public Psis(String url) {
        LogFactory.getLog(Psis.class).info("PSIS substitut local en lloc de " + url);
    }

    public static KeyPair claus() throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048);
        return generador.generateKeyPair();
    }

    /** A self-signed certificate; its extended key usage lets the same key issue time stamps. */
    public static X509Certificate certificat(String dn, KeyPair claus, Date desDe, Date finsA) throws Exception {
        X500Name nom = new X500Name(dn);
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(nom, BigInteger.valueOf(System.nanoTime()), desDe, finsA, nom, claus.getPublic());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(claus.getPrivate())));
    }

    /** PKCS#1 signature of the DigestInfo of a SHA-256 digest. */
    public byte[] signaHash(byte[] resum) throws Exception {
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(CLAUS.getPrivate());
        s.update(new DigestInfo(SHA256, resum).getEncoded());
        return s.sign();
    }

    /** Detached CMS SignedData whose messageDigest is the given SHA-256 digest. */
    public byte[] signaCms(final byte[] resum) throws Exception {
        DigestCalculatorProvider resumDonat = id -> new DigestCalculator() {
            public AlgorithmIdentifier getAlgorithmIdentifier() { return id; }
            public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
            public byte[] getDigest() { return resum; }
        };
        CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
        generador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(resumDonat)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(CLAUS.getPrivate()), CERTIFICAT));
        generador.addCertificate(new JcaX509CertificateHolder(CERTIFICAT));
        return generador.generate(new CMSProcessableByteArray(new byte[0])).getEncoded();
    }

    public byte[] signaPdf(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDSignature signatura = new PDSignature();
            signatura.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signatura.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signatura.setSignDate(Calendar.getInstance());
            document.addSignature(signatura, contingut -> {
                try {
                    return signaCms(MessageDigest.getInstance("SHA-256").digest(IOUtils.toByteArray(contingut)));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.saveIncremental(out);
            return out.toByteArray();
        }
    }

    /** Enveloping XAdES-BES: the document, in Base64, in the ds:Object "Document". */
    public byte[] signaXades(byte[] document) throws Exception {
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        Document d = constructor().newDocument();
        String propietats = "<QualifyingProperties xmlns='" + XADES + "' xmlns:ds='" + XMLSignature.XMLNS
                + "' Target='#Signatura'><SignedProperties Id='PropietatsSignades'><SignedSignatureProperties>"
                + "<SigningTime>" + new Date().toInstant() + "</SigningTime><SigningCertificate><Cert>"
                + "<CertDigest><ds:DigestMethod Algorithm='" + DigestMethod.SHA256 + "'/><ds:DigestValue>"
                + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(CERTIFICAT.getEncoded()))
                + "</ds:DigestValue></CertDigest><IssuerSerial><ds:X509IssuerName>" + CERTIFICAT.getIssuerX500Principal()
                + "</ds:X509IssuerName><ds:X509SerialNumber>" + CERTIFICAT.getSerialNumber() + "</ds:X509SerialNumber>"
                + "</IssuerSerial></Cert></SigningCertificate></SignedSignatureProperties></SignedProperties></QualifyingProperties>";
        Element qualificades = (Element) d.importNode(llegeix(propietats.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), true);
        DigestMethod sha256 = f.newDigestMethod(DigestMethod.SHA256, null);
        KeyInfoFactory kf = f.getKeyInfoFactory();
        List<XMLObject> objectes = Arrays.asList(
                f.newXMLObject(Collections.singletonList(new DOMStructure(d.createTextNode(Base64.getEncoder().encodeToString(document)))), "Document", null, null),
                f.newXMLObject(Collections.singletonList(new DOMStructure(qualificades)), null, null, null));
        XMLSignature signatura = f.newXMLSignature(f.newSignedInfo(
                f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Arrays.asList(f.newReference("#Document", sha256),
                        f.newReference("#PropietatsSignades", sha256, null, "http://uri.etsi.org/01903#SignedProperties", null))),
                kf.newKeyInfo(Collections.singletonList(kf.newX509Data(Collections.singletonList(CERTIFICAT)))),
                objectes, "Signatura", null);
        DOMSignContext context = new DOMSignContext(CLAUS.getPrivate(), d);
        context.setDefaultNamespacePrefix("ds");
        context.setIdAttributeNS((Element) qualificades.getFirstChild(), null, "Id");
        signatura.sign(context);
        return escriu(d);
    }

    public Resposta validaCertificat(byte[] certificat, List<String> atributs) throws Exception {
        return resposta(certificat(certificat), null, atributs);
    }

    /**
     * Validates a PDF, an XML signature or a CMS (detached over document, or attached when document is
     * null). With segella, a valid XML signature comes back with a SignatureTimeStamp.
     */
    public Resposta validaSignatura(byte[] document, byte[] signatura, List<String> atributs, boolean segella) throws Exception {
        String inici = new String(signatura, 0, Math.min(signatura.length, 8), StandardCharsets.ISO_8859_1).trim();
        X509Certificate signant = null;
        Document xml = null;
        String error = null;
        try {
            if (inici.startsWith("%PDF")) {
                try (PDDocument pdf = Loader.loadPDF(signatura)) {
                    for (PDSignature s : pdf.getSignatureDictionaries()) {
                        signant = verificaCms(new CMSSignedData(new CMSProcessableByteArray(s.getSignedContent(signatura)), s.getContents()));
                    }
                }
            } else if (inici.startsWith("<")) {
                xml = llegeix(signatura);
                signant = verificaXml(xml);
            } else {
                signant = verificaCms(document == null ? new CMSSignedData(signatura)
                        : new CMSSignedData(new CMSProcessableByteArray(document), signatura));
            }
            if (signant == null) {
                error = "no hi ha cap signatura";
            }
        } catch (GeneralSecurityException | CMSException e) {
            error = e.getMessage();
        }
        Resposta r = resposta(signant, error, atributs);
        if (r.valid && segella && xml != null) {
            segella(xml);
            r.signatura = escriu(xml);
            r.tiquet = UUID.randomUUID().toString();
            r.validaFins = Calendar.getInstance();
            r.validaFins.setTime(signant.getNotAfter());
        }
        return r;
    }

    private static X509Certificate verificaCms(CMSSignedData cms) throws Exception {
        X509Certificate signant = null;
        for (SignerInformation si : cms.getSignerInfos().getSigners()) {
            signant = new JcaX509CertificateConverter().getCertificate(
                    (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next());
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signant))) {
                throw new SignatureException("la signatura CMS no verifica");
            }
        }
        return signant;
    }

    private static X509Certificate verificaXml(Document d) throws Exception {
        NodeList elements = d.getElementsByTagNameNS("*", "*");
        NodeList signatures = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        X509Certificate signant = null;
        for (int i = 0; i < signatures.getLength(); i++) {
            Element s = (Element) signatures.item(i);
            signant = certificat(Base64.getMimeDecoder().decode(
                    s.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent()));
            DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(signant.getPublicKey()), s);
            for (int j = 0; j < elements.getLength(); j++) {
                if (((Element) elements.item(j)).hasAttribute("Id")) {
                    context.setIdAttributeNS((Element) elements.item(j), null, "Id");
                }
            }
            if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
                throw new SignatureException("la signatura XML no verifica");
            }
        }
        return signant;
    }

    /** Adds an RFC 3161 time stamp, issued here, over the SHA-256 of the first SignatureValue. */
    private static void segella(Document d) throws Exception {
        byte[] valor = Base64.getMimeDecoder().decode(d.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0).getTextContent());
        TimeStampTokenGenerator generador = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", CLAUS.getPrivate(), CERTIFICAT),
                new JcaDigestCalculatorProviderBuilder().build().get(SHA256), new ASN1ObjectIdentifier("1.3.6.1.4.1.0"));
        generador.addCertificates(new JcaCertStore(Collections.singletonList(CERTIFICAT)));
        byte[] segell = generador.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256,
                MessageDigest.getInstance("SHA-256").digest(valor)), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
        Node n = d.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
        for (String nom : new String[] {"UnsignedProperties", "UnsignedSignatureProperties", "SignatureTimeStamp", "EncapsulatedTimeStamp"}) {
            n = n.appendChild(d.createElementNS(XADES, nom));
        }
        n.setTextContent(Base64.getEncoder().encodeToString(segell));
    }

    /** Invalid when error is set (the signature doesn't verify) or when the certificate is out of date. */
    private static Resposta resposta(X509Certificate c, String error, List<String> atributs) throws Exception {
        Resposta r = new Resposta();
        r.resultMajor = DSS + "resultmajor:" + (error == null ? "Success" : "RequesterError");
        String[] textos = {"resultminor:invalid:IncorrectSignature", "La signatura no verifica: ", "La firma no verifica: "};
        if (error == null) {
            try {
                c.checkValidity();
            } catch (CertificateException e) {
                error = e.getMessage();
                textos = new String[] {"profiles:XSS:resultminor:invalid:certificate:Expired", "El certificat no és vigent: ", "El certificado no está vigente: "};
            }
        }
        r.valid = error == null;
        if (!r.valid) {
            r.resultMinor = DSS + textos[0];
            r.raoInvalid = textos[1] + error;
            r.missatges.put("ca", r.raoInvalid);
            r.missatges.put("es", textos[2] + error);
        }
        r.atributs = c == null ? new HashMap<>() : atributs(c);
        r.atributs.keySet().retainAll(atributs);
        return r;
    }

    private static Map<String, String> atributs(X509Certificate c) throws Exception {
        Map<String, String> a = new HashMap<>();
        JcaX509CertificateHolder certificat = new JcaX509CertificateHolder(c);
        X500Name subjecte = certificat.getSubject();
        a.put(XSS + "SerialNumber", c.getSerialNumber().toString());
        String[] noms = {"commonName", "organizationName", "givenName", "surname", "title"};
        ASN1ObjectIdentifier[] tipus = {BCStyle.CN, BCStyle.O, BCStyle.GIVENNAME, BCStyle.SURNAME, BCStyle.T};
        for (int i = 0; i < noms.length; i++) {
            posa(a, XSS + "SubjectDistinguishedName:" + noms[i], subjecte, tipus[i]);
        }
        posa(a, XSS + "SubjectEmail", subjecte, BCStyle.EmailAddress);
        posa(a, CATCERT + "KeyOwnerNIF", subjecte, BCStyle.SERIALNUMBER);
        posa(a, XSS + "IssuerDistinguishedName:commonName", certificat.getIssuer(), BCStyle.CN);
        List<String> llista = new ArrayList<>();
        boolean[] usos = c.getKeyUsage();
        for (int i = 0; usos != null && i < USOS_CLAU.length; i++) {
            if (usos[i]) {
                llista.add(USOS_CLAU[i]);
            }
        }
        a.put(XSS + "KeyUsages", String.join(",", llista));
        byte[] politiques = c.getExtensionValue(Extension.certificatePolicies.getId());
        if (politiques != null) {
            llista.clear();
            for (PolicyInformation p : CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(politiques)).getPolicyInformation()) {
                llista.add(p.getPolicyIdentifier().getId());
            }
            a.put(XSS + "CertificatePolicies", String.join(",", llista));
        }
        a.put(XSS + "NotBefore", c.getNotBefore().toInstant().toString());
        a.put(XSS + "NotAfter", c.getNotAfter().toInstant().toString());
        return a;
    }

    private static void posa(Map<String, String> a, String urn, X500Name nom, ASN1ObjectIdentifier tipus) {
        RDN[] rdns = nom.getRDNs(tipus);
        if (rdns.length > 0) {
            a.put(urn, IETFUtils.valueToString(rdns[0].getFirst().getValue()));
        }
    }

    private static X509Certificate certificat(byte[] certificat) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificat));
    }

    private static DocumentBuilder constructor() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }

    private static Document llegeix(byte[] xml) throws Exception {
        return constructor().parse(new ByteArrayInputStream(xml));
    }

    private static byte[] escriu(Document d) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out));
        return out.toByteArray();
    }
}
