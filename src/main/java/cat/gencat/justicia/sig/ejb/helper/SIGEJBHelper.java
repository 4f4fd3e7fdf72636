/*
 * Converts between the XMLBeans request and response types of a signature validation service and
 * the plain values it passes on. Each *Request2DTO method first validates the incoming bean
 * against its schema and then turns every requested AtributCertificatType into an attribute URN
 * through converteixAtributs2DTO. On the way back, ompleValidaResponse copies a RetornValidacio
 * into a response bean and maps returned URNs back to enum values through
 * converteixAtribut2Xmlbean. The Xades builders call it and then add the new-signature fields.
 * tratarException turns any exception into an ErrorType, and every method is static with no shared
 * state.
 */
package cat.gencat.justicia.sig.ejb.helper;

import cat.gencat.justicia.sig.dto.RetornValidacio;
import cat.gencat.justicia.sig.dto.TraduccioPsisDTO;
import cat.gencat.justicia.sig.exceptions.InvalidXMLBeanException;
import cat.gencat.justicia.sig.exceptions.SIGException;
import cat.gencat.justicia.sig.exceptions.SignaturaException;
import cat.gencat.justicia.sig.exceptions.Validacio;
import cat.gencat.justicia.sig.exceptions.ValidacioException;
import cat.gencat.justicia.sig.xmlbeans.AtributCertificatType;
import cat.gencat.justicia.sig.xmlbeans.DadaCertificatType;
import cat.gencat.justicia.sig.xmlbeans.ErrorType;
import cat.gencat.justicia.sig.xmlbeans.ErrorTypeRetorn;
import cat.gencat.justicia.sig.xmlbeans.SigValidaSignaturaRetornDocument;
import cat.gencat.justicia.sig.xmlbeans.TraduccionsType;
import cat.gencat.justicia.sig.xmlbeans.TraduccionsTypeRetorn;
import cat.gencat.justicia.sig.xmlbeans.ValidaRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesAsincronRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesAsincronResponse;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesRequest;
import cat.gencat.justicia.sig.xmlbeans.ValidaXadesResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlError;

public class SIGEJBHelper {

    /**
     * The constructor is protected and every member is static, so the class is used through its
     * static methods; only subclasses and code in the same package can create an instance.
     */
    protected SIGEJBHelper() {
    }


    /**
     * Builds the error bean for a failed call, choosing code and text by the exception's runtime
     * class with instanceof checks tried in order; a subclass of one of the three known exceptions
     * lands in that branch, and anything else falls to the -500 branch. obj is dereferenced for
     * logging in every branch except SignaturaException, so callers must pass a non-null request
     * bean.
     */
    public static ErrorType tratarException(Exception e, XmlObject obj) {
        Log log = LogFactory.getLog(SIGEJBHelper.class);
        ErrorType ret = ErrorType.Factory.newInstance();
        if (e instanceof ValidacioException) {
            ValidacioException ex = (ValidacioException) e;
            // The code and text come from the Validacio carried by the exception, and the code is
            // narrowed to int for the bean; the request XML is logged right after the message so
            // the failing input can be matched to this error.
            ret.setCodiError((int) ex.getValidacio().getCodiError());
            ret.setDescError(ex.getValidacio().getDescError());
            log.error("Validació errònea: " + ex.getValidacio().getCodiError() + " " +
                    ex.getValidacio().getDescError());
            log.error(obj.xmlText());
        } else if (e instanceof InvalidXMLBeanException) {
            InvalidXMLBeanException ex = (InvalidXMLBeanException) e;
            log.error("Error en l'entrada: " + ex.getErrorString());
            log.error(obj.xmlText());
            // Every schema failure shares code -100 with a fixed description, and the individual
            // schema messages from the exception go into dadesError instead.
            ret.setCodiError(-100);
            ret.setDescError("L'xmlbean d'entrada no és vàlid");
            ret.setDadesError(ex.getErrorString());
        } else if (e instanceof SignaturaException) {
            SignaturaException ex = (SignaturaException) e;
            // This is the only branch that neither logs the request XML nor sets dadesError; code
            // and description come straight from the exception.
            ret.setCodiError((int) ex.getCodiError());
            ret.setDescError(ex.getDescError());
            log.error("Error en la validació de signatura: " + ex.getCodiError() + " - " +
                    ex.getDescError());
        } else {
            log.error("Error inesperat, fallada de l'aplicació:");
            log.error(obj.xmlText(), e);
            // Any other exception gets code -500, and its full stack trace, written through a
            // PrintWriter into an in-memory StringWriter, becomes dadesError so the caller can see
            // where the call failed.
            ret.setCodiError(-500);
            ret.setDescError("Error inesperat, fallada de l'aplicació");
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            ret.setDadesError(stringWriter.getBuffer().toString());
        }

        return ret;
    }


