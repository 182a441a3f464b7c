package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private PleitoDAO pleitoDAO;

	@Transactional
	@Override
	public Integer updateCaracteristica(CaracteristicaPleito caracteristica,
			Boolean visaoBasica, Integer idUsuario) {
		
		if (idUsuario == null)
			throw new BusinessException("Usuário não informado para atualizar esta característica.");
		
		if (caracteristica == null)
			throw new BusinessException("Estrutura da Característica não informada.");
	
		// When no index is given, the company's index is used instead. This is set before the DAO
		// update so the stored row carries the index the recalculation reads.
		if (caracteristica.getIdIndice() == null) {
			
			Empresa empresa = coreService.getEmpresaById(caracteristica.getId().getIdEmpresa());
			
			if (empresa.getIdIndiceReajuste() == null)
				throw new BusinessException("Não há configuração de Índices de Reajuste, necessário ao menos na empresa.");

			IndiceReajuste indiceReajuste = coreService.getIndiceReajusteById(empresa.getIdIndiceReajuste());

			caracteristica.setIdIndice(indiceReajuste.getId());
		}
		
		int caract = pleitoDAO.updateCaracteristica(caracteristica, idUsuario);
		
		// visaoBasica is unboxed here, so it must not be null. The basic view skips the VPL
		// recalculation.
		if (!visaoBasica) {
			
			IndiceReajuste idxReaj = coreService.getIndiceReajusteById(caracteristica.getIdIndice());
					
			recalculaVPLPleito(caracteristica.getId().getIdEmpresa(), 
					caracteristica.getId().getIdPleito(), idxReaj.getIndiceIrt(), visaoBasica, idUsuario);
		}
		
		return caract;
	}

	@Transactional
	@Override
	public void updateTipoStatusCaracteristica(CaracteristicaRevisaoVO carac,
			Integer idEmpresa, Integer idPleito, Integer seqCaractestica,
			Integer revisao, Integer tipoCaracteristica, Character statusCaracteristica, 
			Integer idUsuario) throws BusinessException {
		
		// At least one of type or status must be given. Only a non-null status is written.
		if (tipoCaracteristica == null && statusCaracteristica == null)
			throw new BusinessException("Informe o tipo e/ou o status para modificar.");

		if (statusCaracteristica != null)
			pleitoDAO.saveStatusCaracteristica(idEmpresa, idPleito, seqCaractestica, statusCaracteristica);
	}

	@Transactional
	@Override
	public PleitoValorAprovado updateValorAprovado(PleitoValorAprovado valorAprovado, Integer idUsuario) 
			throws BusinessException {
		
		if (valorAprovado == null)
			throw new BusinessException("Valor aprovado não encontrado.");
		
		pleitoDAO.saveValorAprovado(valorAprovado, idUsuario);
		
		return valorAprovado;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<PleitoResumoVO> findResumoPleitos(List<Integer> idEmpresa, String searchTxt, Date datInicial, Date datFinal, 
			String statusPleito, List<Integer> tipoPleito, List<Integer> nivelAgencia, 
			List<Integer> prioridades, List<Character> tipoCaracteristica, List<Character> statusExecucaoCarac, 
			Integer indPleitoAprovado, Boolean exibirTodos, Integer nroPleitos, Integer idResponsavel, 
			Boolean visaoBasica, Boolean acessoExterno) {
		
		ArrayList<PleitoResumoVO> resumos = new ArrayList<>();
		
		if(prioridades != null && !prioridades.isEmpty()) {
			
			// Null priorities are removed in place, so the caller's list is changed and must be
			// mutable. idx-- re-checks the slot that the next element shifted into.
			for (int idx=0;idx < prioridades.size(); idx++) {
				if (prioridades.get(idx) == null) {
					prioridades.remove(idx);
					idx--;
				}
			}
			
		}

		List<Object[]> resumo = pleitoDAO.findResumoPleito(idEmpresa, searchTxt, statusPleito, 
				tipoPleito, nivelAgencia, prioridades, tipoCaracteristica, 
				indPleitoAprovado, exibirTodos, nroPleitos, idResponsavel, acessoExterno);
		
		Integer seqResumo = 0;
		
		Map<String, PleitoResumoVO> mapResumo = new HashMap<>();
		
		for (Object[] itemResumo : resumo) {
			
			Date datHistorico = (Date) itemResumo[15];			
			String historico = (String) itemResumo[16];

			// The history date filter is applied in memory and only when both bounds are given.
			// Both bounds are inclusive, and a row with no history date is dropped.
			if (datInicial != null && datFinal != null 
					&& (datHistorico == null || datHistorico.compareTo(datInicial) < 0 
						|| datHistorico.compareTo(datFinal) > 0))
					continue;

			Integer idEmpResumo = (Integer) itemResumo[0];
			Integer idPleito = (Integer) itemResumo[1];
			Character tipoCarac = null;
			
			// A row with no characteristic type is grouped as 'I'.
			if (itemResumo[8] == null)
				tipoCarac = 'I';
			else
				tipoCarac = itemResumo[8].toString().charAt(0);
			
			Character statusExecucao = (Character) itemResumo[14];
			
			// An empty or null status list means no status filter.
			if (statusExecucaoCarac != null && !statusExecucaoCarac.isEmpty()) {
				Boolean statusFound = false;

				for (Character loopStatExec : statusExecucaoCarac) {
					if (loopStatExec.equals(statusExecucao)) {
						statusFound = true;
						break;
					}
				}
				
				if (!statusFound)
					continue;
			}
			
			// Rows for the same company, claim, type and execution status merge into one summary.
			// For example "1:42:I:A"; a null status formats as "null".
			String keyResumo = String.format("%d:%d:%c:%c", idEmpResumo, idPleito, tipoCarac, statusExecucao);
			
			PleitoResumoVO resumoVO;
			
			// The list keeps the order in which keys are first seen, which the map does not.
			// Sequence numbers start at 1 in that order.
			if (!mapResumo.containsKey(keyResumo)) {
				resumoVO = new PleitoResumoVO();
				
				mapResumo.put(keyResumo, resumoVO);
				
				resumos.add(resumoVO);
				
				resumoVO.setSequencia(++seqResumo);
			
				resumoVO.setIdEmpresa(idEmpResumo);
				resumoVO.setIdPleito(idPleito);
				
				if (itemResumo[2] != null)
					resumoVO.setPrioridade((String) itemResumo[2]);
				
				if (itemResumo[3] != null)
					resumoVO.setStatusPleito(itemResumo[3].toString());
				
				if (itemResumo[4] != null)
					resumoVO.setNivelAgencia((Integer) itemResumo[4]);
				
				// The description is required; a null here throws a NullPointerException.
				resumoVO.setDescricao(itemResumo[5].toString());
				
				if (itemResumo[6] != null) 
					resumoVO.setItemPER(itemResumo[6].toString());
				
				if (itemResumo[7] != null) 
					resumoVO.setProtocolo(itemResumo[7].toString());
				
				resumoVO.setTipoFinalidade(tipoCarac.toString());
				
				if (itemResumo[9] != null) 
					resumoVO.setTipoPleito(itemResumo[9].toString());

				if (itemResumo[10] != null)
					resumoVO.setResponsavelHolding(itemResumo[10].toString());
				
				if (itemResumo[11] != null)
					resumoVO.setResponsavelConcessao(itemResumo[11].toString());
				
				resumoVO.setValIRT((BigDecimal) itemResumo[12]);
				
				// Every amount below is scaled by this IRT, so a missing IRT stops the whole
				// query.
				if (resumoVO.getValIRT() == null)
					throw new BusinessException("Verifique a database da empresa.");
				
				if (itemResumo[13] == null)
					throw new BusinessException("Sigla da Ficha não informada.");
				
				resumoVO.setSigla(itemResumo[13].toString()); 
				
				if (statusExecucao != null)
					resumoVO.setStatusExecucao(statusExecucao.toString());
				
			} else {
				resumoVO = mapResumo.get(keyResumo);
			}
			
			// History is overwritten on every merged row, so the last matching row wins. That
			// depends on the DAO's row order.
			resumoVO.setDataUltimoHistorico(datHistorico);
			resumoVO.setUltimoHistorico(historico);
				
			BigDecimal valOrcado = (BigDecimal) itemResumo[17];

			// Budgeted amounts add up across merged rows, and the current-base value is always
			// recomputed from the running total. Example: 100 + 50 = 150, and with an IRT of 1.1
			// the current base is 165.
			if (valOrcado != null) {
			
				if (resumoVO.getValPleitoBaseAnterior() != null)
					valOrcado = resumoVO.getValPleitoBaseAnterior().add(valOrcado);
				
				resumoVO.setValPleitoBaseAnterior(valOrcado);
				resumoVO.setValPleitoBaseAtual(valOrcado.multiply(resumoVO.getValIRT()));
			}
			
			BigDecimal valAprovado = (BigDecimal) itemResumo[18];

			if (valAprovado != null) {
			
				if (resumoVO.getValAprovadoBaseAnterior() != null)
					valAprovado = resumoVO.getValAprovadoBaseAnterior().add(valAprovado);
				
				resumoVO.setValAprovadoBaseAnterior(valAprovado);
				resumoVO.setValAprovadoBaseAtual(valAprovado.multiply(resumoVO.getValIRT()));
			}

			// The remaining fields are not summed. Each non-null value replaces what earlier rows
			// set.
			if (itemResumo[19] != null) 
				resumoVO.setValVplPleitoContrato((BigDecimal) itemResumo[19]);

			if (itemResumo[20] != null) 
				resumoVO.setValVplPleitoAtual((BigDecimal) itemResumo[20]);
			
			if (itemResumo[21] != null)
				resumoVO.setValVplAprovadoContrato((BigDecimal) itemResumo[21]);
			
			if (itemResumo[22] != null)
				resumoVO.setValVplAprovadoAtual((BigDecimal) itemResumo[22]);
			
			if (itemResumo[23] != null)
				resumoVO.setPerImpactoTarifa((BigDecimal) itemResumo[23]);
			
			if (itemResumo[24] != null)
				resumoVO.setValImpactoTarifa((BigDecimal) itemResumo[24]);
			
			if (itemResumo[25] != null)
				resumoVO.setAnoBaseTarifa((Integer) itemResumo[25]);
			
			if (itemResumo[26] != null)
				resumoVO.setDiasConcessao((Integer) itemResumo[26]);
			
			if (itemResumo[27] != null) 
				resumoVO.setStatusAgencia(itemResumo[27].toString());
			
			if (itemResumo[28] != null) 
				resumoVO.setPossibilidadeExitoAdm(itemResumo[28].toString());
				
			if (itemResumo[29] != null) 
				resumoVO.setPossibilidadeExitoJur(itemResumo[29].toString());
			
			if (itemResumo[30] != null) 
				resumoVO.setAreaInteressada(itemResumo[30].toString());
				
			if (itemResumo[31] != null) 
				resumoVO.setNroAreaResponsavel(itemResumo[31].toString()); 
			
			if (itemResumo[32] != null) 
				resumoVO.setDataInicial((Date) itemResumo[32]);
				
			if (itemResumo[33] != null)
				resumoVO.setTipoDesequilibrio(itemResumo[33].toString());

			if (itemResumo[35] != null) 
				resumoVO.setNivelAgenciaDesc(itemResumo[35].toString());
			
			if (itemResumo[36] != null) 
				resumoVO.setProcesso(itemResumo[36].toString());
			
			// In the basic view, TIR and index names come from the first characteristic row for
			// the claim. Column 34 is passed to that lookup, and the lookup runs again for each
			// merged row.
			if (visaoBasica) {
				
				List<Object[]> caracteristicas = findCaracteristicasInicioAtual(idPleito, 
			    		idEmpResumo, (Integer) itemResumo[34], true);
			
				if (caracteristicas != null && !caracteristicas.isEmpty()) {
					Object[] caract = caracteristicas.get(0);
					
					resumoVO.setValTirContrato((BigDecimal) caract[18]);
					resumoVO.setValTirAtual((BigDecimal) caract[19]);
					resumoVO.setIndiceContrato((String) caract[26]);
					resumoVO.setIndiceAtual((String) caract[27]);
				}
			}
			
			if (itemResumo[37] != null)
				resumoVO.setDocumentoFatoGerador(itemResumo[37].toString());
			
			if (itemResumo[38] != null) {
				
				// SQL dates become LocalDate in the JVM's default zone. A server in a different
				// zone may shift the day.
				java.sql.Date data = (java.sql.Date) itemResumo[38];

				if (data != null)
					resumoVO.setDataFatoGerador(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[39] != null) 
				resumoVO.setFormalizacaoDesequilibrio(itemResumo[39].toString());
			
			if (itemResumo[40] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[40];

				if (data != null)
					resumoVO.setDatFormalizacaoDesequilibrio(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[41] != null) 
				resumoVO.setProcessoAdministrativo(itemResumo[41].toString());
			
			if (itemResumo[42] != null) 
				resumoVO.setDeliberacaoDiretoria(itemResumo[42].toString());
			
			if (itemResumo[43] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[43];

				if (data != null)
					resumoVO.setDataDeliberacaoDiretoria(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[44] != null) 
				resumoVO.setDocumentoPedidoRecurso(itemResumo[44].toString());
			
			if (itemResumo[45] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[45];

				if (data != null)
					resumoVO.setDataPedidoRecurso(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[46] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[46];

				if (data != null)
					resumoVO.setDataDeliberacaoFinalDiretoria(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[47] != null) 
				resumoVO.setProcessoJudicialArbitragem(itemResumo[47].toString());
			
			if (itemResumo[48] != null) 
				resumoVO.setValTir((BigDecimal) itemResumo[48]);
			
			if (itemResumo[49] != null) {
				
				java.sql.Date data = (java.sql.Date) itemResumo[49];

				if (data != null)
					resumoVO.setDataBaseContrato(LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault()));
			}
			
			if (itemResumo[50] != null) 
				resumoVO.setValorEnvolvido((BigDecimal) itemResumo[50]);
			
			if (itemResumo[51] != null) 
				resumoVO.setPassivoAtivo(itemResumo[51].toString());
			
			if (itemResumo[52] != null) 
				resumoVO.setExpectativaConclusao(itemResumo[52].toString());
		}
		
		return resumos;		
	}		

}
