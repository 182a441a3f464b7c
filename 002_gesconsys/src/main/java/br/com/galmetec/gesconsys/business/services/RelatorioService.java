/*
 * Declares report queries. Each one takes a company id plus filters and returns a list of report
 * value objects, and the implementing class decides how the filters are applied. Several queries
 * accept a list of single-character codes for situations or types.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.per.ApuracaoInexecucaoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerEventoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridgeVO;
import br.com.galmetec.gesconsys.vo.relatorio.CronogramaPerVO;

import java.util.List;

public interface RelatorioService {

    public List<PleitoBridgeVO> findRelatorioBridge(Integer idEmpresa, Boolean incluirSolucionados, Integer idArea);
    
    public List<CronogramaPerVO> findRelatorioCronograma(Integer idEmpresa, String filtroTipo, Boolean aucItem, Integer anoItem,
            Integer idAuc, List<Character> situacoesItem, List<Character> situacoesTipo);
    
    /**
     * Unlike the cronograma query, this one filters by a responsible name and a parecer value
     * instead of by area or item.
     */
    public List<CronogramaPerRevisaoVO> findRelatorioPerRevisao(Integer idEmpresa, String filtroTipo, 
    		Integer situacao, Integer ano, String responsavel, 
    		Integer parecer, List<Character> situacoesTipo);
    
    public List<CronogramaPerEventoVO> findRelatorioPerEventos(Integer idEmpresa, Integer ano, Integer idArea, String responsavel, Integer situacao, Integer idTipo, Boolean agrupar);
    
    public List<ApuracaoInexecucaoVO> findRelatorioApuracaoInexecucao(Integer idEmpresa, Integer ano,
            String responsavel, Integer situacao, Boolean agrupar, List<Character> situacoesTipo);
}