    /**
     * Returns the URN of each attribute the caller asked to get back, in request order; duplicates
     * are kept, and a request that names no attributes gives an empty list. An attribute with no
     * mapping in converteixAtributs2DTO aborts the whole call with SIGException.
     */
    public static List<String> validaRequest2DTO(ValidaRequest peticioIn)
            throws InvalidXMLBeanException, SIGException {
        // The error listener makes validate add each schema error to this list, which the
        // exception then carries; without it the exception could only report that validation
        // failed, not why.
        Collection<XmlError> errors = new ArrayList<XmlError>();
        XmlOptions options = new XmlOptions();
        options.setErrorListener(errors);
        if (!peticioIn.validate(options)) {
            throw new InvalidXMLBeanException(errors);
        }
        List<String> result = new ArrayList<String>();
        for (AtributCertificatType.Enum atribut : peticioIn.getAtributsaRetornarArray()) {
            result.add(converteixAtributs2DTO(atribut));
        }
        return result;
    }


    /**
     * Variant for the DNI lookup call, where only the subject NIF may be requested, and the result
     * always holds exactly one URN. An empty request defaults to the NIF URN, and a request of
     * exactly [SUBJECT_NIF] gives the same. Any other request, such as [SERIAL_NUMBER] or
     * [SUBJECT_NIF, SERIAL_NUMBER], throws SIGException after schema validation has passed.
     */
    public static List<String> validaRequestDni2DTO(ValidaRequest peticioIn)
            throws InvalidXMLBeanException, SIGException {
        Collection<XmlError> errors = new ArrayList<XmlError>();
        XmlOptions options = new XmlOptions();
        options.setErrorListener(errors);
        if (!peticioIn.validate(options)) {
            throw new InvalidXMLBeanException(errors);
        }
        List<String> result = new ArrayList<String>();
        if (peticioIn.sizeOfAtributsaRetornarArray() == 0)
        {
            result.add(converteixAtributs2DTO(AtributCertificatType.SUBJECT_NIF));
        }
        else if((peticioIn.sizeOfAtributsaRetornarArray() == 1) && AtributCertificatType.SUBJECT_NIF.equals(peticioIn.getAtributsaRetornarArray(0)))
        {
            result.add(converteixAtributs2DTO(AtributCertificatType.SUBJECT_NIF));
        }
        else
        {
            throw new SIGException("La crida a obteDniCertificatLlistaBlanca només permet l'atribut SUBJECT_NIF");
        }
        return result;
    }


