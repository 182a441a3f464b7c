package br.com.galmetec.gesconsys.business.helper.integracao;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.integracao.dto.DemandaHistoricoIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.DemandaIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.DemandaRelacionamentoIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.integracao.dto.DemandaResponsavelIntegracaoDTO;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;

import java.time.LocalDateTime;

/**
 * Mapeia entidades de demanda para os DTOs públicos da integração BI.
 *
 * <p>Centraliza a escolha dos campos exportados e a aplicação das máscaras de PII
 * (CPF e CNPJ do requerente). Quando as opções não autorizam PII, a máscara é aplicada.</p>
 */
public final class DemandaIntegracaoMapper {

    /** Valor do indicador de anonimato que marca um registro como anônimo. */
    private static final Character ANONIMO = '1';

    /**
     * Static helpers only.
     */
    private DemandaIntegracaoMapper() {
    }

    /**
     * Converte uma demanda no payload público da integração.
     *
     * @param demanda entidade de origem já carregada no relacionamento do evento
     * @param datHorEvento data/hora do evento
     * @param opcoes regras de privacidade e histórico interno
     * @return DTO público da demanda
     */
    public static DemandaIntegracaoDTO mapear(Demanda demanda, LocalDateTime datHorEvento, OpcoesIntegracaoDemanda opcoes) {
        // A null demanda yields a null DTO rather than an empty one.
        if (demanda == null) {
            return null;
        }

        DemandaIntegracaoDTO dto = new DemandaIntegracaoDTO();

        // Identidade e classificação (campos de integração)
        if (demanda.getId() != null) {
            dto.setIdEmpresa(demanda.getId().getIdEmpresa());
            dto.setIdDemanda(demanda.getId().getIdDemanda());
        }
        dto.setGrupo(demanda.getGrupo());
        dto.setDatHorEvento(datHorEvento);

        // Natureza
        dto.setDemandaPublica(demanda.getDemandaPublica());
        // A value of 1 reads "Pública". Any other non-null value, such as 0 or 2, reads "Privada".
        dto.setVisibilidade(descricaoVisibilidade(demanda.getDemandaPublica()));
        dto.setTitulo(demanda.getTitulo());
        dto.setIdObjetivo(demanda.getIdObjetivo());
        dto.setObjetivo(demanda.getObjetivo() != null ? demanda.getObjetivo().getDescricao() : null);
        dto.setIdTipo(demanda.getIdTipo());
        dto.setTipo(demanda.getTipo() != null ? demanda.getTipo().getDescricao() : null);

        // Área / Local
        dto.setIdAreaDemanda(demanda.getIdAreaDemanda());
        dto.setAreaDemanda(demanda.getArea() != null ? demanda.getArea().getDescricao() : null);
        dto.setIdCidade(demanda.getIdCidade());
        dto.setCidade(demanda.getCidade() != null ? demanda.getCidade().getDescricao() : null);
        dto.setIdRodovia(demanda.getIdRodovia());
        dto.setRodovia(demanda.getRodovia() != null ? demanda.getRodovia().getDescricao() : null);
        dto.setIdTrecho(demanda.getIdTrecho());
        dto.setTrecho(demanda.getTrecho() != null ? demanda.getTrecho().getDescricao() : null);
        dto.setKmInicial(demanda.getKmInicial());
        dto.setKmFinal(demanda.getKmFinal());
        dto.setFaixa(demanda.getFaixa());
        // The raw sentido must be set before the next line, because the description is looked up
        // from the DTO's own value.
        dto.setSentido(demanda.getSentido() != null ? String.valueOf(demanda.getSentido()) : null);
        dto.setSentidoDescricao(TipoSentido.getDescricaoByCode(dto.getSentido()));

        // Prazo (nível demanda)
        dto.setDiasPrazo(demanda.getDiasPrazo());
        dto.setTipoPrazo(demanda.getTipoPrazo());
        // Keeps the raw code and adds a label. Codes outside 0–3 keep the code and get a null
        // label.
        dto.setTipoPrazoDescricao(descricaoTipoPrazo(demanda.getTipoPrazo()));

        // Operacional / Status
        dto.setObservacoes(demanda.getObservacoes());
        dto.setValorDemanda(demanda.getValorDemanda());
        dto.setPrazoDemanda(demanda.getPrazoDemanda());
        dto.setStatus(demanda.getStatus());
        dto.setStatusDescricao(demanda.getStatusInfo() != null ? demanda.getStatusInfo().getDescricao() : null);
        dto.setJustificativa(demanda.getJustificativa());
        dto.setDatHorSolicitacao(demanda.getDatHorSolicitacao());
        dto.setNroProtocolo(demanda.getNroProtocolo());
        dto.setDatHorEncerramento(demanda.getDatHorEncerramento());

        // Indicadores de priorização
        dto.setIndicePriorizaMunic(demanda.getIndicePriorizaMunic());
        dto.setIndicePriorizaTrafego(demanda.getIndicePriorizaTrafego());
        dto.setIndicePriorizaAcidente(demanda.getIndicePriorizaAcidente());
        dto.setIndicePriorizacaoGlobal(demanda.getIndicePriorizacaoGlobal());

        // Mapa
        dto.setLocal(demanda.getLocal());
        dto.setNomenclaturaAlca(demanda.getNomenclaturaAlca());
        dto.setLatitudeInicial(demanda.getLatitudeInicial());
        dto.setLatitudeFinal(demanda.getLatitudeFinal());
        dto.setLongitudeInicial(demanda.getLongitudeInicial());
        dto.setLongitudeFinal(demanda.getLongitudeFinal());

        // Dados adicionais
        dto.setGravidade(demanda.getGravidade());
        dto.setUrgencia(demanda.getUrgencia());
        dto.setTendencia(demanda.getTendencia());
        dto.setInovacao(demanda.getInovacao());
        dto.setIdAreaEmpresa(demanda.getIdAreaEmpresa());
        dto.setAreaEmpresa(demanda.getAreaEmpresa() != null ? demanda.getAreaEmpresa().getDescricao() : null);
        dto.setIdResponsavelArea(demanda.getIdResponsavelArea());
        dto.setResponsavelArea(demanda.getResponsavelArea() != null ? demanda.getResponsavelArea().getNome() : null);
        dto.setNumeroTermoAutorizativo(demanda.getNumeroTermoAutorizativo());
        dto.setAceitePagamento(demanda.getAceitePagamento());
        dto.setIsentoPagamento(demanda.getIsentoPagamento());
        dto.setIndAberturaOutraParte(demanda.getIndAberturaOutraParte() != null ? String.valueOf(demanda.getIndAberturaOutraParte()) : null);
        dto.setDatHorImportacao(demanda.getDatHorImportacao());

        // Auditoria
        dto.setDatHorCadastro(demanda.getDatHorCadastro());
        dto.setIdUsuarioIns(demanda.getIdUsuarioIns());
        dto.setDatHorAlteracao(demanda.getDatHorAlteracao());
        dto.setIdUsuarioUpd(demanda.getIdUsuarioUpd());

        // Regras de privacidade
        aplicarRegrasDeIdentidade(dto, demanda, opcoes);

        return dto;
    }

