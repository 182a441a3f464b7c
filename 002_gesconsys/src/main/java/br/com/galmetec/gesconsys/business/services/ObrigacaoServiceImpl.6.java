package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoResponsavelDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class ObrigacaoServiceImpl implements ObrigacaoService {

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private GedService gedService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private AnexoDAO anexoDAO;
	
	@Autowired
	private ObrigacaoAnexoDAO obrigacaoAnexoDAO;
	
	//LANÇAMENTOS Obrigações
	@Autowired
	private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;
	
	//RESPONSÁVEIS Obrigações Lançamentos
	@Autowired
	private ObrigacaoLancamentoResponsavelDAO obrigacaoLancamentoResponsavelDAO;
	
	@Override
	@Deprecated
	@Transactional
	public ObrigacaoLancamentoResponsavel saveResponsavelLancamento(ObrigacaoLancamento obrigacao
			, ObrigacaoLancamentoResponsavel responsavel
			, Integer idUsuario) throws BusinessException {
		
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		
		if(idUsuario == null)
			throw new BusinessException("Identificador do usuário não informado.");
		
		List<ObrigacaoLancamentoResponsavel> responsaveis = findResponsaveisLancamento(responsavel.getId().getIdEmpresa()
				, responsavel.getId().getIdObrigacao()
				, responsavel.getId().getSeqLancamento());
		
		// A responsible may appear only once per lancamento. A repeat aborts before anything is
		// saved or mailed.
		for(ObrigacaoLancamentoResponsavel resp : responsaveis) {
			if(resp.getIdResponsavel().equals(responsavel.getIdResponsavel()))
				throw new BusinessException("Há responsáveis duplicados na obrigação, por favor verifique.");
		}
		
		// When no deadline is given, it defaults to 1.
		if(responsavel.getPrazo() == null)
			responsavel.setPrazo(1);
		
		// The lookup above uses the sequence carried by responsavel. The row is saved under the
		// sequence of the lancamento passed in, whatever responsavel held.
		responsavel.getId().setSeqLancamento(obrigacao.getId().getSequencia());
		responsavel = (ObrigacaoLancamentoResponsavel) obrigacaoLancamentoResponsavelDAO.save(responsavel);
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(obrigacao.getId().getIdObrigacao());
		eventoTxt.append(" - ").append("Aprovadores inseridos");
		List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
		destinatarios.add(new EmailDestinatario(obrigacao.getId().getIdEmpresa()
				, responsavel.getResponsavel().getId()
				, TipoDestinatario.EMAIL_TO));
		generateMailLancamento(obrigacao, idUsuario, eventoTxt.toString(), null, destinatarios);
		criarHistorico(responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao(), String.format("Aprovador '%s' adicionado", responsavel.getResponsavel().getNome()), null, idUsuario);
		return responsavel;
	}

	@Override
	@Deprecated
	@Transactional
	public void deleteResponsavelLancamento(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento, Integer seqResponsavel, Integer idUsuario, String responsavel) {
		if(seqLancamento == null)
			throw new BusinessException("Sequencia para exclusão não foi encontrada.");
		
		if(idObrigacao == null)
			throw new BusinessException("Identificador da obrigação para exclusão não foi encontrado.");
		
		try {
			// History is recorded only when at least one row was deleted. The responsavel argument
			// serves only as the name shown in that entry.
			if(obrigacaoLancamentoResponsavelDAO.deleteResponsavel(idEmpresa, idObrigacao, seqLancamento, seqResponsavel) > 0 ) {
				criarHistorico(idEmpresa, idObrigacao, String.format("Aprovador '%s' removido", responsavel), null, idUsuario);
			}
		} catch (DataAccessException daoExc) {
			// Data access errors are rethrown as BusinessException, carrying only the message.
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	/**
	 * This builds the same mail as generateMailLancamento, but it links to the obligation edit
	 * page and loads the obligation by id.
	 */
	private Boolean generateMail(Integer idEmpresa, Integer idObrigacao, Integer idUsuario, String evento, Map<String, Object> params, List<EmailDestinatario> destinatarios) {
			Empresa empresa = coreService.getEmpresaById(idEmpresa);
			ObrigacaoContratual obrigacao = getById(idEmpresa, idObrigacao);
			
			String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
			if(webAppCtx == null || webAppCtx.isEmpty())
				throw new BusinessException("Application Context URL não informada.");
			
			Map<String, Object> tplData = new HashMap<String, Object>();
			tplData.put("evento", evento);
			tplData.put("empresa", empresa);
			tplData.put("obrigacao", obrigacao);
			if(idUsuario != null)
				tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
			tplData.put("sysDate", new Date(System.currentTimeMillis()));
			
			StringBuilder outLink = new StringBuilder();
			outLink.append("/pages/obrigacao/obrigacaoContratualEdit.faces");
			outLink.append("?idEmpresa=").append(obrigacao.getId().getIdEmpresa());
			outLink.append("&idObrigacao=").append(obrigacao.getId().getIdObrigacao());
			String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
			outLink = new StringBuilder();
			outLink.append(webAppCtx);
			outLink.append("/forwardUrl?fwId=").append(encodedURL);
			tplData.put("externalLink", outLink.toString());
			// Caller params override the default template keys set above.
			if(params != null && params.size() > 0) {
				for(String key : params.keySet())
					tplData.put(key, params.get(key));
			}
			String emailContent = coreService.processTemplate(empresa.getId(), "obrigacoes.tpl", tplData);
			Email email = new Email();
			email.getId().setIdEmpresa(empresa.getId());
			email.setAssunto(evento);
			email.setOrigem(TipoModulo.OBRIGACOES.getSigla());
			
			
			//Altera destinatários
			//- Área Responsável
			if(obrigacao.getIdArea() != null) {
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmailModulo(obrigacao.getId().getIdEmpresa()
						, obrigacao.getIdArea()
						, TipoModulo.OBRIGACOES);
				if(usuariosArea != null) {
					for(UsuarioArea usu : usuariosArea)
						destinatarios.add(new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
				}
			}
			
			//- Usuário Inclusão
			if(destinatarios.isEmpty())
				destinatarios.add(new EmailDestinatario(empresa.getId(), obrigacao.getIdUsuarioIns(), TipoDestinatario.EMAIL_TO));
			
			//FIM Altera destinatários			
			
			email.setDestinatarios(destinatarios);
			coreService.saveEmail(email, emailContent);
			return true;
	}
	
	@Override
	public Boolean generateMailLancamento(ObrigacaoLancamento obrigacao
			, Integer idUsuario
			, String evento
			, Map<String, Object> params
			, List<EmailDestinatario> destinatarios) {
			Empresa empresa = coreService.getEmpresaById(obrigacao.getId().getIdEmpresa());
			
			// The mail fails before anything is queued when the web app context URL is not
			// configured, because every mail needs an absolute link.
			String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
			if(webAppCtx == null || webAppCtx.isEmpty())
				throw new BusinessException("Application Context URL não informada.");
			
			Map<String, Object> tplData = new HashMap<String, Object>();
			tplData.put("evento", evento);
			tplData.put("empresa", empresa);
			tplData.put("obrigacao", obrigacao);
			if(idUsuario != null)
				tplData.put("usuario", segurancaService.getUsuarioById(idUsuario));
			tplData.put("sysDate", new Date(System.currentTimeMillis()));
			
			// The edit page path is encoded and then wrapped in the forward URL. For example,
			// empresa 1, obrigação 42, sequência 3 gives
			// "/pages/obrigacao/obrigacaoLancamentoEdit.faces?idEmpresa=1&idObrigacao=42&seqLancamento=3",
			// which is encoded into fwId after "<context>/forwardUrl".
			StringBuilder outLink = new StringBuilder();
			outLink.append("/pages/obrigacao/obrigacaoLancamentoEdit.faces");
			outLink.append("?idEmpresa=").append(obrigacao.getId().getIdEmpresa());
			outLink.append("&idObrigacao=").append(obrigacao.getId().getIdObrigacao());
			outLink.append("&seqLancamento=").append(obrigacao.getId().getSequencia());
			String encodedURL = new EncodeDecodeURL().encode(outLink.toString());
			outLink = new StringBuilder();
			outLink.append(webAppCtx);
			outLink.append("/forwardUrl?fwId=").append(encodedURL);
			tplData.put("externalLink", outLink.toString());
			// Caller params are copied after the defaults, so a key such as "evento", "obrigacao"
			// or "externalLink" in params replaces the value set above.
			if(params != null && params.size() > 0) {
				for(String key : params.keySet())
					tplData.put(key, params.get(key));
			}
			String emailContent = coreService.processTemplate(empresa.getId(), "obrigacoes.tpl", tplData);
			
			//Verifica o Responsável na Área de Negócio para colocar na lista de Email Destino "To"
			if(obrigacao.getObrigacao().getIdResponsavelArea() != null) {
				destinatarios.add(new EmailDestinatario(obrigacao.getId().getIdEmpresa()
						, obrigacao.getObrigacao().getIdResponsavelArea()
						, TipoDestinatario.EMAIL_TO));
			}
			
			Email email = new Email();
			email.getId().setIdEmpresa(empresa.getId());
			email.setAssunto(evento);
			email.setOrigem(TipoModulo.OBRIGACOES.getSigla());
			
			//Altera destinatários
			//- Área Responsável
			if(obrigacao.getObrigacao().getIdArea() != null) {
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmailModulo(obrigacao.getId().getIdEmpresa()
						, obrigacao.getObrigacao().getIdArea()
						, TipoModulo.OBRIGACOES);
				if(usuariosArea != null) {
					for(UsuarioArea usu : usuariosArea)
						destinatarios.add(new EmailDestinatario(empresa.getId(), usu.getId().getIdUsuario(), TipoDestinatario.EMAIL_CC));
				}
			}
			
			//- Usuário Inclusão
			if(destinatarios.isEmpty())
				destinatarios.add(new EmailDestinatario(empresa.getId(), obrigacao.getObrigacao().getIdUsuarioIns(), TipoDestinatario.EMAIL_TO));
			
			//FIM Altera destinatários			
			
			email.setDestinatarios(destinatarios);
			coreService.saveEmail(email, emailContent);
			return true;
	}
	
	@Override
	public List<ObrigacaoLancamento> findLancamentosPendentes(Integer idEmpresa, Integer idObrigacao) {
		// Zero counts as missing, the same as null.
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");

		if(idObrigacao == null || idObrigacao.equals(0))
			throw new BusinessException("Identificador da obrigação não informado.");
		
		return obrigacaoLancamentoDAO.findLancamentosPendentes(idEmpresa, idObrigacao);
	}
	
	@Override
	@Transactional
	public ObrigacaoLancamentoResponsavel aprovarObrigacao(ObrigacaoLancamento lancamento
			, ObrigacaoLancamentoResponsavel responsavel
			, Integer idUsuario) throws BusinessException {
		
		if(lancamento == null)
			throw new BusinessException("Lançamento não informado.");
		
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		
		if(idUsuario == null)
			throw new BusinessException("Identificador do responsavel não informado.");
		
		ObrigacaoLancamentoResponsavel responsavelNext = null;
		
		Usuario usuario = null;
		
		//Salva o Responsavel
		responsavel = (ObrigacaoLancamentoResponsavel) obrigacaoLancamentoResponsavelDAO.save(responsavel);
		
		//Registra o Aprovador do Responsavel
		obrigacaoLancamentoResponsavelDAO.aprovar(responsavel, idUsuario);

		criarHistorico(lancamento.getId().getIdEmpresa(), lancamento.getId().getIdObrigacao(), "Obrigação aprovada", null, idUsuario);
			
		//Obtem o próximo aprovador, se houver
		responsavelNext = obrigacaoLancamentoResponsavelDAO.getNextAprovador(lancamento.getId().getIdEmpresa()
				, lancamento.getId().getIdObrigacao()
				, lancamento.getId().getSequencia());
		
		//Obtem Usuário
		usuario = segurancaService.getUsuarioById(idUsuario);
		
		ObrigacaoLancamento obrigacaoLancamento = getLancamentoById(lancamento.getId().getIdEmpresa()
				, lancamento.getId().getIdObrigacao()
				, lancamento.getId().getSequencia());
		
		//Monta o evento e os destinatários para o próximo aprovador
		if(obrigacaoLancamento != null) {
			
			List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
			
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(obrigacaoLancamento.getId().getIdObrigacao()).append(" - ");
			
			//Caso possua uma sequencia posterior
			if(responsavelNext != null) {
				eventoTxt.append("Aprovado por ").append(usuario.getNome());
				eventoTxt.append(" - Próximo aprovador: ").append(responsavelNext.getResponsavel().getNome());
				destinatarios.add(new EmailDestinatario(obrigacaoLancamento.getId().getIdEmpresa()
						, responsavelNext.getResponsavel().getId()
						, TipoDestinatario.EMAIL_TO));				
			}
		}

		// Returns null when the approval chain has ended.
		return responsavelNext;
	}
	
	@Override
	@Transactional
	public Boolean reprovarObrigacao(ObrigacaoLancamento obrigacao
			, ObrigacaoLancamentoResponsavel responsavel
			, Integer idUsuario) throws BusinessException {
		
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		
		if(idUsuario == null)
			throw new BusinessException("Identificador do responsavel não informado.");
		
		// Salva o Responsavel
		responsavel = (ObrigacaoLancamentoResponsavel) obrigacaoLancamentoResponsavelDAO.save(responsavel);
				
		obrigacaoLancamentoResponsavelDAO.reprovar(responsavel, TipoStatusResponsavel.REPROVADO.getCode(), idUsuario);

		//Havendo outros Responsáveis, reprova-los
		List<ObrigacaoLancamentoResponsavel> listResp = findResponsaveisLancamento(responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao(), responsavel.getId().getSeqLancamento());
		// The bulk rejection runs only when another responsible exists. Its arguments put the
		// obrigação id before the empresa id, and it is not limited to one sequence.
		if(listResp.size() > 1) {
			obrigacaoLancamentoResponsavelDAO.reprovarResponsaveis(responsavel.getId().getIdObrigacao()
					, responsavel.getId().getIdEmpresa()
					, idUsuario);
		}
		
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(obrigacao.getId().getIdObrigacao());
		eventoTxt.append(" - ").append("Reprovado por ").append(responsavel.getResponsavel().getNome());
		
		Map<String, Object> params = new HashMap<String, Object>();
		// The rejecting responsible is exposed to the template under the key "reprovador".
		params.put("reprovador", responsavel);
		
		//Informação da Empresa
		Empresa empresa = obrigacao.getEmpresa();
		
		List<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
		
		//Verifica o Responsável na Área de Negócio para colocar na lista de Email Destino "To"
		if(obrigacao.getObrigacao().getIdResponsavelArea() != null) {
			destinatarios.add(new EmailDestinatario(empresa.getId()
					, obrigacao.getObrigacao().getIdResponsavelArea()
					, TipoDestinatario.EMAIL_TO));
		}
		
		generateMailLancamento(obrigacao, idUsuario, eventoTxt.toString(), params, destinatarios);			
		
		criarHistorico(responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao(),"Obrigação reprovada", null, idUsuario);

		return true;
	}
	
	@Override
	@Transactional
	public Anexo registraUploadAnexo(Anexo anexo) throws BusinessException {

		if(anexo == null)
			throw new BusinessException("Estrutura do anexo não foi informada.");
		
		if(anexo.getNome() == null || anexo.getNome().isEmpty())
			throw new BusinessException("Nome de arquivo não informado.");
		
		// An empty description falls back to the file name.
		if(anexo.getDescricao() == null || anexo.getDescricao().isEmpty())
			anexo.setDescricao(anexo.getNome());
		
		return anexoDAO.saveAnexo(anexo);
	}
	
	@Override
	public Anexo getAnexoById(Integer idEmpresa, Integer idAnexo) {
		// Zero counts as missing, the same as null.
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informada.");
		
		if(idAnexo == null || idAnexo.equals(0))
			throw new BusinessException("Identificador do anexo não informado.");
		
		return anexoDAO.getById(idEmpresa, idAnexo);
	}
	
	@Override
	public List<ObrigacaoAnexo> findAnexos(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		// Zero counts as missing, the same as null. seqLancamento is passed through without a
		// check.
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informada.");
		
		if(idObrigacao == null || idObrigacao.equals(0))
			throw new BusinessException("Identificador do anexo não informado.");
		
		return obrigacaoAnexoDAO.findByObrigacao(idEmpresa, idObrigacao, seqLancamento);
	}
	
	@Override
	@Transactional
	public ObrigacaoAnexo registraUploadAnexoObrigacao(ObrigacaoAnexo anexoObrigacao, Anexo anexo, Integer idUsuario) throws BusinessException {

		if(anexoObrigacao == null)
			throw new BusinessException("Estrutura do anexo obrigação não foi informada.");
		
		if(anexo == null)
			throw new BusinessException("Estrutura do anexo não foi informada.");
		
		//Salvando o registro do Anexo
		anexo = registraUploadAnexo(anexo);
		anexoObrigacao.setIdAnexo(anexo.getId().getIdAnexo());
		anexoObrigacao.setAnexo(anexo);
		anexoObrigacao.setDatHorCadastro(LocalDateTime.now());
		
		return obrigacaoAnexoDAO.saveAnexo(anexoObrigacao, idUsuario);
	}
	
	@Override
	@Transactional
	public Boolean removeAnexo(Integer idObrigacao
			, Integer idEmpresa
			, Integer seqArquivo
			, Integer idUsuario
			, String ipExterno) throws BusinessException {
		
		//Verifica se o Registo de Anexo Obrigação existe
		ObrigacaoAnexo arquivo = obrigacaoAnexoDAO.getById(idEmpresa, idObrigacao, seqArquivo);
		if(arquivo == null)
			throw new BusinessException("O Arquivo informado não foi encontrado.");
		
		// The name is read before the link row is deleted so the history text can still use it.
		String fileName = arquivo.getAnexo().getNome();
		try {
			// The link row is removed before the GED file. History and audit are written only when
			// GED reports that it removed the file. Otherwise the method returns false.
			obrigacaoAnexoDAO.delete(arquivo);
			//Invoca metódo de Remoção do Anexo
			if(gedService.removeAnexo(idEmpresa, arquivo.getIdAnexo())) {
				criarHistorico(idEmpresa, idObrigacao, String.format("Anexo removido - '%s' ", fileName), null, idUsuario);
				segurancaService.registraAuditoria(idEmpresa
						, "Remover Arquivo, Obrigação - " + idObrigacao
						, idUsuario
						, TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(), ipExterno);
				return true;
			}
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());	
		}
		
		return false;
	}
}
