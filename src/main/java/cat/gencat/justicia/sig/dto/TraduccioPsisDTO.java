/*
 * Immutable pair of a language code and the error text in that language; SIGServiceEJBBean.retorn
 * builds one per PSIS message.
 */
package cat.gencat.justicia.sig.dto;

public class TraduccioPsisDTO {

    private String codiIdioma;
    private String descError;

    public TraduccioPsisDTO(String codiIdioma, String descError) {
        this.codiIdioma = codiIdioma;
        this.descError = descError;
    }

    public String getCodiIdioma() {
        return codiIdioma;
    }

    public String getDescError() {
        return descError;
    }
}
