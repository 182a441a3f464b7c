package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacaoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache;
import br.com.galmetec.gesconsys.beans.demanda.DemandaMatrizGutDTO;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoSolicitante;
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;
import br.com.galmetec.gesconsys.beans.shared.TipoViabilidade;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaTipoSolicitanteDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.Nullable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {

    private static Logger logger = LoggerFactory.getLogger(DemandaServiceImpl.class);

    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private CoreService coreService;

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private DemandaDAO demandaDAO;

    @Autowired
    private DemandaTipoSolicitanteDAO demandaTipoSolicitanteDAO;

    /**
     * Codes 0–3 map to the prazo units. Any other code is described as "Outro" by
     * getTipoPrazoDesc.
     */
    private static final Map<Integer, String> TIPO_PRAZO_DESC = Map.of(
            0, "Dias",
            1, "Semanas",
            2, "Meses",
            3, "Anos"
    );

    @Autowired
    private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;

    /**
     * Descrição legível do tipo de prazo. Nunca retorna null.
     */
    private String getTipoPrazoDesc(Integer tipoPrazo) {
        // Null gives "-". A code outside 0–3 gives "Outro".
        if (tipoPrazo == null) return "-";
        return TIPO_PRAZO_DESC.getOrDefault(tipoPrazo, "Outro");
    }

    /**
     * Descrição do status atual da demanda. Nunca retorna null.
     */
    private String getStatusDesc(Integer idStatus) {
        // Any lookup failure is swallowed, so the description falls back to "-".
        try {
            DemandaStatus status = getStatusById(idStatus);
            return status != null ? status.getDescricao() : "-";
        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Descrição legível do sentido. Nunca retorna null.
     * Usa TipoSentido para tradução amigável dos códigos.
     */
    private String getSentidoDesc(Character sentido) {
        if (sentido == null) return "-";
        String descricao = TipoSentido.getDescricaoByCode(sentido.toString());
        // An unknown code is shown as the raw character instead of null.
        return descricao != null ? descricao : sentido.toString();
    }



    // ========== MÉTODOS PARA MATRIZ GUT ==========

    /**
     * Implementação do método para calcular matriz GUT
     */
    @Override
    public DemandaMatrizGutDTO calcularMatrizGut(Integer idEmpresa, Integer idDemanda, Integer versao) throws BusinessException {
        logger.debug("Calculando matriz GUT para demanda: empresa={}, demanda={}, versao={}", idEmpresa, idDemanda, versao);
        
        Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);
        if (demanda == null) {
            throw new BusinessException("Demanda não encontrada");
        }

        // Criar um DemandaMatrizGutDTO temporário para conter a diretoria responsável
        DemandaMatrizGutDTO gutData = new DemandaMatrizGutDTO();
        // The diretoria responsável is not a field of Demanda. It is read from
        // DemandaDiretoriaCache and passed in through a carrier DTO so that
        // criarDemandaGutMatrixDTO resolves its sigla.
        Integer idDiretoriaResponsavel = br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.getDiretoriaResponsavel(idEmpresa, idDemanda);
        gutData.setIdDiretoriaResponsavel(idDiretoriaResponsavel);

        return criarDemandaGutMatrixDTO(demanda, gutData);
    }

    /**
     * Implementação do método para calcular matriz GUT usando a própria demanda
     */
    @Override
    public DemandaMatrizGutDTO calcularMatrizGut(Demanda demanda) {
        // Unlike the ID-based overload, this one returns null instead of throwing when there is no
        // demanda or key.
        if (demanda == null || demanda.getId() == null) {
            return null;
        }

        // Criar um DemandaMatrizGutDTO temporário para conter a diretoria responsável
        DemandaMatrizGutDTO gutData = new DemandaMatrizGutDTO();
        gutData.setIdDiretoriaResponsavel(br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.getDiretoriaResponsavel(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda()));

        return criarDemandaGutMatrixDTO(demanda, gutData);
    }

    /**
     * Implementação do método para calcular matriz GUT individual para cada demanda da empresa
     */
    @Override
    public List<DemandaMatrizGutDTO> calcularMatrizGutEmpresa(Integer idEmpresa) throws BusinessException {
        logger.debug("Calculando matriz GUT para todas as demandas da empresa: {}", idEmpresa);
        
        List<Demanda> demandas = demandaDAO.findByEmpresa(idEmpresa);
        // Null or empty results give a new mutable empty list, never null.
        if (demandas == null || demandas.isEmpty()) {
            return new ArrayList<>();
        }

        List<DemandaMatrizGutDTO> resultados = new ArrayList<>();
        
        for (Demanda demanda : demandas) {
            try {
                // Buscar e definir o campo idDiretoriaResponsavel a partir do cache
                Integer idDiretoriaResponsavel = br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.getDiretoriaResponsavel(idEmpresa, demanda.getId().getIdDemanda());
                
                // Criar um DemandaMatrizGutDTO temporário para conter a diretoria responsável
                DemandaMatrizGutDTO gutData = new DemandaMatrizGutDTO();
                gutData.setIdDiretoriaResponsavel(idDiretoriaResponsavel);
                
                DemandaMatrizGutDTO dto = criarDemandaGutMatrixDTO(demanda, gutData);
                
                // Campos principais vazios recebem "Não definido"
                if (dto.getTipoPleito() == null || dto.getTipoPleito().trim().isEmpty()) {
                    dto.setTipoPleito("Não definido");
                }
                if (dto.getSubTipoPleito() == null || dto.getSubTipoPleito().trim().isEmpty()) {
                    dto.setSubTipoPleito("Não definido");
                }
                if (dto.getParteInteressadaResponsavel() == null || dto.getParteInteressadaResponsavel().trim().isEmpty()) {
                    dto.setParteInteressadaResponsavel("Não definido");
                }
                if (dto.getStatusDescricao() == null || dto.getStatusDescricao().trim().isEmpty()) {
                    dto.setStatusDescricao("Não definido");
                }
                if (dto.getDiretoriaResponsavel() == null || dto.getDiretoriaResponsavel().trim().isEmpty()) {
                    dto.setDiretoriaResponsavel("Não definido");
                }
                
                resultados.add(dto);
            } catch (Exception e) {
                // A demanda that fails is logged and skipped, so the result can have fewer entries
                // than demandas.
                logger.warn("Erro ao processar demanda {}: {}", demanda.getId().getIdDemanda(), e.getMessage());
                // Continuar processando outras demandas mesmo se uma falhar
            }
        }
        
        // Ordenar por prioridade (maior score GUT primeiro)
        resultados.sort((a, b) -> b.getScoreGut().compareTo(a.getScoreGut()));
        
        // The list was sorted by descending scoreGut. This works because criarDemandaGutMatrixDTO
        // always sets a non-null score, ZERO when incomplete, so incomplete demandas go last.
        return resultados;
    }

    /**
     * Implementação do método para atualizar dados GUT
     */
    @Override
    @Transactional
    public DemandaMatrizGutDTO atualizarDadosGut(Integer idEmpresa, Integer idDemanda, Integer versao, 
                                                 DemandaMatrizGutDTO gutData, Integer idUsuario) throws BusinessException {
        logger.debug("Atualizando dados GUT para demanda: empresa={}, demanda={}, versao={}", idEmpresa, idDemanda, versao);
        
        Demanda demanda = getDemandaById(idDemanda, idEmpresa, versao);
        if (demanda == null) {
            throw new BusinessException("Demanda não encontrada");
        }

        // Validar IDs antes de atualizar a demanda
        if (gutData.getIdTipoPleito() != null) {
            DemandaObjetivo objetivo = getObjetivoById(gutData.getIdTipoPleito());
            if (objetivo == null) {
                throw new BusinessException("Objetivo/Tipo de Pleito com ID " + gutData.getIdTipoPleito() + " não encontrado");
            }
        }

        if (gutData.getIdSubTipoPleito() != null) {
            DemandaTipo tipo = getTipoById(gutData.getIdSubTipoPleito());
            if (tipo == null) {
                throw new BusinessException("Tipo/Sub-tipo de Pleito com ID " + gutData.getIdSubTipoPleito() + " não encontrado");
            }
        }

        if (gutData.getStatus() != null) {
            DemandaStatus status = getStatusById(gutData.getStatus());
            if (status == null) {
                throw new BusinessException("Status com ID " + gutData.getStatus() + " não encontrado");
            }
        }

        if (gutData.getIdParteInteressadaResponsavel() != null) {
            Usuario responsavel = segurancaService.getUsuarioById(gutData.getIdParteInteressadaResponsavel());
            if (responsavel == null) {
                throw new BusinessException("Responsável com ID " + gutData.getIdParteInteressadaResponsavel() + " não encontrado");
            }
        }

        // This is the last validation and the only one with a side effect. The diretoria is cached
        // only after every other ID has passed, and before any field of the demanda is changed.
        if (gutData.getIdDiretoriaResponsavel() != null) {
            // This catch also catches the BusinessException thrown just above. A missing setor and
            // a failed lookup therefore produce the same message. The cache is written only after
            // the setor is found.
            try {
                SetorEntidade setorEntidade = cadastroService.getSetorEntidade(gutData.getIdDiretoriaResponsavel());
                if (setorEntidade == null) {
                    throw new BusinessException("Diretoria responsável (Setor Entidade) com ID " + gutData.getIdDiretoriaResponsavel() + " não encontrada");
                }
                // Se a diretoria existe, salvar no cache
                br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.setDiretoriaResponsavel(idEmpresa, idDemanda, gutData.getIdDiretoriaResponsavel());
            } catch (Exception e) {
                throw new BusinessException("Diretoria responsável (Setor Entidade) com ID " + gutData.getIdDiretoriaResponsavel() + " não encontrada");
            }
        }

        // Atualizar campos GUT na demanda
        if (gutData.getGravidade() != null) {
            demanda.setGravidade(gutData.getGravidade());
        }
        if (gutData.getUrgencia() != null) {
            demanda.setUrgencia(gutData.getUrgencia());
        }
        if (gutData.getTendencia() != null) {
            demanda.setTendencia(gutData.getTendencia());
        }
        if (gutData.getPrazoDemanda() != null) {
            demanda.setPrazoDemanda(gutData.getPrazoDemanda());
        }
        if (gutData.getStatus() != null) {
            demanda.setStatus(gutData.getStatus());
        }
        if (gutData.getIdParteInteressadaResponsavel() != null) {
            demanda.setIdResponsavelArea(gutData.getIdParteInteressadaResponsavel());
        }
        if (gutData.getIdTipoPleito() != null) {
            demanda.setIdObjetivo(gutData.getIdTipoPleito());
        }
        if (gutData.getIdSubTipoPleito() != null) {
            demanda.setIdTipo(gutData.getIdSubTipoPleito());
        }
        
        // Salvar viabilidade no cache se fornecida
        if (gutData.getViabilidade() != null) {
            // Viabilidade is kept only in DemandaDiretoriaCache and is never written to the
            // Demanda entity.
            br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.setViabilidade(idEmpresa, idDemanda, gutData.getViabilidade());
        }

        // The timestamp and user are set here, and the user is also passed to updateDemanda.
        demanda.setDatHorAlteracao(LocalDateTime.now());
        demanda.setIdUsuarioUpd(idUsuario);

        Demanda updatedDemanda = updateDemanda(demanda, idUsuario);
        
        // The response is built from gutData. Diretoria and viabilidade sent in the request are
        // echoed back. When the request has no diretoria, the response shows "Não definido"
        // instead of reading the cache.
        return criarDemandaGutMatrixDTO(updatedDemanda, gutData);
    }

    /**
     * Converte uma Demanda em DemandaMatrizGutDTO
     */
    private DemandaMatrizGutDTO criarDemandaGutMatrixDTO(Demanda demanda) {
        // Without input data, the diretoria is never looked up and always shows "Não definido".
        return criarDemandaGutMatrixDTO(demanda, null);
    }

    /**
     * Converte uma Demanda em DemandaMatrizGutDTO
     * com dados adicionais do DTO de entrada
     */
    private DemandaMatrizGutDTO criarDemandaGutMatrixDTO(Demanda demanda, DemandaMatrizGutDTO gutData) {
        // demanda.getId() must not be null. With a null gutData, the diretoria is always "Não
        // definido" and viabilidade comes from the cache.
        DemandaMatrizGutDTO dto = new DemandaMatrizGutDTO();

        // Dados básicos da demanda
        dto.setIdDemanda(demanda.getId().getIdDemanda());
        dto.setIdEmpresa(demanda.getId().getIdEmpresa());

        // Valores GUT
        dto.setGravidade(demanda.getGravidade());
        dto.setUrgencia(demanda.getUrgencia());
        dto.setTendencia(demanda.getTendencia());

        // Prazo
        dto.setPrazoDemanda(demanda.getPrazoDemanda());

        // Score GUT calculado (Gravidade × Urgência × Tendência)
        BigDecimal scoreGut = calcularScoreGut(demanda.getGravidade(), demanda.getUrgencia(), demanda.getTendencia());
        dto.setScoreGut(scoreGut);

        // Prioridade calculada com base no score GUT
        String prioridade = calcularPrioridade(scoreGut);
        dto.setPrioridade(prioridade);

        // Status da demanda
        dto.setStatus(demanda.getStatus());
        if (demanda.getStatusInfo() != null) {
            dto.setStatusDescricao(demanda.getStatusInfo().getDescricao());
        }

        // Tipo de Pleito vem do objetivo da demanda
        dto.setIdTipoPleito(demanda.getIdObjetivo());
        if (demanda.getObjetivo() != null) {
            dto.setTipoPleito(demanda.getObjetivo().getDescricao());
        }

        // Sub-tipo de Pleito vem do tipo da demanda
        dto.setIdSubTipoPleito(demanda.getIdTipo());
        if (demanda.getTipo() != null) {
            dto.setSubTipoPleito(demanda.getTipo().getDescricao());
        }

        // Parte interessada responsável vem do responsável da área
        dto.setIdParteInteressadaResponsavel(demanda.getIdResponsavelArea());
        if (demanda.getResponsavelArea() != null) {
            dto.setParteInteressadaResponsavel(demanda.getResponsavelArea().getNome());
        }

        // Diretoria responsável - buscar por ID se fornecido no DTO de entrada, senão usar padrão
        if (gutData != null && gutData.getIdDiretoriaResponsavel() != null) {
            dto.setIdDiretoriaResponsavel(gutData.getIdDiretoriaResponsavel());
            dto.setDiretoriaResponsavel(obterDescricaoSetorEntidade(gutData.getIdDiretoriaResponsavel()));
        } else {
            dto.setDiretoriaResponsavel("Não definido");
        }

        // Viabilidade - buscar do DTO de entrada se fornecido
        String viabilidade = null;
        // A viabilidade sent in the request takes precedence over the cached value.
        if (gutData != null && gutData.getViabilidade() != null) {
            viabilidade = gutData.getViabilidade();
        } else {
            // Fallback para viabilidade do cache
            viabilidade = obterViabilidadeDemanda(demanda);
        }
        dto.setViabilidade(viabilidade);
        dto.setViabilidadeDescricao(obterDescricaoViabilidade(viabilidade));

        return dto;
    }

    @Override
    public BigDecimal parseValorKm(String valorBruto) throws BusinessException {
        String valorNormalizado = normalizarValorNumerico(valorBruto);
        // With the English symbols, '.' is the decimal mark and ',' is grouping, which matches the
        // output of normalizarValorNumerico. setParseBigDecimal(true) makes parse return a
        // BigDecimal, which keeps the cast valid and avoids rounding through double.
        DecimalFormat formatador = new DecimalFormat("", new DecimalFormatSymbols(Locale.ENGLISH));
        formatador.setParseBigDecimal(true);
        try {
            // NumberFormat.parse(String) may stop before the end of the text and ignore what is
            // left. It throws only when nothing at the start can be read, so null or blank input
            // (normalized to "") ends up as the BusinessException below.
            return (BigDecimal) formatador.parse(valorNormalizado);
        } catch (Exception exc) {
            throw new BusinessException("Valor de KM inválido.");
        }
    }

    /**
     * Never returns null. Null input gives "". Inner spaces are removed too, so "1 234,5" becomes
     * "1234.5".
     */
    private String normalizarValorNumerico(String valorBruto) {
        if (valorBruto == null) return "";
        // Remove espaços
        String valor = valorBruto.trim().replace(" ", "");
        if (valor.isEmpty()) return valor;
        // Se tem ponto e vírgula, verificar qual vem por último
        boolean possuiPonto = valor.contains(".");
        boolean possuiVirgula = valor.contains(",");
        // When both marks are present, the one that appears last is the decimal mark. "12,345.67"
        // and "12.345,67" both become "12345.67".
        if (possuiPonto && possuiVirgula) {
            // Verificar posição dos separadores
            if (valor.lastIndexOf('.') > valor.lastIndexOf(',')) {
                // Formato inglês: 12,345.67 -> remover vírgulas
                return valor.replace(",", "");
            } else {
                // Formato brasileiro: 12.345,67 -> remover pontos, trocar vírgula por ponto
                return valor.replace(".", "").replace(",", ".");
            }
        }
        // Se tem só vírgula, trocar por ponto (formato brasileiro)
        if (possuiVirgula) {
            // A lone comma is the decimal mark: "12,5" becomes "12.5". The dot removal does
            // nothing here, because this branch only runs when there is no dot.
            return valor.replace(".", "").replace(",", ".");
        }
        // Se tem só ponto, o ponto já é o separador decimal
        if (possuiPonto) {
            // A lone dot is always taken as the decimal mark, so "1.234" becomes 1.234, not one
            // thousand two hundred thirty-four.
            return valor.replace(",", "");
        }
        // Se não tem separador decimal
        return valor;
    }

    /**
     * Calcula o score GUT (Gravidade × Urgência × Tendência)
     */
    private BigDecimal calcularScoreGut(Integer gravidade, Integer urgencia, Integer tendencia) {
        // If any factor is null, the score is zero. That puts the demanda at the bottom of the
        // ranking with BAIXA priority.
        if (gravidade == null || urgencia == null || tendencia == null) {
            return BigDecimal.ZERO;
        }
        
        BigDecimal g = BigDecimal.valueOf(gravidade);
        BigDecimal u = BigDecimal.valueOf(urgencia);
        BigDecimal t = BigDecimal.valueOf(tendencia);
        
        return g.multiply(u).multiply(t);
    }

    /**
     * Calcula a prioridade com base no score GUT
     */
    private String calcularPrioridade(BigDecimal scoreGut) {
        // A zero score, whether from a missing factor or a zero factor, is always BAIXA.
        if (scoreGut == null || scoreGut.compareTo(BigDecimal.ZERO) == 0) {
            return "BAIXA";
        }
        
        // intValue() drops any fraction before the thresholds are tested. The score is the product
        // of three factors, so 5×5×4 = 100 gives CRÍTICA, 4×4×4 = 64 gives ALTA, 3×3×4 = 36 gives
        // MÉDIA and 2×2×2 = 8 gives BAIXA. Negative scores also fall through to BAIXA.
        int score = scoreGut.intValue();
        
        if (score >= 100) {
            return "CRÍTICA";
        } else if (score >= 60) {
            return "ALTA";
        } else if (score >= 30) {
            return "MÉDIA";
        } else {
            return "BAIXA";
        }
    }

    /**
     * Obtém a viabilidade da demanda (usando o cache)
     */
    private String obterViabilidadeDemanda(Demanda demanda) {
        return br.com.galmetec.gesconsys.beans.demanda.DemandaDiretoriaCache.getViabilidade(
                demanda.getId().getIdEmpresa(), 
                demanda.getId().getIdDemanda()
        );
    }

    /**
     * Obtém a descrição da viabilidade a partir do código
     */
    private String obterDescricaoViabilidade(String viabilidadeCode) {
        return br.com.galmetec.gesconsys.beans.shared.TipoViabilidade.getDescricaoByCode(viabilidadeCode);
    }

    /**
     * Obtém a descrição do Setor Entidade pelo ID (retorna a sigla)
     */
    private String obterDescricaoSetorEntidade(Integer idSetorEntidade) {
        // Never throws. A null ID, a missing setor or a failed lookup all return "Não definido",
        // and failures are logged.
        if (idSetorEntidade == null) {
            return "Não definido";
        }
        
        try {
            SetorEntidade setorEntidade = cadastroService.getSetorEntidade(idSetorEntidade);
            return setorEntidade != null ? setorEntidade.getSigla() : "Não definido";
        } catch (Exception e) {
            logger.warn("Erro ao buscar setor entidade com ID {}: {}", idSetorEntidade, e.getMessage());
            return "Não definido";
        }
    }

    /**
     * Resolve a Área Responsável OPB para um usuário, baseado no tipo do solicitante.<br>
     * Se o usuário é do tipo "OPB", busca o DemandaTipoSolicitante pelo idEmpresa e tipo "OPB",
     * retornando o idAreaResponsavelOpb do registro encontrado.<br>
     * Se o usuário não é OPB, retorna null.<br>
     * <p>
     * O tipo é extraído do campo tipoSolicitante (ou subTipo como fallback) do usuário logado.
     *
     * @param idEmpresa   ID da empresa
     * @param usuarioLogin Login/email do usuário logado
     * @return ID setor entidade (área OPB) se OPB, senão null
     */
    private Integer resolveAreaOpbInline(Integer idEmpresa, String usuarioLogin) {
        // Any missing input, unknown user, non-OPB type or unconfigured OPB area yields null.
        if (idEmpresa == null || usuarioLogin == null) return null;

        Usuario usuario = segurancaService.getUsuarioByLoginOrMail(usuarioLogin);
        if (usuario == null) return null;

        // Obter tipo (tipoSolicitante primário, subTipo como fallback)
        String tipoSolic = usuario.getTipoSolicitante() != null ? usuario.getTipoSolicitante() : usuario.getSubTipo();

        // Verificar se é OPB baseado no tipo
        if (tipoSolic == null || !"OPB".equalsIgnoreCase(tipoSolic)) {
            return null; // Não é OPB → nulo
        }

        // Buscar registro específico OPB
        DemandaTipoSolicitante ts = demandaTipoSolicitanteDAO.findByEmpresaAreaTipo(idEmpresa, null, "OPB");
        if (ts != null && ts.getIdAreaResponsavelOpb() != null) {
            return ts.getIdAreaResponsavelOpb();
        }

        return null; // OPB mas sem área configurada → nulo
    }

    /**
     * Obtém o parâmetro "Área Responsável Padrão" (SISDEMANDA_AREA_RESPONSAVEL) para a empresa.<br>
     * Para demandas da Faixa de Domínio, primeiro tenta o parâmetro específico (FAIXADOMINIO_AREA_RESPONSAVEL).<br>
     * Fallback: parâmetro SISDEMANDA_AREA_RESPONSAVEL.
     */
    private Integer getAreaResponsavelPadrao(Integer idEmpresa, boolean faixaDominio) {
        // Prioridade 1: Parâmetro específico da Faixa de Domínio
        if (faixaDominio) {
            // The specific parameter wins only when it is non-null. The cast expects an Integer,
            // and any other stored type throws ClassCastException.
            Integer areaFxd = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.FAIXADOMINIO_AREA_RESPONSAVEL);
            if (areaFxd != null) return areaFxd;
        }
        // Fallback: parâmetro genérico
        return (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_AREA_RESPONSAVEL);
    }

    // ========== MÉTODOS PARA CORRESPONDÊNCIAS RELACIONADAS A DEMANDA ==========

    /**
     * Cria uma relação entre Correspondência e Demanda.
     *
     * @throws NullPointerException se demanda, idUsuarioIns, idEmpresa ou idCorrespondencia não
     * forem informados
     */
    @Override
    @Transactional
    public CorrespondenciaRelacao createRelacaoCorrespondenciaDemanda(Demanda demanda, Integer idUsuarioIns,
            Integer idEmpresa, Integer idCorrespondencia) throws NullPointerException {
        // Each null argument throws NullPointerException with its own message before anything is
        // built.
        Objects.requireNonNull(demanda, "Demanda não informada");
        Objects.requireNonNull(idUsuarioIns, "UsuárioIns não informado");
        Objects.requireNonNull(idEmpresa, "idEmpresa não informado");
        Objects.requireNonNull(idCorrespondencia, "idCorrespondencia não informado");

        // Criar nova relação correspond/demanda
        CorrespondenciaRelacao relacaoCorresp = new CorrespondenciaRelacao(demanda);
        // The relation records the demanda's current version at creation time.
        relacaoCorresp.setVersao(demanda.getVersaoAtual());
        // A PK depende do idEmpresa e idCorrespond
        CorrespondenciaRelacaoPK pkRelacaoCorresp = new CorrespondenciaRelacaoPK(idEmpresa, idCorrespondencia, null);
        relacaoCorresp.setId(pkRelacaoCorresp);
        // Tipo de relação: demandas
        relacaoCorresp.setTipo(TipoRelacaoCorrespondencia.DEMANDAS.getSigla());
        
        return correspondenciaRelacaoDAO.save(relacaoCorresp, idUsuarioIns);
    }

    /**
     * Deleta a relação entre Correspondência e Demanda.
     */
    @Override
    @Transactional
    public void deleteRelacaoCorrespondenciaDemanda(CorrespondenciaRelacao relacao) {
        correspondenciaRelacaoDAO.delete(relacao);
    }

    /**
     * Recupera relações entre correspondências e uma demanda.
     *
     * @param idEmpresa empresa proprietária da demanda
     * @param idCorrespondencia correspondência relacionada (pode ser nula)
     * @param idDemanda demanda relacionada
     * @param tipoDemanda (pode ser nulo).
     * @return lista de relações entre correspondências e demandas
     */
    @Override
    public List<CorrespondenciaRelacao> findRelacoesCorrespondenciaByDemanda(Integer idEmpresa,
            @Nullable Integer idCorrespondencia, Integer idDemanda, @Nullable TipoDemanda tipoDemanda)
            throws BusinessException {
        // idCorrespondencia and tipoDemanda may be null. Demanda and company are required.
        Objects.requireNonNull(idDemanda, "Id da demanda não informado");
        Objects.requireNonNull(idEmpresa, "Id da empresa não informado");
        return correspondenciaRelacaoDAO.findRelacoesByDemanda(
                idEmpresa, idCorrespondencia, idDemanda, tipoDemanda);
    }
}
