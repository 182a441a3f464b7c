/*
 * Adapts a paging callback to PrimeFaces lazy table loading for FaixaDominioResumoDTO rows. The
 * table calls load with an offset, page size and sort metadata. Load passes the first sort field
 * and its direction to the Carregador, then records the page size and total row count. Rows are
 * keyed by handle, and filters are never used.
 */
package br.com.galmetec.gesconsys.actions.demanda.federacao;

import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioResumoDTO;
import br.com.galmetec.gesconsys.beans.federacao.PaginaFederadaDTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;

public class LazyDataModelFaixaFederada extends LazyDataModel<FaixaDominioResumoDTO>{

    private static final long serialVersionUID = 3395002889168391709L;
    private final Carregador carregador;

    public LazyDataModelFaixaFederada(Carregador carregador) {
        this.carregador = carregador;
    }

    public List<FaixaDominioResumoDTO> load(int primeiro, int tamanho, Map<String, SortMeta> ordenacao, Map<String, FilterMeta> filtros) {
        // A zero or negative size from the table falls back to 15 rows.
        int tamanhoPagina = tamanho > 0 ? tamanho : 15;
        String ordenarPor = null;
        boolean descendente = false;
        if (ordenacao != null && !ordenacao.isEmpty()) {
            // Only the first sort entry in the map's iteration order is used.
            SortMeta meta = ordenacao.values().iterator().next();
            ordenarPor = meta.getField();
            descendente = meta.getOrder() != null && meta.getOrder().isDescending();
        }
        PaginaFederadaDTO<FaixaDominioResumoDTO> pagina = carregador.carregar(primeiro, tamanhoPagina, ordenarPor, descendente);
        // A null page is treated as an empty result with zero rows.
        if (pagina == null) {
            setRowCount(0);
            return List.of();
        }
        setPageSize(tamanhoPagina);
        setRowCount((int) pagina.total());
        return pagina.conteudo();
    }

    /**
     * The count is the total reported by the loader for the first page, so it is available
     * before the first load.
     */
    public int count(Map<String, FilterMeta> filtros) {
        // This is a separate loader call with no sorting, using the current page size or 15.
        PaginaFederadaDTO<FaixaDominioResumoDTO> pagina = carregador.carregar(0, getPageSize() > 0 ? getPageSize() : 15, null, false);
        if (pagina == null) {
            return 0;
        }
        return (int) pagina.total();
    }

    @Override
    public String getRowKey(FaixaDominioResumoDTO faixa) {
        return faixa != null ? faixa.handle() : null;
    }

    @Override
    public FaixaDominioResumoDTO getRowData(String rowKey) {
        if (getWrappedData() == null || rowKey == null) {
            return null;
        }
        // Only the rows already loaded are searched, so a handle from another page yields null.
        for (FaixaDominioResumoDTO faixa : getWrappedData()) {
            if (rowKey.equals(faixa.handle())) {
                return faixa;
            }
        }
        return null;
    }

    @FunctionalInterface
    public interface Carregador extends Serializable {
        PaginaFederadaDTO<FaixaDominioResumoDTO> carregar(int primeiro, int tamanho, String ordenarPor, boolean descendente);
    }
	
	
}