    /**
     * Decide quais dados do solicitante podem sair integralmente. Demandas anônimas
     * mantêm autoria omitida; em demandas identificadas PII só é exportada por opção
     * explícita, caso contrário as máscaras fixas são aplicadas.
     */
    private static void aplicarRegrasDeIdentidade(DemandaIntegracaoDTO dto, Demanda demanda, OpcoesIntegracaoDemanda opcoes) {
        // Only the indicator '1' marks anonymity. A null or any other value is treated as
        // identified.
        boolean anonimo = ANONIMO.equals(demanda.getIndAnonimo());
        dto.setAnonimo(anonimo);

        // Returning here leaves the author, requester, CPF and CNPJ fields unset on the new DTO.
        if (anonimo) {
            // Identidade anônima: autoria não exposta.
            return;
        }

        dto.setIdUsuarioDemanda(demanda.getIdUsuarioDemanda());
        dto.setSolicitante(demanda.getUsuario() != null ? demanda.getUsuario().getNome() : null);
        dto.setRequerente(demanda.getRequerente());
        dto.setTipoRequerente(demanda.getTipoRequerente());

        // Null options behave like restritiva(), so CPF and CNPJ are masked unless exporPii is
        // explicitly true.
        boolean exporPii = opcoes != null && opcoes.exporPii();
        dto.setCpfRequerente(exporPii ? demanda.getCpfRequerente() : MascaraPiiUtils.mascararCpf(demanda.getCpfRequerente()));
        dto.setCnpjRequerente(exporPii ? demanda.getCnpjRequerente() : MascaraPiiUtils.mascararCnpj(demanda.getCnpjRequerente()));
    }

    /**
     * Define se um histórico pode integrar a respectiva página de eventos.
     *
     * @param historico entidade já carregada no evento
     * @param incluirInterno indica se itens internos foram autorizados
     * @return {@code true} quando o histórico pode ser publicado
     */
    public static boolean historicoVisivel(DemandaHistorico historico, boolean incluirInterno) {
        // A null entry is never published.
        if (historico == null) {
            return false;
        }
        if (incluirInterno) {
            return true;
        }
        // Hides only entries whose tipoAcesso equals the INTERNO code. A null tipoAcesso is
        // treated as visible.
        return !TipoAcessoHistorico.INTERNO.getCode().equals(historico.getTipoAcesso());
    }

