/*
 * Declares what a bean must expose to integrate data with Kartado: the selected class and
 * inventory, the links (apontamentos) with their situation, retry and delete actions per link, and
 * a prepare/execute pair for integrating. The static helpers hold logic that implementations
 * share. mapearNomesClasseKartado turns the class options into a key-to-name map in the shape that
 * nomeClasseKartado reads. situacaoKartado looks up a link's situation in a map keyed by link id,
 * and mensagemRetentativaKartado turns a retry result into one JSF message.
 */
package br.com.galmetec.gesconsys.actions.kartado;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoRetentativaResultadoVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoSituacaoApontamentoVO;

import jakarta.faces.application.FacesMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contrato para processos que podem integrar dados ao Kartado.
 *
 * <p>Os utilitários compartilhados (mapeamento de classes, situação do vínculo, mensagem de reenvio)
 * ficam aqui como métodos estáticos.
 */
public interface KartadoIntegravel {

    /* ===== Estado de classes e inventário ===== */

    boolean isKartadoDisponivel();

    List<KeyValue> getKartadoClasseOptions();

    List<KeyValue> getKartadoFiltroClasses();

    String getKartadoClasseSelecionada();

    void setKartadoClasseSelecionada(String classeSelecionada);

    KeyValue getKartadoInventarioSelecionado();

    String getKartadoInventarioLoc();

    void setKartadoInventarioLoc(String kartadoInventarioLoc);

    String getKartadoPinsUrl();

    String getKartadoRefreshTarget();

    /* ===== Vínculos e situação ===== */

    List<KartadoApontamento> getKartadoVinculos();

    String getKartadoAppBaseUrl();

    String getKartadoNomeClasse(KartadoApontamento vinculo);

    String getKartadoStatusBaixaDescricao(KartadoApontamento vinculo);

    KartadoSituacaoApontamentoVO getKartadoSituacao(KartadoApontamento vinculo);

    void retentarKartado(KartadoApontamento vinculo);

    void excluirVinculoKartado(KartadoApontamento vinculo);

    String getKartadoInventariosVinculados();

    /* ===== Integração e reenvio ===== */

    void prepareIntegrarKartado();

    void executeIntegrarKartado();

    /* ===== Helpers compartilhados ===== */

    static Map<String, String> mapearNomesClasseKartado(List<KeyValue> classes) {
        // A null list gives an empty map, never null. Entries with a null key are skipped, and a
        // later entry with the same key overwrites the earlier one.
        var nomes = new HashMap<String, String>();
        if (classes != null) {
            for (KeyValue classe : classes) {
                if (classe.getKey() != null) {
                    // Both sides go through String.valueOf, so a null value is stored as the text
                    // "null" rather than being skipped.
                    nomes.put(String.valueOf(classe.getKey()), String.valueOf(classe.getValue()));
                }
            }
        }
        return nomes;
    }

    /**
     * Resolve o nome da classe para exibição. Para um UUID sem mapeamento, exibe uma
     * identificação curta em vez do UUID cru.
     */
    static String nomeClasseKartado(Map<String, String> nomes, String uuidClasse) {
        // A null or blank UUID resolves to an empty string, so nothing is displayed and no map
        // lookup happens.
        if (uuidClasse == null || uuidClasse.isBlank()) {
            return "";
        }
        String nome = nomes != null ? nomes.get(uuidClasse) : null;
        if (nome != null) {
            return nome;
        }
        // A UUID longer than 8 characters keeps only its first 8 plus an ellipsis, so a
        // 36-character UUID shows as 8 characters and "…". Shorter values are shown whole.
        String abreviado = uuidClasse.length() > 8 ? uuidClasse.substring(0, 8) + "…" : uuidClasse;
        return "Classe não configurada (" + abreviado + ")";
    }

    static KartadoSituacaoApontamentoVO situacaoKartado(Map<Integer, KartadoSituacaoApontamentoVO> situacoes,
            KartadoApontamento vinc) {
        // The lookup is skipped when the map, the link or its id is null, which falls through to
        // the default below.
        KartadoSituacaoApontamentoVO situacao = situacoes != null && vinc != null && vinc.getId() != null
                ? situacoes.get(vinc.getId())
                : null;
        // Never returns null. A missing situation yields a fresh default VO, so callers can read
        // fields without null checks.
        return situacao != null ? situacao : new KartadoSituacaoApontamentoVO();
    }

    /**
     * Monta a mensagem de reenvio a partir do resultado da retentativa (sucessos, falhas,
     * itens não tentados e falta de resposta do Kartado).
     */
    static FacesMessage mensagemRetentativaKartado(KartadoRetentativaResultadoVO resultado) {
        var titulo = "Kartado";
        // Branches are checked in order and the first match wins. A null result is treated the
        // same as nothing to retry.
        if (resultado == null || resultado.nadaParaRetentar()) {
            return new FacesMessage(FacesMessage.SEVERITY_INFO, titulo,
                    "Não há falhas para reenviar neste apontamento (as pendências restantes, se houver, são tratadas automaticamente).");
        }
        // Lack of response takes precedence over the untried and failed counts. The success count
        // is appended only when it is above zero.
        if (resultado.kartadoSemResposta()) {
            String detalhe = "O Kartado não está respondendo no momento. Tente novamente mais tarde.";
            if (resultado.sucessos() > 0) {
                detalhe += " Antes da interrupção, " + resultado.sucessos() + " item(ns) foi(ram) reenviado(s) com sucesso.";
            }
            return new FacesMessage(FacesMessage.SEVERITY_ERROR, titulo, detalhe);
        }
        // Example: 3 successes, 1 failure and 2 untried give a warning saying 3 were resent, 1
        // failed and 2 remain, asking the user to click again.
        if (resultado.naoTentados() > 0) {
            String detalhe = resultado.sucessos() + " item(ns) reenviado(s) com sucesso";
            if (resultado.falhas() > 0) {
                detalhe += ", " + resultado.falhas() + " com falha";
            }
            detalhe += ". Ainda há " + resultado.naoTentados() + " item(ns) a reenviar: clique em \"Tentar novamente\" outra vez.";
            return new FacesMessage(FacesMessage.SEVERITY_WARN, titulo, detalhe);
        }
        // Only reached when every item was tried. With zero failures the result is informational.
        if (resultado.falhas() == 0) {
            return new FacesMessage(FacesMessage.SEVERITY_INFO, titulo,
                    "Reenvio ao Kartado concluído com sucesso (" + resultado.sucessos() + " item(ns)).");
        }
        String dica = " Passe o mouse sobre o ícone de alerta do apontamento para ver o detalhe.";
        // Mixed success and failure is a warning; when every tried item failed, the result is an
        // error. Both add the hover hint.
        if (resultado.sucessos() > 0) {
            return new FacesMessage(FacesMessage.SEVERITY_WARN, titulo,
                    resultado.sucessos() + " item(ns) reenviado(s) com sucesso; " + resultado.falhas() + " continua(m) com falha." + dica);
        }
        return new FacesMessage(FacesMessage.SEVERITY_ERROR, titulo, "Não foi possível reenviar ao Kartado." + dica);
    }
}