    /**
     * Fills the part shared by all validation responses; it also receives ValidaXadesResponse and
     * ValidaXadesAsincronResponse beans, so both types must be subtypes of ValidaResponse. valid
     * and raoInvalid are always copied, an error element is added only for an invalid result, and
     * certificate data is copied whenever attributes are present.
     */
    public static void ompleValidaResponse(ValidaResponse out, RetornValidacio in) throws SIGException {
        out.setValid(in.isValid());
        out.setRaoInvalid(in.getRaoInvalid());
        if (!in.isValid()) {
            ErrorType errorTraduccions = out.addNewError();
            // Code, description and result major are written together, and only when result major
            // is present; an invalid result with a code but no result major gets an error element
            // holding at most a result minor and translations.
            if (in.getResultMajor() != null) {
                errorTraduccions.setCodiError(in.getCodiError());
                errorTraduccions.setDescError(in.getDescError());
                errorTraduccions.setResultMajor(in.getResultMajor());
            }
            if (in.getResultMinor() != null) {	            	
                errorTraduccions.setResultMinor(in.getResultMinor());    	            	
            }
            // Each translation becomes its own traduccions child, in iteration order, pairing a
            // language code with its message.
            for (TraduccioPsisDTO traduccioPsisDTO : in.getTraduccions()) {
                TraduccionsType traduccionsType = errorTraduccions.addNewTraduccions();
                traduccionsType.setCodiIdioma(traduccioPsisDTO.getCodiIdioma());
                traduccionsType.setMissatge(traduccioPsisDTO.getDescError());
            }
        }

        // Attributes come back keyed by URN and are mapped back to enum values. An unknown key
        // throws SIGException after earlier entries were already added, which leaves out partly
        // filled; a null map simply adds no certificate data.
        if (in.getAtributs() != null)
            for (Map.Entry<String, String> entry : in.getAtributs().entrySet()) {
                DadaCertificatType dada = out.addNewDadesCertificat();
                dada.setAtribut(converteixAtribut2Xmlbean(entry.getKey()));
                dada.setValor(entry.getValue());
            }
    }

    /**
     * Same schema check and attribute mapping as validaRequest2DTO, applied to the Xades request
     * type.
     */
    public static List<String> validaXadesRequest2DTO(ValidaXadesRequest peticioIn)
            throws InvalidXMLBeanException, SIGException {
        Collection<XmlError> errors = new ArrayList<XmlError>();
        XmlOptions options = new XmlOptions();
        options.setErrorListener(errors);
        if (!peticioIn.validate(options)) {
            throw new InvalidXMLBeanException(errors);
        }
        List<String> result = new ArrayList<String>();
        for (AtributCertificatType.Enum atribut : peticioIn.getAtributsaRetornarArray()) {
            result.add(converteixAtributs2DTO(atribut));
        }
        return result;
    }

    /**
     * Asynchronous variant with one extra check after schema validation: both modul and
     * identificadorSolicitud must be non-empty, and StringUtils.isEmpty treats null and "" alike.
     * Because the schema runs first, a request the schema rejects is reported as
     * InvalidXMLBeanException (code -100 in tratarException), and only a schema-valid request with
     * empty values reaches the ERR_XML_MANCAPARAMS SignaturaException.
     */
    public static List<String> validaXadesAsincronRequest2DTO(ValidaXadesAsincronRequest peticioIn) throws InvalidXMLBeanException, SIGException {
        Collection<XmlError> errors = new ArrayList<XmlError>();
        XmlOptions options = new XmlOptions();
        options.setErrorListener(errors);
        if (!peticioIn.validate(options)) {
            throw new InvalidXMLBeanException(errors);
        }        	        
        
        if(StringUtils.isEmpty(peticioIn.getModul()) ||
                StringUtils.isEmpty(peticioIn.getIdentificadorSolicitud())) {
            Log log = LogFactory.getLog(SIGEJBHelper.class);
            // Logs the request through its string form before throwing, so the missing fields can
            // be seen in the log.
            log.error("validaXadesAsincronRequest2DTO: Manquen paràmetres " + peticioIn);
            throw new SignaturaException(Validacio.ERR_XML_MANCAPARAMS);  
        }
        
        List<String> result = new ArrayList<String>();
        for (AtributCertificatType.Enum atribut : peticioIn.getAtributsaRetornarArray()) {
            result.add(converteixAtributs2DTO(atribut));
        }
        return result;
    }
    