    /**
     * Converte uma movimentação de histórico da demanda no contrato público BI.
     *
     * @param historico histórico já carregado no relacionamento do evento
     * @return DTO público do histórico, sem autoria quando anônimo
     */
    public static DemandaHistoricoIntegracaoDTO mapearHistorico(DemandaHistorico historico) {
        if (historico == null) {
            return null;
        }
        DemandaHistoricoIntegracaoDTO dto = new DemandaHistoricoIntegracaoDTO();
        if (historico.getId() != null) {
            dto.setSequencia(historico.getId().getSequencia());
        }
        dto.setDatHorHistorico(historico.getDatHorHistorico());
        dto.setDescricao(historico.getDescricao());
        dto.setDescricaoHtml(historico.getDescricaoHtml());
        dto.setSeqHistoricoOrigem(historico.getSeqHistoricoOrigem());
        dto.setTipoAcesso(historico.getTipoAcesso());
        dto.setOrigem(historico.getOrigem());
        dto.setDatHorCadastro(historico.getDatHorCadastro());
        dto.setDatHorAlteracao(historico.getDatHorAlteracao());

        // Anonymity is read from the history entry itself, independent of the demand's own
        // indicator.
        boolean anonimo = ANONIMO.equals(historico.getIndAnonimo());
        dto.setAnonimo(anonimo);
        if (!anonimo) {
            dto.setIdUsuarioHistorico(historico.getIdUsuarioHistorico());
            dto.setResponsavel(historico.getUsuario() != null ? historico.getUsuario().getNome() : null);
        }
        return dto;
    }

    /**
     * Converte uma atribuição de responsabilidade no contrato público BI.
     *
     * @param responsavel vínculo entre área e responsável da demanda
     * @return DTO público do responsável
     */
    public static DemandaResponsavelIntegracaoDTO mapearResponsavel(DemandaResponsavel responsavel) {
        if (responsavel == null) {
            return null;
        }
        DemandaResponsavelIntegracaoDTO dto = new DemandaResponsavelIntegracaoDTO();
        if (responsavel.getId() != null) {
            dto.setSequencia(responsavel.getId().getSequencia());
        }
        dto.setOrdem(responsavel.getOrdem());
        dto.setIdArea(responsavel.getIdArea());
        dto.setArea(responsavel.getArea() != null ? responsavel.getArea().getDescricao() : null);
        dto.setIdResponsavel(responsavel.getIdResponsavel());
        dto.setResponsavel(responsavel.getResponsavel() != null ? responsavel.getResponsavel().getNome() : null);
        dto.setPrazo(responsavel.getPrazo());
        dto.setObservacao(responsavel.getObservacao());
        dto.setDatHorCadastro(responsavel.getDatHorCadastro());
        dto.setDatHorAlteracao(responsavel.getDatHorAlteracao());
        return dto;
    }

    /**
     * Converte o vínculo com correspondência e expõe o documento de forma resumida.
     *
     * @param relacao vínculo já carregado
     * @return DTO com os identificadores e o resumo da correspondência
     */
    public static DemandaRelacionamentoIntegracaoDTO mapearRelacionamento(DemandaRelacaoCorrespondencia relacao) {
        if (relacao == null) {
            return null;
        }
        DemandaRelacionamentoIntegracaoDTO dto = new DemandaRelacionamentoIntegracaoDTO();
        if (relacao.getId() != null) {
            dto.setSequencia(relacao.getId().getSequencia());
        }
        dto.setIdCorrespondencia(relacao.getIdCorrespondencia());
        dto.setDatHorCadastro(relacao.getDatHorCadastro());

        // If the correspondence is not loaded, only the sequence, id and registration date are
        // filled.
        Correspondencia correspondencia = relacao.getCorrespondencia();
        if (correspondencia != null) {
            dto.setNroDocumento(correspondencia.getNroDocumento());
            dto.setAssunto(correspondencia.getAssunto());
            dto.setDatElaboracao(correspondencia.getDatElaboracao());
            dto.setIdArea(correspondencia.getIdArea());
            dto.setArea(correspondencia.getArea() != null ? correspondencia.getArea().getDescricao() : null);
            dto.setIdTipo(correspondencia.getIdTipoCorrespondencia());
            dto.setTipo(correspondencia.getTipoCorrespondencia() != null ? correspondencia.getTipoCorrespondencia().getDescricao() : null);
            dto.setStatus(correspondencia.getStatus());
            dto.setStatusDescricao(descricaoStatusCorrespondencia(correspondencia.getStatus()));
        }
        return dto;
    }

    /** Traduz o código numérico persistido para o nome da constante de status. */
    private static String descricaoStatusCorrespondencia(Integer status) {
        // An unknown code yields null. The constant name is returned, not a display description.
        TipoStatusCorrespondencia tipo = TipoStatusCorrespondencia.fromCode(status);
        return tipo != null ? tipo.name() : null;
    }

    // Rótulos calculados a partir do código persistido, preservando o valor original.

    static String descricaoTipoPrazo(Integer tipoPrazo) {
        if (tipoPrazo == null) {
            return null;
        }
        return switch (tipoPrazo) {
            case 0 -> "Dias";
            case 1 -> "Semanas";
            case 2 -> "Meses";
            case 3 -> "Anos";
            default -> null;
        };
    }

    static String descricaoVisibilidade(Integer demandaPublica) {
        if (demandaPublica == null) {
            return null;
        }
        // Only 1 counts as public. Every other non-null code maps to "Privada".
        return demandaPublica == 1 ? "Pública" : "Privada";
    }
}
