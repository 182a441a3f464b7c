/*
 * Carries figures for an obligations report: how many items are pending and how many are closed,
 * each with a list of key/value entries by area. The constructor sets all four values and the
 * getters and setters expose them. toString puts every field into one line for logging.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.core.KeyValue;

import java.io.Serializable;
import java.util.List;

public class RelatorioObrigacoesVO implements Serializable {

    private static final long serialVersionUID = 6116653772903279148L;
    /**
     * Pending total; an int, so it defaults to 0 and is never null.
     */
    private int countPendentes;
    private int countEncerrados;
    /**
     * Key/value entries for pending items, one list per status alongside areaEncerrados.
     */
    private List<KeyValue> areaPendentes;
    private List<KeyValue> areaEncerrados;

    /**
     * Stores the given list references without copying them, so later changes by the caller show
     * up in this object.
     */
    public RelatorioObrigacoesVO(int countPendentes, int countEncerrados, List<KeyValue> areaPendentes, List<KeyValue> areaEncerrados) {
        this.countPendentes = countPendentes;
        this.countEncerrados = countEncerrados;
        this.areaPendentes = areaPendentes;
        this.areaEncerrados = areaEncerrados;
    }

    public int getCountPendentes() {
        return countPendentes;
    }

    public void setCountPendentes(int countPendentes) {
        this.countPendentes = countPendentes;
    }

    public int getCountEncerrados() {
        return countEncerrados;
    }

    public void setCountEncerrados(int countEncerrados) {
        this.countEncerrados = countEncerrados;
    }

    public List<KeyValue> getAreaPendentes() {
        return areaPendentes;
    }

    public void setAreaPendentes(List<KeyValue> areaPendentes) {
        this.areaPendentes = areaPendentes;
    }

    public List<KeyValue> getAreaEncerrados() {
        return areaEncerrados;
    }

    public void setAreaEncerrados(List<KeyValue> areaEncerrados) {
        this.areaEncerrados = areaEncerrados;
    }

    @Override
    public String toString() {
        return "RelatorioObrigacoesVO [countPendentes=" + countPendentes + ", countEncerrados=" + countEncerrados + ", areaPendentes=" + areaPendentes + ", areaEncerrados=" + areaEncerrados + "]";
    }

}
