/*
 * Carries one validation outcome from SIGServiceEJBBean to the SIGEJBHelper methods that fill the
 * XML responses. SIGServiceEJBBean.retorn fills it from a PSIS answer. The asynchronous path
 * builds one with only diferit set and an empty translation list. It is a plain mutable holder
 * with no checks, so any field nobody sets keeps its default of false, 0 or null.
 */
package cat.gencat.justicia.sig.dto;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Resultat d'una validació de PSIS, tal com el llegeix SIGEJBHelper.
 */
public class RetornValidacio {

    private boolean valid;
    private String raoInvalid;
    private String resultMajor;
    private String resultMinor;
    /**
     * Set together with descError only when the result is invalid, from the Validacio that the
     * caller chose; a valid result keeps 0 here and null in descError.
     */
    private int codiError;
    private String descError;
    /**
     * Holds one entry per language key of the PSIS messages; on the deferred asynchronous answer
     * it is an empty list rather than null.
     */
    private List<TraduccioPsisDTO> traduccions;
    /** Atributs del certificat, per l'URN de converteixAtributs2DTO. */
    private Map<String, String> atributs;
    /**
     * Signatura, tiquet and validaFins are copied as-is from the PSIS answer, so they are null
     * whenever that answer carries none.
     */
    private byte[] signatura;
    private String tiquet;
    private Calendar validaFins;
    /**
     * Set to true only on the placeholder answer of an asynchronous request, whose real result is
     * produced later.
     */
    private boolean diferit;

    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
    public String getRaoInvalid() { return raoInvalid; }
    public void setRaoInvalid(String raoInvalid) { this.raoInvalid = raoInvalid; }
    public String getResultMajor() { return resultMajor; }
    public void setResultMajor(String resultMajor) { this.resultMajor = resultMajor; }
    public String getResultMinor() { return resultMinor; }
    public void setResultMinor(String resultMinor) { this.resultMinor = resultMinor; }
    public int getCodiError() { return codiError; }
    public void setCodiError(int codiError) { this.codiError = codiError; }
    public String getDescError() { return descError; }
    public void setDescError(String descError) { this.descError = descError; }
    public List<TraduccioPsisDTO> getTraduccions() { return traduccions; }
    public void setTraduccions(List<TraduccioPsisDTO> traduccions) { this.traduccions = traduccions; }
    public Map<String, String> getAtributs() { return atributs; }
    public void setAtributs(Map<String, String> atributs) { this.atributs = atributs; }
    /**
     * Returns the stored array itself, so a caller's changes to it show in this object.
     */
    public byte[] getSignatura() { return signatura; }
    public void setSignatura(byte[] signatura) { this.signatura = signatura; }
    public String getTiquet() { return tiquet; }
    public void setTiquet(String tiquet) { this.tiquet = tiquet; }
    public Calendar getValidaFins() { return validaFins; }
    public void setValidaFins(Calendar validaFins) { this.validaFins = validaFins; }
    public boolean isDiferit() { return diferit; }
    public void setDiferit(boolean diferit) { this.diferit = diferit; }
}
