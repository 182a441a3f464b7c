package br.com.galmetec.gesconsys.business.dao.geral;

import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumentoPK;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/** 
 * Repository para interface de Tipos de Documento, esse repository serve só para buscas.
 */
@Repository
public interface TipoDocumentoRepository extends JpaRepository<TipoDocumento, TipoDocumentoPK>{
	
	/**
	 * Spring Data derives the query from this name, reading IdIdTipoDocumento and IdIdEmpresa as
	 * id.idTipoDocumento and id.idEmpresa. Renaming those key fields breaks it. Returns an empty
	 * Optional when nothing matches.
	 */
	public Optional<TipoDocumento> findByIdIdTipoDocumentoAndIdIdEmpresa(Integer idTipoDoc, Integer idEmpresa); 

}
