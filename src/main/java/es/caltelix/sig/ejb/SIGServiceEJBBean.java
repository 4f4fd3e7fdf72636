/*
 * Provides signing and validation through a session bean with EJB 2.x lifecycle methods, backed by
 * one Psis client per instance that ejbCreate builds from sig.properties. The raw-byte operations
 * return plain results and rethrow failures as EJBException. The XMLBeans operations use
 * SIGEJBHelper to turn requests into attribute lists, call Psis, and copy the answer into a
 * RetornValidacio through retorn. The helper then fills the response, and an exception goes into
 * the response's error element. Asynchronous XAdES validation spans three calls that share two
 * static maps keyed by (module, request id): validaSignaturaXadesAsinc queues,
 * tractarValidacionsPendents validates, and responValidacioOSB reads the result.
 */
package es.caltelix.sig.ejb;

import cat.gencat.justicia.sig.dto.RetornValidacio;
import cat.gencat.justicia.sig.dto.TraduccioPsisDTO;
import cat.gencat.justicia.sig.ejb.helper.SIGEJBHelper;
import cat.gencat.justicia.sig.exceptions.SignaturaException;
import cat.gencat.justicia.sig.exceptions.Validacio;
import cat.gencat.justicia.sig.exceptions.ValidacioException;
import cat.gencat.justicia.sig.xmlbeans.*;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

import psis.Psis;

/**
 * Bean de sessió sense estat del servei SIG: comprova cada petició amb SIGEJBHelper, la fa a PSIS i
 * omple la resposta amb SIGEJBHelper.
 */
public class SIGServiceEJBBean implements SessionBean {

    private static final Log log = LogFactory.getLog(SIGServiceEJBBean.class);

    /** Validacions asíncrones per (mòdul, sol·licitud), compartides per totes les instàncies del bean. */
    private static final Map<List<String>, ValidaXadesAsincronRequest> pendents = new ConcurrentHashMap<>();
    /**
     * Holds the latest answer per (module, request id): the deferred placeholder until
     * tractarValidacionsPendents replaces it. This class never removes entries, so resubmitting a
     * key overwrites its earlier answer.
     */
    private static final Map<List<String>, ValidaXadesAsincronResponse> respostes = new ConcurrentHashMap<>();

    /**
     * Per-instance settings loaded in ejbCreate; getVersion, testGetProxySelector and the Psis
     * constructor read them.
     */
    private final Properties config = new Properties();
    /**
     * Set only in ejbCreate, which must run before any signing or validation call uses it.
     */
    private Psis psis;

    public void ejbCreate() throws CreateException {
        // A missing resource gives a null stream, and Properties.load then throws. That failure
        // and any other become a CreateException that keeps only the cause's message.
        try (InputStream in = getClass().getResourceAsStream("/sig.properties")) {
            config.load(in);
            psis = new Psis(config.getProperty("psis.url"));
        } catch (Exception e) {
            throw new CreateException("No s'ha pogut crear el servei SIG: " + e.getMessage());
        }
    }

