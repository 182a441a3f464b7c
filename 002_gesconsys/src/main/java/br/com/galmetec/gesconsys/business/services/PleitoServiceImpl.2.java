package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.FichaPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoAcaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoEstudoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRevisaoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRodoviaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoValorAprovadoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {

	@Autowired private CoreService coreService;
	@Autowired private GedService gedService;
	@Autowired private SegurancaService segurancaService;

	@Autowired private PleitoDAO pleitoDAO;
	@Autowired private PleitoRevisaoDAO pleitoRevisaoDAO;
	@Autowired private PleitoEstudoDAO pleitoEstudoDAO;
	@Autowired private PleitoRodoviaDAO pleitoRodoviaDAO;
	@Autowired private PleitoValorAprovadoDAO pleitoValorAprovadoDAO;

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#savePleito(br.com.galmetec.gesconsys.beans.pleito.Pleito, java.util.List, java.util.List, java.util.List, br.com.galmetec.gesconsys.beans.pleito.PleitoBridge, java.lang.Boolean, java.lang.Integer, java.lang.String)
	 */
	@Override
	@Transactional
	public FichaPleito savePleito(Pleito pleito
			, List<HistoricoPleito> historico
			, List<CaracteristicaPleito> caracteristicas
			, List<PleitoValorAprovado> valoresAprovados
			, PleitoBridge pleitoBridge
			, Boolean visaoBasica
			, Integer idUsuario
			, String ipExterno) throws BusinessException {
		// All required fields are checked before any lookup or write, so a rejected request leaves
		// the database untouched.
		if (pleito.getDescricao() == null || pleito.getDescricao().length() == 0)
			throw new BusinessException("Descrição do pleito não informada.");
		if (pleito.getIdTipoPleito() == null)
			throw new BusinessException("Tipo de pleito não informado.");
		if (pleito.getIdStatusPleito() == null)
			throw new BusinessException("Status do Pleito não informado.");

		PleitoStatus statusPleito = getStatusPleitoById(pleito.getIdStatusPleito());
		if (statusPleito == null)
			throw new BusinessException("Status do pleito não encontrado.");
		// The numeric status stored on the pleito is copied from its PleitoStatus record, not
		// taken from the caller.
		pleito.setStatus(Integer.valueOf(statusPleito.getStatus()));

		TipoPleito tipoPleito = getTipoPleitoById(pleito.getIdTipoPleito());
		if (tipoPleito == null)
			throw new BusinessException("Tipo de pleito não encontrado.");

		Pleito pleitoDB = null;
		List<TipoAcaoPleito> acoes = new ArrayList<TipoAcaoPleito>();

		// Se não possuir o valor atualizado do índice IRT, usar zero.
		IndiceReajuste idxReajuste = coreService.getIndiceReajusteById(pleito.getId().getIdEmpresa());
		BigDecimal valorIRT = null;
		// Without an index for the company the IRT value is zero. It is later passed to
		// saveCaracteristica and recalculaVPLPleito.
		if (idxReajuste == null)
			valorIRT = BigDecimal.ZERO;
		else
			valorIRT = idxReajuste.getIndiceIrt();

		// The ranking is recomputed on every save, before the comparison below. A ranking change
		// on its own therefore counts as a modification.
		pleito.setRanking(calculaRankingPleito(pleito.getId().getIdEmpresa()
				, pleito.getIdNivelAgencia()
				, pleito.getIdPrioridade()
				, pleito.getIdFaixa()
				, pleito.getIdDisponibilidade()
				, pleito.getIdPossibilidadeJur()
				, pleito.getIdPossibilidadeAdm()
				, pleito.getIdComplexidade()));

		if (pleito.getId().getIdPleito() != null){
			pleitoDB = pleitoDAO.getById(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
			// The pleito is written only when no stored copy exists or it differs by equals. An
			// unchanged pleito records no action and so gets no audit entry.
			if (pleitoDB == null || !pleito.equals(pleitoDB)){
				pleito = pleitoDAO.save(pleito, idUsuario);
				acoes.add(TipoAcaoPleito.PLEITO_MODIFICAR);
			}
		} else {
			// A new pleito is saved first so the DAO assigns the id that the initial revision key
			// needs.
			pleito = pleitoDAO.save(pleito, idUsuario);
			//Incluir a primeira revisão do pleito, caso ainda não possua uma.
			if (pleito.getRevisaoAtual() == null){
				RevisaoPleito revisao = new RevisaoPleito();
				revisao.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
				revisao.getId().setIdPleito(pleito.getId().getIdPleito());
				// The initial revision is number 0, of the budgeted type, dated at the pleito's
				// registration time. The pleito is then saved a second time to store revisaoAtual
				// = 0.
				revisao.getId().setRevisao(0);
				revisao.setTipoRevisao(TipoRevisao.REVISAO_ORCADA.getCode());
				revisao.setDatRevisao(pleito.getDatHorCadastro());
				revisao.setDescricao("Revisão inicial");
				pleitoRevisaoDAO.saveRevisao(revisao, idUsuario);
				pleito.setRevisaoAtual(0);
				pleito = pleitoDAO.save(pleito, idUsuario);
			}
			acoes.add(TipoAcaoPleito.PLEITO_INCLUIR);
		}

		// Validar se existe dois registros de tipo 'ORCAR' e 'APROVAR'
		// em caso de requerer, incluir.
		List<RevisaoPleito> revisoes = findRevisoesPleito(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), visaoBasica, null);
		// Revisions are counted by type. Only the basic view adds a missing budgeted or approved
		// revision, and a null visaoBasica counts as false.
		int idxOrc = 0;
		int idxApv = 0;
		for (RevisaoPleito revisao : revisoes) {
			if (revisao.getTipoRevisao().equals(TipoRevisao.REVISAO_ORCADA.getCode())){
				idxOrc++;
			} else if (revisao.getTipoRevisao().equals(TipoRevisao.REVISAO_APROVADA.getCode())){
				idxApv++;
			}
		}
		if (visaoBasica != null && visaoBasica){
			if (idxOrc == 0){
				addRevisaoOrcamento(pleito, visaoBasica, idUsuario);
			}
			if (idxApv == 0){
				addRevisaoAprovada(pleito, visaoBasica, idUsuario);
			}
		}

		// Without a bridge revision, any stored bridge for this pleito is deleted. Otherwise the
		// bridge takes the pleito's keys and is saved only if it differs from the stored one.
		if (pleitoBridge != null && pleitoBridge.getRevisaoBridge() != null){
			if (pleitoBridge.getDesDocumento() != null || pleitoBridge.getRevisaoBridge() != null){
				pleitoBridge.getId().setIdPleito(pleito.getId().getIdPleito());
				pleitoBridge.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
				PleitoBridge bridgeDB = pleitoDAO.getBridgeById(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
				if (bridgeDB == null || !bridgeDB.equals(pleitoBridge)){
					pleitoDAO.saveBridge(pleitoBridge, idUsuario);
					acoes.add(TipoAcaoPleito.PLEITO_BRIDGE_ATUALIZAR);
				}
			}
		} else {
			pleitoDAO.deleteBridge(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito());
		}

		if (historico != null){
			// Remover cada um dos itens não incluídos na lista de históricos.
			List<HistoricoPleito> histDB = pleitoDAO.findHistorico(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), false);
			// A stored history entry is deleted when its id is absent from the incoming list. An
			// empty list deletes every stored entry. A null list skips this whole block and leaves
			// the history unchanged.
			for (int idx = histDB.size() - 1; idx >= 0; idx--) {
				Boolean found = false;
				for (HistoricoPleito itemHst : historico) {
					if (itemHst.getId().equals(histDB.get(idx).getId())){
						found = true;
						break;
					}
				}
				if (!found){
					pleitoDAO.deleteHistorico(histDB.get(idx));
					if (!acoes.contains(TipoAcaoPleito.HISTORICO_REMOVER))
						acoes.add(TipoAcaoPleito.HISTORICO_REMOVER);
				}
			}

			int idx = 0;
			Integer seqUltData = null;
			Date datUltHist = null;
			for (HistoricoPleito iteHist : historico) {

				// Tracks the sequence of the latest history date seen so far; ties keep the
				// earlier entry. updatePleitoHistorico runs on every iteration with this running
				// value, so the last call carries the overall latest. Example: dates 10, 12, 11
				// give the sequence of the entry dated 12 from the second item on.
				if (datUltHist == null || datUltHist.before(iteHist.getDatHistorico())){
					datUltHist = iteHist.getDatHistorico();
					seqUltData = iteHist.getId().getSequencia();
				}

				idx++;
				// idx is 1-based and used only in the error message. An error here leaves earlier
				// entries saved in this call, but the transaction rollback undoes them.
				if (iteHist.getDescricao() == null || iteHist.getDescricao().length() == 0)
					throw new BusinessException(String.format("Histórico '%d': Descrição do histórico não informada.", idx));

				// A non-null registration time marks an entry already stored; it is rewritten only
				// if it differs. A null time marks a new entry, which takes the pleito id because
				// a new pleito has no id in the caller's data.
				if (iteHist.getDatHorCadastro() != null){
					HistoricoPleito itemDB = pleitoDAO.getHistoricoBySeq(iteHist.getId().getIdPleito(), iteHist.getId().getIdEmpresa(), iteHist.getId().getSequencia());
					if (itemDB == null || !itemDB.equals(iteHist)){
						pleitoDAO.saveHistorico(iteHist, idUsuario);
						if (!acoes.contains(TipoAcaoPleito.HISTORICO_MODIFICAR))
							acoes.add(TipoAcaoPleito.HISTORICO_MODIFICAR);
					}
				} else {
					iteHist.getId().setIdPleito(pleito.getId().getIdPleito());
					pleitoDAO.saveHistorico(iteHist, idUsuario);
					if (!acoes.contains(TipoAcaoPleito.HISTORICO_INCLUIR))
						acoes.add(TipoAcaoPleito.HISTORICO_INCLUIR);
				}
				updatePleitoHistorico(iteHist.getId().getIdPleito()
						, iteHist.getId().getIdEmpresa()
						, seqUltData
						, iteHist.isExternoFlag());
			}
		}

		if (caracteristicas != null){

			int idx = 0;
			for (CaracteristicaPleito carPlt : caracteristicas) {
				idx++;
				// Only characteristics not yet tied to a pleito are saved here. Errors are
				// re-raised with the 1-based position of the item.
				if (carPlt.getId().getIdPleito() == null){
					try {
						saveCaracteristica(pleito, carPlt, idUsuario, valorIRT, visaoBasica, null);
					} catch (BusinessException bizExc){
						throw new BusinessException(String.format("Característica '%d':%s", idx, bizExc.getMessage()));
					}
				}
			}
		}
		// VPL is recomputed on every save, after the characteristics, using the same IRT value.
		recalculaVPLPleito(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito(), valorIRT, visaoBasica, idUsuario);

		// Remover os valores aprovados gravados que não constam na lista informada.
		List<PleitoValorAprovado> pva = pleitoValorAprovadoDAO.findValoresAprovados(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito());
		for (int idx = pva.size() - 1; idx >= 0; idx--) {
			Boolean foundVl = false;
			for (PleitoValorAprovado itemAprovado : valoresAprovados) {
				if (itemAprovado.getId().equals(pva.get(idx).getId())){
					foundVl = true;
				}
			}

			if (!foundVl){
				pleitoValorAprovadoDAO.deleteValorAprovado(pva.get(idx));
				if (!acoes.contains(TipoAcaoPleito.PLEITO_VALOR_APROVADO_INCLUIR))
					acoes.add(TipoAcaoPleito.PLEITO_VALOR_APROVADO_INCLUIR);
			}
		}

		// Ajustar a identificação do pleito em cada item de valor.
		if (valoresAprovados != null){
			int idx = 0;
			for (PleitoValorAprovado itemApr : valoresAprovados) {
				// A stored value is recognised by a non-null registration time and rewritten only
				// if it differs. A new one receives both key parts from the pleito.
				if (itemApr.getDatHorCadastro() != null){
					PleitoValorAprovado itemDB = pleitoDAO.getPleitoAprovadoById(itemApr.getId().getIdPleito()
							, itemApr.getId().getIdEmpresa()
							, itemApr.getId().getAnoConcessao()
							, itemApr.getId().getTipoCaracteristica()
							, itemApr.getId().getTipoFluxoCaixa());
					if (itemDB == null || !itemDB.equals(itemApr)){
						pleitoValorAprovadoDAO.savePleitoAprovado(itemApr, idUsuario);
						if (!acoes.contains(TipoAcaoPleito.PLEITO_VALOR_APROVADO_MODIFICAR))
							acoes.add(TipoAcaoPleito.PLEITO_VALOR_APROVADO_MODIFICAR);
					}
				} else {
					itemApr.getId().setIdPleito(pleito.getId().getIdPleito());
					itemApr.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
					pleitoValorAprovadoDAO.savePleitoAprovado(itemApr, idUsuario);
					if (!acoes.contains(TipoAcaoPleito.PLEITO_VALOR_APROVADO_INCLUIR))
						acoes.add(TipoAcaoPleito.PLEITO_VALOR_APROVADO_INCLUIR);

				}
			}
		}

		FichaPleito ficha = new FichaPleito(pleito);
		ficha.setAcoesPleito(acoes);

		// Registrar na auditoria as principais ações realizadas.
		if (acoes.contains(TipoAcaoPleito.PLEITO_INCLUIR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Incluir Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.PLEITO_INCLUIR.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.PLEITO_MODIFICAR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Modificar Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.PLEITO_MODIFICAR.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.HISTORICO_INCLUIR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Incluir Histórico, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_INCLUIR.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.HISTORICO_MODIFICAR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Modificar Histórico, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_MODIFICAR.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.HISTORICO_REMOVER)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					,"Remover Histórico, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_REMOVER.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.CARACTERISTICA_REMOVER)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					, "Remover Característica, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.CARACTERISTICA_REMOVER.getCode()
					, ipExterno);
		} else if (acoes.contains(TipoAcaoPleito.CARACTERISTICA_MODIFICAR)){
			segurancaService.registraAuditoria(pleito.getId().getIdEmpresa()
					, "Modificar Característica, Pleito - " + pleito.getId().getIdPleito()
					, idUsuario
					, TipoEventoAuditoria.CARACTERISTICA_MODIFICAR.getCode()
					, ipExterno);
		}

		return ficha;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#savePleitoExterno(br.com.galmetec.gesconsys.beans.pleito.Pleito, java.util.List, java.lang.Integer, java.lang.String)
	 */
	@Override
	@Transactional
	public FichaPleito savePleitoExterno(Pleito pleito
			, List<HistoricoPleito> historicos
			, Integer idUsuario
			, String ipExterno) throws BusinessException {

		// Only an existing pleito with an id is accepted. Its own fields are not saved here, only
		// its history entries.
		if (pleito == null || pleito.getId().getIdPleito() == null)
			throw new BusinessException("Estrutura do Pleito inválida.");

		if (historicos != null){
			int idx = 0;
			for (HistoricoPleito iteHist : historicos) {
				idx++;
				if (iteHist.getDescricao() == null || iteHist.getDescricao().length() == 0)
					throw new BusinessException(String.format("Histórico '%d': Descrição do histórico não informada.", idx));

				// Entries without a sequence are new and receive the pleito id. Existing entries
				// keep their key.
				if (iteHist.getId().getSequencia() == null){
					iteHist.getId().setIdPleito(pleito.getId().getIdPleito());
				}

				// Todo histórico gravado por esta via é marcado como externo.
				if (!iteHist.isExternoFlag())
					iteHist.setExterno('S');
				pleitoDAO.saveHistorico(iteHist, idUsuario);
			}
		}

		FichaPleito ficha = new FichaPleito(pleito);
		return ficha;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#removePleito(java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String, java.lang.Integer, java.lang.String)
	 */
	@Override
	@Transactional
	public Boolean removePleito(Integer idPleito
			, Integer idEmpresa
			, String resourcePath
			, String siglaEmpresa
			, Integer idUsuario
			, String ipExterno
		) throws BusinessException {
		Pleito pleito = getPleitoById(idPleito, idEmpresa);
		if (pleito == null)
			throw new BusinessException("O pleito informado não foi encontrado.");

		// The pleito's pointers to its last history entries are cleared and saved before those
		// entries are deleted below.
		pleito.setSeqUltimoHistorico(null);
		pleito.setSeqUltimoHistoricoExterno(null);
		pleitoDAO.save(pleito);

		// Files are listed before any deletion starts.
		List<PleitoArquivo> arquivos = findArquivosByPleito(idPleito, idEmpresa, pleito.isExternoFlag());
		List<HistoricoPleito> historicos = findHistoricosPleito(idPleito, idEmpresa, false);
		for (HistoricoPleito historico : historicos){
			// History entries that have an attachment lose both the database row and the GED
			// attachment.
			if (historico.getIdAnexo() != null){
				try {
					pleitoDAO.deleteHistorico(historico);
					gedService.removeAnexo(historico.getId().getIdEmpresa(), historico.getIdAnexo());
				} catch (DataAccessException daoExc){
					// Data access errors are re-raised as BusinessException, which rolls back the
					// transaction.
					throw new BusinessException(daoExc.getMessage());
				}
			}
		}

		for (PleitoArquivo arquivo : arquivos){
			try {
				pleitoDAO.deleteArquivo(arquivo);
				gedService.removeAnexo(arquivo.getId().getIdEmpresa(), arquivo.getIdAnexo());
			} catch (DataAccessException daoExc){
				throw new BusinessException(daoExc.getMessage());
			}
		}

		List<PleitoEstudo> estudos = pleitoEstudoDAO.findEstudos(idPleito, idEmpresa, false);
		for (PleitoEstudo estudo : estudos){
			try {
				List<PleitoEstudoAnexo> anexos = pleitoEstudoDAO.findAnexos(estudo.getId(), null, null, null, false);
				for (PleitoEstudoAnexo anexo : anexos){
					pleitoEstudoDAO.deleteArquivo(anexo);
					gedService.removeAnexo(estudo.getIdEmpresa(), anexo.getId().getIdAnexo());
				}
				// The attachments of a study are removed before the study itself.
				pleitoEstudoDAO.delete(estudo);
			} catch (DataAccessException daoExc){
				throw new BusinessException(daoExc.getMessage());
			}
		}

		// Dependent records are deleted before the pleito row. The audit entry is written last, so
		// it is recorded only when every deletion succeeded.
		try {
			pleitoValorAprovadoDAO.deleteValoresAprovados(idEmpresa, idPleito);
			pleitoDAO.deleteCaracteristicas(idEmpresa, idPleito);
			pleitoDAO.deleteCaracteristicasBase(idEmpresa, idPleito);
			pleitoRevisaoDAO.deleteRevisoes(idEmpresa, idPleito);
			pleitoRodoviaDAO.deleteRodovias(idEmpresa, idPleito);
			pleitoDAO.deleteBridge(idEmpresa, idPleito);
			pleitoDAO.delete(pleito);
			segurancaService.registraAuditoria(idEmpresa
					, "Remover Pleito - " + idPleito
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_REMOVER.getCode()
					, ipExterno);
		} catch (DataAccessException daoExc){
			throw new BusinessException(daoExc.getMessage());
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#removeHistorico(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String)
	 */
	@Override
	@Transactional
	public Boolean removeHistorico(Integer idPleito
			, Integer idEmpresa
			, Integer seqHistorico
			, Integer idUsuario
			, String ipExterno) throws BusinessException {
		HistoricoPleito historico = getPleitoHistoricoBySeq(idPleito, idEmpresa, seqHistorico);
		if (historico == null)
			throw new BusinessException("O histórico não foi encontrado.");

		try {
			pleitoDAO.deleteHistorico(historico);
			segurancaService.registraAuditoria(idEmpresa
					, "Remover Histórico, Pleito - " + idPleito
					, idUsuario
					, TipoEventoAuditoria.HISTORICO_REMOVER.getCode()
					, ipExterno);
		} catch (DataAccessException daoExc){
			throw new BusinessException(daoExc.getMessage());
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#removeValoreAprovado(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Character, java.lang.String)
	 */
	@Override
	@Transactional
	public Boolean removeValoreAprovado(Integer idPleito, Integer idEmpresa, Integer anoConcessao
			, Character tipoCaracteristica, String tipoFluxoCxa) {
		PleitoValorAprovado pleitoValorAprovado = getValorAprovadoById(idPleito
				, idEmpresa
				, anoConcessao
				, tipoCaracteristica
				, tipoFluxoCxa);
		if (pleitoValorAprovado == null)
			throw new BusinessException("O Valor Aprovado não foi informado.");
		try {
			pleitoValorAprovadoDAO.deleteValorAprovado(pleitoValorAprovado);
		} catch (DataAccessException daoExc){
			throw new BusinessException(daoExc.getMessage());
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see br.com.galmetec.gesconsys.business.services.PleitoService#findHistoricosPleito(java.lang.Integer, java.lang.Integer, java.lang.Boolean)
	 */
	@Override
	public List<HistoricoPleito> findHistoricosPleito(Integer idPleito, Integer idEmpresa, Boolean acessoExterno) {
		// The company id is required. The DAO receives idPleito and acessoExterno as given.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		List<HistoricoPleito> historicos = pleitoDAO.findHistorico(idPleito, idEmpresa, acessoExterno);
		for (HistoricoPleito hist : historicos){
			// seqView mirrors the key sequence for display.
			hist.setSeqView(hist.getId().getSequencia());
		}
		return historicos;
	}

}