    /**
     * signaturaARetornar is only tested against null. When it is non-null, the new signature,
     * ticket and validity limit are copied from in, and the argument's own content is not used.
     * When it is null, those three elements stay unset.
     */
    public static ValidaXadesResponse validaXadesRequest2Xmlbean(RetornValidacio in, String signaturaARetornar)
            throws SIGException {
        ValidaXadesResponse out = ValidaXadesResponse.Factory.newInstance();
        ompleValidaResponse(out, in);
        if (signaturaARetornar != null) {
            out.setNovaSignatura(in.getSignatura());
            out.setTicket(in.getTiquet());
            out.setValidaFins(in.getValidaFins());
        }
        return out;
    }
    
    /**
     * Same as validaXadesRequest2Xmlbean, plus resultatDiferit, which is always copied from
     * in.isDiferit() whatever signaturaARetornar holds.
     */
    public static ValidaXadesAsincronResponse validaXadesAsincronRequest2Xmlbean(RetornValidacio in, String signaturaARetornar) throws SIGException {
        ValidaXadesAsincronResponse out = ValidaXadesAsincronResponse.Factory.newInstance();
        ompleValidaResponse(out, in);
        if (signaturaARetornar != null) {
            out.setNovaSignatura(in.getSignatura());
            out.setTicket(in.getTiquet());
            out.setValidaFins(in.getValidaFins());
        } 
        out.setResultatDiferit(in.isDiferit());
        return out;
    }

    /**
     * Fills the return element of the sig-valida operation. A valid result gets the OK_VALID_SIG
     * code and text and no error element. An invalid one gets ERR_INVALID_SIG with raoInvalid
     * appended after ": ", one error element and its translations.
     */
    public static void ompleSigValida(SigValidaSignaturaRetornDocument.SigValidaSignaturaRetorn sigRet,
                                      RetornValidacio psisResult) throws SIGException {

        if (psisResult.isValid()) {
        	sigRet.setCodiRetorn(BigInteger.valueOf(Validacio.OK_VALID_SIG.getCodiError()));
            sigRet.setDescRetorn(Validacio.OK_VALID_SIG.getDescError());
        } else {
        	ErrorTypeRetorn errorTraduccionsError = sigRet.addNewError();

            // Only one of result major and result minor is written. When major equals the OASIS
            // DSS Success URN, it says nothing about why the result is invalid, so the minor is
            // copied instead; otherwise the major is copied and the minor is dropped. For example,
            // a Success major with some minor value gives only that minor in the error element.
            if("urn:oasis:names:tc:dss:1.0:resultmajor:Success".equals(psisResult.getResultMajor())) {
            	errorTraduccionsError.setResultMinor(psisResult.getResultMinor());
            }else {
            	errorTraduccionsError.setResultMajor(psisResult.getResultMajor());
            }
            
            // codiRetorn is a BigInteger in the bean, so the numeric code from Validacio is
            // wrapped with BigInteger.valueOf.
            sigRet.setCodiRetorn(BigInteger.valueOf(Validacio.ERR_INVALID_SIG.getCodiError()));
            sigRet.setDescRetorn(Validacio.ERR_INVALID_SIG.getDescError() + ": " + psisResult.getRaoInvalid());

            for (TraduccioPsisDTO traduccioPsisDTO : psisResult.getTraduccions()) {
                TraduccionsTypeRetorn traduccionsTypeError = errorTraduccionsError.addNewTraduccions();
                traduccionsTypeError.setCodiIdioma(traduccioPsisDTO.getCodiIdioma());
                traduccionsTypeError.setMissatge(traduccioPsisDTO.getDescError());
            }
        }

    }

