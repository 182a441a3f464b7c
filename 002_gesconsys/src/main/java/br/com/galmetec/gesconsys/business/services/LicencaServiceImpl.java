/*
 * Spring service for licences, their condicionantes, statuses, caráter entries, document
 * attachments, licence–obra links, action plans and notes. Each public method checks its required
 * arguments, throws BusinessException with a user-facing message when one is missing, and then
 * delegates to the matching DAO. Deletions of a parent remove dependent rows first: a licence goes
 * after its condicionantes, documents and obra links, and a condicionante goes after its action
 * plans and notes. Uploads store each file through GedService, save the resulting Anexo, and then
 * save the owning record. Two import methods validate, sort and save lists in batches of 1000.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.licencas.CondicionanteDocumento;
import br.com.galmetec.gesconsys.beans.licencas.CondicionanteDocumentoPK;
import br.com.galmetec.gesconsys.beans.licencas.LicencaDocumento;
import br.com.galmetec.gesconsys.beans.licencas.LicencaDocumentoPK;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObra;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObraPK;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObraVO;
import br.com.galmetec.gesconsys.beans.licencas.PlanoAcaoCondicionante;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.shared.CaraterCondicionante;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.CondicionanteNota;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.StatusCondicionante;
import br.com.galmetec.gesconsys.beans.shared.StatusLicenca;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.licencas.CondicionanteDAO;
import br.com.galmetec.gesconsys.business.dao.licencas.CondicionanteNotaDAO;
import br.com.galmetec.gesconsys.business.dao.licencas.LicencaDAO;
import br.com.galmetec.gesconsys.business.dao.licencas.LicencaDocumentoDAO;
import br.com.galmetec.gesconsys.business.dao.licencas.PlanoAcaoCondicionanteDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.utils.ged.GedUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@Service
@Transactional(readOnly = true)
public class LicencaServiceImpl implements LicencaService {

	@Autowired
	private AnexoDAO anexoDAO;
	@Autowired
	private CondicionanteNotaDAO condicionanteNotaDAO;
	@Autowired
	private LicencaDocumentoDAO licencaDocumentoDAO;
	@Autowired
	private PlanoAcaoCondicionanteDAO planoAcaoCondicionanteDAO;
	@Autowired
	private CondicionanteDAO condicionanteDAO;
	@Autowired
	private LicencaDAO licencaDAO;
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private GedService gedService;
	@Autowired
	private SegurancaService segurancaService;
	
	private Logger logger = LoggerFactory.getLogger(LicencaServiceImpl.class);
	
	/**
	 * Returns every condicionante that matches the filters, plus one placeholder for each matching
	 * licence that has none, so licences without condicionantes still show up. Example: licences 1
	 * and 2 both match, but only licence 1 has condicionantes. The result is licence 1's rows
	 * followed by a new Condicionante that carries only licence 2's id and object. If the DAO
	 * returns null, licences are not queried and null is returned.
	 */
	@Override
	public List<Condicionante> findCondicionantes(List<Integer> empresas
			,String searchTxt, Integer idEntidade, String nroProcesso
			,Integer tipoLicenca
			,LocalDate datInicial, LocalDate datFinal, Integer tipoIntervalo) {
		// A null or empty company list is rejected before any query runs.
		if (empresas==null || empresas.isEmpty()) {
			throw new BusinessException("Empresa(s) para filtro não informada(s).");
		}

			List<Condicionante> condicionantes = condicionanteDAO.findAllByLicenca(
					empresas
					,searchTxt
					,idEntidade
					,nroProcesso
					,tipoLicenca
					,datInicial
					,datFinal
					,tipoIntervalo);

			if (condicionantes!=null) {
				// Licences are fetched with the same filters, but status and the type-id list are
				// passed as null, so those two filters do not apply here.
				List<Licenca> licencas = licencaDAO.findAll(empresas, searchTxt, idEntidade, nroProcesso, tipoLicenca, datInicial, datFinal, tipoIntervalo,null,null);
				for (Licenca licenca : licencas) {
					boolean found = false;
					for (Condicionante cond : condicionantes) {
						// A licence only counts as covered when a condicionante has the same
						// company id and the same licence id. Condicionantes with a null company
						// never match, which can produce a placeholder for their licence.
						if (cond!=null && cond.getIdEmpresa()!=null && cond.getIdEmpresa().equals(licenca.getIdEmpresa())) {
							if (cond.getIdLicenca().equals(licenca.getId())) {
								found = true;
								break;
							}
						}
					}
					if (!found) {
						// The placeholder has no id, number or company. It only links to the
						// licence through idLicenca and the attached Licenca.
						Condicionante newCond = new Condicionante();
						newCond.setIdLicenca(licenca.getId());
						newCond.setLicenca(licenca);
						condicionantes.add(newCond);
					}
				}
			}
			return condicionantes;
	}

	/**
	 * Takes one required company id plus optional search text and returns the DAO's combined list
	 * as is.
	 */
	@Override
	public List<Condicionante> findCondicionantesAndLicencas(Integer idEmpresa, String searchTxt) {
		if (idEmpresa==null) {
			throw new BusinessException("Empresa(s) para filtro não informada(s).");
		}
		return condicionanteDAO.findCondicionantesAndLicencas(idEmpresa, searchTxt);
	}
	
	@Override
	public List<CaraterCondicionante> findCaraters(String search) {
		return condicionanteDAO.findCaraters(search);
	}

	/**
	 * In this lookup and in the similar getters below, an id of 0 is rejected the same way as
	 * null.
	 */
	@Override
	public Condicionante getCondicionanteById(Integer idCondicionante) {
		if (idCondicionante==null || idCondicionante.equals(0)) {
			throw new BusinessException("Identificador da condicionante não informado.");
		}
		return condicionanteDAO.getById(idCondicionante);
	}

	@Override
	public CaraterCondicionante getCaraterCondicionanteById(Integer idCarater) {
		if (idCarater==null || idCarater.equals(0)) {
			throw new BusinessException("Identificador do carater não informado.");
		}
		return condicionanteDAO.getCaraterById(idCarater);
	}

	/**
	 * Deletes children before the parent so the condicionante row is not still referenced: first
	 * the company's action plans for it, then all its notes, then the condicionante itself.
	 * Database errors come back as BusinessException carrying the DataAccessException message. A
	 * missing condicionante raises BusinessException instead of returning false.
	 */
	@Transactional
	@Override
	public Boolean deleteCondicionante(Integer idCondicionante) throws BusinessException {
		Condicionante condicionante = condicionanteDAO.getById(idCondicionante);
		if (condicionante==null) {
			throw new BusinessException("Condicionante para exclusão não foi encontrada.");
		}
		try {
			List<PlanoAcaoCondicionante> planosAcao = this.findPlanosAcao(condicionante.getIdEmpresa(), condicionante.getId());
			for (PlanoAcaoCondicionante itemPlano : planosAcao) {
				planoAcaoCondicionanteDAO.delete(itemPlano);
			}
			// A null search text is passed through, and every note the DAO returns for this
			// condicionante is deleted.
			List<CondicionanteNota> notas = this.findCondicionanteNota(condicionante.getId(), null);
			for (CondicionanteNota anotacao : notas) {
				condicionanteNotaDAO.delete(anotacao);
			}
			condicionanteDAO.delete(condicionante);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Looks up the caráter by id and raises BusinessException if it is absent. Otherwise it
	 * deletes it and wraps database errors the same way as deleteCondicionante.
	 */
	@Transactional
	@Override
	public Boolean deleteCarater(Integer idCarater) throws BusinessException {
		CaraterCondicionante carater = condicionanteDAO.getCaraterById(idCarater);
		if (carater==null) {
			throw new BusinessException("Caráter de Condicionante para exclusão não foi encontrada.");
		}
		try {
			condicionanteDAO.deleteCarater(carater);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Same company check as findCondicionantes. Here the status and the list of licence-type ids
	 * are forwarded to the DAO.
	 */
	@Override
	public List<Licenca> findLicencas(List<Integer> empresas,
			String searchTxt,
			Integer idEntidade,
			String nroProcesso,
			Integer tipoLicenca,
			LocalDate datInicial,
			LocalDate datFinal,
			Integer tipoIntervalo,
			Integer status
			,List<Integer> tipoLicencasIdList) {
		
		if (empresas==null || empresas.isEmpty()) {
			throw new BusinessException("Empresa(s) para filtro não informada(s).");
		}

			return licencaDAO.findAll(empresas, searchTxt, idEntidade, nroProcesso, tipoLicenca, datInicial, datFinal, tipoIntervalo,status
					,tipoLicencasIdList);
	}

	@Override
	public List<StatusLicenca> findStatus(String search) {
		return licencaDAO.findStatus(search);
	}

	
	@Override
	public List<StatusCondicionante> findStatusCondicionantes(String search) {
		return condicionanteDAO.findStatus(search);
	}
	
	@Override
	public Licenca getLicencaById(Integer idLicenca) {
		if (idLicenca==null || idLicenca.equals(0)) {
			throw new BusinessException("Identificador da licença não informado.");
		}
		return licencaDAO.getById(idLicenca);
	}
	
	@Override
	public StatusLicenca getStatusById(Integer idStatus) {
		if (idStatus==null || idStatus.equals(0)) {
			throw new BusinessException("Identificador do status não informado.");
		}
		return licencaDAO.getStatusById(idStatus);
	}

	@Override
	public StatusCondicionante getStatusCondicionanteById(Integer idStatus) {
		if (idStatus==null || idStatus.equals(0)) {
			throw new BusinessException("Identificador do status não informado.");
		}
		return condicionanteDAO.getStatusById(idStatus);
	}

	/**
	 * Removes a licence and everything hanging off it, in this order: each condicionante's
	 * documents (through removeDocumento, which also removes the GED anexo and writes an audit
	 * entry), then each condicionante (with its plans and notes), then licence documents, then
	 * obra links, then the licence row. Returns false without error when the licence id is not
	 * found.
	 */
	@Transactional
	@Override
	public Boolean deleteLicenca(Integer idLicenca,String ipExterno) {
		List<Integer> empresas = new ArrayList<Integer>();
		Licenca licenca = licencaDAO.getById(idLicenca);
		if (licenca!=null) {
			empresas.add(licenca.getIdEmpresa());
			List<Integer> idsLicenca = new ArrayList<Integer>();
			idsLicenca.add(licenca.getId());
			try {
				// Condicionantes are listed for the licence's own company with a single-element id
				// list and no description filter.
				for (Condicionante cond : this.findCondicionantesByLicenca(licenca.getIdEmpresa(),idsLicenca,null)) {
					List<CondicionanteDocumento> documentos = this.findDocumentosByCondicionante(cond.getId());
					if (documentos!=null) {
						for (CondicionanteDocumento doc : documentos) {
							// Each document is removed on behalf of the user who inserted it, and
							// null is passed as the IP, so audit entries from this path have no
							// external IP.
							this.removeDocumento(doc.getId().getIdCondicionante(), doc.getIdEmpresa(), doc.getId().getSequencia(),doc.getIdUsuarioIns(),null);
						}
					}
					this.deleteCondicionante(cond.getId());
				}
				for (LicencaDocumento doc : this.findDocumentosByLicenca(licenca.getId())) {
					// Only documents whose key names this licence are deleted, even though the
					// list was already fetched by licence id.
					if (doc.getId().getIdLicenca().equals(licenca.getId()))
						this.deleteDocumento(doc);
				}
				for (LicencaObra obra : this.findObrasByLicenca(licenca.getId())) {
					licencaDAO.deleteLicencaObra(obra);
				}
				licencaDAO.delete(licenca);
				return true;
			} catch (DataIntegrityViolationException dveExc) {
				throw new BusinessException(dveExc);
			}
		}
		return false;
	}

	/**
	 * Deletes a licence status by id, raising BusinessException when it does not exist and
	 * wrapping database errors.
	 */
	@Transactional
	@Override
	public Boolean deleteStatus(Integer idStatus) throws BusinessException {
		StatusLicenca status = licencaDAO.getStatusById(idStatus);
		if (status==null) {
			throw new BusinessException("Status de licença para exclusão não foi encontrada.");
		}
		try {
			licencaDAO.deleteStatus(status);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Same pattern as deleteStatus, applied to condicionante statuses through CondicionanteDAO.
	 */
	@Transactional
	@Override
	public Boolean deleteStatusCondicionante(Integer idStatus) throws BusinessException {
		StatusCondicionante status = condicionanteDAO.getStatusById(idStatus);
		if (status==null) {
			throw new BusinessException("Status de condicionante para exclusão não foi encontrada.");
		}
		try {
			condicionanteDAO.deleteStatus(status);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Only a null object is rejected. All field checks are left to the DAO, and the object the DAO
	 * returns is handed back.
	 */
	@Transactional
	@Override
	public CaraterCondicionante saveCarater(CaraterCondicionante caraterCondicionante, Integer idUsuario)
			throws BusinessException {
		if (caraterCondicionante==null) {
			throw new BusinessException("Estrutura do caratere não informado.");
		}
		return caraterCondicionante=condicionanteDAO.saveCarater(caraterCondicionante,idUsuario);
	}

	/**
	 * Rejects only a null status and returns what LicencaDAO.saveStatus returns.
	 */
	@Transactional
	@Override
	public StatusLicenca saveStatus(StatusLicenca status, Integer idUsuario)
			throws BusinessException {
		if (status==null) {
			throw new BusinessException("Status não informado.");
		}
		return status=licencaDAO.saveStatus(status,idUsuario);
	}

	@Transactional
	@Override
	public StatusCondicionante saveStatusCondicionante(StatusCondicionante status, Integer idUsuario)
			throws BusinessException {
		if (status==null) {
			throw new BusinessException("Status não informado.");
		}
		return status=condicionanteDAO.saveStatus(status,idUsuario);
	}

	/**
	 * Requires number, description, status and initial date. Company and licence ids are not
	 * checked here, unlike prepareSaveCondicionante used by the import.
	 */
	@Transactional
	@Override
	public Condicionante saveCondicionante(Condicionante condicionante, Integer idUsuario) throws BusinessException {
		if (condicionante==null) {
			throw new BusinessException("Condicionante não informado.");
		}
		if (condicionante.getNumero()==null) {
			throw new BusinessException("Número da condicionante não informado.");
		}
		if (condicionante.getDescricao()==null) {
			throw new BusinessException("Descrição da condicionante não informado.");
		}
		if (condicionante.getStatus()==null) {
			throw new BusinessException("Status da condicionante não informado.");
		}
		if (condicionante.getDataInicial()==null) {
			throw new BusinessException("Data inicial da condicionante não informada.");
		}
		condicionante = condicionanteDAO.save(condicionante, idUsuario);
		return condicionante;
	}

	/**
	 * Validates the licence, derives dataVencimento from dataEmissao and validade according to
	 * idTipoPeriodo, checks the substitute-licence link, and saves. idTipoPeriodo and
	 * licencaSubstituta are read without null checks, and dataEmissao is used whenever the period
	 * type is 0 to 3, so callers must set them.
	 */
	@Transactional
	@Override
	public Licenca saveLicenca(Licenca licenca, Integer idUsuario) throws BusinessException {
		logger.debug("Salvando licença...");
		if (licenca==null) {
			throw new BusinessException("Licença não informada.");
		}
		if (licenca.getIdOrgaoEmissor()==null) {
			throw new BusinessException("Órgão Ambiental não informado.");
		}
		if (licenca.getIdClasseLicenca()==null) {
			throw new BusinessException("Tipo de licença não informado.");
		}
		if (licenca.getValidade()==null) {
			throw new BusinessException("Validade da licença não informada.");
		}
		// Period type 0 counts in days, 1 in months, 2 in weeks and 3 in years. Any other value
		// leaves dataVencimento as the caller sent it.
		if (licenca.getIdTipoPeriodo().intValue()==0) {
			// For day counts of 12 or more, one extra day is added. Validade 30 gives the emission
			// date plus 31 days; validade 10 gives exactly 10 days.
			int delta = 0;
			if (licenca.getValidade().intValue()>=12)
				delta = 1;
			Long validade = Long.valueOf(licenca.getValidade().intValue()+delta);
			licenca.setDataVencimento(licenca.getDataEmissao().plusDays(validade));
		} else if (licenca.getIdTipoPeriodo().intValue()==1) {
			licenca.setDataVencimento(licenca.getDataEmissao().plusMonths(licenca.getValidade().intValue()));
		} else if (licenca.getIdTipoPeriodo().intValue()==2) {
			licenca.setDataVencimento(licenca.getDataEmissao().plusWeeks(licenca.getValidade().intValue()));
		} else if (licenca.getIdTipoPeriodo().intValue()==3) {
			licenca.setDataVencimento(licenca.getDataEmissao().plusYears(licenca.getValidade().intValue()));
		}
		
		// When licencaSubstituta is 1, the licence must point to its substitute through
		// idLicencaSubstituta.
		if (licenca.getLicencaSubstituta().equals(1)) {
			if (licenca.getIdLicencaSubstituta()==null) {
				throw new BusinessException("Não há uma licença substituta associada a essa licença.");
			}
		}
		
		return licencaDAO.save(licenca, idUsuario);
	}

	/**
	 * Both the company id and a non-empty licence number are required before looking the licence
	 * up by number.
	 */
	@Override
	public Licenca getLicencaByNro(Integer idEmpresa, String nroLicenca) {
		if (idEmpresa==null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (nroLicenca==null || nroLicenca.isEmpty()) {
			throw new BusinessException("Identificador da licença não informado.");
		}
		return licencaDAO.getByNro(idEmpresa, nroLicenca);
	}

	@Override
	public List<LicencaDocumento> findDocumentosByLicenca(Integer idLicenca) {
		return licencaDocumentoDAO.findDocumentosByLicenca(idLicenca);
	}

	/**
	 * Returns the DAO's next document sequence for the licence. This is typically used to number a
	 * new LicencaDocumento key.
	 */
	@Override
	public Integer getSequenciaDocumentoLicenca(Integer idLicenca) {
		if (idLicenca==null) {
			throw new BusinessException("Identificador da licença não informado.");
		}
		return licencaDocumentoDAO.getNextDocto(idLicenca);
	}

	/**
	 * Saves only the document record. No file is stored and no Anexo is created on this path.
	 */
	@Transactional
	@Override
	public LicencaDocumento registraUploadAnexoLicenca(LicencaDocumento documento, Integer idUsuario)
			throws BusinessException {
		if (documento==null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario==null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		return licencaDocumentoDAO.save(documento, idUsuario);
	}

	/**
	 * Both key parts must be non-null and non-zero. A missing document comes back as null rather
	 * than an exception.
	 */
	@Override
	public LicencaDocumento getDocumentoLicencaBySeq(Integer idLicenca, Integer seqArquivo) {
		if (idLicenca==null || idLicenca.equals(0)) {
			throw new BusinessException("Identificador da licença não informado.");
		}
		if (seqArquivo==null || seqArquivo.equals(0)) {
			throw new BusinessException("Sequência do documento não informado.");
		}
		return licencaDocumentoDAO.getById(idLicenca, seqArquivo);
	}

	/**
	 * Deletes the document row first, then removes its GED anexo if it has one. It returns true
	 * when there is no anexo, or when GedService reports success, in which case an ARQUIVO_REMOVER
	 * audit entry is recorded. It returns false when GedService reports failure. An unknown
	 * document raises BusinessException.
	 */
	@Transactional
	@Override
	public Boolean removeDocumentoLicenca(Integer idLicenca, Integer idEmpresa, Integer seqArquivo, Integer idUsuario,String ipExterno)
			throws BusinessException {
		LicencaDocumento arquivo = this.getDocumentoLicencaBySeq(idLicenca, seqArquivo);
		if (arquivo==null) {
			throw new BusinessException("O Arquivo informado não foi encontrado.");
		}
		try {
			licencaDocumentoDAO.delete(arquivo);
			if (arquivo.getIdAnexo()==null)
				return true;
			if (this.gedService.removeAnexo(idEmpresa, arquivo.getIdAnexo())) {
				this.segurancaService.registraAuditoria(idEmpresa, "Remover Arquivo, Licença - " + idLicenca, idUsuario, TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(), ipExterno);
				return true;
			}
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		return false;
	}

	@Override
	public List<CondicionanteDocumento> findDocumentosByCondicionante(Integer idCondicionante) {
		return condicionanteDAO.findDocumentos(idCondicionante);
	}

	/**
	 * Returns the DAO's next document sequence for the condicionante, after rejecting a null id.
	 */
	@Override
	public Integer getSequenciaDocumento(Integer idCondicionante) {
		if (idCondicionante==null) {
			throw new BusinessException("Identificador da condicionante não informado.");
		}
		return condicionanteDAO.getNextDocCond(idCondicionante);
	}

	/**
	 * Resolves the company by its sigla and answers HTTP 400 through ResponseStatusException if it
	 * is unknown. It loads the condicionante, which must exist, and stamps its id into every
	 * document key. Then it stores each document together with the matching uploaded files. The
	 * returned list holds the same document objects it received, now modified.
	 */
	@Transactional
	@Override
	public List<CondicionanteDocumento> registraUploadAnexoCondicionante(String empresa
			,Integer idCondicionante
			,List<CondicionanteDocumento> docs
			,Integer idUsuario
			,List<MultipartFile> filesMap)
			throws BusinessException {
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp==null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"Empresa não foi encontrada.");
		}
		if (docs==null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario==null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		Condicionante condicionante = condicionanteDAO.getById(idCondicionante);
		ArrayList<CondicionanteDocumento> docList = new ArrayList<>();
		for (CondicionanteDocumento doc : docs) {
			CondicionanteDocumentoPK condicionanteDocumentoPK = doc.getId();
			// Whatever condicionante id the client sent in the key is replaced with the id of the
			// record actually loaded.
			condicionanteDocumentoPK.setIdCondicionante(condicionante.getId());
			docList.add(doc);
		}
		for (CondicionanteDocumento doc : docList) {
			this.internalSaveAnexoCondicionante(emp.getId(), condicionante, doc, idUsuario, filesMap);
		}
		return docList;
	}

	/**
	 * Same flow as the condicionante upload, for licence documents. The idCondicionante argument
	 * is looked up with licencaDAO.getById, so it must hold a licence id.
	 */
	@Override
	@Transactional
	public List<LicencaDocumento> registraUploadAnexoLicenca(String empresa, Integer idCondicionante,
			List<LicencaDocumento> docs, Integer idUsuario, List<MultipartFile> filesMap) throws BusinessException {
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp==null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"Empresa não foi encontrada.");
		}
		if (docs==null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario==null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		Licenca licenca = licencaDAO.getById(idCondicionante);
		ArrayList<LicencaDocumento> docList = new ArrayList<>();
		for (LicencaDocumento doc : docs) {
			LicencaDocumentoPK licencaDocumentoPK = doc.getId();
			licencaDocumentoPK.setIdLicenca(licenca.getId());
			docList.add(doc);
		}
		for (LicencaDocumento doc : docList) {
			this.internalSaveAnexoLicenca(emp.getId(), licenca, doc, idUsuario, filesMap);
		}
		return docList;
	}
	
	/**
	 * Resolves the company by sigla (HTTP 400 if unknown) and loads the action plan by company and
	 * plan id. Each iteration then runs the file upload against that loaded plan, and the docs
	 * list is returned unchanged.
	 */
	@Override
	@Transactional
	public List<PlanoAcaoCondicionante> registraUploadAnexoPlanoAcao(String empresa, Integer idPlano,
			List<PlanoAcaoCondicionante> docs, Integer idUsuario, List<MultipartFile> filesMap) throws BusinessException {
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp==null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"Empresa não foi encontrada.");
		}
		if (docs==null) {
			throw new BusinessException("Estrutura do anexo não foi informada.");
		}
		if (idUsuario==null) {
			throw new BusinessException("O usuário da operação não foi informado.");
		}
		PlanoAcaoCondicionante plano = planoAcaoCondicionanteDAO.getById(emp.getId(), idPlano);
		for (PlanoAcaoCondicionante doc : docs) {
			doc=plano;
			this.internalSaveAnexoPlanoAcao(emp.getId(),doc, idUsuario, filesMap);
		}
		return docs;
	}

	/**
	 * For each uploaded file, this creates an Anexo in GED under the MEIO_AMBIENTE module,
	 * category LICENCA and folder Anexos. It saves the Anexo and then saves the plan pointing at
	 * it. A null or empty file list does nothing. If several files pass the name filter, each one
	 * is saved in turn, and the plan ends up referencing the last one.
	 */
	@Transactional
	public void internalSaveAnexoPlanoAcao(Integer idEmpresa,
			PlanoAcaoCondicionante plano,
			Integer idUsuario,
			List<MultipartFile> filesMap) {
		if (filesMap!=null && !filesMap.isEmpty()) {
			for (Iterator<MultipartFile> iterator = filesMap.iterator(); iterator.hasNext();) {
				MultipartFile fileReq = iterator.next();
				logger.debug("Upload fileName = {}",fileReq.getOriginalFilename());
				// When the plan already references an anexo, only a file with exactly that
				// original name is processed and the rest are skipped. A plan with no anexo
				// accepts every file.
				if (plano.getAnexo()!=null) {
					if (!fileReq.getOriginalFilename().equals(plano.getAnexo().getNome()))
						continue;
				}
				// The name is lowercased before the extension is taken, so a file named FOTO.JPG
				// yields "jpg" for the image, document and pdf checks.
				String extensao = FilenameUtils.getExtension(fileReq.getOriginalFilename().toLowerCase());
				Boolean extensaoImg = GedUtils.isUploadImage(extensao);
				Boolean extensaoDoc = GedUtils.isUploadDocument(extensao);
				Boolean extensaoPdf = GedUtils.isUploadPdf(extensao);
				Anexo anexoGed = null;
				// All three branches make the same createAnexo call. The extension checks only
				// decide whether a GED anexo is created at all.
				if (extensaoImg) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				} else if (extensaoDoc) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				} else if (extensaoPdf) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				}
				plano.setAnexo(anexoDAO.saveAnexo(anexoGed));
				planoAcaoCondicionanteDAO.save(plano, idUsuario);
			}
		}
	}

	@Override
	public List<PlanoAcaoCondicionante> findDocumentosByPlanoAcao(Integer idPlanoAcao) {
		return planoAcaoCondicionanteDAO.findDocumentos(idPlanoAcao);
	}

	/**
	 * Delegates the removal to the DAO, which returns the affected plan, and wraps database errors
	 * in BusinessException.
	 */
	@Transactional
	@Override
	public Boolean removeDocumentoPlanoAcao(Integer idPlanoAcao, Integer idAnexo,Integer idUsuario) {
		try {
			// The result is true only when the returned plan has an anexo whose key holds no
			// idAnexo. Every other case returns false.
			boolean deleteFlag = false;
			PlanoAcaoCondicionante arquivo = planoAcaoCondicionanteDAO.deleteDocumentoById(idPlanoAcao, idAnexo);
			if (arquivo.getAnexo()!=null) {
				if (arquivo.getAnexo().getId().getIdAnexo()!=null) {
					if (arquivo.getAnexo().getId().getIdAnexo().equals(idAnexo))
						deleteFlag=false;
				} else 
					deleteFlag=true;
			}
			return deleteFlag;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	/**
	 * Same per-file flow as the plan upload. After the GED anexo is created, the document key gets
	 * the licence id, and the document gets the anexo id, the company and the anexo object.
	 * anexoDB is the same object as anexo, so the Anexo returned by anexoDAO.saveAnexo is what
	 * gets stored before licencaDAO.saveDocumento runs.
	 */
	private void internalSaveAnexoLicenca(Integer idEmpresa,
			Licenca licenca,
			LicencaDocumento anexo,
			Integer idUsuario,
			List<MultipartFile> filesMap) {
		LicencaDocumento anexoDB = anexo;
		if (filesMap!=null && !filesMap.isEmpty()) {
			for (Iterator<MultipartFile> iterator = filesMap.iterator(); iterator.hasNext();) {
				MultipartFile fileReq = iterator.next();
				logger.debug("Upload fileName = {}",fileReq.getOriginalFilename());
				// Matching by name works as in the plan upload: a document that already names an
				// anexo only takes the file with that exact original name.
				if (anexo.getAnexo()!=null) {
					if (!fileReq.getOriginalFilename().equals(anexo.getAnexo().getNome()))
						continue;
				}
				String extensao = FilenameUtils.getExtension(fileReq.getOriginalFilename().toLowerCase());
				Boolean extensaoImg = GedUtils.isUploadImage(extensao);
				Boolean extensaoDoc = GedUtils.isUploadDocument(extensao);
				Boolean extensaoPdf = GedUtils.isUploadPdf(extensao);
				Anexo anexoGed = null;
				if (extensaoImg) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				} else if (extensaoDoc) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				} else if (extensaoPdf) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				}
				anexo.getId().setIdLicenca(licenca.getId());
				anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
				anexo.setIdEmpresa(idEmpresa);
				anexo.setAnexo(anexoGed);
				anexoDB.setAnexo(anexoDAO.saveAnexo(anexoGed));
				licencaDAO.saveDocumento(anexoDB, idUsuario);
			}
		}
	}

	/**
	 * Mirror of internalSaveAnexoLicenca for condicionante documents. The only differences are
	 * that the key gets the condicionante id and the record is saved through
	 * condicionanteDAO.saveDocumento.
	 */
	private void internalSaveAnexoCondicionante(Integer idEmpresa,
			Condicionante condicionante,
			CondicionanteDocumento anexo,
			Integer idUsuario,
			List<MultipartFile> filesMap) {
		CondicionanteDocumento anexoDB = anexo;
		if (filesMap!=null && !filesMap.isEmpty()) {
			for (Iterator<MultipartFile> iterator = filesMap.iterator(); iterator.hasNext();) {
				MultipartFile fileReq = iterator.next();
				logger.debug("Upload fileName = {}",fileReq.getOriginalFilename());
				if (anexo.getAnexo()!=null) {
					if (!fileReq.getOriginalFilename().equals(anexo.getAnexo().getNome()))
						continue;
				}
				String extensao = FilenameUtils.getExtension(fileReq.getOriginalFilename().toLowerCase());
				Boolean extensaoImg = GedUtils.isUploadImage(extensao);
				Boolean extensaoDoc = GedUtils.isUploadDocument(extensao);
				Boolean extensaoPdf = GedUtils.isUploadPdf(extensao);
				Anexo anexoGed = null;
				if (extensaoImg) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				} else if (extensaoDoc) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				} else if (extensaoPdf) {
					anexoGed = gedService.createAnexo(idEmpresa, TipoModulo.MEIO_AMBIENTE.getSigla()
							,"LICENCA", fileReq.getOriginalFilename(), "Anexos",null,fileReq,idUsuario,LocalDateTime.now());
				}
				anexo.getId().setIdCondicionante(condicionante.getId());
				anexo.setIdAnexo(anexoGed.getId().getIdAnexo());
				anexo.setIdEmpresa(idEmpresa);
				anexo.setAnexo(anexoGed);
				anexoDB.setAnexo(anexoDAO.saveAnexo(anexoGed));
				condicionanteDAO.saveDocumento(anexoDB, idUsuario);
			}
		}
	}

	/**
	 * Both the condicionante id and the sequence must be non-null and non-zero. A missing document
	 * returns null.
	 */
	@Override
	public CondicionanteDocumento getDocumentoBySeq(Integer idCondicionante, Integer seqArquivo) {
		if (idCondicionante==null || idCondicionante.equals(0)) {
			throw new BusinessException("Identificador da condicionante não informado.");
		}
		if (seqArquivo==null || seqArquivo.equals(0)) {
			throw new BusinessException("Sequência do documento não informado.");
		}
		return condicionanteDAO.getDocumentoBySeq(idCondicionante, seqArquivo);
	}

	/**
	 * Mirror of removeDocumentoLicenca for condicionante documents. It deletes the row, removes
	 * the GED anexo if there is one, and audits with the condicionante id in the text. It returns
	 * false only when GedService reports failure.
	 */
	@Transactional
	@Override
	public Boolean removeDocumento(Integer idCondicionante
			,Integer idEmpresa
			,Integer seqArquivo
			,Integer idUsuario
			,String ipExterno)
			throws BusinessException {
		CondicionanteDocumento arquivo = this.getDocumentoBySeq(idCondicionante, seqArquivo);
		if (arquivo==null) {
			throw new BusinessException("O Arquivo informado não foi encontrado.");
		}
		try {
			condicionanteDAO.deleteDocumento(arquivo);
			if (arquivo.getIdAnexo()==null)
				return true;
			if (this.gedService.removeAnexo(idEmpresa, arquivo.getIdAnexo())) {
				this.segurancaService.registraAuditoria(idEmpresa, "Remover Arquivo, Condicionante - " + idCondicionante, idUsuario, TipoEventoAuditoria.ARQUIVO_REMOVER.getCode(), ipExterno);
				return true;
			}
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		return false;
	}

	/**
	 * Both company and correspondência ids are required, and the DAO's list is returned unchanged.
	 */
	@Override
	public List<Condicionante> findCondicionantesByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		if (idEmpresa==null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idCorrespondencia==null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		return condicionanteDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
	}

	/**
	 * A null id list is rejected, but an empty list is passed through to the DAO. A null
	 * description is also passed through.
	 */
	@Override
	public List<Condicionante> findCondicionantesByLicenca(Integer idEmpresa, List<Integer> idLicenca, String descricao) {
		if (idEmpresa==null) {
			throw new BusinessException("ID da empresa não foi informado.");
		}
		if (idLicenca==null) {
			throw new BusinessException("Id da licença não informado.");
		}
		return condicionanteDAO.findByLicenca(idEmpresa, idLicenca,descricao);
	}

	/**
	 * Rejects a null id and returns the DAO's integer result unchanged.
	 */
	@Transactional
	@Override
	public Integer removeCorrespondenciaCondicionante(Integer idCondicionante) {
		if (idCondicionante==null) {
			throw new BusinessException("Condicionante não informada.");
		}
		return condicionanteDAO.removeCorrespondenciaCondicionante(idCondicionante);
	}

	/**
	 * Deletes the given entity directly, with no lookup or existence check. deleteLicenca relies
	 * on this after it has already fetched the documents.
	 */
	@Transactional
	@Override
	public void deleteDocumento(LicencaDocumento doc) throws BusinessException {
		try {
			licencaDocumentoDAO.delete(doc);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<LicencaObra> findObrasByLicenca(Integer idLicenca) {
		if (idLicenca==null) {
			throw new BusinessException("Id da licença não informado.");
		}
		return licencaDAO.findObrasByLicenca(idLicenca);
	}

	/**
	 * All three key parts must be non-null and non-zero before the lookup. Note that the DAO takes
	 * them in the order licence, sequence, company.
	 */
	@Override
	public LicencaObra getLicencaObraById(Integer idLicenca, Integer seqObra, Integer idEmpresa) {
		if (idLicenca==null || idLicenca.equals(0)) {
			throw new BusinessException("Identificador da licença não informado.");
		}
		if (seqObra==null || seqObra.equals(0)) {
			throw new BusinessException("Identificador da obra não informado.");
		}
		if (idEmpresa==null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da obra não informado.");
		}
		return licencaDAO.getLicencaObraById(idLicenca, seqObra ,idEmpresa);
	}

	/**
	 * Rejects only a null object and returns whatever the DAO saves.
	 */
	@Transactional
	@Override
	public LicencaObra saveLicencaObra(LicencaObra licencaObra, Integer idUsuario) throws BusinessException {
		if (licencaObra==null) {
			throw new BusinessException("Estrutura da licença obra não informado.");
		}
		return licencaDAO.saveLicencaObra(licencaObra,idUsuario);
	}

	/**
	 * Links every licence id in the VO to the VO's obra, using the VO's company. ordem is read
	 * once and then incremented locally. With a starting value of 3 and licences 10 and 11, the
	 * two keys get sequences 3 and 4. The repeated getNextLicObra call only decides whether a
	 * sequence is set on a key at all. The method returns true once every link has been saved.
	 */
	@Transactional
	@Override
	public Boolean saveLicencaObra(LicencaObraVO licencaObra, Integer idUsuario) throws BusinessException {
		if (licencaObra==null) {
			throw new BusinessException("Estrutura da licença obra não informado.");
		}
		int ordem = licencaDAO.getNextLicObra(licencaObra.getIdObra());
		
		for (Integer lic : licencaObra.getLicencas()) {
			LicencaObra licObra = new LicencaObra();
			LicencaObraPK licencaObraPK = new LicencaObraPK();
			licencaObraPK.setIdLicenca(lic);
			licencaObraPK.setIdEmpresa(licencaObra.getIdEmpresa());
			if (licencaDAO.getNextLicObra(licencaObra.getIdObra())>=1)
				licencaObraPK.setSequencia(ordem++);
			licObra.setId(licencaObraPK);
			licObra.setIdObra(licencaObra.getIdObra());
			licencaDAO.saveLicencaObra(licObra,idUsuario);
		}
		return true;
	}

	/**
	 * The parameters are passed to getLicencaObraById in licence, sequence, company order. A
	 * missing link raises BusinessException, and database errors are wrapped.
	 */
	@Transactional
	@Deprecated(forRemoval = true)
	@Override
	public Boolean deleteLicencaObra(Integer idLicenca, Integer idEmpresa, Integer sequencia) throws BusinessException {
		LicencaObra lic = licencaDAO.getLicencaObraById(idLicenca, sequencia, idEmpresa);
		if (lic==null) {
			throw new BusinessException("Obra para exclusão não foi encontrada.");
		}
		try {
			licencaDAO.deleteLicencaObra(lic);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	/**
	 * Throws only when both the obra id and the company list are missing, so either one alone is
	 * enough to search.
	 */
	@Override
	public List<LicencaObra> findLicencasByObra(Integer idObra, List<Integer> empresas) {
		if (idObra==null && (empresas==null || empresas.isEmpty())) {
			throw new BusinessException("Id da Obra não informado.");
		}
		return licencaDAO.findLicencasByObra(idObra, empresas);
	}

	/**
	 * The company is required. idCondicionante may be null and is handed to the DAO as is.
	 */
	@Override
	public List<PlanoAcaoCondicionante> findPlanosAcao(Integer idEmpresa, Integer idCondicionante) {
		if (idEmpresa==null) {
			throw new BusinessException("Id da empresa não informado.");
		}
		return planoAcaoCondicionanteDAO.findAll(idEmpresa,idCondicionante);
	}

	/**
	 * Both ids must be non-null and non-zero before loading the plan.
	 */
	@Override
	public PlanoAcaoCondicionante getPlanoAcaoById(Integer idEmpresa, Integer idPlanoAcao) {
		if (idEmpresa==null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da obra não informado.");
		}
		if (idPlanoAcao==null || idPlanoAcao.equals(0)) {
			throw new BusinessException("Identificador do plano de ação não informado.");
		}
		return planoAcaoCondicionanteDAO.getById(idEmpresa, idPlanoAcao);
	}

	/**
	 * Requires a plan with a description. When both km bounds are set, it loads the plan's trecho
	 * and compares the plan's bounds with the trecho's bounds, choosing the comparison direction
	 * by isKmCrescente.
	 */
	@Transactional
	@Override
	public PlanoAcaoCondicionante savePlanoAcao(PlanoAcaoCondicionante planoAcao, Integer idUsuario)
			throws BusinessException {
		if (planoAcao==null) {
			throw new BusinessException("Estrutura do plano de ação não informado.");
		}
		if (planoAcao.getDescricaoAcao()==null) {
			throw new BusinessException("Descrição do plano de ação não informado.");
		}
		try {
			if (planoAcao.getKmInicial() != null && planoAcao.getKmFinal() != null) {
				Boolean flgTrecho = false;
				Trecho trcFound = cadastroService.getTrechoById(planoAcao.getIdTrecho());

				if (trcFound.isKmCrescente()) {
					if (planoAcao.getKmInicial().compareTo(trcFound.getKmInicial())>=0
						&&planoAcao.getKmFinal().compareTo(trcFound.getKmFinal())<=0)
						flgTrecho = true;
				} else if (planoAcao.getKmInicial().compareTo(trcFound.getKmInicial())<=0
						&&planoAcao.getKmFinal().compareTo(trcFound.getKmFinal())>=0) {
					flgTrecho = true;
					if (trcFound.isKmCrescente()) {
						if (planoAcao.getKmInicial().compareTo(trcFound.getKmInicial())>=0
							&&planoAcao.getKmFinal().compareTo(trcFound.getKmFinal())<=0)
							flgTrecho = true;
					} else {
						if (planoAcao.getKmInicial().compareTo(trcFound.getKmInicial())<=0
							&&planoAcao.getKmFinal().compareTo(trcFound.getKmFinal())>=0)
							flgTrecho = true;
					}
					if (!flgTrecho) {
						throw new BusinessException(String.format("KM inicial/final do plano de ação não pertencem ao trecho (KM %f ao KM %f).",trcFound.getKmInicial(), trcFound.getKmFinal()));
					}
				}
			}
			return planoAcaoCondicionanteDAO.save(planoAcao, idUsuario);
		} catch (DataAccessException daoExc) {
			// When the DataAccessException has a cause, the cause's message is used; otherwise its
			// own message is.
			throw new BusinessException(daoExc.getCause()!=null?daoExc.getCause().getMessage():daoExc.getMessage());
		}
	}

	/**
	 * Loads the plan by company and id, raises BusinessException if it is absent, deletes it, and
	 * wraps database errors.
	 */
	@Transactional	
	@Override
	public Boolean deletePlanoAcao(Integer idEmpresa, Integer idPlanoAcao) throws BusinessException {
		PlanoAcaoCondicionante pln = planoAcaoCondicionanteDAO.getById(idEmpresa, idPlanoAcao);
		if (pln==null) {
			throw new BusinessException("Plano de ação para exclusão não foi encontrado.");
		}
		try {
			planoAcaoCondicionanteDAO.delete(pln);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Both ids must be non-null and non-zero. The Anexo is read straight from AnexoDAO, so the
	 * result may be null.
	 */
	@Override
	public Anexo getDocumentoById(Integer idEmpresa, Integer idAnexo) {
		if (idEmpresa==null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idAnexo==null || idAnexo.equals(0)) {
			throw new BusinessException("Identificador do documento não informado.");
		}
		return anexoDAO.getById(idEmpresa, idAnexo);
	}

	/**
	 * Goes through getDocumentoById, so null or zero ids are rejected before any query, and a
	 * missing anexo raises BusinessException.
	 */
	@Transactional
	@Override
	public void deleteAnexo(Integer idEmpresa, Integer idAnexo) throws BusinessException {
		Anexo anx = this.getDocumentoById(idEmpresa, idAnexo);
		if (anx==null) {
			throw new BusinessException("Anexo para exclusão não foi encontrada.");
		}
		try {
			anexoDAO.delete(anx);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * The condicionante id is required. Search text may be null, which is how deleteCondicionante
	 * calls it.
	 */
	@Override
	public List<CondicionanteNota> findCondicionanteNota(Integer idCondicionante, String searchTxt) {
		if (idCondicionante==null) {
			throw new BusinessException("Id da condicionante não informado.");
		}
		return condicionanteNotaDAO.findAll(idCondicionante,searchTxt);
	}

	@Override
	public CondicionanteNota getCondicionanteNota(Integer idCondicionante, Integer idNota) {
		if (idCondicionante==null || idCondicionante.equals(0)) {
			throw new BusinessException("Identificador da condicionante não informado.");
		}
		if (idNota==null || idNota.equals(0)) {
			throw new BusinessException("Identificador da nota não informado.");
		}
		return condicionanteNotaDAO.getById(idCondicionante, idNota);
	}

	/**
	 * Description, date and responsible person are all required before the note is saved.
	 */
	@Transactional
	@Override
	public CondicionanteNota saveCondicionanteNota(CondicionanteNota nota, Integer idUsuario) throws BusinessException {
		if (nota==null) {
			throw new BusinessException("Estrutura da nota não informada.");
		}
		if (nota.getDescricao()==null) {
			throw new BusinessException("Descrição da nota não foi informada.");
		}
		if (nota.getData()==null) {
			throw new BusinessException("Data da nota não foi informada.");
		}
		if (nota.getIdResponsavel()==null) {
			throw new BusinessException("Responsável da nota não foi informado.");
		}
		return condicionanteNotaDAO.save(nota, idUsuario);
	}
	
	/**
	 * Looks the note up with the two arguments in the order given, raises BusinessException if
	 * nothing is found, then deletes it and wraps database errors.
	 */
	@Transactional
	@Override
	public void deleteCondicionanteNota(Integer idEmpresa, Integer idNota) throws BusinessException {
		CondicionanteNota tpo = condicionanteNotaDAO.getById(idEmpresa,idNota);
		if (tpo==null) {
			throw new BusinessException("Nota para exclusão não foi encontrada.");
		}
		try {
			condicionanteNotaDAO.delete(tpo);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Returns true when the DAO's update reports a count greater than zero.
	 */
	@Transactional
	@Override
	public Boolean updateAnexoPlanoAcao(Integer idEmpresa, Integer idPlanoAcao) {
		if (idEmpresa==null) {
			throw new BusinessException("Identificador da empresa não foi informado.");
		}
		if (idPlanoAcao==null) {
			throw new BusinessException("Identificador do plano de ação não foi informado.");
		}
		return planoAcaoCondicionanteDAO.updateAnexo(idEmpresa, idPlanoAcao)>0;
	}

	/**
	 * Bulk import of licences. It sorts the caller's list in place, validates each entry with
	 * prepareSaveLicenca, and saves in batches of 1000. 2500 entries are saved as 1000, 1000 and
	 * then 500. An invalid entry throws in the middle of the loop, after any earlier full batches
	 * have already been passed to saveAll.
	 */
	@Transactional
	@Override
	public void saveLicencaImportacao(Integer idEmpresa, List<Licenca> lancamentos, Integer idUsuario) {
		if (lancamentos==null || lancamentos.isEmpty()) {
			throw new BusinessException("Lançamentos não informados.");
		}
		logger.debug("Iniciando salvar licenças.size={}",lancamentos.size());
		lancamentos.sort(new Comparator<Licenca>() {
			@Override
			public int compare(Licenca cpObj, Licenca cpOther) {
				// Ordering is by licence number. Ties are broken by emission date, then
				// description, detalhamento and due date. Each of the last three is only compared
				// when both values are non-null.
				if (cpObj.getNroLicenca()!=null && cpOther.getNroLicenca()!=null) {
					int iCmp = cpObj.getNroLicenca().compareTo(cpOther.getNroLicenca());
					if (iCmp==0)
						iCmp = cpObj.getDataEmissao().compareTo(cpOther.getDataEmissao()); 
					if (iCmp==0 && cpObj.getDescricao()!=null && cpOther.getDescricao()!=null)
						iCmp = cpObj.getDescricao().compareTo(cpOther.getDescricao()); 
					if (iCmp==0 && cpObj.getDetalhamentoObra()!=null && cpOther.getDetalhamentoObra()!=null)
						iCmp = cpObj.getDetalhamentoObra().compareTo(cpOther.getDetalhamentoObra()); 
					if (iCmp==0 && cpObj.getDataVencimento()!=null && cpOther.getDataVencimento()!=null)
						iCmp = cpObj.getDataVencimento().compareTo(cpOther.getDataVencimento()); 
					return iCmp;
				}
				return -1;
			} 
		});
		// rowIdx counts entries in the current batch and is reset after each flush. rowCount keeps
		// growing, so the log line reads, for example, 2000 of 2500.
		final int commitRows = 1000;
		List<Licenca> cachedDB = new ArrayList<Licenca>();
		int rowCount = 0;
		int rowIdx = 0;
		for (Licenca lctoItem : lancamentos) {
			prepareSaveLicenca(lctoItem);
			logger.debug("Nova Licença}, count:{}",rowCount);
			// Ids come from the licencaSeq generator when saveAll persists the new rows.
			rowIdx++;
			rowCount++;
			cachedDB.add(lctoItem);
			if (rowIdx>=commitRows) {
				logger.debug("Salvando registro {} de {}",rowCount,lancamentos.size());
				licencaDAO.saveAll(cachedDB);
				rowIdx = 0;
				cachedDB.clear();
			}
		}
		// Saves the leftover entries that did not fill a whole batch, such as the last 500 of
		// 2500.
		if (cachedDB.size()>0) {
			logger.debug("Salvando registro {} de {}",rowCount,lancamentos.size());
			licencaDAO.saveAll(cachedDB);
			rowIdx = 0;
			cachedDB.clear();
		}
	}
	
	/**
	 * No argument checks here. Both ids go straight to the DAO.
	 */
	@Override
	public List<Licenca> findLicencasByItemContratual(Integer idEmpresa, Integer idItemContrato) {
		return licencaDAO.findLicencasByItemContrato(idEmpresa, idItemContrato);
	}

	/**
	 * Import-time validation, stricter than saveCondicionante. The number must be non-empty, and
	 * company, licence and initial date are required.
	 */
	private void prepareSaveCondicionante(Condicionante condicionante) throws BusinessException {
		if (condicionante==null) {
			throw new BusinessException("Estrutura da condicionante não informada.");
		}
		if (condicionante.getNumero()==null || condicionante.getNumero().isEmpty()) {
			throw new BusinessException("Nº da condicionante não informado.");
		}
		if (condicionante.getIdEmpresa()==null) {
			throw new BusinessException("Empresa não informada.");
		}
		if (condicionante.getIdLicenca()==null) {
			throw new BusinessException("Licença não informada.");
		}
		if (condicionante.getDataInicial()==null) {
			throw new BusinessException("Data inicial não informada.");
		}
	}

	/**
	 * Import-time validation. Only the number and class are required. The messages include the
	 * description or the number so the failing row can be identified.
	 */
	private void prepareSaveLicenca(Licenca licenca) throws BusinessException {
		if (licenca==null) {
			throw new BusinessException("Estrutura da licença não informada.");
		}
		if (licenca.getNroLicenca()==null || licenca.getNroLicenca().isEmpty()) {
			throw new BusinessException(String.format("Nº da licença não informado. Descrição: %s",licenca.getDescricao()));
		}
		if (licenca.getIdClasseLicenca()==null) {
			throw new BusinessException(String.format("Classe da licença não informado. Licença: %s", licenca.getNroLicenca()));
		}
	}

	/**
	 * Bulk import of condicionantes, with the same batching as saveLicencaImportacao: the list is
	 * sorted in place, and each entry is validated before it joins a batch of at most 1000.
	 */
	@Transactional
	@Override
	public void saveCondicionanteImportacao(Integer idEmpresa, List<Condicionante> lancamentos, Integer idUsuario) {
		if (lancamentos==null || lancamentos.isEmpty()) {
			throw new BusinessException("Lançamentos não informados.");
		}
		logger.debug("Iniciando salvar condicionantes.size={}",lancamentos.size());
		lancamentos.sort(new Comparator<Condicionante>() {
			@Override
			public int compare(Condicionante cpObj, Condicionante cpOther) {
				// Ordering is by number, then initial date, then description when both
				// descriptions are present. A pair where either number is null compares as equal.
				if (cpObj.getNumero()!=null && cpOther.getNumero()!=null) {
					int iCmp = cpObj.getNumero().compareTo(cpOther.getNumero());
					if (iCmp==0)
						iCmp = cpObj.getDataInicial().compareTo(cpOther.getDataInicial()); 
					if (iCmp==0 && cpObj.getDescricao()!=null && cpOther.getDescricao()!=null)
						iCmp = cpObj.getDescricao().compareTo(cpOther.getDescricao()); 
					return iCmp;
				}
				return 0;
			} 
		});
		final int commitRows = 1000;
		List<Condicionante> cachedDB = new ArrayList<Condicionante>();
		int rowCount = 0;
		int rowIdx = 0;
		// Validation runs before an entry is added, so a failing entry throws before its own batch
		// is saved.
		for (Condicionante lctoItem : lancamentos) {
			prepareSaveCondicionante(lctoItem);
			// Ids come from the condicionaSeq generator when saveAll persists the new rows.
			rowIdx++;
			rowCount++;
			cachedDB.add(lctoItem);
			if (rowIdx>=commitRows) {
				logger.debug("Salvando registro {} de {}",rowCount,lancamentos.size());
				condicionanteDAO.saveAll(cachedDB);
				rowIdx = 0;
				cachedDB.clear();
			}
		}
		if (cachedDB.size()>0) {
			logger.debug("Salvando registro {} de {}",rowCount,lancamentos.size());
			condicionanteDAO.saveAll(cachedDB);
			rowIdx = 0;
			cachedDB.clear();
		}
	}
	
}
