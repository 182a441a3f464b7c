/*
 * Subclasses supply the two PrimeFaces lazy-loading hooks. load returns the page of attachments
 * that starts at row offset first and holds up to pageSize rows, honouring the table's sort and
 * filter maps. count returns the row total the paginator uses to size its pages.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;

import java.util.List;
import java.util.Map;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;

/**
 * LazyDataModel que pagina os {@link CorrespondenciaAnexo}, filtrados por
 * {@link #setFiltro}.
 */
public abstract class LazyDataModelCorrespAnexo extends LazyDataModel<CorrespondenciaAnexo> {

	private static final long serialVersionUID = 2845099890259497647L;
	
	public abstract List<CorrespondenciaAnexo> load(int first, int pageSize, Map<String, SortMeta> sortBy, Map<String, FilterMeta> filterBy);
	public abstract void setFiltro(FiltroCorrespondenciaVO filtro);
	public abstract int count(Map<String, FilterMeta> filterBy);

}
