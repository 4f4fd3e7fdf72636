/*
 * Signing failure tied to a Validacio value, whose description becomes the exception message and
 * whose code and text it exposes; signa throws one when the document is missing.
 */
package cat.gencat.justicia.sig.exceptions;

public class SignaturaException extends SIGException {

    private final Validacio validacio;

    public SignaturaException(Validacio validacio) {
        super(validacio.getDescError());
        this.validacio = validacio;
    }

    public long getCodiError() {
        return validacio.getCodiError();
    }

    public String getDescError() {
        return validacio.getDescError();
    }
}
