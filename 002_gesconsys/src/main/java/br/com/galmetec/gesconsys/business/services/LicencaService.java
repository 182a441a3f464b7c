/*
 * Declares the service contract for environmental licences and their conditions (condicionantes),
 * covering filtered searches, lookups by id, saves that take the acting user's id, deletes,
 * document and attachment uploads, links to works (obras), action plans, notes and bulk import.
 * Most writes declare BusinessException, and several deletes report their outcome as a Boolean
 * rather than void. Document operations identify a file by its owner id plus a sequence number, so
 * the sequence getters and the BySeq lookups work as a pair.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.licencas.CondicionanteDocumento;
import br.com.galmetec.gesconsys.beans.licencas.LicencaDocumento;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObra;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObraVO;
import br.com.galmetec.gesconsys.beans.licencas.PlanoAcaoCondicionante;
import br.com.galmetec.gesconsys.beans.shared.CaraterCondicionante;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.CondicionanteNota;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.StatusCondicionante;
import br.com.galmetec.gesconsys.beans.shared.StatusLicenca;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.time.LocalDate;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface LicencaService {

	/**
	 * Takes a text status and a numeric status id side by side, plus a date window from dataInicio
	 * to dataFim and the company id, each as a separate filter.
	 */
	List<Condicionante> findCondicionantes(List<Integer> ids, String nome, Integer idTipo, String status,
											Integer idStatus, LocalDate dataInicio, LocalDate dataFim, Integer idEmpresa);
	List<CaraterCondicionante> findCaraters(String nome);
	Condicionante getCondicionanteById(Integer idCondicionante);
	CaraterCondicionante getCaraterCondicionanteById(Integer idCarater);
	Boolean deleteCondicionante(Integer idCondicionante) throws BusinessException;
	Boolean deleteCarater(Integer idCarater) throws BusinessException;

	/**
	 * Adds the issuing body (idOrgao) and a list of works ids to the same set of filters used for
	 * conditions.
	 */
	List<Licenca> findLicencas(List<Integer> ids, String nome, Integer idTipo, String status,
							   Integer idStatus, LocalDate dataInicio, LocalDate dataFim, Integer idEmpresa, Integer idOrgao, List<Integer> idObras);
	List<StatusLicenca> findStatus(String status);
	List<StatusCondicionante> findStatusCondicionantes(String status);
	Licenca getLicencaById(Integer idLicenca);
	StatusLicenca getStatusById(Integer idStatus);
	StatusCondicionante getStatusCondicionanteById(Integer idStatus);
	/**
	 * Unlike the other deletes, this one also takes a reason (motivo) along with the licence id.
	 */
	Boolean deleteLicenca(Integer idLicenca, String motivo) throws BusinessException;
	Boolean deleteStatus(Integer idStatus) throws BusinessException;
	Boolean deleteStatusCondicionante(Integer idStatus) throws BusinessException;
	/**
	 * Each save takes the id of the user making the change and returns the saved object.
	 */
	CaraterCondicionante saveCarater(CaraterCondicionante carater, Integer idUsuario) throws BusinessException;
	StatusLicenca saveStatus(StatusLicenca status, Integer idUsuario) throws BusinessException;
	StatusCondicionante saveStatusCondicionante(StatusCondicionante status, Integer idUsuario) throws BusinessException;
	Condicionante saveCondicionante(Condicionante condicionante, Integer idUsuario) throws BusinessException;
	Licenca saveLicenca(Licenca licenca, Integer idUsuario) throws BusinessException;
	Licenca getLicencaByNro(Integer idEmpresa, String numero);

	List<LicencaDocumento> findDocumentosByLicenca(Integer idLicenca);
	/**
	 * Yields an Integer sequence for the licence's documents, and getDocumentoLicencaBySeq looks a
	 * document up by that same sequence.
	 */
	Integer getSequenciaDocumentoLicenca(Integer idLicenca);
	/**
	 * This overload records one LicencaDocumento for a company; the overload further down takes
	 * the host, a list of documents and the uploaded MultipartFile list together.
	 */
	LicencaDocumento registraUploadAnexoLicenca(LicencaDocumento documento, Integer idEmpresa) throws BusinessException;
	LicencaDocumento getDocumentoLicencaBySeq(Integer idLicenca, Integer seq);
	/**
	 * Removal takes the owner id, the sequence, a document id, the user and a document type string
	 * together.
	 */
	Boolean removeDocumentoLicenca(Integer idLicenca, Integer seq, Integer idDocumento, Integer idUsuario,
								   String tipoDoc) throws BusinessException;


	List<CondicionanteDocumento> findDocumentosByCondicionante(Integer idCondicionante);
	Integer getSequenciaDocumento(Integer idCondicionante);

	/**
	 * Takes the host, the documents and the matching uploaded files in one call and returns the
	 * list of documents.
	 */
	List<CondicionanteDocumento> registraUploadAnexoCondicionante(String host, Integer idCondicionante, List<CondicionanteDocumento> documentos, Integer
																			idEmpresa, List<MultipartFile> fileList) throws BusinessException;
	List<LicencaDocumento> registraUploadAnexoLicenca(String host, Integer idCondicionante, List<LicencaDocumento> documentos, Integer
			idEmpresa, List<MultipartFile> fileList) throws BusinessException;
	CondicionanteDocumento getDocumentoBySeq(Integer idCondicionante, Integer seq);
	Boolean removeDocumento(Integer idCondicionante, Integer seq, Integer idCorrespondencia, Integer idUsuario, String tipoDoc) throws BusinessException;

	List<Condicionante> findCondicionantesByCorrespondencia(Integer idCorrespondencia, Integer idEmpresa);
	List<Condicionante> findCondicionantesByLicenca(Integer idLicenca, List<Integer> idsCorrespondencias, String nroCorresp);
	List<Condicionante> findCondicionantesAndLicencas(Integer idEmpresa, String queryDesc);
	void deleteDocumento(LicencaDocumento documento) throws BusinessException;
	Integer removeCorrespondenciaCondicionante(Integer idCondicionante);

	List<LicencaObra> findObrasByLicenca(Integer idLicenca);
	/**
	 * A works link is identified by the works, licence and company ids together.
	 */
	LicencaObra getLicencaObraById(Integer idObra, Integer idLicenca, Integer idEmpresa);
	/**
	 * Two overloads share this name: the entity form returns the saved LicencaObra, while the
	 * LicencaObraVO form returns only a Boolean.
	 */
	LicencaObra saveLicencaObra(LicencaObra obra, Integer idUsuario) throws BusinessException;
	Boolean saveLicencaObra(LicencaObraVO obra, Integer idUsuario) throws BusinessException;
	Boolean deleteLicencaObra(Integer idObra, Integer idLicenca, Integer idUsuario) throws BusinessException;

	List<PlanoAcaoCondicionante> findPlanosAcao(Integer idCondicionante, Integer idEmpresa);

	PlanoAcaoCondicionante getPlanoAcaoById(Integer idPlano, Integer idEmpresa);

	PlanoAcaoCondicionante savePlanoAcao(PlanoAcaoCondicionante plano, Integer idUsuario) throws BusinessException;

	Boolean deletePlanoAcao(Integer idPlano, Integer idUsuario) throws BusinessException;

	Anexo getDocumentoById(Integer idDocumento, Integer idEmpresa);

	List<CondicionanteNota> findCondicionanteNota(Integer idCondicionante, String conteudo);

	CondicionanteNota getCondicionanteNota(Integer idCondicionante, Integer idNota);

	CondicionanteNota saveCondicionanteNota(CondicionanteNota nota, Integer idUsuario) throws BusinessException;

	void deleteCondicionanteNota(Integer idCondicionante, Integer idNota) throws BusinessException;

	void deleteAnexo(Integer idCondicionante, Integer seq) throws BusinessException;

	/**
	 * Takes a condition id and a plan id and returns a Boolean result.
	 */
	Boolean updateAnexoPlanoAcao(Integer idCondicionante, Integer idPlano);

	/**
	 * Licence import declares no checked exception, while condition import below declares
	 * BusinessException.
	 */
	void saveLicencaImportacao(Integer idEmpresa, List<Licenca> licencas, Integer idUsuario);

	void saveCondicionanteImportacao(Integer idEmpresa, List<Condicionante> condicionantes, Integer idUsuario) throws BusinessException;

	List<Licenca> findLicencasByItemContratual(Integer idItemContrato, Integer idEmpresa);

	/**
	 * Unlike the condition and licence upload methods, the action-plan upload declares no
	 * BusinessException.
	 */
	List<PlanoAcaoCondicionante> registraUploadAnexoPlanoAcao(String host, Integer idPlano, List<PlanoAcaoCondicionante> documentos, Integer
			idEmpresa, List<MultipartFile> fileList);

	List<PlanoAcaoCondicionante> findDocumentosByPlanoAcao(Integer idPlano);

	Boolean removeDocumentoPlanoAcao(Integer idCondicionante, Integer seq, Integer idEmpresa);
	/**
	 * Takes a single works id and also a list of works ids.
	 */
	List<LicencaObra> findLicencasByObra(Integer idObra, List<Integer> idsObra);
}
