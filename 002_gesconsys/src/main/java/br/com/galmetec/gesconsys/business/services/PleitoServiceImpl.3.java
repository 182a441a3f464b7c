package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleitoBase;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.business.dao.pleito.CaracteristicaCronogramaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRevisaoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class PleitoServiceImpl implements PleitoService {
	private Logger logger = LoggerFactory.getLogger(PleitoServiceImpl.class);

	@Autowired private CadastroService cadastroService;
	@Autowired private SegurancaService segurancaService;
	@Autowired private PleitoDAO pleitoDAO;
	@Autowired private PleitoRevisaoDAO pleitoRevisaoDAO;
	@Autowired private CaracteristicaCronogramaDAO caracteristicaCronogramaDAO;
	
		
	@Override
	public List<CaracteristicaPleito> findCaracteristicasPleito(Integer idPleito,
			Integer idEmpresa, Integer nroRevisao, Integer seqCaracteristica) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoDAO.findCaracteristicaPleito(idPleito, idEmpresa, nroRevisao, seqCaracteristica);
	}
	@Override
	public List<CaracteristicaPleito> findCaracteristicasPleitoByEmpresa(Integer idEmpresa) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		return pleitoDAO.findCaracteristicaPleitoByEmpresa(idEmpresa);
	}
	@Override
	public List<Object[]> findCaracteristicasInicioAtual(Integer idPleito,
			Integer idEmpresa, Integer nroRevisaoAtual, Boolean visaoBasica) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoDAO.findCaracteristicaInicioAtual(idPleito, idEmpresa, nroRevisaoAtual, visaoBasica);
	}
	@Override
	public List<CaracteristicaPleitoBase> findCaracteristicasByItemPer(
			Integer idEmpresa, Integer idItemPer) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idItemPer==null)
			throw new BusinessException("Identificador do item PER não foi informado.");
		return pleitoDAO.findCaracteristicasByItemPer(idEmpresa, idItemPer);
	}
	@Override
	public List<Object[]> findSummaryCaracteristicasUltimaRevisao(	Integer idPleito, Integer idEmpresa) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoDAO.findSummaryCaracteristicaUltimaRevisao(idPleito, idEmpresa);
	}
	@Override
	public List<RevisaoPleito> findRevisoesPleito(Integer idPleito, Integer idEmpresa, Boolean orderDesc, Boolean acessoExterno) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoRevisaoDAO.findRevisoes(idPleito, idEmpresa, orderDesc, acessoExterno);
	}
	
	/**
	 * Creates the next revision number and makes it the pleito's current one. Each given item is
	 * stored under that number with a year-0 cronograma entry. Any null required field rejects the
	 * call before anything is written.
	 */
	@Override
	@Transactional
	public Boolean saveRevisao(Integer idEmpresa, Integer idPleito,	RevisaoPleito revisao, List<CaracteristicaPleito> itens, Integer idUsuario) throws BusinessException {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		if(itens==null || itens.isEmpty())
			throw new BusinessException("Características não informadas.");
		if(idUsuario==null)
			throw new BusinessException("Usuário não informado.");
		if(revisao==null)
			throw new BusinessException("Informe os dados da revisão.");
		if(revisao.getDatRevisao()==null)
			throw new BusinessException("Informe a data da revisão.");
		if(revisao.getTipoRevisao()==null)
			throw new BusinessException("Informe o Tipo  da revisão.");
		if(revisao.getDescricao()==null || revisao.getDescricao().length()==0)
			throw new BusinessException("Informe a descrição da revisão.");
		
		Pleito pleito = getPleitoById(idPleito, idEmpresa);
		// A pleito with status "E" is closed and takes no new revisions.
		if(pleito.getStatusPleito().getStatus().equals("E"))
			throw new BusinessException("Não é possível modificar um pleito já encerrado.");
		
		Date sysDate = new Date(System.currentTimeMillis());
		Integer nextRevisao = pleitoRevisaoDAO.getNextRevisao(idEmpresa, idPleito);
		//Criando a revisão
		revisao.getId().setIdEmpresa(idEmpresa);
		revisao.getId().setIdPleito(idPleito);
		revisao.getId().setRevisao(nextRevisao);
		revisao.setIdUsuarioIns(idUsuario);
		revisao.setDatHorCadastro(sysDate);
		logger.debug("Criando revisão");
		// The revision row is saved before the pleito is pointed at it.
		pleitoRevisaoDAO.saveRevisao(revisao, idUsuario);
		//Atualiza o pleito
		logger.debug("Atualizando revisão no pleito");
		pleito.setRevisaoAtual(nextRevisao);
		pleitoDAO.save(pleito, idUsuario);
		
		//Adiciona as dependentes a revisão atual
		logger.debug("Adicionando características da revisão...");
		for(CaracteristicaPleito itemRevisao : itens) {
			//Mantém ID da base
			itemRevisao.getId().setRevisao(nextRevisao);;
			pleitoDAO.saveCaracteristicaPleito(itemRevisao, idUsuario);
			//Cronograma da revisão (definido somente pela revisão)
			CaracteristicaCronograma cronograma = new CaracteristicaCronograma();
			cronograma.getId().setIdEmpresa(itemRevisao.getId().getIdEmpresa());
			cronograma.getId().setIdPleito( itemRevisao.getId().getIdPleito());
			cronograma.getId().setRevisao(nextRevisao);
			cronograma.getId().setSequencia(itemRevisao.getId().getSequencia());
			cronograma.getId().setAno(0);
			// The year-0 value follows the revision type: the budgeted value for an orçada
			// revision, otherwise the approved value.
			if(revisao.getTipoRevisao().equals(TipoRevisao.REVISAO_ORCADA.getCode()))
				cronograma.setValor(itemRevisao.getOrcamento());
			else
				cronograma.setValor(itemRevisao.getAprovado());
			//Salva
			caracteristicaCronogramaDAO.saveCronograma(cronograma, idUsuario);
		}
		return true;
	}	
	
	/**
	 * Only the highest revision may be removed. The pleito drops any orçada or aprovada link to
	 * it, and the current revision falls back to the next lower one.
	 */
	@Override
	@Transactional
	public Boolean removeRevisao(Integer idEmpresa, Integer idPleito, Integer revisao, Integer idUsuario) throws BusinessException {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		if(revisao==null)
			throw new BusinessException("Número da revisão do pleito não foi informada.");
		if(idUsuario==null)
			throw new BusinessException("Identificador do usuário que realizou a ação não foi informado.");
		
		/* Verifica se a revisao é válida para ser removida, ou seja é a última */
		Integer ultimaRevisao = pleitoRevisaoDAO.getLastNroRevisaoPleito(idPleito, idEmpresa);
		if(!revisao.equals(ultimaRevisao)) {
			throw new BusinessException("Esta revisão não é a última para ser removida.");
		}
		/* Desvincula a revisao das revisões orçada e aprovada do pleito */
		Pleito pleito = pleitoDAO.getById(idPleito, idEmpresa);
		if(pleito.getRevisaoOrcada()!=null && pleito.getRevisaoOrcada().equals(revisao))
			pleito.setRevisaoOrcada(null);
		if(pleito.getRevisaoAprovada()!=null && pleito.getRevisaoAprovada().equals(revisao))
			pleito.setRevisaoAprovada(null);
		
		List<RevisaoPleito> revisoes = pleitoRevisaoDAO.findRevisoes(idPleito, idEmpresa, true, null);
		// The list is in descending order, so the first number below the last is the one just
		// before it. For example, with 1, 2 and 4 it is 2. If no lower revision exists,
		// revisaoAtual is left as it was.
		for(RevisaoPleito revisaoLoop : revisoes) {
			if(revisaoLoop.getId().getRevisao().compareTo(ultimaRevisao)<0) {
				pleito.setRevisaoAtual(revisaoLoop.getId().getRevisao());;
				break;
			}
		}
		
		// The pleito is saved first so it no longer refers to the revision whose rows are deleted
		// next. If the revision row is not found, only this update happens.
		try{
			/* Atualiza o pleito removendo as referências de revisão */
			pleitoDAO.save(pleito, idUsuario);
			
			/* Remove revisao */
			RevisaoPleito revisaoDB = pleitoRevisaoDAO.getRevisaoById(idPleito, idEmpresa, revisao);
			if(revisaoDB!=null) {
				logger.debug("Removendo revisão ({},{},{}", idEmpresa, idPleito, revisao);
				
				//Remove características da revisão
				for(CaracteristicaPleito caracteristicaRevisao : pleitoDAO.findCaracteristicaByRevisao(idEmpresa, idPleito, revisao)) {
					pleitoDAO.deleteCaracteristica(caracteristicaRevisao);
					//Verifica e remove das caracteristicas base
					pleitoDAO.deleteCaracteristicaBaseByRevisao(idEmpresa, idPleito, revisao);
				}
				//Remove revisão
				pleitoRevisaoDAO.deleteRevisao(revisaoDB);
			}
		}catch(DataAccessException daoExc){
			// Data-access failures reach the caller as BusinessException carrying the same
			// message.
			throw new BusinessException(daoExc.getMessage());
		}
		return true;
	}	
	
	/**
	 * Saves the base and the characteristic and copies it into earlier revisions of the current
	 * revision's type. It then stores its cronograma, recalculates the pleito and records an audit
	 * entry.
	 */
	@Override
	@Transactional
	public CaracteristicaPleito saveCaracteristica(Pleito pleito, CaracteristicaPleito caracteristica, Integer idUsuario, BigDecimal valorIRT, Boolean visaoBasica, String ipExterno) throws BusinessException {
		logger.debug("Salvando característica");
		if(idUsuario==null)
			throw new BusinessException("Usuário não informado.");
		//Valida dados
		validateCaracteristica(pleito, caracteristica);
				
		//Atualiza revisões e itemPer
		CaracteristicaPleitoBase base = caracteristica.getBase();
		// A base with no pleito id is new: it gets the pleito's keys and the next sequence, and
		// starts at the characteristic's revision.
		if(base.getId().getIdPleito()==null) {
			base.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
			base.getId().setIdPleito(pleito.getId().getIdPleito());
			base.getId().setSequencia(pleitoDAO.getNextSeqCaract(
					pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa()));
			base.setRevisao(caracteristica.getId().getRevisao());
		}
		caracteristica.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		caracteristica.getId().setIdPleito(pleito.getId().getIdPleito());
		// The characteristic always shares the sequence of its base.
		caracteristica.getId().setSequencia(caracteristica.getBase().getId().getSequencia());
		//Ajuste revisões
		if(base.getRevisao()==null){
			if(base.getTipo()!=null && !base.getTipo().equals('O')) {
				if(base.getTipo().equals('A'))
					base.setRevisao(1);
			} else
				base.setRevisao(0);
		}
		if(caracteristica.getId().getRevisao()==null){
			if(base.getTipo()!=null && !base.getTipo().equals('O')) {
				if(base.getTipo().equals('A'))
					caracteristica.getId().setRevisao(1);
			} else
				caracteristica.getId().setRevisao(0);
		}
		//Valida itemPer
		base.setIdItemPer(null);;
		String itemCtr = base.getItemPer();
		if(itemCtr!=null && !itemCtr.isEmpty() && !itemCtr.equalsIgnoreCase("novo")) {
			EstruturaPer per = cadastroService.getEstruturaPerByItem(pleito.getId().getIdEmpresa(), itemCtr);
			//Caso não encontre estrutura
			if(per==null)
				throw new BusinessException(
						String.format("Item Contrato '%s' não foi encontrado no cadastro do Contrato.", itemCtr));
			base.setIdItemPer(per.getId().getIdEstrutura());
		}
		
		//Verifica revisaoAprovada
		addRevisaoAprovada(pleito, visaoBasica, idUsuario);
		
		//Salva base
		base = pleitoDAO.saveCaracteristicaBase(caracteristica.getBase(), idUsuario);		
		
		//Guarda cronograma
		List<CaracteristicaCronograma> cronograma = caracteristica.getCronograma();
		//Salva característica
		caracteristica = pleitoDAO.saveCaracteristicaPleito(caracteristica, idUsuario);
		// Re-attaches the saved base to the returned characteristic.
		caracteristica.setBase(base);
		
		//Replica a caracteristica nas revisões do mesmo tipo da revisão atual
		if(visaoBasica==null || !visaoBasica) {
			// Covers every revision from the characteristic's own up to the pleito's current one,
			// inclusive. For example, revision 2 with current 4 visits 2, 3 and 4. Only revisions
			// whose type matches the current revision's type get a copy.
			for(int nroRevisao = caracteristica.getId().getRevisao(); nroRevisao<=pleito.getRevisaoAtual(); nroRevisao++) {
				RevisaoPleito revCaracteristica = getRevisao(
						caracteristica.getId().getIdPleito(), caracteristica.getId().getIdEmpresa(), nroRevisao);
				RevisaoPleito revPleitoAtual = getRevisao(
						caracteristica.getId().getIdPleito(), caracteristica.getId().getIdEmpresa(), pleito.getRevisaoAtual());
				if(revCaracteristica!=null && revPleitoAtual!=null) {
					//Cria uma característica para cada revisão anterior
					if(revCaracteristica.getTipoRevisao().equals(revPleitoAtual.getTipoRevisao())) {
						CaracteristicaPleito caracteristicaDB = new CaracteristicaPleito();
						caracteristicaDB.getId().setIdEmpresa(caracteristica.getId().getIdEmpresa());
						caracteristicaDB.getId().setIdPleito(caracteristica.getId().getIdPleito());
						caracteristicaDB.getId().setSequencia(caracteristica.getId().getSequencia());
						caracteristicaDB.getId().setRevisao(nroRevisao);
						caracteristicaDB.setDataCaracteristica(caracteristica.getDataCaracteristica());
						caracteristicaDB.setStatus(caracteristica.getStatus());
						caracteristicaDB.setOrcamento(caracteristica.getOrcamento());
						caracteristicaDB.setAprovado(caracteristica.getAprovado());
						caracteristicaDB.setCronograma(cronograma);
						pleitoDAO.saveCaracteristicaPleito(caracteristicaDB, idUsuario);
					}
				}
			}
		}
	
		//Salva cronograma
		if(cronograma!=null && !cronograma.isEmpty()) {
			for(CaracteristicaCronograma iteCrono : cronograma) {
				//Definir chaves
				iteCrono.getId().setIdEmpresa(caracteristica.getId().getIdEmpresa());
				iteCrono.getId().setIdPleito(caracteristica.getId().getIdPleito());
				iteCrono.getId().setSequencia(caracteristica.getId().getSequencia());
				// A cronograma entry that already names a revision keeps it; otherwise it takes
				// the characteristic's revision.
				if(iteCrono.getId().getRevisao()==null)
					iteCrono.getId().setRevisao(caracteristica.getId().getRevisao());
				iteCrono.setCaracteristica(caracteristica);
				iteCrono = caracteristicaCronogramaDAO.saveCronograma(iteCrono, idUsuario);
			}
			caracteristica.setCronograma(cronograma);
		}
			
		recalculaVPLPleito(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito(), valorIRT, visaoBasica, idUsuario);
		
		//Registra na auditoria
		segurancaService.registraAuditoria(pleito.getId().getIdEmpresa(), "Incluir Característica, Pleito - "+pleito.getId().getIdPleito(), idUsuario, TipoEventoAuditoria.CARACTERISTICA_INCLUIR.getCode(), ipExterno);
		
		return caracteristica;
	}


		
	/**
	 * Either returns true or throws; there is no false result.
	 */
	private Boolean validateCaracteristica(Pleito pleito, CaracteristicaPleito caracteristica) {
		if(pleito.getId().getIdEmpresa()==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(pleito.getId().getIdPleito()==null)
			throw new BusinessException("Identificador do pleito não informado.");
		if(caracteristica==null)
			throw new BusinessException("Característica não informada.");
		CaracteristicaPleitoBase base = caracteristica.getBase();
		if(base==null)
			throw new BusinessException("Estrutura base da Característica não informada.");
		// At least one of location and description must be present.
		if(base.getLocalizacao()==null && base.getDescricao()==null)
			throw new BusinessException("É necessário informar Localização e/ou Descrição da característica.");
		// The base's starting revision is required only once the pleito has a current revision
		// above 0.
		if(pleito.getRevisaoAtual()!=null && pleito.getRevisaoAtual().compareTo(0)>0 && base.getRevisao()==null)
			throw new BusinessException("Revisão inicial da característica, não informada.");
		
		if(caracteristica.getOrcamento()==null && caracteristica.getAprovado()==null)
			throw new BusinessException("É necessário informar o valor do orçamento e/ou valor aprovado.");
		if(caracteristica.getDataCaracteristica()==null)
			throw new BusinessException("É necessário informar a data da característica.");
		// A null status is accepted; a non-null status must be one of the three listed codes.
		if(caracteristica.getStatus()!=null && 
				!caracteristica.getStatus().equals(TipoStatusCaracteristicaPleito.NAO_INICIADA.getCode()) && 	
				!caracteristica.getStatus().equals(TipoStatusCaracteristicaPleito.EM_EXECUCAO.getCode()) && 	
				!caracteristica.getStatus().equals(TipoStatusCaracteristicaPleito.CONCLUIDA.getCode())) 	
			throw new BusinessException("Status da característica inválido.");
		return true;
	}

	@Override
	public HistoricoPleito getUltimoHistoricoByPleito(Integer idPleito,	Integer idEmpresa) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idPleito==null)
			throw new BusinessException("Identificador do pleito não informado.");
		return pleitoDAO.getLastHistorico(idPleito, idEmpresa);
	}
	@Override
	@Transactional
	public HistoricoPleito updateInfoUploadHistorico(HistoricoPleito historico,	Integer idUsuario) throws BusinessException {
		if(historico==null)
			throw new BusinessException("Histórico não informado.");
		if(idUsuario==null)
			throw new BusinessException("O usuário da operação não foi informado.");
		return pleitoDAO.saveHistorico(historico, idUsuario);
	}
	/**
	 * Only the company id is checked here; the pleito id and the external-access flag go to the
	 * DAO as given.
	 */
	@Override
	public List<PleitoArquivo> findArquivosByPleito(Integer idPleito, Integer idEmpresa, Boolean acessoExterno) {
		if(idEmpresa==null)
			throw new BusinessException("Identificador da empresa não informado.");
		List<PleitoArquivo> arquivos = pleitoDAO.findArquivos(idPleito, idEmpresa, acessoExterno);
		for(PleitoArquivo arq : arquivos)
			arq.setSeqView(arq.getId().getSequencia());
		return arquivos;
	}
	
	@Transactional
	@Override
	public Integer updateCaracteristicaBase(CaracteristicaPleitoBase base, Boolean visaoBasica, Integer idUsuario) {
		if(idUsuario==null)
			throw new BusinessException("Usuário não informado para atualizar esta característica.");
		if(base==null)
			throw new BusinessException("Estrutura base da Característica não informada.");
		if(base.getLocalizacao()==null && base.getDescricao()==null)
			throw new BusinessException("É necessário informar Localização e/ou Descrição da característica.");
		
		//Valida itemPer
		if(base.getItemPer()!=null && !base.getItemPer().isEmpty()) {
			// A "novo" item is accepted only when a PER id has already been chosen.
			if(base.getItemPer().equalsIgnoreCase("novo") && base.getIdItemPer()==null)
				throw new BusinessException("Item PER selecionado não está completo (ID inválido).");
				
			EstruturaPer estrutura = cadastroService.getEstruturaPerByItem(base.getId().getIdEmpresa(), base.getItemPer());
			// A PER id sent by the caller must equal the id of the structure found for the item
			// code. With no id sent, this comparison is skipped.
			if(base.getIdItemPer()!=null && !estrutura.getId().getIdEstrutura().equals(base.getIdItemPer())) {
				throw new BusinessException(
						String.format("Item PER selecionado é inválido (ID:%d <> IDBase:%d).", estrutura.getId().getIdEstrutura(), base.getIdItemPer()));
			}
		}
		
		Pleito pleito = getPleitoById(base.getId().getIdPleito(), base.getId().getIdEmpresa());
		
		//Verifica revisaoAprovada
		addRevisaoAprovada(pleito, visaoBasica, idUsuario);
		
		return pleitoDAO.updateCaracteristicaBase(base, idUsuario);
	}
	
}
