package br.com.galmetec.gesconsys.business.dao.correspondencia;

import java.util.ArrayList;
import java.util.List;

/**
 * Blocos clausais dos papeis de pendencia em JPQL (resposta / area /
 * aprovador-assinador), sobre o alias {@code csp}.
 *
 * <p>{@link #build} retorna:
 * <ul>
 *   <li>a lista de blocos clausais para o chamador costurar como quiser;</li>
 *   <li>{@code usaIdUsuario} -> a query precisa da param {@code :idUsuario}
 *       (escopo MINHAS);</li>
 *   <li>{@code usaPessoas} / {@code usaAreas} -> a query precisa das listas
 *       {@code IN :pessoasAreas} / {@code IN :areasUsuario} (so quando algum
 *       clause gerado as usa, para nao setar param inutilizada);</li>
 *   <li>{@code usaStatusPapelPendente} -> a query precisa de
 *       {@code :statusRespPendente}, {@code :statusAguardProtocolo} e
 *       {@code :tipoCartaAssinada} (so no modo apenas pendentes).</li>
 * </ul>
 */
public record PapeisPendenciaJPQL(List<String> clausulas,
                                  boolean usaIdUsuario,
                                  boolean usaPessoas,
                                  boolean usaAreas,
                                  boolean usaStatusPapelPendente) {

    /**
     * Callers must bind exactly the parameters whose flags come back true, because JPA throws when
     * a bound name is missing from the query. Clauses come back in the order resposta, area,
     * aprovador, assinador, and joining them is left to the caller.
     */
    public static PapeisPendenciaJPQL build(boolean temAreas,
                                            boolean temPessoas,
                                            boolean flagMinhas,
                                            boolean incluirResposta,
                                            boolean incluirArea,
                                            boolean apenasPendentes) {
        // In MINHAS, :idUsuario always appears, at least through the aprovador and assinador
        // blocks.
        boolean usaIdUsuario = flagMinhas;
        boolean usaPessoas = false;
        boolean usaAreas = false;
        // O papel de aprovador/assinador entra no escopo MINHAS ou quando ha
        // filtro de pessoas.
        boolean usaAprovadorAssinador = flagMinhas || temPessoas;
        // Sem o papel de area, a resposta por area so considera correspondencias
        // ainda nao assumidas ("idUsuarioResposta IS NULL").
        boolean guardRespostaAssumida = !incluirArea;
        List<String> papeis = new ArrayList<>();

        // With flagMinhas, temPessoas and temAreas all false, no clause is built and the list is
        // empty; the caller must handle that case.
        if (incluirResposta) {
            StringBuilder resposta = new StringBuilder();
            if (flagMinhas) {
                // Resposta vinculada ao proprio usuario ou a uma area a qual pertence.
                resposta.append(" ( csp.idUsuarioResposta = :idUsuario ");
                if (temAreas) {
                    resposta.append("   OR ( ");
                    if (guardRespostaAssumida) {
                        // With incluirArea false, an area match counts only while no user has
                        // taken the response: ( idUsuarioResposta = :idUsuario OR (
                        // idUsuarioResposta IS NULL AND idAreaResposta IN (:areasUsuario) ) ).
                        resposta.append(" csp.idUsuarioResposta IS NULL AND ");
                    }
                    resposta.append("        csp.idAreaResposta IN (:areasUsuario) ) ");
                    usaAreas = true;
                }
                resposta.append(" ) ");
                papeis.add(resposta.toString());
            } else if (temPessoas || temAreas) {
                // Fora do escopo MINHAS, a resposta segue o filtro de pessoa/area.
                resposta.append(" ( ");
                if (temPessoas) {
                    resposta.append(" csp.idUsuarioResposta IN (:pessoasAreas) ");
                    usaPessoas = true;
                }
                if (temAreas) {
                    // The inner OR stays inside this block's parentheses, so the caller can join
                    // blocks with AND or OR without precedence surprises.
                    if (temPessoas) resposta.append(" OR ");
                    resposta.append(" csp.idAreaResposta IN (:areasUsuario) ");
                    usaAreas = true;
                }
                resposta.append(" ) ");
                papeis.add(resposta.toString());
            }
        }

        if (incluirArea) {
            StringBuilder area = new StringBuilder();
            if (flagMinhas) {
                // Mesma logica da resposta: papel de area do proprio usuario.
                area.append(" ( ");
                if (guardRespostaAssumida) {
                    area.append(" csp.idUsuarioResposta IS NULL AND ");
                }
                area.append("   ( csp.idResponsavelArea = :idUsuario ");
                if (temAreas) {
                    area.append("   OR csp.idArea IN (:areasUsuario) ");
                    usaAreas = true;
                }
                area.append(" ) ) ");
                papeis.add(area.toString());
            } else if (temPessoas || temAreas) {
                area.append(" ( ");
                if (temPessoas) {
                    area.append(" csp.idResponsavelArea IN (:pessoasAreas) ");
                    usaPessoas = true;
                }
                if (temAreas) {
                    if (temPessoas) area.append(" OR ");
                    area.append(" csp.idArea IN (:areasUsuario) ");
                    usaAreas = true;
                }
                area.append(" ) ");
                papeis.add(area.toString());
            }
        }

        if (usaAprovadorAssinador) {
            // Escopo nao-MINHAS usa a param pessoasAreas (IN (:pessoasAreas)).
            if (!flagMinhas) usaPessoas = true;
            StringBuilder aprovador = new StringBuilder();
            aprovador.append(" EXISTS ( SELECT 1 FROM CorrespondenciaResponsavel crs ");
            aprovador.append("           WHERE crs.id.idEmpresa = csp.id.idEmpresa ");
            aprovador.append("             AND crs.id.idCorrespondencia = csp.id.idCorrespondencia ");
            if (apenasPendentes) aprovador.append("             AND crs.status = :statusRespPendente ");
            aprovador.append(flagMinhas
                    ? "   AND crs.idResponsavel = :idUsuario "
                    : "   AND crs.idResponsavel IN (:pessoasAreas) ");
            aprovador.append("        ) ");
            papeis.add(aprovador.toString());

            // Em MINHAS o assinador e o proprio usuario; fora dele, vem de pessoasAreas
            // (mesma logica do aprovador).
            StringBuilder assinador = new StringBuilder();
            assinador.append(" ( ");
            assinador.append(flagMinhas
                    ? " csp.idAssinador = :idUsuario "
                    : " csp.idAssinador IN (:pessoasAreas) ");
            if (apenasPendentes) {
                assinador.append("   AND csp.statusAprovacao = :statusAguardProtocolo ");
                // Assinatura pendente exclui cartas que ja tem anexo de carta assinada.
                assinador.append("   AND NOT EXISTS ( SELECT 1 FROM CorrespondenciaAnexo anx ");
                assinador.append("                     WHERE anx.id.idEmpresa = csp.id.idEmpresa ");
                assinador.append("                       AND anx.id.idCorrespondencia = csp.id.idCorrespondencia ");
                assinador.append("                       AND anx.tipoAnexo = :tipoCartaAssinada ) ");
            }
            assinador.append(" ) ");
            papeis.add(assinador.toString());

        }

        // The three pending-status parameters exist only when the aprovador/assinador blocks are
        // built and apenasPendentes is set; otherwise they must stay unbound.
        boolean usaStatusPapelPendente = usaAprovadorAssinador && apenasPendentes;
        return new PapeisPendenciaJPQL(papeis, usaIdUsuario, usaPessoas, usaAreas, usaStatusPapelPendente);
    }
}
