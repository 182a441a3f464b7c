/*
 * Carries the data for a pending-items report: a list of area names, a list of totals and a list
 * of totals by status. It has only a constructor, getters and setters and toString.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.core.KeyValue;

import java.io.Serializable;
import java.util.List;

public class RelatorioPendenciasVO implements Serializable {

    private static final long serialVersionUID = -2748218153024177683L;

    private List<String> areas;

    private List<KeyValue> totais;

    private List<KeyValue> totalStatus;

    /**
     * Takes totalStatus as the second argument and totais as the third, which is not the order the
     * fields are declared in, so callers must pass them in this order.
     */
    public RelatorioPendenciasVO(List<String> areas, List<KeyValue> totalStatus, List<KeyValue> totais) {
        super();
        this.areas = areas;
        this.totais = totais;
        this.totalStatus = totalStatus;
    }

    public List<String> getAreas() {
        return areas;
    }

    public void setAreas(List<String> areas) {
        this.areas = areas;
    }

    public List<KeyValue> getTotais() {
        return totais;
    }

    public void setTotais(List<KeyValue> totais) {
        this.totais = totais;
    }

    public List<KeyValue> getTotalStatus() {
        return totalStatus;
    }

    public void setTotalStatus(List<KeyValue> totalStatus) {
        this.totalStatus = totalStatus;
    }

    @Override
    public String toString() {
        return "RelatorioPendenciasVO [areas=" + areas + ", totais=" + totais + ", totalStatus=" + totalStatus + "]";
    }

}
