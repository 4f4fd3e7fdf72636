/*
 * Checked base exception of the service that carries only a message.
 */
package cat.gencat.justicia.sig.exceptions;

public class SIGException extends Exception {

    public SIGException(String missatge) {
        super(missatge);
    }
}
