/*
 * Checked exception that wraps a Validacio. responValidacioOSB builds one for an unknown request
 * and passes it to error(), which turns it into the response's error element.
 */
package cat.gencat.justicia.sig.exceptions;

public class ValidacioException extends SIGException {

    private final Validacio validacio;

    public ValidacioException(Validacio validacio) {
        super(validacio.getDescError());
        this.validacio = validacio;
    }

    public Validacio getValidacio() {
        return validacio;
    }
}
