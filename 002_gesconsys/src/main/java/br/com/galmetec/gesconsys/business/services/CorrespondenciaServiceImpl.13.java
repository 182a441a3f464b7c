package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaNumeroDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ResumoStatusCorrespondenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
@Service
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

    private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

    @Autowired
    private CoreService coreService;

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private CorrespondenciaDAO correspondenciaDAO;

    @Autowired
    private CorrespondenciaNumeroDAO correspondenciaNumeroDAO;

    @Autowired
    private ResumoStatusCorrespondenciaDAO resumoStatusCorrespDAO;

    private void salvarEmailVariante(Email email, List<EmailDestinatario> destinatarios,
            String assunto, String tplName, Map<String, Object> tplData, boolean exibirPrazoFatal) {
        HashMap<String, Object> tplVariante = new HashMap<>(tplData);
        tplVariante.put("exibirPrazoFatal", exibirPrazoFatal);

        String emailContent = coreService.processTemplate(
                email.getId().getIdEmpresa(), 
                tplName, 
                tplVariante
        );

        email.setDestinatarios(destinatarios);
        email.setAssunto(assunto);
        coreService.saveEmail(email, emailContent);
    }

    @Override
    @Transactional
    public Correspondencia removeNumeroMinuta(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario, String ipExterno) throws BusinessException {
        logger.debug("Removendo número da minuta, empresa={}, corresp={}", idEmpresa, idCorrespondencia);
        Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
        String nroMinuta = corresp.getNroMinuta();

        CorrespondenciaNumero numero = correspondenciaNumeroDAO.getByNumeroMinuta(idEmpresa, nroMinuta);
        if (numero != null) {
            correspondenciaNumeroDAO.delete(numero);
        }

        // Atualiza correspondência
        corresp.setNroMinuta(null);
        correspondenciaDAO.saveNumeroMinuta(idCorrespondencia, idEmpresa, corresp.getNroMinuta());

        this.criarHistorico(
                idEmpresa, 
                idCorrespondencia, 
                String.format("Remoção do número da minuta '%s'", nroMinuta), 
                null,
                idUsuario
        );

        segurancaService.registraAuditoria(
                idEmpresa, 
                "Numeração Correspondência excluída - " + idCorrespondencia + "(" + nroMinuta + ")", 
                idUsuario, 
                TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(),
                ipExterno
        );

        return corresp;
    }

    @Override
    @Transactional
    public Boolean removeNumeroMinuta(Integer idEmpresa, String nroMinuta, 
            Integer idUsuario) throws BusinessException {
        logger.debug("Removendo número da minuta, nova correspondencia, empresa={}, nroMinuta={}",
                idEmpresa, nroMinuta);

        CorrespondenciaNumero numero = correspondenciaNumeroDAO.getByNumeroMinuta(idEmpresa, nroMinuta);
        if (numero != null) {
            correspondenciaNumeroDAO.delete(numero);
        }

        return true;
    }

    @Override
    @Transactional
    public boolean saveArea(Correspondencia correspondencia, Integer idUsuario) {
        if (correspondencia == null || correspondencia.getId().getIdCorrespondencia() == null) {
            throw new BusinessException("Identificador da corresponência não informado.");
        }
        
        Integer idArea = correspondencia.getIdArea();
        if (idArea == null) {
            throw new BusinessException("Área não selecionada.");
        }
        
        logger.debug("Salvando área correspondência");
        
        Correspondencia correspCache = this.getCorrespondenciaById(
                correspondencia.getId().getIdCorrespondencia(),
                correspondencia.getId().getIdEmpresa()
        );
        
        if (correspCache.getIdArea() != null) {
            if (!correspCache.getIdArea().equals(idArea)) {
                int update = correspondenciaDAO.saveArea(
                        correspondencia.getId().getIdEmpresa(),
                        correspondencia.getId().getIdCorrespondencia(),
                        correspondencia.getIdArea()
                );
                if (update > 0) {
                    StringBuilder output = new StringBuilder();
                    
                    output.append("Área alterada ");
                    if (correspCache.getArea() != null) {
                        output.append(" (")
                            .append(correspCache.getArea().getDescricao())
                            .append(")");
                    }
                    
                    this.criarHistorico(
                            correspondencia.getId().getIdEmpresa(), 
                            correspondencia.getId().getIdCorrespondencia(), 
                            output.toString(), 
                            null,
                            idUsuario
                    );
                    
                    return true;
                }
            }
        } else {
            if (correspCache.getIdArea() == null && correspondencia.getIdArea() != null) {
                int update = correspondenciaDAO.saveArea(
                        correspondencia.getId().getIdEmpresa(),
                        correspondencia.getId().getIdCorrespondencia(),
                        correspondencia.getIdArea()
                );
                if (update > 0) {
                    StringBuilder output = new StringBuilder();
                    output.append("Área Criada ");
                    
                    this.criarHistorico(
                            correspondencia.getId().getIdEmpresa(), 
                            correspondencia.getId().getIdCorrespondencia(), 
                            output.toString(), 
                            null,
                            idUsuario
                    );
                    
                    return true;
                }
            }
        }
        
        return false;
    }

    @Override
    @Transactional
    public boolean saveResponsavelArea(Correspondencia correspondencia, Integer idUsuario) {
        if (correspondencia == null || correspondencia.getId().getIdCorrespondencia() == null) {
            throw new BusinessException("Identificador da corresponência não informado.");
        }
        
        Integer idRespArea = correspondencia.getIdResponsavelArea();
        if (idRespArea == null) {
            throw new BusinessException("Responsável da área não selecionado.");
        }
        
        logger.debug("Salvando novo responsável área");
        int update = correspondenciaDAO.saveResponsavelArea(
                correspondencia.getId().getIdEmpresa(),
                correspondencia.getId().getIdCorrespondencia(),
                correspondencia.getIdResponsavelArea()
        );
        if (update > 0) {
            Usuario respArea = segurancaService.getUsuarioById(correspondencia.getIdResponsavelArea());
            this.criarHistorico(
                    correspondencia.getId().getIdEmpresa(), 
                    correspondencia.getId().getIdCorrespondencia(), 
                    String.format("Responsável Área alterado ('%s')", respArea.getNome()), 
                    null,
                    idUsuario
            );
            return true;
        }
        
        return false;
    }

    @Override
    public Correspondencia getCorrespondenciaByNroCarta(String nroCarta, Integer idEmpresa) {
        if (nroCarta == null) {
            throw new BusinessException("Número carta da correspondência não informado.");
        }
        
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        
        return correspondenciaDAO.getByNroCarta(nroCarta, idEmpresa);
    }

    @Override
    public List<String> findResumoPeriodos(String empresa, Integer ano) {
        Empresa emp = coreService.getEmpresaBySigla(empresa);
        if (emp == null) {
            throw new BusinessException(String.format("Empresa '%s' não foi encontrada.", empresa));
        }
        
        List<String> result = new ArrayList<>();
        List<Object[]> dataList = correspondenciaDAO.findResumoPeriodos(emp.getId(), ano);
        
        for (Object[] rawData : dataList) {
            if (rawData == null || rawData.length != 2) {
                continue;
            }
            result.add(String.format("%d-%d", rawData[0], rawData[1]));
        }
        
        return result;
    }

    @Override
    public KeyValue[] findResumoStatusCorrespondencias(
            String usuario,
            Integer anoCorresp,
            Integer mesCorresp,
            String empresaCorresp,
            List<Integer> areas,
            String classeDocto,
            List<Integer> tiposDocumento,
            List<Integer> statusAprovacao) {
        final int PROTO = 0;
        final int PROTO_PRAZO = 1;
        final int PROTO_FORA = 2;
        final int SEM_PROTOCOLO = 3;
        final int ANDAM = 4;
        final int ANDAM_PRAZO = 5;
        final int ANDAM_ATENCAO = 6;
        final int ANDAM_FORA = 7;

        Integer[] statusValues = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0};

        List<Integer> empresasId = new ArrayList<>();
        PublicUser usr = segurancaService.getUsuarioByLogin(usuario);
        if (usr == null) {
            throw new BusinessException("Usuário não encontrado.");
        }

        if (empresaCorresp == null) {
            List<UsuarioEmpresa> usrEmp = segurancaService.findEmpresasByUsuario(usr.getId());
            for (UsuarioEmpresa emp : usrEmp) {
                empresasId.add(emp.getId().getIdEmpresa());
            }
        } else {
            Empresa empDB = coreService.getEmpresaBySigla(empresaCorresp);
            empresasId.add(empDB.getId());
        }

        List<KeyValue> resumos = resumoStatusCorrespDAO.findAll(
                empresasId,
                anoCorresp,
                mesCorresp,
                areas,
                classeDocto,
                tiposDocumento,
                statusAprovacao
        );

        for (KeyValue resumo : resumos) {
            String status = resumo.getKey().toString();
            Object rawQtd = resumo.getRawValue();
            Integer qtde = 0;
            if (rawQtd instanceof Long) {
                qtde = ((Long) rawQtd).intValue();
            } else if (rawQtd instanceof Integer) {
                qtde = (Integer) rawQtd;
            }
            
            if (status.equalsIgnoreCase("ANDAMENTO_ATENCAO")) {
                statusValues[ANDAM] = statusValues[ANDAM] + qtde;
                statusValues[ANDAM_ATENCAO] = statusValues[ANDAM_ATENCAO] + qtde;
            } else {
                if (status.equalsIgnoreCase("ANDAMENTO_PRAZO")) {
                    statusValues[ANDAM] = statusValues[ANDAM] + qtde;
                    statusValues[ANDAM_PRAZO] = statusValues[ANDAM_PRAZO] + qtde;
                } else {
                    if (status.equalsIgnoreCase("ANDAMENTO_FORA")) {
                        statusValues[ANDAM] = statusValues[ANDAM] + qtde;
                        statusValues[ANDAM_FORA] = statusValues[ANDAM_FORA] + qtde;
                    } else {
                        if (status.equalsIgnoreCase("PROTOCOLO_PRAZO")) {
                            statusValues[PROTO] = statusValues[PROTO] + qtde;
                            statusValues[PROTO_PRAZO] = statusValues[PROTO_PRAZO] + qtde;
                        } else {
                            if (status.equalsIgnoreCase("PROTOCOLO_FORA")) {
                                statusValues[PROTO] = statusValues[PROTO] + qtde;
                                statusValues[PROTO_FORA] = statusValues[PROTO_FORA] + qtde;
                            } else {
                                if (status.equalsIgnoreCase("NAO_PROTOCOLADO") || status.equalsIgnoreCase("SEM_PROTOCOLO")) {
                                    statusValues[SEM_PROTOCOLO] = statusValues[SEM_PROTOCOLO] + qtde;
                                }
                            }
                        }
                    }
                }
            }
        }

        KeyValue[] keyValues = new KeyValue[]{
            new KeyValue("PROTOCOLADO", statusValues[PROTO]),
            new KeyValue("PROTOCOLADO_PRAZO", statusValues[PROTO_PRAZO]),
            new KeyValue("PROTOCOLADO_FORA", statusValues[PROTO_FORA]),
            new KeyValue("SEM_PROTOCOLO", statusValues[SEM_PROTOCOLO]),
            new KeyValue("ANDAMENTO", statusValues[ANDAM]),
            new KeyValue("ANDAMENTO_PRAZO", statusValues[ANDAM_PRAZO]),
            new KeyValue("ANDAMENTO_ATENCAO", statusValues[ANDAM_ATENCAO]),
            new KeyValue("ANDAMENTO_FORA", statusValues[ANDAM_FORA])
        };

        return keyValues;
    }

    @Override
    public List<Object[]> findItensResumoByStatusPrazo(
            String usuario,
            Integer anoCorresp,
            Integer mesCorresp,
            String empresaCorresp,
            List<Integer> areas,
            String classeDocto,
            List<Integer> tiposDocumento,
            List<Integer> statusAprovacao,
            String statusPrazo) {

        if (statusPrazo == null || statusPrazo.isEmpty()) {
            throw new BusinessException("Parâmetro 'statusPrazo' é obrigatório.");
        }

        PublicUser usr = segurancaService.getUsuarioByLogin(usuario);
        if (usr == null) {
            throw new BusinessException("Usuário não encontrado.");
        }

        List<Integer> empresasId = new ArrayList<>();
        if (empresaCorresp == null) {
            List<UsuarioEmpresa> usrEmp = segurancaService.findEmpresasByUsuario(usr.getId());
            for (UsuarioEmpresa emp : usrEmp) {
                empresasId.add(emp.getId().getIdEmpresa());
            }
        } else {
            Empresa empDB = coreService.getEmpresaBySigla(empresaCorresp);
            empresasId.add(empDB.getId());
        }

        // Expande chave agrupada ("ANDAMENTO") nas chaves individuais
        List<String> statusPrazos = expandStatusPrazoKeys(statusPrazo);
        if (statusPrazos.isEmpty()) {
            return new ArrayList<>();
        }

        return resumoStatusCorrespDAO.findItensResumoByStatusPrazo(
                empresasId, anoCorresp, mesCorresp, areas, classeDocto, tiposDocumento,
                statusAprovacao, statusPrazos);
    }

    private List<String> expandStatusPrazoKeys(String statusPrazo) {
        List<String> TODAS = List.of(
                "PROTOCOLADO_PRAZO", "PROTOCOLADO_FORA",
                "SEM_PROTOCOLO",
                "ANDAMENTO_PRAZO", "ANDAMENTO_ATENCAO", "ANDAMENTO_FORA"
        );
        List<String> result = new ArrayList<>();
        for (String chave : TODAS) {
            if (chave.equals(statusPrazo) || chave.startsWith(statusPrazo)) {
                result.add(chave);
            }
        }
        return result;
    }


}