    public void setSessionContext(SessionContext context) {
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public String getVersion() {
        return config.getProperty("versio");
    }

    /** Com surten les crides a PSIS: el proxy que tria el ProxySelector per a psis.url. */
    public String testGetProxySelector() {
        // select returns a list of Proxy for psis.url, and its text shows the route chosen, for
        // example [DIRECT] when no proxy setting applies.
        return ProxySelector.getDefault().select(URI.create(config.getProperty("psis.url"))).toString();
    }

    /**
     * Passes the bytes to Psis.signaCms unchanged and returns the result as Base64 text. Like
     * signaHash and signaPDFAtt, it logs any failure and rethrows it unchecked through
     * errorSignatura.
     */
    public String signaDocument(byte[] resum) {
        try {
            return Base64.getEncoder().encodeToString(psis.signaCms(resum));
        } catch (Exception e) {
            throw errorSignatura(e);
        }
    }

    public String signaHash(byte[] resum) {
        try {
            return Base64.getEncoder().encodeToString(psis.signaHash(resum));
        } catch (Exception e) {
            throw errorSignatura(e);
        }
    }

    /**
     * nomFitxer is only logged. The one-argument overload signs in the same way and logs null as
     * the name.
     */
    public byte[] signaPDFAtt(byte[] contingut, String nomFitxer) {
        log.info("Signatura del PDF " + nomFitxer);
        try {
            return psis.signaPdf(contingut);
        } catch (Exception e) {
            throw errorSignatura(e);
        }
    }

    public byte[] signaPDFAtt(byte[] contingutPDF) {
        return signaPDFAtt(contingutPDF, null);
    }

    /**
     * Unlike signaPDFAtt, failures here, including a missing document, come back in the response's
     * error element instead of being thrown.
     */
    public SignaResponse signaPdf(SignaPdfRequest payload) {
        log.info("Signatura del PDF " + payload.getNomFitxer());
        return signa(payload, payload.getDocument(), true);
    }

    public SignaResponse signaXades(SignaXadesRequest payload) {
        return signa(payload, payload.getDocument(), false);
    }

    /**
     * Three operations share valida. Its flags choose which helper reads the requested attributes
     * (nomesDni), and whether contingut is checked as a certificate or as a signed PDF (pdf).
     */
    public ValidaResponse validaCertificat(ValidaRequest payload) {
        return valida(payload, false, false);
    }

    public ValidaResponse obteDniCertificatLlistaBlanca(ValidaRequest payload) {
        return valida(payload, true, false);
    }

    public ValidaResponse validaSignaturaPdf(ValidaRequest payload) {
        return valida(payload, false, true);
    }

    /**
     * Builds its own output document, because this operation takes raw bytes and not an XML
     * request. That is also why tratarException receives the output document as its context
     * object.
     */
    public SigValidaSignaturaRetornDocument validaSignatura(byte[] document, byte[] signaturaBytes) {
        SigValidaSignaturaRetornDocument out = SigValidaSignaturaRetornDocument.Factory.newInstance();
        SigValidaSignaturaRetornDocument.SigValidaSignaturaRetorn sigRet = out.addNewSigValidaSignaturaRetorn();
        try {
            // Asks for no attributes and no stamp. An invalid result reaches ompleSigValida with
            // ERR_INVALID_SIG (code 1), while a valid one carries code 0.
            SIGEJBHelper.ompleSigValida(sigRet, retorn(psis.validaSignatura(document, signaturaBytes,
                    Collections.emptyList(), false), Validacio.ERR_INVALID_SIG));
        } catch (Exception e) {
            ErrorType error = SIGEJBHelper.tratarException(e, out);
            // On failure, the error code and text from the helper are copied into codiRetorn and
            // descRetorn.
            sigRet.setCodiRetorn(BigInteger.valueOf(error.getCodiError()));
            sigRet.setDescRetorn(error.getDescError());
        }
        return out;
    }

    public ValidaXadesResponse validaSignaturaXades(ValidaXadesRequest payload) {
        try {
            // signaturaARetornar is used twice: through validaXades, a non-null value asks Psis
            // for a stamped signature, and the helper receives it again when filling the response.
            return SIGEJBHelper.validaXadesRequest2Xmlbean(validaXades(payload.getSignatura(),
                    SIGEJBHelper.validaXadesRequest2DTO(payload), payload.getSignaturaARetornar()), payload.getSignaturaARetornar());
        } catch (Exception e) {
            return error(ValidaXadesResponse.Factory.newInstance(), e, payload);
        }
    }

    public ValidaXadesResponse validaSignaturaTramesaXades(ValidaXadesSimpleRequest payload) {
        try {
            // A shipment check asks for no attributes and no stamped signature, hence the empty
            // list and the two nulls.
            return SIGEJBHelper.validaXadesRequest2Xmlbean(validaXades(payload.getSignatura(),
                    Collections.emptyList(), null), null);
        } catch (Exception e) {
            return error(ValidaXadesResponse.Factory.newInstance(), e, payload);
        }
    }

    /** Desa la petició com a pendent i respon que el resultat és diferit. */
    public ValidaXadesAsincronResponse validaSignaturaXadesAsinc(ValidaXadesAsincronRequest payload) {
        try {
            // Called only for its checks, and its DTO list is discarded. If it throws, the catch
            // below answers with an error and nothing is stored or queued.
            SIGEJBHelper.validaXadesAsincronRequest2DTO(payload);
            RetornValidacio diferit = new RetornValidacio();
            diferit.setDiferit(true);
            diferit.setTraduccions(new ArrayList<>());
            ValidaXadesAsincronResponse out = SIGEJBHelper.validaXadesAsincronRequest2Xmlbean(diferit, null);
            // Arrays.asList keys compare by content, so a later call finds this entry with a newly
            // built list of the same module and id.
            List<String> clau = Arrays.asList(payload.getModul(), payload.getIdentificadorSolicitud());
            // The answer is stored before the request is queued. Otherwise a concurrent
            // tractarValidacionsPendents could store the final answer first, and this placeholder
            // would then overwrite it. A repeated key overwrites both the answer and the queued
            // request.
            respostes.put(clau, out);
            pendents.put(clau, payload);
            return out;
        } catch (Exception e) {
            return error(ValidaXadesAsincronResponse.Factory.newInstance(), e, payload);
        }
    }

    /**
     * Drains the shared queue, validates each request synchronously, stores its final answer and
     * returns how many it handled. The key-set iteration of ConcurrentHashMap is weakly
     * consistent, so a request added during the loop may be left for the next call.
     */
    public int tractarValidacionsPendents() {
        int tractades = 0;
        for (List<String> clau : pendents.keySet()) {
            // remove returns null when a concurrent call has already taken this key, so each
            // queued request is validated once.
            ValidaXadesAsincronRequest peticio = pendents.remove(clau);
            if (peticio == null) {
                continue; // ja la tracta una altra crida
            }
            ValidaXadesAsincronResponse out;
            try {
                out = SIGEJBHelper.validaXadesAsincronRequest2Xmlbean(validaXades(peticio.getSignatura(),
                        SIGEJBHelper.validaXadesAsincronRequest2DTO(peticio), peticio.getSignaturaARetornar()), peticio.getSignaturaARetornar());
            } catch (Exception e) {
                // A failed validation still replaces the placeholder, with an error answer, so
                // callers stop seeing a deferred result.
                out = error(ValidaXadesAsincronResponse.Factory.newInstance(), e, peticio);
            }
            respostes.put(clau, out);
            tractades++;
        }
        return tractades;
    }

    public RespostaValidatOSBResponseDocument responValidacioOSB(RespostaValidatOSBRequestDocument contingut) {
        RespostaValidatOSBRequestDocument.RespostaValidatOSBRequest peticio = contingut.getRespostaValidatOSBRequest();
        // Before processing, this finds the deferred placeholder; afterwards, the final answer.
        // The answer stays readable on later calls because nothing removes it.
        ValidaXadesAsincronResponse out = respostes.get(Arrays.asList(peticio.getModul(), peticio.getIdentificadorSolicitud()));
        if (out == null) {
            // A key with no stored answer is reported as ERR_SOLICITUD_DESCONEGUDA, code 4.
            out = error(ValidaXadesAsincronResponse.Factory.newInstance(),
                    new ValidacioException(Validacio.ERR_SOLICITUD_DESCONEGUDA), contingut);
        }
        RespostaValidatOSBResponseDocument resposta = RespostaValidatOSBResponseDocument.Factory.newInstance();
        resposta.setRespostaValidatOSBResponse(out);
        return resposta;
    }

    /**
     * Shared by signaPdf and signaXades. A null document is reported as ERR_XML_MANCAPARAMS (code
     * 3) in the error element rather than thrown.
     */
    private SignaResponse signa(XmlObject peticio, byte[] document, boolean pdf) {
        SignaResponse out = SignaResponse.Factory.newInstance();
        try {
            if (document == null) {
                throw new SignaturaException(Validacio.ERR_XML_MANCAPARAMS);
            }
            out.setSignatura(pdf ? psis.signaPdf(document) : psis.signaXades(document));
        } catch (Exception e) {
            out.setError(SIGEJBHelper.tratarException(e, peticio));
        }
        return out;
    }

    private ValidaResponse valida(ValidaRequest peticio, boolean nomesDni, boolean pdf) {
        try {
            List<String> atributs = nomesDni ? SIGEJBHelper.validaRequestDni2DTO(peticio) : SIGEJBHelper.validaRequest2DTO(peticio);
            ValidaResponse out = ValidaResponse.Factory.newInstance();
            // A failed certificate check is labelled ERR_INVALID_CERT (code 2), and a failed PDF
            // signature ERR_INVALID_SIG (code 1). The PDF branch passes no separate document and
            // no stamp request.
            SIGEJBHelper.ompleValidaResponse(out, pdf
                    ? retorn(psis.validaSignatura(null, peticio.getContingut(), atributs, false), Validacio.ERR_INVALID_SIG)
                    : retorn(psis.validaCertificat(peticio.getContingut(), atributs), Validacio.ERR_INVALID_CERT));
            return out;
        } catch (Exception e) {
            return error(ValidaResponse.Factory.newInstance(), e, peticio);
        }
    }

    /**
     * signaturaARetornar matters only as null or not null; non-null asks Psis for a stamped
     * signature in the answer.
     */
    private RetornValidacio validaXades(byte[] signatura, List<String> atributs, String signaturaARetornar) throws Exception {
        return retorn(psis.validaSignatura(null, signatura, atributs, signaturaARetornar != null), Validacio.ERR_INVALID_SIG);
    }

    /** Copia la resposta de PSIS; un resultat invàlid porta el codi i la descripció de siInvalid. */
    private static RetornValidacio retorn(Psis.Resposta resposta, Validacio siInvalid) {
        RetornValidacio ret = new RetornValidacio();
        ret.setValid(resposta.valid);
        ret.setRaoInvalid(resposta.raoInvalid);
        ret.setResultMajor(resposta.resultMajor);
        ret.setResultMinor(resposta.resultMinor);
        if (!resposta.valid) {
            // The narrowing cast is lossless for the codes defined in Validacio.
            ret.setCodiError((int) siInvalid.getCodiError());
            ret.setDescError(siInvalid.getDescError());
        }
        List<TraduccioPsisDTO> traduccions = new ArrayList<>();
        // Builds one TraduccioPsisDTO per language key, in the map's iteration order.
        for (Map.Entry<String, String> missatge : resposta.missatges.entrySet()) {
            traduccions.add(new TraduccioPsisDTO(missatge.getKey(), missatge.getValue()));
        }
        ret.setTraduccions(traduccions);
        // Stores the answer's attribute map itself, not a copy.
        ret.setAtributs(resposta.atributs);
        ret.setSignatura(resposta.signatura);
        ret.setTiquet(resposta.tiquet);
        ret.setValidaFins(resposta.validaFins);
        return ret;
    }

    /**
     * Works for any ValidaResponse subtype, as the XAdES and asynchronous responses are. It marks
     * the response invalid and lets the helper build the error element from the exception and the
     * request.
     */
    private static <T extends ValidaResponse> T error(T out, Exception e, XmlObject peticio) {
        out.setValid(false);
        out.setError(SIGEJBHelper.tratarException(e, peticio));
        return out;
    }

    private static EJBException errorSignatura(Exception e) {
        log.error("Error en la signatura", e);
        // Only the message reaches the client; the stack trace stays in the log.
        return new EJBException(e.getMessage());
    }
}
