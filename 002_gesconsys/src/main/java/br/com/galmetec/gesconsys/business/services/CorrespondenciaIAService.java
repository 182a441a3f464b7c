package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIA;
import br.com.galmetec.gesconsys.beans.correspondencia.SugestaoVinculoVO;

import java.util.List;

/**
 * Fachada de IA usada pelo modulo de correspondencia (enriquecimento,
 * resumo/embedding e sugestao de vinculacao).
 */
public interface CorrespondenciaIAService {

	/** Enriquece apenas uma correspondencia. Retorna true se processou. */
	boolean enriquecer(Integer idEmpresa, Integer idCorrespondencia);

	/** Processa um lote de correspondencias pendentes. */
	int enriquecerLote(int limite);

	/** Fila de correspondencias elegiveis e ainda nao processadas. */
	List<CorrespondenciaPK> findPendentes(Integer idEmpresa, int limite);

	/** Resumo/embedding de uma correspondencia, ou null se ainda nao processada. */
	CorrespondenciaResumoIA getResumo(Integer idEmpresa, Integer idCorrespondencia);

	/** Correspondencias semelhantes, para sugerir vinculos. */
	List<SugestaoVinculoVO> findSugestoesVinculo(Integer idEmpresa, Integer idCorrespondencia);
}
