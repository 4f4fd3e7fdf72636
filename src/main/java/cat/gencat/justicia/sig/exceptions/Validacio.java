/*
 * Fixed set of result codes with their Catalan texts. retorn copies one into an invalid result,
 * and SignaturaException and ValidacioException each wrap one.
 */
package cat.gencat.justicia.sig.exceptions;

/**
 * Codis i descripcions dels resultats de validació que el servei retorna.
 */
public enum Validacio {
    OK_VALID_SIG(0, "La signatura és vàlida"),
    ERR_INVALID_SIG(1, "La signatura no és vàlida"),
    ERR_INVALID_CERT(2, "El certificat no és vàlid"),
    ERR_XML_MANCAPARAMS(3, "Manquen paràmetres a la petició"),
    ERR_SOLICITUD_DESCONEGUDA(4, "No hi ha cap validació per a aquest mòdul i sol·licitud");

    /**
     * Stored as long, but retorn narrows it to int; the codes defined here, 0 to 4, fit without
     * loss.
     */
    private final long codiError;
    private final String descError;

    Validacio(long codiError, String descError) {
        this.codiError = codiError;
        this.descError = descError;
    }

    public long getCodiError() {
        return codiError;
    }

    public String getDescError() {
        return descError;
    }
}
