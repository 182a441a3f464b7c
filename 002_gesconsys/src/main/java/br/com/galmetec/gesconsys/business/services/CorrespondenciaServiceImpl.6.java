package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaNumeroDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {
	
	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);	

	@Autowired private CoreService coreService;
	@Autowired private CadastroService cadastroService;
	@Autowired private CorrespondenciaDAO correspondenciaDAO;
	@Autowired private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;
	@Autowired private CorrespondenciaNumeroDAO correspondenciaNumeroDAO;

	/**
	 * Inserts a new attachment or updates an existing one, then may send the "ALTERAR_MINUTA"
	 * workflow mail.
	 */
	@Transactional
	@Override
	public CorrespondenciaAnexo saveAnexo(CorrespondenciaAnexo anexo, Integer idCorrespondencia, Integer idUsuario) {
		// Null input returns null and saves nothing.
		if (idCorrespondencia == null || anexo == null)
			return null;
		
		//Valida se o Anexo foi informado
		if (anexo.getIdAnexo() == null && (anexo.getUrlAnexo() == null || anexo.getUrlAnexo().isEmpty())) {
			// An attachment needs either an uploaded file id or a non-empty external URL.
			throw new BusinessException("É necessário realizar o upload de um arquivo ou informar a URL externa relacionada.");
		}

		//Verificar se o anexo já existe para atualizar (by seq)
		Integer idEmpresa = anexo.getId().getIdEmpresa();
		// It counts as an existing attachment only when correspondence id, sequence and
		// registration time are all set. Otherwise it is inserted.
		if (anexo.getId().getIdCorrespondencia() != null && anexo.getId().getSequencia() != null && anexo.getDatHorCadastro() != null) {
			//Atualizar apenas se possuir seq
			CorrespondenciaAnexo itemDB = correspondenciaAnexoDAO.getAnexoBySeq(anexo.getId().getIdCorrespondencia(), idEmpresa, anexo.getId().getSequencia());
			// The write is skipped when the stored row equals the incoming one.
			if (itemDB == null || !itemDB.equals(anexo)) {
				correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);
			}
		} else {
            // New attachments are always bound to the given correspondence. The registration time
            // and inserting user are filled only when the caller left them empty.
            anexo.getId().setIdCorrespondencia(idCorrespondencia);
			if (anexo.getDatHorCadastro() == null)
				anexo.setDatHorCadastro(LocalDateTime.now());
			if (anexo.getIdUsuarioIns() == null)
				anexo.setIdUsuarioIns(idUsuario);
			
			// A missing sequence is derived from the attachment type and responsible.
			if (anexo.getId().getSequencia() == null) {
				anexo.getId().setSequencia(getSequenciaAnexo(anexo.getId().getIdCorrespondencia(), anexo.getId().getIdEmpresa(), 
						TipoAnexoCorrespondencia.fromString(anexo.getTipoAnexo()), anexo.getIdResponsavel()));
			}
			correspondenciaAnexoDAO.saveAnexo(anexo, idUsuario);
		}
		
		//Se for uma Resposta e E-Mail automatico envia por e-mail o anexo resposta.
		Correspondencia correspDB = correspondenciaDAO.getReferenceById(new CorrespondenciaPK(anexo.getId().getIdEmpresa(), idCorrespondencia));
		// Mail applies only to reply-letter attachments while the draft status is included or
		// re-included.
		if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()) && correspDB.getStatusMinuta() != null 
				&& (correspDB.getStatusMinuta().equals(TipoStatusMinuta.MINUTA_REINCLUIDA.getCode()) || correspDB.getStatusMinuta().equals(TipoStatusMinuta.MINUTA_INCLUIDA.getCode())) ) {
			//Monta Evento - Mensagem
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(idCorrespondencia);
			if (correspDB.getIdEntidade() != null)
	       		eventoTxt.append(" - ").append(correspDB.getEntidade().getNome());
			
			findResponsaveis(idCorrespondencia, idEmpresa);
			
			//Obter os destinatarios default
			List<Integer> toIds = getIdsDefaultDestinatarios(correspDB, correspDB.getIdAreaResposta(), correspDB.getIdUsuarioResposta(), correspDB.getIdResponsavelArea());
			
			//Obter o proximoAprovador e adiciona a lista
			CorrespondenciaResponsavel resp = correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
			// The next approver, if any, is added to the default recipients, so the list from
			// getIdsDefaultDestinatarios must be mutable.
			if (resp != null)
				toIds.add(resp.getIdResponsavel());
			
			eventoTxt.append(" - ").append(" minuta alterada");
            eventoTxt.append(" - ").append(correspDB.getNroMinuta());

            //Assunto do e-mail
            createAssuntoEmail(correspDB, true, false);

            //Processos para o Workflow
            String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(idEmpresa,TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
            String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(idEmpresa,TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

            // The workflow flag only counts for the matching class: "ENVIADAS" for COE,
            // "RECEBIDAS" for COR.
            boolean workflowEnviadas = workflowAndamentoEnviadas!=null && workflowAndamentoEnviadas.contains("ALTERAR_MINUTA") && correspDB.getTipoCorrespondencia().getClasse().equals("COE");
            boolean workflowRecebidas = workflowAndamentoRecebidas!=null && workflowAndamentoRecebidas.contains("ALTERAR_MINUTA") && correspDB.getTipoCorrespondencia().getClasse().equals("COR");

            //Gerar a mensagem por e-mail
            //para o workflow
            boolean useCacheMail = true;
            HashMap<String,Object> params = new HashMap<>();
            List<CorrespondenciaResponsavel> aprovadores = correspondenciaDAO.findResponsaveis(idCorrespondencia,idEmpresa);
            if(aprovadores!=null && !aprovadores.isEmpty())
            params.put("aprovadores",aprovadores);
            // Mail is sent only when one of the workflow flags is on, and then without the mail
            // cache.
            if(workflowRecebidas || workflowEnviadas) {
            	useCacheMail=false;
				generateMail(correspDB,
                        toIds,
                        idUsuario,
                        eventoTxt.toString(),
                        params,
                        useCacheMail,
						"ALTERAR_MINUTA");
			}
		}

		return anexo;
	}

	/**
	 * Builds the next draft number, records it in the numbering history, and, when a
	 * correspondence is given, stores it there.
	 */
	@Transactional
	@Override
	public String saveNumeroMinuta(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario, Integer idModeloNumeracao, Integer idArea) throws BusinessException {
		
		// With no model given, the first model listed for the company and area is used. If there
		// is none, the call fails.
		if (idModeloNumeracao == null) {
			//obter o primeiro modelo de numeracao default
			List<ModeloNumeracao> modelos = findModelosNumeracao(idEmpresa, idArea, null);
			if (modelos != null && !modelos.isEmpty())
				idModeloNumeracao = modelos.get(0).getId();
			if (idModeloNumeracao == null) {
				throw new BusinessException("Modelo de Numeração não foi informado.");
			}
		}

		ModeloNumeracao modelo = this.getModeloNumeracaoById(idModeloNumeracao);
		if (modelo == null) {
			throw new BusinessException("Numeração não encontrado para o ID informado.");
		}
		
		// A model must carry the company acronym in either the letter format or the sequence
		// format.
		if (!modelo.getNumeroCartaFormato().contains("SIGLA_EMPRESA") && !modelo.getNumeroCartaSequencia().contains("SIGLA_EMPRESA")) {
			throw new BusinessException("Modelo de Numeração inválido, deve contém a Sigla da Empresa.");
		}
		
		String formatoCarta = modelo.getNumeroCartaFormato();
		String formatoSequencia = modelo.getNumeroCartaSequencia();
	
		if (formatoCarta == null || formatoCarta.isEmpty()) {
			formatoCarta = "{SIGLA_EMPRESA}/{SIGLA_AREA}/{ANO_2}{MES}{DIA}{SEQUENCIA_2}"; //default
		}
		if (formatoSequencia == null || formatoSequencia.isEmpty()) {
			formatoSequencia = "{SIGLA_EMPRESA}/{SIGLA_AREA}/{ANO_2}{MES}{DIA}{SEQUENCIA_2}"; 
		}
		
		logger.debug("Gerando Minuta, formato={}, sequencia={}", formatoCarta, formatoSequencia);
	
		EmpresaArea area = cadastroService.getAreaById(idArea);
		//obter o ultimo numero usado / por empresa, area e tipo
		List<String> varsFmtSeq = processaFormato(formatoSequencia); 
		// The counter is looked up with the variables of the sequence format, not of the letter
		// format.
		CorrespondenciaNumero numeroCorresp = correspondenciaNumeroDAO.getLastByDocto(idEmpresa, TipoNumeracao.CARTA.getCode(), varsFmtSeq, area);
		Integer seqCarta = 1;
		if (numeroCorresp != null) {
			// The next number is the last one plus 1, so 7 becomes 8. The first number is 1.
			seqCarta = numeroCorresp.getSequencia().intValue() + 1;
		}
		
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		// One Calendar instant feeds both the text and the history row, so both show the same
		// date.
		Calendar calData = Calendar.getInstance();
		
		StringBuilder docFmt = new StringBuilder();
		for(String var: processaFormato(formatoCarta)) {
			if (var.equals("{SIGLA_EMPRESA}")) {
				docFmt.append(empresa.getSigla());
			} else if (var.equals("{SIGLA_AREA}")) {
				docFmt.append(area.getSigla());
			} else if (var.equals("{ANO}") || var.equals("{ANO_2}")) {
				// The year is padded to four digits and the last two are kept, so 2024 becomes
				// "24".
				docFmt.append(String.format("%04d", calData.get(Calendar.YEAR)).substring(2,4));
			} else  if (var.equals("{ANO_4}")) {
				docFmt.append(String.format("%04d", calData.get(Calendar.YEAR)));
			} else  if (var.equals("{MES}")) {
				// Calendar months start at 0, so March is 2 + 1 and gives "03".
				docFmt.append(String.format("%02d", calData.get(Calendar.MONTH)+1));
			} else  if (var.equals("{DIA}")) {
				docFmt.append(String.format("%02d", calData.get(Calendar.DAY_OF_MONTH)));
			} else if (var.equals("{SEQUENCIA_2}")) {
				// Padding only widens the number. 7 gives "07", but 123 stays "123".
				docFmt.append(String.format("%02d", seqCarta));
			} else if (var.equals("{SEQUENCIA_4}")) {
				docFmt.append(String.format("%04d", seqCarta));
			} else if (var.equals("{SEQUENCIA_6}")) {
				docFmt.append(String.format("%06d", seqCarta));
			} else if (var.startsWith("{VAR_SIGLA_1:") || var.startsWith("{VAR_SIGLA_2:")) {
				// "{VAR_SIGLA_1:ABC}" loses its braces, splits into "VAR_SIGLA_1" and "ABC", and
				// "ABC" is appended. With nothing after the colon, nothing is added.
				String[] siglas = var.substring(1,var.length()-1).split(":");
				if (siglas != null && siglas.length > 1) {
					docFmt.append(siglas[1]);
				}
			} else {
				// Any other token is copied as written.
				docFmt.append(var);
			}
		}
		String nroMinuta = docFmt.toString();
		
	        //Salva Historico do Controle de Numeracao
	        numeroCorresp = new CorrespondenciaNumero();
	        numeroCorresp.getId().setIdEmpresa(idEmpresa);
	        numeroCorresp.setTipo(TipoNumeracao.CARTA.getCode());
		// Only the fields named in the sequence format are filled, so the history row holds just
		// the parts that define this counter.
		for(String varSeq: varsFmtSeq) {
			if (varSeq.equals("{SIGLA_EMPRESA}")) {
				numeroCorresp.setSiglaEmpresa(empresa.getSigla());
			} else if (varSeq.equals("{SIGLA_AREA}")) {
				numeroCorresp.setSiglaArea(area.getSigla());
			} else if (varSeq.equals("{ANO}") || varSeq.equals("{ANO_2}") || varSeq.equals("{ANO_4}")) {
				numeroCorresp.setAno(calData.get(Calendar.YEAR));
			} else  if (varSeq.equals("{MES}")) {
				numeroCorresp.setMes(calData.get(Calendar.MONTH)+1);
			} else  if (varSeq.equals("{DIA}")) {
				numeroCorresp.setDia(calData.get(Calendar.DAY_OF_MONTH));
			} else if (varSeq.startsWith("{VAR_SIGLA_1:") || varSeq.startsWith("{VAR_SIGLA_2:")) {
				String[] siglas = varSeq.substring(1,varSeq.length()-1).split(":");
				if (siglas != null && siglas.length > 1) {
					if (varSeq.startsWith("{VAR_SIGLA_1:"))
						numeroCorresp.setSigla1(siglas[1].trim());
					else if (varSeq.startsWith("{VAR_SIGLA_2:")) 
						numeroCorresp.setSigla2(siglas[1].trim());
				}
			}
		}
	        numeroCorresp.setNroMinuta(nroMinuta);
	        numeroCorresp.setSequencia(seqCarta);
	
	        // The history row is saved even without a correspondence, so the number is used up
	        // either way.
	        correspondenciaNumeroDAO.save(numeroCorresp, idUsuario);
		
		if (idCorrespondencia != null) {
			correspondenciaDAO.saveNumeroMinuta(idCorrespondencia, idEmpresa, nroMinuta);
			
			//atualiza o status de aprovacao
			Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
			// The approval status moves to AGUARDANDO_MINUTA only when it has none yet.
			if (corresp.getStatusAprovacao() == null) {
				this.updateStatusAprovacao(idEmpresa, idCorrespondencia, corresp.getStatus(), TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA, null);
			}
			criarHistorico(idEmpresa, idCorrespondencia, "Criação número minuta", null, idUsuario);
		}
		
		return nroMinuta;
	}

	/**
	 * Builds the next internal protocol number without saving anything. Unlike saveNumeroMinuta, a
	 * missing model is an error here, not replaced by a default.
	 */
	@Override
	public CorrespondenciaNumero calcularNumeroProtocoloInterno(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario, Integer idModeloNumeracao, Integer idArea) throws BusinessException {
		if (idModeloNumeracao == null) {
			throw new BusinessException("Modelo de Numeração não informado.");
		}

		ModeloNumeracao modelo = this.getModeloNumeracaoById(idModeloNumeracao);
		if (modelo == null) {
			throw new BusinessException("Numeração não encontrado para o ID informado.");
		}
		
		String formatoCarta = modelo.getNumeroCartaFormato();
		String formatoSequencia = modelo.getNumeroCartaSequencia();
	
		if (formatoCarta == null || formatoCarta.isEmpty()) {
			formatoCarta = "{SIGLA_EMPRESA}/{SIGLA_AREA}/{ANO_2}{MES}{DIA}{SEQUENCIA_2}"; //default
		}
		if (formatoSequencia == null || formatoSequencia.isEmpty()) {
			formatoSequencia = "{SIGLA_EMPRESA}/{SIGLA_AREA}/{ANO_2}{MES}{DIA}{SEQUENCIA_2}"; 
		}
		
		logger.debug("Gerando ProtocoloInterno, formato={}, sequencia={}", formatoCarta, formatoSequencia);
		
		EmpresaArea area = null;
		// Without an explicit area, the correspondence's own area is used. In that case
		// idCorrespondencia must identify a stored correspondence.
		if (idArea != null) {
			area = cadastroService.getAreaById(idArea);			
		} else {
			area = this.getCorrespondenciaById(idCorrespondencia, idEmpresa).getArea();
		}
		
		if (area == null) {
			throw new BusinessException("Erro ao criar número de protocolo: Selecione uma área primeiro.");
		}
		
		//obter o ultimo numero usado / por empresa, area e tipo
		List<String> varsFmtSeq = processaFormato(formatoSequencia); 
		// The counter is kept apart from draft numbers by the PROTOCOLO_INTERNO type.
		CorrespondenciaNumero numeroCorresp = correspondenciaNumeroDAO.getLastByDocto(idEmpresa, TipoNumeracao.PROTOCOLO_INTERNO.getCode(), varsFmtSeq, area);
		Integer seqCarta = 1;
		if (numeroCorresp != null) {
			seqCarta = numeroCorresp.getSequencia().intValue() + 1;
		}
		
		Empresa empresa = coreService.getEmpresaById(idEmpresa);
		Calendar calData = Calendar.getInstance();
		
		StringBuilder docFmt = new StringBuilder();
		for(String var: processaFormato(formatoCarta)) {
			if (var.equals("{SIGLA_EMPRESA}")) {
				docFmt.append(empresa.getSigla());
			} else if (var.equals("{SIGLA_AREA}")) {
				docFmt.append(area.getSigla());
			} else if (var.equals("{ANO}") || var.equals("{ANO_2}")) {
				docFmt.append(String.format("%04d", calData.get(Calendar.YEAR)).substring(2,4));
			} else  if (var.equals("{ANO_4}")) {
				docFmt.append(String.format("%04d", calData.get(Calendar.YEAR)));
			} else  if (var.equals("{MES}")) {
				docFmt.append(String.format("%02d", calData.get(Calendar.MONTH)+1));
			} else  if (var.equals("{DIA}")) {
				docFmt.append(String.format("%02d", calData.get(Calendar.DAY_OF_MONTH)));
			} else if (var.equals("{SEQUENCIA_2}")) {
				docFmt.append(String.format("%02d", seqCarta));
			} else if (var.equals("{SEQUENCIA_4}")) {
				docFmt.append(String.format("%04d", seqCarta));
			} else if (var.equals("{SEQUENCIA_6}")) {
				docFmt.append(String.format("%06d", seqCarta));
			} else if (var.startsWith("{VAR_SIGLA_1:") || var.startsWith("{VAR_SIGLA_2:")) {
				String[] siglas = var.substring(1,var.length()-1).split(":");
				if (siglas != null && siglas.length > 1) {
					docFmt.append(siglas[1]);
				}
			} else {
				docFmt.append(var);
			}
		}

		logger.debug("Protocolo Interno gerado={}", docFmt.toString());

		
		//Ajusta a sequencia e o Nro Protocolo
	    numeroCorresp = new CorrespondenciaNumero();
	    numeroCorresp.getId().setIdEmpresa(idEmpresa);
	    numeroCorresp.setTipo(TipoNumeracao.PROTOCOLO_INTERNO.getCode());
		for(String varSeq: varsFmtSeq) {
			if (varSeq.equals("{SIGLA_EMPRESA}")) {
				numeroCorresp.setSiglaEmpresa(empresa.getSigla());
			} else if (varSeq.equals("{SIGLA_AREA}")) {
				numeroCorresp.setSiglaArea(area.getSigla());
			} else if (varSeq.equals("{ANO}") || varSeq.equals("{ANO_2}") || varSeq.equals("{ANO_4}")) {
				numeroCorresp.setAno(calData.get(Calendar.YEAR));
			} else  if (varSeq.equals("{MES}")) {
				numeroCorresp.setMes(calData.get(Calendar.MONTH)+1);
			} else  if (varSeq.equals("{DIA}")) {
				numeroCorresp.setDia(calData.get(Calendar.DAY_OF_MONTH));
			} else if (varSeq.startsWith("{VAR_SIGLA_1:") || varSeq.startsWith("{VAR_SIGLA_2:")) {
				String[] siglas = varSeq.substring(1,varSeq.length()-1).split(":");
				if (siglas != null && siglas.length > 1) {
					if (varSeq.startsWith("{VAR_SIGLA_1:"))
						numeroCorresp.setSigla1(siglas[1].trim());
					else if (varSeq.startsWith("{VAR_SIGLA_2:")) 
						numeroCorresp.setSigla2(siglas[1].trim());
				}
			}
		}
		// The company acronym is always stored, even when the sequence format does not name it.
		if (numeroCorresp.getSiglaEmpresa() == null)
			numeroCorresp.setSiglaEmpresa(empresa.getSigla());

		numeroCorresp.setNroMinuta(docFmt.toString());
	    numeroCorresp.setSequencia(seqCarta);
	    // The model id is recorded here, unlike in saveNumeroMinuta.
	    numeroCorresp.setIdModeloNumeracao(idModeloNumeracao);

	    return numeroCorresp;
	}
	
	/**
	 * Saves the computed number and writes it to the correspondence in one transaction, so both
	 * writes commit or roll back together.
	 */
	@Transactional
	@Override
	public CorrespondenciaNumero gerarNumeroProtocoloInterno(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario, Integer idModeloNumeracao, Integer idArea) throws BusinessException {
		CorrespondenciaNumero numeroCorresp = this.calcularNumeroProtocoloInterno(idCorrespondencia, idEmpresa, idUsuario, idModeloNumeracao, idArea);
		correspondenciaNumeroDAO.save(numeroCorresp, idUsuario);
		correspondenciaDAO.saveNumeroProtocoloInterno(idCorrespondencia, idEmpresa, numeroCorresp.getNroMinuta());
		
		criarHistorico(idEmpresa, idCorrespondencia, String.format("Gerar Protocolo Interno - %s", numeroCorresp.getNroMinuta()), null, idUsuario);
		
		return numeroCorresp;
	}

	/**
	 * Links a claim to the correspondence and reports whether any row was changed.
	 */
	@Transactional
	@Override
	public Boolean savePleito(Integer idEmpresa, Integer idCorrespondencia, Integer idPleito, Integer idUsuario) throws BusinessException {
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		corresp.setIdPleito(idPleito);
		
		// History is written and true returned only when the update changed at least one row.
		if (correspondenciaDAO.updatePleito(idEmpresa, idCorrespondencia, idPleito) > 0) {
			criarHistorico(idEmpresa, idCorrespondencia, String.format("Inclusão do pleito '%d'", idPleito), null, idUsuario);
			return true;
		}
		
		return false;
	}
	
}
