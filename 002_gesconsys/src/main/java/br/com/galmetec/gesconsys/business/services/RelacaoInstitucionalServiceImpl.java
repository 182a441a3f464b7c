/*
 * Application service for two kinds of institutional-relations records: meetings, keyed by company
 * plus record id, and informations, keyed by a single id, each with its own participants and
 * attachments. Each method checks its arguments, throws BusinessException with a user-facing
 * message, and hands the work to the matching DAO, resolving the login to a Usuario where an
 * author id is needed. Deleting a record is cascaded by hand: participants first, then
 * attachments, then the record itself. An attachment's GED entry is removed only when its link
 * count, read before the link is deleted, shows that no other link points to it.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacaoParticipante;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoParticipante;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.dao.geral.RegistroInformacaoDAO;
import br.com.galmetec.gesconsys.business.dao.geral.RegistroReuniaoDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class RelacaoInstitucionalServiceImpl implements RelacaoInstitucionalService {

    /**
     * Used only to check that an optional area id exists when a meeting is saved.
     */
    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private RegistroReuniaoDAO registroReuniaoDAO;

    /**
     * Despite its name, this DAO serves the RegistroInformacao records and their participants and
     * attachments.
     */
    @Autowired
    private RegistroInformacaoDAO registroComunicacaoDAO;
    
    /**
     * Turns the login string passed to the save methods into a Usuario whose id is stored as the
     * author.
     */
    @Autowired
    private UsuarioDAO usuarioDAO;
    
    /**
     * Counts the links to an attachment and removes the attachment itself.
     */
    @Autowired
    private GedService gedService;

    private final Logger logger = LoggerFactory.getLogger(RelacaoInstitucionalServiceImpl.class);

    /** true se o anexo não tem outros vínculos além do que está sendo removido. */
    private boolean soEsteVinculo(Anexo anexo) {
        // Meant to be called while the link being removed still exists, so that link is part of
        // the count: a count of 1 gives true and 2 gives false; a count of 0 also gives true, and
        // a null attachment gives false.
        return anexo != null
                && gedService.contarVinculosAnexo(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo()) <= 1;
    }

    /** Remove o registro ANEXO do GED só se ele ficar órfão. */
    private void removerAnexoDoGed(Anexo anexo, boolean soEsteVinculo) {
        // Attachment links without an Anexo are skipped, so deleting such a link never touches
        // GED.
        if (anexo == null) { return; }
        // The flag comes from soEsteVinculo, computed by the caller before the link row was
        // deleted.
        if (soEsteVinculo) {
            gedService.removeAnexo(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
        } else {
            logger.info("REG-823 anexo {}/{} é referenciado por outro vínculo: só o vínculo saiu",
                    anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
        }
    }
    
    /*
     * Reuniões
     * 
     */
    @Override
    public List<RegistroReuniao> findRegistrosReunioes(String searchContent, List<Integer> empresas, Integer idArea,
            List<Integer> entidades, Integer status, LocalDate datInicial, LocalDate datFinal, Integer idUsuario) {
        // Only a null list is refused; an empty list passes and goes on to the DAO.
        if (empresas == null) {
            throw new BusinessException("Selecione ao menos uma empresa para filtrar.");
        }
        
        LocalDateTime inicioDtm = null;
        LocalDateTime finalDtm = null;
        LocalDate sysDate = LocalDate.now();
        // Each missing bound is filled on its own, so a caller can pass one date and let the other
        // default to the current calendar year.
        if (datInicial == null) {
            datInicial = LocalDate.of(sysDate.getYear(), 1, 1);
        }
        if (datFinal == null) {
            // December 1 moved to the last day of its month yields December 31 of the current
            // year.
            datFinal = LocalDate.of(sysDate.getYear(), 12, 1).with(TemporalAdjusters.lastDayOfMonth());
        }
        
        // Both bounds become midnight, so the end bound is the very start of datFinal, and the DAO
        // receives it as is.
        inicioDtm = datInicial.atStartOfDay();
        finalDtm = datFinal.atStartOfDay();
        
        return registroReuniaoDAO.findAll(searchContent, empresas, idArea, entidades, status, inicioDtm, finalDtm, idUsuario);
    }

    @Override
    public RegistroReuniao getRegistroReuniaoById(Integer idEmpresa, Integer idRegistro) {
        // Zero counts as missing, the same as null; the same rule holds for every id check in this
        // class.
        if ((idEmpresa == null) || (idEmpresa.equals(0))) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if ((idRegistro == null) || (idRegistro.equals(0))) {
            throw new BusinessException("Identificador do registro não informado.");
        }
        
        return registroReuniaoDAO.getById(idEmpresa, idRegistro);
    }

    @Override
    @Transactional
    public RegistroReuniao saveRegistroReuniao(RegistroReuniao registro, String usuario) throws BusinessException {
        // The checks run in this order and stop at the first failure, so only one message is
        // returned per call.
        if (registro == null) {
            throw new BusinessException("Estrutura do registro não foi informada corretamente.");
        }
        
        if ((usuario == null) || (usuario.isEmpty())) {
            throw new BusinessException("Usuário não foi informado.");
        }
        
        // The record's own user id is required, but the id passed to the DAO below comes from the
        // login, not from this field.
        if (registro.getIdUsuario() == null) {
            throw new BusinessException("Usuário não foi informado.");
        }
        
        if (registro.getAssunto() == null) {
            throw new BusinessException("Assunto não foi informado.");
        }
        
        if (registro.getDataInteracao() == null) {
            throw new BusinessException("Data não foi informada.");
        }
        
        // Only the value 1 is accepted; any other value refuses the save.
        if (registro.getDeclaracao() != 1) {
            throw new BusinessException("Declaração não aceita.");
        }
        
        // A missing status becomes 0, which then also triggers the scheduling timestamp below.
        if (registro.getStatus() == null) {
            registro.setStatus(0);
        }
        
        // Valida a área 
        Integer idArea = registro.getIdArea();
        // The area is optional; it is only looked up when an id is given.
        if (idArea != null) {
            EmpresaArea area = cadastroService.getAreaById(idArea);
            if (area == null) {
                throw new BusinessException("A Área informada não foi encontrada.");
            }
        }
        
        // Valida o usuário 
        Usuario user = usuarioDAO.getByLogin(usuario);
        // An unknown login refuses the save before anything is written.
        if (user == null) {
            throw new BusinessException("Usuário não foi encontrado.");
        }

        // Every save with status 0 sets the scheduling timestamp to today's midnight, overwriting
        // any value the record already had.
        if (registro.getStatus().equals(0)) {
            // Agendado
            registro.setDatHorAgendamento(LocalDate.now().atStartOfDay());
        }
            
        // The record is saved before its participants, so that a new record's generated keys are
        // available to fill their keys.
        RegistroReuniao registroDB =  registroReuniaoDAO.save(registro, user.getId());
        
        // Atualiza os participantes.
        if ((registro.getParticipantes() != null) && (!registro.getParticipantes().isEmpty())) {
            // A participant key part left null takes the saved record's value, so new participants
            // attach to this record; key parts already set are kept. Each one passes through
            // saveParticipanteReuniao, so a participant without a name throws after the record and
            // any earlier participants were already sent to the DAO.
            for (RegistroReuniaoParticipante part: registro.getParticipantes()) {
                if (part.getId().getIdEmpresa() == null) {
                    part.getId().setIdEmpresa(registroDB.getId().getIdEmpresa());
                }
                if (part.getId().getIdRegistro() == null) {
                    part.getId().setIdRegistro(registroDB.getId().getIdRegistro());
                }
                
                saveParticipanteReuniao(part, user.getId());
            }
        }
        
        return registroDB;
    }
    
    @Override
    @Transactional
    public void deleteRegistroReuniao(Integer idEmpresa, Integer idRegistro) throws BusinessException {
        // The ids are not checked here; a lookup that finds nothing is refused with a
        // BusinessException.
        RegistroReuniao registro =  registroReuniaoDAO.getById(idEmpresa, idRegistro);
        if (registro == null) {
            throw new BusinessException("Registro para exclusão não foi encontrada.");
        }

        // Busca e exclui os participantes.
        List<RegistroReuniaoParticipante> participantes = findParticipantesReuniao(idEmpresa, idRegistro);
        // Each participant is removed through deleteParticipanteReuniao, which reads it again by
        // its sequence before deleting.
        if (participantes != null) {
            for (RegistroReuniaoParticipante part : participantes) {
                deleteParticipanteReuniao(idEmpresa, idRegistro, part.getId().getSequencia());
            }
        }
        // Busca os anexos
        List<RegistroReuniaoAnexo> anexos = findAnexosReuniao(registro.getId().getIdEmpresa(), registro.getId().getIdRegistro());
        // Each link goes through deleteAnexoReuniao, so the GED entry is removed only for
        // attachments with no other link.
        if (anexos != null) {
            for (RegistroReuniaoAnexo anx: anexos) {
                // Remove os vínculos; o anexo sai do GED se não tiver outro vínculo.
                deleteAnexoReuniao(anx.getId().getIdEmpresa(), anx.getId().getIdRegistro(), anx.getId().getSequencia());
            }
        }
        
        // The record is deleted last, after its child rows. Only this DAO call has its
        // DataAccessException turned into a BusinessException here; failures from the child
        // deletes reach the caller as those methods raise them.
        try {
            registroReuniaoDAO.delete(registro);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<RegistroReuniaoParticipante> findParticipantesReuniao(Integer idEmpresa, Integer idRegistro) {
        return registroReuniaoDAO.findParticipantes(idEmpresa, idRegistro);
    }

    @Override
    public RegistroReuniaoParticipante getParticipanteReuniaoById(Integer idEmpresa, Integer idRegistro, Integer sequencia) {
        // The same zero-or-null rule as the other lookups, checked company, sequence, then record.
        if ((idEmpresa == null) || (idEmpresa.equals(0))) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if ((sequencia == null) || (sequencia.equals(0))) {
            throw new BusinessException("Sequência não informada.");
        }
        if ((idRegistro == null) || (idRegistro.equals(0))) {
            throw new BusinessException("Identificador do registro não informado.");
        }
        
        return registroReuniaoDAO.getParticipanteById(idEmpresa, idRegistro, sequencia);
    }

    @Override
    @Transactional
    public RegistroReuniaoParticipante saveParticipanteReuniao(RegistroReuniaoParticipante registro, Integer idUsuario) throws BusinessException {
        if (registro == null) {
            throw new BusinessException("Estrutura do participante não foi informada corretamente.");
        }
        // The name is the only participant field checked here; the keys are passed to the DAO as
        // they are.
        if (registro.getNome() == null) {
            throw new BusinessException("Nome do participante não foi informado.");
        }
        if (idUsuario == null) {
            throw new BusinessException("Identificador do usuário não foi informado.");
        }

        return registroReuniaoDAO.saveParticipante(registro, idUsuario);
    }

    @Override
    @Transactional
    public void deleteParticipanteReuniao(Integer idEmpresa, Integer idRegistro, Integer sequencia) throws BusinessException {
        // No id checks here; a missing participant is refused with a BusinessException.
        RegistroReuniaoParticipante registro = registroReuniaoDAO.getParticipanteById(idEmpresa, idRegistro, sequencia);
        if (registro == null) {
            throw new BusinessException("Participante para exclusão não foi encontrado.");
        }

        try {
            registroReuniaoDAO.deleteParticipante(registro);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<RegistroReuniaoAnexo> findAnexosReuniao(Integer idEmpresa, Integer idRegistro) {
        return registroReuniaoDAO.findAnexos(idEmpresa, idRegistro);
    }

    @Override
    public RegistroReuniaoAnexo getAnexoReuniaoById(Integer idEmpresa, Integer idRegistro, Integer sequencia) {
        // Checked in the order sequence, record, company, so with several ids missing the message
        // names the sequence.
        if ((sequencia == null) || (sequencia.equals(0))) {
            throw new BusinessException("Sequência não informada.");
        }
        if ((idRegistro == null) || (idRegistro.equals(0))) {
            throw new BusinessException("Identificador do registro não informado.");
        }
        if ((idEmpresa == null) || (idEmpresa.equals(0))) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        
        return registroReuniaoDAO.getAnexoById(idEmpresa, idRegistro, sequencia);
    }

    @Override
    @Transactional
    public RegistroReuniaoAnexo saveAnexoReuniao(RegistroReuniaoAnexo registro, Integer idUsuario) throws BusinessException {
        // Only the structure and the user id are checked; whether the linked Anexo exists is left
        // to the DAO.
        if (registro == null) {
            throw new BusinessException("Estrutura do anexo não foi informada corretamente.");
        }
        if (idUsuario == null) {
            throw new BusinessException("Identificador do usuário não foi informado.");
        }

        return registroReuniaoDAO.saveAnexo(registro, idUsuario);
    }

    @Override
    @Transactional
    public void deleteAnexoReuniao(Integer idEmpresa, Integer idRegistro, Integer sequencia) throws BusinessException {
        // The message reused here is raised when the attachment link is not found.
        RegistroReuniaoAnexo registro = registroReuniaoDAO.getAnexoById(idEmpresa, idRegistro, sequencia);
        if (registro == null) {
            throw new BusinessException("Participante para exclusão não foi encontrado.");
        }

        // Decide antes de remover o vínculo (soEsteVinculo considera se há outros).
        final boolean removerAnexo = soEsteVinculo(registro.getAnexo());
        // The link row is deleted first and the GED entry afterwards; if the DAO delete throws,
        // GED is not touched and the error returns as a BusinessException.
        try {
            registroReuniaoDAO.deleteAnexo(registro);
            removerAnexoDoGed(registro.getAnexo(), removerAnexo);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }
    
    /*
     * Informações/Comunicações
     * 
     */
    @Override
    public List<RegistroInformacao> findRegistrosInformacoes(String searchContent, List<Integer> empresas, Integer idArea,
            List<Integer> entidades, Integer status, LocalDate datInicial, LocalDate datFinal, Integer idUsuario) {
        // Same rule as for meetings: a null list is refused, an empty one is passed on.
        if (empresas == null) {
            throw new BusinessException("Selecione ao menos uma empresa para filtrar.");
        }
        // Both calendars start at the current moment, so only the year is kept from it when a date
        // is defaulted.
        Calendar inicio = Calendar.getInstance();
        Calendar fim = Calendar.getInstance();
        LocalDateTime inicioDtm = null;
        LocalDateTime finalDtm = null;
        // Each missing date is defaulted on its own. The default range starts on January 1 and ends
        // on December 31 of the current year; the Calendar time of day is dropped when converted to
        // LocalDate.
        if (datInicial == null) {
            inicio.set(Calendar.DAY_OF_MONTH, 1);
            inicio.set(Calendar.MONTH, Calendar.JANUARY);
            datInicial = inicio.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        if (datFinal == null) {
            fim.set(Calendar.DAY_OF_MONTH, 31);
            fim.set(Calendar.MONTH, Calendar.DECEMBER);
            datFinal = fim.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        // These are midnight of the same two dates, so converting back with toLocalDate yields
        // exactly datInicial and datFinal.
        inicioDtm = datInicial.atStartOfDay();
        finalDtm = datFinal.atStartOfDay();

        LocalDate inicioLocalDate = inicioDtm.toLocalDate();
        LocalDate fimLocalDate = finalDtm.toLocalDate();

        // Unlike the meeting query, this DAO takes the bounds as LocalDate values, not
        // LocalDateTime.
        return registroComunicacaoDAO.findAll(searchContent, empresas, idArea, entidades, status, inicioLocalDate, fimLocalDate, idUsuario);
    }

    @Override
    public RegistroInformacao getRegistroInformacaoById(Integer idComunicacao) {
        // The information record has a single key, so one id fully identifies it.
        if ((idComunicacao == null) || (idComunicacao.equals(0))) {
            throw new BusinessException("Identificador do registro não informado.");
        }

        return registroComunicacaoDAO.getById(idComunicacao);
    }

    @Override
    @Transactional
    public RegistroInformacao saveRegistroInformacao(RegistroInformacao comunicacao, String usuario) throws BusinessException {
        if (comunicacao == null) {
            throw new BusinessException("Estrutura da comunicação não foi informada corretamente.");
        }

        if ((usuario == null) || (usuario.isEmpty())) {
            throw new BusinessException("Usuário não foi informado.");
        }

        // This path requires a responsible person, where the meeting path requires a user id and
        // an accepted declaration.
        if (comunicacao.getIdResponsavel() == null) {
            throw new BusinessException("Responsável não foi informado.");
        }
        
        if (comunicacao.getAssunto() == null) {
            throw new BusinessException("Assunto não foi informado.");
        }

        if (comunicacao.getDataInformacao() == null) {
            throw new BusinessException("Data do registro não foi informada.");
        }

        // Valida o usuário.
        Usuario user = usuarioDAO.getByLogin(usuario);
        // An unknown login refuses the save; the found user's id is recorded as the author.
        if (user == null) {
            throw new BusinessException("Usuário não foi encontrado.");
        }

        // Unlike saveRegistroReuniao, participants are not saved here; they go through
        // saveParticipanteInformacao.
        return registroComunicacaoDAO.save(comunicacao, user.getId());
    }
    
    @Override
    @Transactional
    public void deleteRegistroInformacao(Integer idComunicacao) throws BusinessException {
        // The id is not checked here; a lookup that finds nothing is refused with a
        // BusinessException.
        RegistroInformacao registro = registroComunicacaoDAO.getById(idComunicacao);
        if (registro == null) {
            throw new BusinessException("Registro para exclusão não foi encontrada.");
        }

        // Busca e exclui os participantes.
        List<RegistroInformacaoParticipante> participantes = findParticipantesInformacao(idComunicacao);
        // Each participant is removed through deleteParticipanteInformacao, which reads it again
        // by its sequence.
        if (participantes != null) {
            for (RegistroInformacaoParticipante part : participantes) {
                deleteParticipanteInformacao(idComunicacao, part.getId().getSequencia());
            }
        }
        // Busca os anexos
        List<RegistroInformacaoAnexo> anexos = findAnexosInformacao(registro.getId());
        // Fetched by registro.getId(), the id of the record just found, which matches
        // idComunicacao.
        if (anexos != null) {
            for (RegistroInformacaoAnexo anx: anexos) {
                // Remove os vínculos; o anexo sai do GED se não tiver outro vínculo.
                deleteAnexoInformacao(anx.getId().getIdInformacao(), anx.getId().getSequencia());
            }
        }
        
        // The record goes last, once its participants and attachment links are gone; only this
        // call's DataAccessException is wrapped here.
        try {
            registroComunicacaoDAO.delete(registro);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }
    
    @Override
    public List<RegistroInformacaoParticipante> findParticipantesInformacao(Integer idComunicacao) {
        return registroComunicacaoDAO.findParticipantes(idComunicacao);
    }

    @Override
    public RegistroInformacaoParticipante getParticipanteInformacaoById(Integer idComunicacao, Integer sequencia) {
        // Sequence is checked before the record id, so it is the one reported when both are
        // missing.
        if ((sequencia == null) || (sequencia.equals(0))) {
            throw new BusinessException("Sequência não informada.");
        }
        if ((idComunicacao == null) || (idComunicacao.equals(0))) {
            throw new BusinessException("Identificador da comunicação não informado.");
        }

        return registroComunicacaoDAO.getParticipanteById(idComunicacao, sequencia);
    }

    @Override
    @Transactional
    public RegistroInformacaoParticipante saveParticipanteInformacao(RegistroInformacaoParticipante registro, Integer idUsuario) throws BusinessException {
        // Same checks as for meeting participants: structure, name and user id.
        if (registro == null) {
            throw new BusinessException("Estrutura do participante não foi informada corretamente.");
        }
        if (registro.getNome() == null) {
            throw new BusinessException("Nome do participante não foi informado.");
        }
        if (idUsuario == null) {
            throw new BusinessException("Identificador do usuário não foi informado.");
        }

        return registroComunicacaoDAO.saveParticipante(registro, idUsuario);
    }

    @Override
    @Transactional
    public void deleteParticipanteInformacao(Integer idComunicacao, Integer sequencia) throws BusinessException {
        // No id checks; a participant that is not found is refused with a BusinessException.
        RegistroInformacaoParticipante registro = registroComunicacaoDAO.getParticipanteById(idComunicacao, sequencia);
        if (registro == null) {
            throw new BusinessException("Participante para exclusão não foi encontrado.");
        }

        try {
            registroComunicacaoDAO.deleteParticipante(registro);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<RegistroInformacaoAnexo> findAnexosInformacao(Integer idComunicacao) {
        return registroComunicacaoDAO.findAnexos(idComunicacao);
    }

    @Override
    public RegistroInformacaoAnexo getAnexoInformacaoById(Integer idComunicacao, Integer sequencia) {
        // Zero or null in either id is refused before the DAO lookup.
        if ((sequencia == null) || (sequencia.equals(0))) {
            throw new BusinessException("Sequência não informada.");
        }
        if ((idComunicacao == null) || (idComunicacao.equals(0))) {
            throw new BusinessException("Identificador do registro não informado.");
        }

        return registroComunicacaoDAO.getAnexoById(idComunicacao, sequencia);
    }
    
    @Override
    @Transactional
    public RegistroInformacaoAnexo saveAnexoInformacao(RegistroInformacaoAnexo registro, Integer idUsuario) throws BusinessException {
        // Only the structure and the user id are checked before the DAO saves the link.
        if (registro == null) {
            throw new BusinessException("Estrutura do anexo não foi informada corretamente.");
        }
        if (idUsuario == null) {
            throw new BusinessException("Identificador do usuário não foi informado.");
        }

        return registroComunicacaoDAO.saveAnexo(registro, idUsuario);
    }

    @Override
    @Transactional
    public void deleteAnexoInformacao(Integer idComunicacao, Integer sequencia) throws BusinessException {
        // The message reused here is raised when the attachment link is not found.
        RegistroInformacaoAnexo registro = registroComunicacaoDAO.getAnexoById(idComunicacao, sequencia);
        if (registro == null) {
            throw new BusinessException("Participante para exclusão não foi encontrado.");
        }

        // Decide antes de remover o vínculo (soEsteVinculo considera se há outros).
        final boolean removerAnexo = soEsteVinculo(registro.getAnexo());
        // As for meetings, the GED decision was taken before this delete, and GED is touched only
        // after the link row is gone.
        try {
            registroComunicacaoDAO.deleteAnexo(registro);
            removerAnexoDoGed(registro.getAnexo(), removerAnexo);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }
}
