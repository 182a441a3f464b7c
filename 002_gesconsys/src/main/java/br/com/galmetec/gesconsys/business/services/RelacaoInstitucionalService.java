/*
 * Declares the service contract for two record types, meeting records and information records,
 * each with its own participants and attachments. Each type has filtered search, fetch by id, save
 * and delete operations. Meeting operations always take the company id together with the record
 * id, while information operations take only the record id. The saves for the two main records
 * receive the user as a `String`, and the participant and attachment saves receive an `Integer`
 * user id.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacaoParticipante;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoParticipante;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.time.LocalDate;
import java.util.List;

public interface RelacaoInstitucionalService {
  /**
   * Takes the same filter set as `findRegistrosInformacoes`: free text, area ids, responsible,
   * status ids, type, a date range and the company.
   */
  List<RegistroReuniao> findRegistrosReunioes(final String texto, final List<Integer> idsArea,
      final Integer idResponsavel,
      final List<Integer> idsStatus, final Integer idTipo, final LocalDate dataInicio, final LocalDate dataFim,
      final Integer idEmpresa);

  RegistroReuniao getRegistroReuniaoById(final Integer idEmpresa, final Integer idRegistroReuniao);

  /**
   * Declares `BusinessException` for save failures, as every save and delete here does. Only the
   * lookups declare none.
   */
  RegistroReuniao saveRegistroReuniao(final RegistroReuniao registro, final String usuario)
      throws BusinessException;

  void deleteRegistroReuniao(final Integer idEmpresa, final Integer idRegistroReuniao)
      throws BusinessException;

  /**
   * Participants and attachments are addressed by the parent record's company and id, plus their
   * own id for single lookups and deletes.
   */
  List<RegistroReuniaoParticipante> findParticipantesReuniao(final Integer idEmpresa,
      final Integer idRegistroReuniao);

  RegistroReuniaoParticipante getParticipanteReuniaoById(final Integer idEmpresa, final Integer idRegistroReuniao,
      final Integer idParticipante);

  RegistroReuniaoParticipante saveParticipanteReuniao(final RegistroReuniaoParticipante participante,
      final Integer idUsuario)
      throws BusinessException;

  void deleteParticipanteReuniao(final Integer idEmpresa, final Integer idRegistroReuniao,
      final Integer idParticipante)
      throws BusinessException;

  List<RegistroReuniaoAnexo> findAnexosReuniao(final Integer idEmpresa, final Integer idRegistroReuniao);

  RegistroReuniaoAnexo getAnexoReuniaoById(final Integer idEmpresa, final Integer idRegistroReuniao,
      final Integer idAnexo);

  RegistroReuniaoAnexo saveAnexoReuniao(final RegistroReuniaoAnexo anexo, final Integer idUsuario)
      throws BusinessException;

  void deleteAnexoReuniao(final Integer idEmpresa, final Integer idRegistroReuniao, final Integer idAnexo)
      throws BusinessException;

  /**
   * Filters mirror the meeting search, but the single lookups, saves and deletes below identify an
   * information record by its id alone.
   */
  List<RegistroInformacao> findRegistrosInformacoes(final String texto, final List<Integer> idsArea,
      final Integer idResponsavel,
      final List<Integer> idsStatus, final Integer idTipo, final LocalDate dataInicio, final LocalDate dataFim,
      final Integer idEmpresa);

  RegistroInformacao getRegistroInformacaoById(final Integer idRegistroInformacao);

  /**
   * Like `saveRegistroReuniao`, this takes the user as a `String`, while the participant and
   * attachment saves below take an `Integer` id.
   */
  RegistroInformacao saveRegistroInformacao(final RegistroInformacao registro, final String usuario)
      throws BusinessException;

  void deleteRegistroInformacao(final Integer idRegistroInformacao) throws BusinessException;

  List<RegistroInformacaoParticipante> findParticipantesInformacao(final Integer idRegistroInformacao);

  RegistroInformacaoParticipante getParticipanteInformacaoById(final Integer idRegistroInformacao,
      final Integer idParticipante);

  RegistroInformacaoParticipante saveParticipanteInformacao(final RegistroInformacaoParticipante participante,
      final Integer idUsuario)
      throws BusinessException;

  void deleteParticipanteInformacao(final Integer idRegistroInformacao, final Integer idParticipante)
      throws BusinessException;

  List<RegistroInformacaoAnexo> findAnexosInformacao(final Integer idRegistroInformacao);

  RegistroInformacaoAnexo getAnexoInformacaoById(final Integer idRegistroInformacao, final Integer idAnexo);

  RegistroInformacaoAnexo saveAnexoInformacao(final RegistroInformacaoAnexo anexo, final Integer idUsuario)
      throws BusinessException;

  void deleteAnexoInformacao(final Integer idRegistroInformacao, final Integer idAnexo) throws BusinessException;
}
