/*
 * Abstract PrimeFaces lazy model for CorrespondenciaProjection rows. Subclasses return one page
 * through load, starting at row offset first with pageSize rows under the given sort and filter
 * maps, and give the paginator its row total through count. Search criteria come from outside the
 * table through setFiltro and setAgrupador.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.vos.CorrespondenciaProjection;

import java.util.List;
import java.util.Map;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;

public abstract class LazyDataModelCorresp extends LazyDataModel<CorrespondenciaProjection> {

	private static final long serialVersionUID = 5227633268029491585L;
	
	public abstract List<CorrespondenciaProjection> load(int first, int pageSize, Map<String, SortMeta> sortBy, Map<String, FilterMeta> filterBy);
	public abstract void setFiltro(FiltroCorrespondenciaVO filtro);
	public abstract void setAgrupador(String agrupador);
	public abstract int count(Map<String, FilterMeta> filterBy);

}
