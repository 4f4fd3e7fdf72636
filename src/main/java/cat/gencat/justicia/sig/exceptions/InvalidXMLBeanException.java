/*
 * Checked exception whose message is the string form of a collection of XMLBeans validation
 * errors; getErrorString reads that message back.
 */
package cat.gencat.justicia.sig.exceptions;

import java.util.Collection;

import org.apache.xmlbeans.XmlError;

public class InvalidXMLBeanException extends SIGException {

    public InvalidXMLBeanException(Collection<XmlError> errors) {
        super(errors.toString());
    }

    public String getErrorString() {
        return getMessage();
    }
}
