package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItemPK;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoReferencia;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EstruturaContratoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoItemDao;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoPlanoAcaoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoResponsavelDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.utils.BeanDiffUtils;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class ObrigacaoServiceImpl implements ObrigacaoService {

	private static Logger logger = LoggerFactory.getLogger(ObrigacaoServiceImpl.class);
			
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private GedService gedService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private AnexoDAO anexoDAO;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;
	
	@Autowired
	private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;
	
	@Autowired
	private CorrespondenciaObrigacaoDAO correspObrigacaoDAO;
	
	@Autowired
	private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;
	
	@Autowired
	private ObrigacaoAnexoDAO obrigacaoAnexoDAO;
	
	@Autowired
	private ObrigacaoContratualDAO obrigacaoContratualDAO;
	
	@Autowired
	private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;

	@Autowired
	private ObrigacaoHistoricoDAO obrigacaoHistoricoDAO;
	
	@Autowired
	private ObrigacaoPlanoAcaoDAO obrigacaoPlanoAcaoDAO;
	
	@Autowired
	private ObrigacaoResponsavelDAO obrigacaoResponsavelDAO;
	
	@Autowired
	private ObrigacaoLancamentoResponsavelDAO obrigacaoLancamentoResponsavelDAO;
	
	@Autowired
	private ObrigacaoItemDao obrigacaoItemDao;
	
	@Autowired
	private EstruturaContratoDAO estruturaContratoDAO;
	
	@Override
	public ObrigacaoContratual getById(Integer idEmpresa, Integer idObrigacao) {
		// Zero is rejected just like null, so 0 can never be used as a real id.
		if(idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
		if(idObrigacao == null || idObrigacao.equals(0)) {
			throw new BusinessException("Identificador da obrigação não informada.");			
		}
		return obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
	}

	@Override
	public ObrigacaoContratual getByIdWithItemsContratuais(Integer idEmpresa, Integer idObrigacao) {
		if(idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
		if(idObrigacao == null || idObrigacao.equals(0)) {
			throw new BusinessException("Identificador da obrigação não informada.");			
		}
		return obrigacaoContratualDAO.getByIdWithItemsContratuais(idEmpresa, idObrigacao);
	}
	
	@Override
	@Transactional
	public ObrigacaoContratual save(ObrigacaoContratual obrigacao, List<ObrigacaoItem> itensContratuais, List<ObrigacaoReferencia> referencias, Integer idUsuario) throws BusinessException {
		logger.debug("Salvando obrigação...");
		
		if(obrigacao == null) {
			throw new BusinessException("Obrigação Contratual não foi informada.");
		}
		// Only null or empty names are rejected. A name of blanks passes.
		if(obrigacao.getNome() == null || obrigacao.getNome().isEmpty()) {
			throw new BusinessException("Nome da Obrigação não foi informada.");
		}
		if(obrigacao.getFormato() == null) { 
			// A missing format defaults to 'D' instead of being rejected.
			obrigacao.setFormato('D');
		}
		if(obrigacao.getIdArea() == null) {
			throw new BusinessException("Área da Empresa não foi informada.");
		}
		if(obrigacao.getPeriodicidade() == null) {
			throw new BusinessException("Periodicidade da Obrigação não foi informada.");
		}
		if(obrigacao.getFrequencia() == null) {
			throw new BusinessException("Frequência da Obrigação não foi informada.");
		}
		// At least one of the two day rules is required. When both are given, the business day
		// wins and the fixed day is dropped.
		if(obrigacao.getDiaFixo() == null && obrigacao.getDiaUtil() == null) {
			throw new BusinessException("Dia Útil ou dia fixo devem ser informados.");
		}
		if(obrigacao.getDiaUtil() != null) {
			obrigacao.setDiaFixo(null);
		}
		if(obrigacao.getDiasAviso() == null) {
			// Default notice days when none are given, as a semicolon-separated list.
			obrigacao.setDiasAviso("7;15");
		}
		if(obrigacao.getDatInicioObrigacao() == null) {
			throw new BusinessException("Data de início da obrigação deve ser informada.");
		}
		if(idUsuario == null) {
			throw new BusinessException("Usuário não foi informado");
		}

		// Monthly obligations need at least one month selected.
		if(obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())) {
			if(obrigacao.getMesesUtilizar() == null || obrigacao.getMesesUtilizar().isEmpty()) {
				throw new BusinessException("Não há meses de ocorrência selecionados.");				
			}
		}

		// Recupera o período de concessão definido para a empresa
		Empresa emp = coreService.getEmpresaById(obrigacao.getId().getIdEmpresa());
		// Required for every periodicity, before the single-occurrence branch, so a company
		// without a contract end date cannot save any obligation.
		if(emp.getDatTerminoContrato() == null) {
			throw new BusinessException("A data de término do contrato de concessão (Concessionária), deve ser informada.");
		}

		// Verifica a definição da data final de validade da obrigação (se houver) com o término da concessão
		if(obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode())) {
			// Se for de periodicidade única, a data final da validade da obrigação = a data inicial			
			obrigacao.setFrequencia(1);
			// A single occurrence always has frequency 1 and ends on its start date. That is why
			// the check against the contract end applies only to the other periodicities.
			obrigacao.setDatFinalObrigacao(obrigacao.getDatInicioObrigacao());
		} else if(obrigacao.getDatFinalObrigacao() != null) {
			LocalDate terminoContrato = emp.getDatTerminoContrato();
			// Strictly after, so a final date equal to the contract end is accepted.
			if(obrigacao.getDatFinalObrigacao().isAfter(terminoContrato)) {
				throw new BusinessException("A obrigação não pode ser gerada após o término do contrato da concessão.");
			}
		}
		
		String ipExterno = "";
		try {
			// Cleared before both paths, so the caller's responsible list takes no part in the
			// diff or comparison below, nor in the bean that gets saved.
			obrigacao.setResponsaveis(null);
			HashMap<String, Object> tplParams = new HashMap<>();
			if(obrigacao.getId().getIdObrigacao() != null) {									
				
				// Alteração
				ObrigacaoContratual obrigacaoDB = null;

				// These labels are what the change summary uses, and the checks further down match
				// their lowercased text ("início da validade", "responsável da área", ...).
				// Renaming a label silently changes which edits trigger recalculation or e-mail.
				Map<String, String> labels = new HashMap<>();
				labels.put("nome", "Nome");
				labels.put("descricao", "Descrição");
				labels.put("idClassificacao", "Classificação");
				labels.put("idArea", "Área");
				labels.put("idResponsavelArea", "Responsável da Área");
				labels.put("idEntidade", "Entidade");
				labels.put("idSetorEntidade", "Setor");
				labels.put("idResponsavelSetor", "Responsável do Setor");
				labels.put("formato", "Formato");
				labels.put("periodicidade", "Periodicidade");
				labels.put("frequencia", "Frequência");
				labels.put("diaUtil", "Dia útil");
				labels.put("diaFixo", "Dia fixo");
				labels.put("diaSemana", "Dia semana");
				labels.put("mesesUtilizar", "Meses utilizar");
				labels.put("diasAviso", "Dias de Aviso");
				labels.put("datInicioObrigacao", "Início da Validade");
				labels.put("datFinalObrigacao", "Fim da Validade");
				labels.put("idResponsavelEntrega", "Responsável da Entrega");
				labels.put("prazoEntrega", "Prazo de entrega");
				labels.put("integraCorrespondencia", "Integra Correspondência");
				labels.put("tipoDemanda", "Tipo demanda");
				labels.put("idItemContrato", "Item contrato");
				labels.put("pagina", "Página contrato");
				labels.put("paragrafo", "Parágrafo");
				labels.put("artigo", "Artigo");
				labels.put("alinea", "Alínea");
				labels.put("inciso", "Inciso");
				labels.put("numeroOficio", "Número ofício");
				labels.put("dataOficio", "Data ofício");
				labels.put("emailDemanda", "E-mail demanda");
				labels.put("dataEmail", "Data e-mail demanda");
				labels.put("descricaoRegulacao", "Descrição regulação");
				
				obrigacaoDB = this.getById(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao());
				if(obrigacaoDB == null) {
					throw new BusinessException("Obrigação Contratual para alteração não encontrada, impossível prosseguir.");
				}
				
				Integer idEmpresa = obrigacaoDB.getId().getIdEmpresa();
				Integer idObrigacao = obrigacaoDB.getId().getIdObrigacao();

				// Cria o histórico com as diferenças encontradas
				obrigacao.setItensContratuais(null);
				// Items are cleared on both beans so the diff and equals cover only the
				// obligation's own fields. The items are handled one by one below.
				obrigacaoDB.setItensContratuais(null);
				String diffProps = BeanDiffUtils.generateBeanDiff(obrigacao, obrigacaoDB, null, labels);
				if(diffProps != null) {
					this.criarHistorico(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null, diffProps, idUsuario);
				}
				
				// Salva a obrigação se encontrar diferença com a obrigação do banco de dados
				if(!obrigacaoDB.equals(obrigacao) || referencias != null) {
					if(referencias != null) {
						for(ObrigacaoReferencia ref : referencias) {
							ref.getId().setIdObrigacao(obrigacao.getId().getIdObrigacao());
							obrigacaoContratualDAO.saveReferencia(ref, idUsuario);
						}
					}
					
					// The audit entry is written only when the update reports affected rows.
					if(obrigacaoContratualDAO.update(obrigacao, idUsuario) > 0) {
						segurancaService.registraAuditoria(obrigacao.getId().getIdEmpresa(), 
								"Modificar Obrigação - " + obrigacao.getId().getIdObrigacao(), idUsuario, 
								TipoEventoAuditoria.OBRIGACAO_MODIFICAR.getCode(), ipExterno);
					}
				}
				
				// Verifica se houve alteração em propriedades que causam o recalculo dos lançamentos
				List<ObrigacaoLancamento> lctos = null;
				String diffPropsTxt = diffProps.toLowerCase();
				// Only changes to scheduling fields or the delivery responsible recalculate the
				// entries. Otherwise the stored entries are reloaded, only to pick the template
				// entry below.
				if(diffPropsTxt.contains("periodicidade") ||
						diffPropsTxt.contains("dia fixo") ||
						diffPropsTxt.contains("dia semana") ||
						diffPropsTxt.contains("dias para protocolo") ||
						diffPropsTxt.contains("dia útil") ||
						diffPropsTxt.contains("aviso") ||
						diffPropsTxt.contains("meses utilizar") ||
						diffPropsTxt.contains("início da validade") ||
						diffPropsTxt.contains("fim da validade") ||
						diffPropsTxt.contains("responsável da entrega")) {
					lctos = this.calculaPeriodicidade(obrigacao, idUsuario);
				} else {
					// Recupera os lançamentos já gerados
					lctos = this.findLancamentosByObrigacao(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null);
				}
				// The first entry without an execution date goes to the mail template. If every
				// entry is executed, or there are none, "lancamento" is absent from the
				// parameters.
				if(lctos != null && !lctos.isEmpty()) {
					for (ObrigacaoLancamento lcto : lctos) {
						if(lcto.getDatExecucao() != null) {
							continue;
						}
						tplParams.put("lancamento", lcto);
						break;
					}
				}
				
				// Todos os destinarios de e-mail (listar em uma lista dinamica para evitar duplicidade)
				HashMap<Integer, EmailDestinatario> destinatarios = new HashMap<Integer, EmailDestinatario>();
				
				// Adiciona os e-mails de quem será notificado
				if(obrigacao.getIdResponsavelArea() != null){
					destinatarios.put(obrigacao.getIdResponsavelArea(), new EmailDestinatario(idEmpresa, obrigacao.getIdResponsavelArea(), TipoDestinatario.EMAIL_TO));
				}
				if(obrigacao.getIdResponsavelEntrega() != null) {
					destinatarios.put(obrigacao.getIdResponsavelEntrega(), new EmailDestinatario(idEmpresa, obrigacao.getIdResponsavelEntrega(), TipoDestinatario.EMAIL_TO));
				}
				
				// Se o responsável pela área tiver um substituto cadastrado, segue o e-mail
				EmpresaArea area = cadastroService.getAreaById(obrigacao.getIdArea());
				if(area != null && area.getIdSubstituto() != null) {
					destinatarios.put(area.getIdSubstituto(), new EmailDestinatario(idEmpresa, area.getIdSubstituto(), TipoDestinatario.EMAIL_TO));
				}

				boolean sendMail = false;
				StringBuilder eventoTxt = new StringBuilder();
				eventoTxt.append("Obrigação: ");
				eventoTxt.append(obrigacao.getNome());
				// Order matters: "responsável da área" must be tested before "área", because the
				// plain "área" test also matches the responsible-of-area label. Only the first
				// matching reason is appended.
				if(diffPropsTxt.contains("responsável da área")) {
					eventoTxt.append(" - ").append("Responsável da área alterado");
					sendMail = true;
				} else if(diffPropsTxt.contains("área")) {					
					eventoTxt.append(" - ").append("Área da obrigação alterada");
					sendMail = true;
				} else if(diffPropsTxt.contains("área")) {
					eventoTxt.append(" - ").append("Área da obrigação alterada");
					sendMail = true;
				} else if(diffPropsTxt.contains("responsável da entrega")) {
					eventoTxt.append(" - ").append("Responsável da entrega alterado");
					sendMail = true;
				}

				// Responsaveis são notificados com cópia do e-mail para qualquer alteração
				if(diffPropsTxt.length() > 0) {
					List<ObrigacaoResponsavel> responsaveis = this.findResponsaveis(idEmpresa, idObrigacao, TipoResponsavelObrigacao.RESPONSAVEL);
					if(responsaveis != null && !responsaveis.isEmpty()) {
						for(ObrigacaoResponsavel resp : responsaveis) {
							// The size is read on every pass, so a responsible gets TO only when
							// no other recipient exists yet, and all later ones get CC. For
							// example, with no area or delivery responsible, the first gets TO and
							// the rest CC. An id already in the map is replaced by its CC entry.
							destinatarios.put(resp.getIdResponsavel(), new EmailDestinatario(idEmpresa, resp.getIdResponsavel(), 
									destinatarios.size() > 0 ? TipoDestinatario.EMAIL_CC : TipoDestinatario.EMAIL_TO));
						}
					}
					sendMail = true;
				}
				
				if(sendMail) {					
					this.generateMail(idEmpresa, idObrigacao, idUsuario, eventoTxt.toString(), tplParams, new ArrayList<>(destinatarios.values()));
				}

			} else {
				// Nova Obrigação
				obrigacao.setStatus(TipoStatusObrigacao.ATIVA.getCode());				
				if(obrigacao.getIntegraCorrespondencia() == null) {
					obrigacao.setIntegraCorrespondencia(1);
				}
				// Reassigned from the DAO result, whose id is then used for the references,
				// history, audit and items.
				obrigacao = obrigacaoContratualDAO.save(obrigacao, idUsuario);
				
				if(referencias != null) {
					for(ObrigacaoReferencia ref : referencias) {
						ref.getId().setIdObrigacao(obrigacao.getId().getIdObrigacao());
						obrigacaoContratualDAO.saveReferencia(ref, idUsuario);
					}
				}

				// Criar o histórico da criação da obrigação
				this.criarHistorico(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null,
						"Obrigação Contratual - Criação", idUsuario);
				
				// Registra a criação da obrigação
				segurancaService.registraAuditoria(obrigacao.getId().getIdEmpresa(), 
						"Criar Obrigação - " + obrigacao.getId().getIdObrigacao(), idUsuario, 
						TipoEventoAuditoria.OBRIGACAO_CRIAR.getCode(), ipExterno);

				// Calcula os lançamentos da obrigação
				List<ObrigacaoLancamento> lctos = this.calculaPeriodicidade(obrigacao, idUsuario);
				if(lctos != null && !lctos.isEmpty()) {
					for (ObrigacaoLancamento lcto : lctos) {
						if(lcto.getDatExecucao() != null) {
							continue;
						}
						tplParams.put("lancamento", lcto);
						break;
					}
				}
				
				StringBuilder eventoTxt = new StringBuilder();
				eventoTxt.append("Nova Obrigação Contratual: ");
				eventoTxt.append(obrigacao.getNome());
				Integer idEmpresa = obrigacao.getId().getIdEmpresa();
				Integer idObrigacao = obrigacao.getId().getIdObrigacao();

				// A new obligation sends its mail with an empty explicit recipient list.
				ArrayList<EmailDestinatario> destinatarios = new ArrayList<>();
				this.generateMail(idEmpresa, idObrigacao, idUsuario, eventoTxt.toString(), tplParams, destinatarios);
			}

						
			// Se estiver definido os itens contratuais, cria ou atualiza na base de dados
			if (itensContratuais != null) {
				// Items whose sequence runs on from 1 in list order get their key rebuilt, and
				// items with no sequence are numbered after the highest one given. For example,
				// items 1, 2, 5, new, new: 1 and 2 are rebuilt, 5 is left as it is, and the new
				// ones become 6 and 7.
				int sequencia = 1;
				int maxSeq = itensContratuais.stream()
												.filter(key->key.getId().getSequencia() != null)
												.mapToInt(item->item.getId().getSequencia())
												.max()
												.orElse(0);
				maxSeq++;

				for (ObrigacaoItem obrigacaoItem : itensContratuais) {
					// The key is rebuilt from the saved obligation so a just-created obligation id
					// reaches its items.
					if (obrigacaoItem.getId().getSequencia() != null && obrigacaoItem.getId().getSequencia() == sequencia) {
                        ObrigacaoItemPK pk = new ObrigacaoItemPK();
                        pk.setIdEmpresa(obrigacao.getId().getIdEmpresa());
                        pk.setIdObrigacao(obrigacao.getId().getIdObrigacao());
                        pk.setSequencia(sequencia);
                        obrigacaoItem.setId(pk);
                        if(obrigacaoItem.getDatHorCadastro() == null) {
                        	obrigacaoItem.setDatHorCadastro(LocalDateTime.now());
                        }
                        sequencia++;
					}
					// Item novo, ainda sem sequência definida
					if (obrigacaoItem.getId().getSequencia() == null) {
						sequencia = maxSeq;
						ObrigacaoItemPK pk = new ObrigacaoItemPK();
						pk.setIdEmpresa(obrigacao.getId().getIdEmpresa());
						pk.setIdObrigacao(obrigacao.getId().getIdObrigacao());
						pk.setSequencia(sequencia);
						obrigacaoItem.setId(pk);
						obrigacaoItem.setDatHorCadastro(LocalDateTime.now());
						sequencia++;
						maxSeq++;
					}

					// Verifica se existe o item contratual já salvo no banco com mesma sequencia
					ObrigacaoItem obrigacaoItemDb = this.getItemById(obrigacaoItem.getId().getIdEmpresa(), obrigacaoItem.getId().getIdObrigacao(), obrigacaoItem.getId().getSequencia());
					
					// Prepara os dados para checagem da atualização no histórico
					obrigacaoItem.setLovItemContrato(null);
					// An empty responsible list on the stored item's obligation is nulled so it
					// does not show up in the diff against a null one.
					if (obrigacaoItemDb != null && obrigacaoItemDb.getObrigacao().getResponsaveis() != null
							&& obrigacaoItemDb.getObrigacao().getResponsaveis().isEmpty()) {
						obrigacaoItemDb.getObrigacao().setResponsaveis(null);
					}
					
					// Verifica se houve modificação
					String diffProps = BeanDiffUtils.generateBeanDiff(obrigacaoItem, obrigacaoItemDb, null, null);
					// A null diff is logged as an added item. A non-empty diff that does not
					// mention "obrigacao" is logged as a change. Anything else leaves no history.
					if(diffProps != null && !diffProps.isEmpty() && !diffProps.contains("obrigacao")) {
						this.criarHistorico(obrigacaoItem.getId().getIdEmpresa(), obrigacaoItem.getId().getIdObrigacao(), null, 
								"Item Contratual - Modificado", idUsuario);
					
					} else if(diffProps == null) {
						this.criarHistorico(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null, 
								"Item Contratual - Adicionado", idUsuario);						
					}
				}
				// Every item in the list is saved, unchanged ones included.
				obrigacaoItemDao.saveAll(itensContratuais);
			}
			
		} catch (DataIntegrityViolationException divExc) {
			// BusinessException is unchecked here (getById throws it without declaring it), so
			// under Spring's default rules this still rolls the write transaction back.
			throw new BusinessException(divExc);
		}

		return obrigacao;
	}

}