    /**
     * Maps each requestable enum value to the attribute URN sent for validation. Most URNs use the
     * urn:oasis:names:tc:dss:1.0 XSS profile namespace, and the rest use urn:catcert:psis.
     * DESC_NUM_COLEGIAT, DESC_NUM_COLEGI, NUM_COLEGIAT and NUM_COLEGI have no branch here, so
     * requesting them throws SIGException, as does null; equals is called on the constant, so null
     * does not raise a NullPointerException.
     */
    private static String converteixAtributs2DTO(AtributCertificatType.Enum atribut) throws SIGException {

        if (AtributCertificatType.SERIAL_NUMBER.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SerialNumber";
        } else if (AtributCertificatType.KEY_USAGES.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:KeyUsages";
        } else if (AtributCertificatType.SUBJECT_ORGANIZATION_NAME.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:organizationName";
        } else if (AtributCertificatType.SUBJECT_COMMON_NAME.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:commonName";
        } else if (AtributCertificatType.SUBJECT_GIVEN_NAME.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:givenName";
        } else if (AtributCertificatType.SUBJECT_SURNAME.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:surname";
        } else if (AtributCertificatType.SUBJECT_EMAIL.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectEmail";
        } else if (AtributCertificatType.CERTIFICATE_POLICIES.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:CertificatePolicies";
        } else if (AtributCertificatType.ISSUER_NAME.equals(atribut)) {
            // ISSUER_NAME maps to the issuer DN's commonName only, not the whole DN.
            // converteixAtribut2Xmlbean reverses the same string, so the two methods must change
            // together.
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:IssuerDistinguishedName:commonName";
        } else if (AtributCertificatType.SUBJECT_NIF.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:KeyOwnerNIF";
        } else if (AtributCertificatType.SUBJECT_ENTITY_CIF.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:LegalEntityCIF";
        } else if (AtributCertificatType.SUBJECT_ENTITY_GLOBAL_CIF.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:LegalEntityGlobalCIF";
        } else if (AtributCertificatType.SUBJECT_TITLE.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:title";
        } else if (AtributCertificatType.TITLE.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:Title";
        } else if (AtributCertificatType.DEPARTMENT.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:Department";
        } else if (AtributCertificatType.ASSOCIATION_NAME.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationName";
        } else if (AtributCertificatType.ASSOCIATION_INITIALS.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationInitials";
        } else if (AtributCertificatType.ASSOCIATION_NUMBER.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationNumber";
        } else if (AtributCertificatType.ASSOCIATION_ZONE.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationZone";
        } else if (AtributCertificatType.ASSOCIATION_EMPLOYEE_NO.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationEmployeeNumber";
        } else if (AtributCertificatType.CLASSIFICATION_LEVEL.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:ClassificationLevel";
        } else if (AtributCertificatType.VINCULATED_NAME.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:VinculatedPersonName";
        } else if (AtributCertificatType.VINCULATED_SURNAME.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:VinculatedPersonSurname";
        } else if (AtributCertificatType.VINCULATED_NIF_OR_NIE.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:VinculatedPersonNIForNIE";
        } else if (AtributCertificatType.CERTIFICATE_TYPE.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:CertificateType";
        } else if (AtributCertificatType.ISSUER_CA.equals(atribut)) {
            return "urn:catcert:psis:certificateAttributes:issuerCA";
        } else if (AtributCertificatType.CERTIFICATE_NOT_BEFORE.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:NotBefore";
        } else if (AtributCertificatType.CERTIFICAT_NOT_AFTER.equals(atribut)) {
            return "urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:NotAfter";
        } else {
            throw new SIGException("Atribut d'entrada: " + atribut + " no reconegut");
        }
    }

    /**
     * Reverse of converteixAtributs2DTO, used on the attribute keys of a validation result. Each
     * URN here must match the forward mapping character for character, or an attribute that was
     * requested would come back as unknown and make ompleValidaResponse throw. A null or unmatched
     * key throws SIGException.
     */
    private static AtributCertificatType.Enum converteixAtribut2Xmlbean(String atribut) throws SIGException {
        if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SerialNumber".equals(atribut)) {
            return AtributCertificatType.SERIAL_NUMBER;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:KeyUsages".equals(atribut)) {
            return AtributCertificatType.KEY_USAGES;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:organizationName".equals(atribut)) {
            return AtributCertificatType.SUBJECT_ORGANIZATION_NAME;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:commonName".equals(atribut)) {
            return AtributCertificatType.SUBJECT_COMMON_NAME;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:givenName".equals(atribut)) {
            return AtributCertificatType.SUBJECT_GIVEN_NAME;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:surname".equals(atribut)) {
            return AtributCertificatType.SUBJECT_SURNAME;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectEmail".equals(atribut)) {
            return AtributCertificatType.SUBJECT_EMAIL;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:CertificatePolicies".equals(atribut)) {
            return AtributCertificatType.CERTIFICATE_POLICIES;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:IssuerDistinguishedName:commonName".equals(atribut)) {
            return AtributCertificatType.ISSUER_NAME;
        } else if ("urn:catcert:psis:certificateAttributes:KeyOwnerNIF".equals(atribut)) {
            return AtributCertificatType.SUBJECT_NIF;
        } else if ("urn:catcert:psis:certificateAttributes:LegalEntityCIF".equals(atribut)) {
            return AtributCertificatType.SUBJECT_ENTITY_CIF;
        } else if ("urn:catcert:psis:certificateAttributes:LegalEntityGlobalCIF".equals(atribut)) {
            return AtributCertificatType.SUBJECT_ENTITY_GLOBAL_CIF;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:SubjectDistinguishedName:title".equals(atribut)) {
            return AtributCertificatType.SUBJECT_TITLE;
        } else if ("urn:catcert:psis:certificateAttributes:Title".equals(atribut)) {
            return AtributCertificatType.TITLE;
        } else if ("urn:catcert:psis:certificateAttributes:Department".equals(atribut)) {
            return AtributCertificatType.DEPARTMENT;
        } else if ("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationName".equals(atribut)) {
            return AtributCertificatType.ASSOCIATION_NAME;
        } else if ("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationInitials".equals(atribut)) {
            return AtributCertificatType.ASSOCIATION_INITIALS;
        } else if ("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationNumber".equals(atribut)) {
            return AtributCertificatType.ASSOCIATION_NUMBER;
        } else if ("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationZone".equals(atribut)) {
            return AtributCertificatType.ASSOCIATION_ZONE;
        } else if ("urn:catcert:psis:certificateAttributes:professionalAssociations:ProfessionalAssociationEmployeeNumber".equals(atribut)) {
            return AtributCertificatType.ASSOCIATION_EMPLOYEE_NO;
        } else if ("urn:catcert:psis:certificateAttributes:ClassificationLevel".equals(atribut)) {
            return AtributCertificatType.CLASSIFICATION_LEVEL;
        } else if ("urn:catcert:psis:certificateAttributes:VinculatedPersonName".equals(atribut)) {
            return AtributCertificatType.VINCULATED_NAME;
        } else if ("urn:catcert:psis:certificateAttributes:VinculatedPersonSurname".equals(atribut)) {
            return AtributCertificatType.VINCULATED_SURNAME;
        } else if ("urn:catcert:psis:certificateAttributes:VinculatedPersonNIForNIE".equals(atribut)) {
            return AtributCertificatType.VINCULATED_NIF_OR_NIE;
        } else if ("DescNumColegiat".equals(atribut)) {
            return AtributCertificatType.DESC_NUM_COLEGIAT;
        } else if ("DescNumColegi".equals(atribut)) {
            return AtributCertificatType.DESC_NUM_COLEGI;
        } else if ("NumColegiat".equals(atribut)) {
            return AtributCertificatType.NUM_COLEGIAT;
        } else if ("NumColegi".equals(atribut)) {
            return AtributCertificatType.NUM_COLEGI;
        } else if ("urn:catcert:psis:certificateAttributes:CertificateType".equals(atribut)) {
            return AtributCertificatType.CERTIFICATE_TYPE;
        } else if ("urn:catcert:psis:certificateAttributes:issuerCA".equals(atribut)) {
            return AtributCertificatType.ISSUER_CA;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:NotBefore".equals(atribut)) {
            return AtributCertificatType.CERTIFICATE_NOT_BEFORE;
        } else if ("urn:oasis:names:tc:dss:1.0:profiles:XSS:certificateAttributes:NotAfter".equals(atribut)) {
            return AtributCertificatType.CERTIFICAT_NOT_AFTER;
        } else {
            throw new SIGException("Atribut de retorn: " + atribut + " no reconegut");
        }
    }

}
