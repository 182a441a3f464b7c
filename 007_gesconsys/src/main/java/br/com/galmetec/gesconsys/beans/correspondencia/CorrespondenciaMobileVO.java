/*
 * Flattens a Correspondencia entity into a mobile-facing value object, with Lombok generating the
 * accessors. The static factory copies ids, the reference period, text fields and dates. It
 * replaces related entities with their names or descriptions and turns numeric status codes into
 * text labels. Attachment and history entries are rebuilt through their own mobile VOs, while the
 * responsible and recipient lists are carried over as entity lists.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so the nested
 * lists also take part in equality and in the string form.
 */
@Data
public class CorrespondenciaMobileVO {
	
	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private String siglaEmpresa;
	private Integer anoReferencia;
	private Integer mesReferencia;
	/**
	 * Holds the TipoDocumento object itself, not a description, unlike entidade below, which keeps
	 * only the name.
	 */
	private TipoDocumento tipoCorrespondencia;
	private String entidade;
	private SetorEntidade setorEntidade;
	private String setorSigla;
	private String responsavelSetor;
	private String numeroDocumento;
	private String nroNcAgencia;
	private String numeroProcesso;
	private String assunto;
	private String numeroProtocoloInterno;
	private Integer idPleito;
	private String numeroSequenciaInterna;
	private LocalDate dataRecebimento;
	private Integer prazoOficio;
	private LocalDate dataFinalProtocolo;
	private String descricaoHistorico;
	private String observacao;
	private Integer prazoAtual;
	/**
	 * Filled with the text that TipoPrioridadeCorrespondencia.getDescription returns for the
	 * entity's priority code.
	 */
	private String prioridade;
	private Integer diasProrrogar;
	private String numeroDocumentoReferencia;
	private LocalDate dataProtocoloReferencia;
	private String numeroProtocoloReferencia;
	private String anexoReferencia;
	private EmpresaArea area;
	private Integer idArea;
	private String responsavelArea;
	private String responsavelResposta;
	private String numeroMinuta;
	private String observacaoResposta;
	private String tipoProtocolo;
	/**
	 * Holds "Sim" for code 1 and "Não" for code 0; any other code or a null code leaves it null.
	 */
	private String envioProtocolo;
	private LocalDate dataResposta;
	private String numeroProtocolo;
	private String numeroCarta;
	private String assuntoProtocolo;
	private String observacaoEncerramento;
	private String historicoProtocolo;
	private LocalDate dataEnvioConcessionaria;
	private String numeroVia;
	private Usuario responsavelAprovacaoCarta;
	/**
	 * statusAprovacao carries the display text and statusAprovacaoCod carries the raw code, so
	 * clients can show one and branch on the other.
	 */
	private String statusAprovacao;
	private Integer statusAprovacaoCod;
	private Integer statusMinutaCod;
	private String status;
	/**
	 * One of the fixed labels chosen in fromCorrespondencia, or "INDEFINIDO" when the code is
	 * missing or not listed.
	 */
	private String statusPrazo;
	/**
	 * Filled from the entity's datHorRevisaoGestor timestamp.
	 */
	private LocalDateTime dataHoraLeitura;
	private String destinatario;
	private BigDecimal kmInicial;
	private BigDecimal kmFinal;
	private String remetente;
	private LocalDate previsao;
	private BigDecimal valorAgravante;
	private BigDecimal valorAtenuante;
	private BigDecimal valorNotificacao;
	private Integer diasNotificacao;
	private String classeNotificacao;
	private String subclasseNotificacao;
	private String statusNotificacao;
	private String nivelNotificacao;
	private String grupoNotificacao;
	private String statusProcessoNotificacao;
	private Integer multiplicadorNotificacao;
	private Integer idTipoProtocolo;
	private Integer idEntidade;
	private Integer idResponsavelSetor;
	private Integer idSetorEntidade;
	/**
	 * responsaveis and destinatarios take whatever list objects the entity getters return, while
	 * anexos and historicos are new lists of converted VOs.
	 */
	private List<CorrespondenciaResponsavel> responsaveis;
	private List<CorrespondenciaAnexoMobileVO> anexos;
	private List<CorrespondenciaHistoricoMobileVO> historicos;
	private List<CorrespondenciaDestinatario> destinatarios;
	private List<CorrespondenciaProrrogacao> prorrogacoes;
	private List<Integer> areas;
	private LocalDate dataInicial;
	private LocalDate dataFinal;
	private List<Integer> ignoreEntidades;
	private List<Integer> empresas;
	private String search;
	/**
	 * Description of the linked pleito, set only when both idPleito and the pleito relation are
	 * present.
	 */
	private String pleito;
	private String tipoPrazo;
	private Integer prazoInterno;
	private String sentido;
	private Integer idTrecho;
	/**
	 * Built as "itemPer - descricao" from the linked obra.
	 */
	private String obra;
	private LocalDateTime datHorEncerramento;
	private LocalDateTime datHorProtocolo;
	private Integer prazoRetorno;
	private String descTrecho;
	
	/**
	 * The id, the id's parts and the empresa are dereferenced without checks, so the entity must
	 * have a non-null id and empresa or this throws NullPointerException. Most other references
	 * are checked before use, and a skipped field stays null.
	 */
	public static CorrespondenciaMobileVO fromCorrespondencia(Correspondencia corresp) {
		var dest = new CorrespondenciaMobileVO();
		// The entity id is composite, so both idCorrespondencia and idEmpresa come from it.
		dest.setIdCorrespondencia(corresp.getId().getIdCorrespondencia());
		dest.setIdEmpresa(corresp.getId().getIdEmpresa());
		dest.setIdArea(corresp.getIdArea());
		dest.setSiglaEmpresa(corresp.getEmpresa().getSigla());
		dest.setAnoReferencia(corresp.getAnoReferencia());
		dest.setMesReferencia(corresp.getMesReferencia());
		if (corresp.getTipoCorrespondencia() != null) {
			dest.setTipoCorrespondencia(corresp.getTipoCorrespondencia());
		}
		if (corresp.getEntidade() != null) {
			dest.setEntidade(corresp.getEntidade().getNome());
		}
		// The setor supplies both the whole SetorEntidade object and its sigla as a separate
		// string.
		if (corresp.getSetor() != null) {
			dest.setSetorEntidade(corresp.getSetor());
			dest.setSetorSigla(corresp.getSetor().getSigla());
		}
		if (corresp.getResponsavelSetor() != null) {
			dest.setResponsavelSetor(corresp.getResponsavelSetor().getNome());
		}
		dest.setNumeroDocumento(corresp.getNroDocumento());
		dest.setNroNcAgencia(corresp.getNroNcAgencia());
		dest.setNumeroProcesso(corresp.getNroProcesso());
		dest.setAssunto(corresp.getAssunto());
		dest.setNumeroProtocoloInterno(corresp.getNroProtocoloInterno());
		dest.setIdPleito(corresp.getIdPleito());
		dest.setDataRecebimento(corresp.getDatRecebimento());
		dest.setPrazoOficio(corresp.getPrazoOficio());
		dest.setDataFinalProtocolo(corresp.getDatFinalProtocolo());
		dest.setPrazoAtual(corresp.getPrazo());
		// Priority is stored as a code on the entity and exposed as its description text.
		dest.setPrioridade(TipoPrioridadeCorrespondencia.getDescription(corresp.getPrioridade()));
		dest.setDescricaoHistorico(corresp.getDescricaoHistorico());
		dest.setObservacao(corresp.getObservacao());
		dest.setDestinatario(corresp.getDestinatario());
		dest.setNumeroDocumentoReferencia(corresp.getNroDocumentoReferencia());
		dest.setDataProtocoloReferencia(corresp.getDatProtocoloReferencia());
		dest.setNumeroProtocoloReferencia(corresp.getNroProtocoloReferencia());
		
		// Area, area responsible and answer responsible are copied only when present, and the
		// people are reduced to their names.
		if (corresp.getArea() != null)
			dest.setArea(corresp.getArea());
		if (corresp.getResponsavelArea() != null)
			dest.setResponsavelArea(corresp.getResponsavelArea().getNome());
		if (corresp.getSetor() != null)
			dest.setSetorEntidade(corresp.getSetor());
		if (corresp.getResponsavel() != null)
			dest.setResponsavelResposta(corresp.getResponsavel().getNome());

		dest.setNumeroMinuta(corresp.getNroMinuta());
		// Only non-empty text is copied, so an empty string on the entity leaves
		// observacaoResposta null rather than "". The same rule applies to assuntoProtocolo,
		// observacaoEncerramento and historicoProtocolo below.
		if (corresp.getObservacaoResposta() != null  && !corresp.getObservacaoResposta().isEmpty())
			dest.setObservacaoResposta(corresp.getObservacaoResposta());
		
		dest.setNumeroProtocolo(corresp.getNroProtocolo());
		dest.setDataResposta(corresp.getDatResposta());
		
		dest.setNumeroCarta(corresp.getNroCarta());
		if (corresp.getAssuntoProtocolo() != null  && !corresp.getAssuntoProtocolo().isEmpty())
			dest.setAssuntoProtocolo(corresp.getAssuntoProtocolo());
		if (corresp.getObservacaoEncerramento() != null  && !corresp.getObservacaoEncerramento().isEmpty())
			dest.setObservacaoEncerramento(corresp.getObservacaoEncerramento());
		
		if (corresp.getHistoricoProtocolo() != null  && !corresp.getHistoricoProtocolo().isEmpty())
			dest.setHistoricoProtocolo(corresp.getHistoricoProtocolo());
		dest.setDataEnvioConcessionaria(corresp.getDatEnvioConcessionaria());
		dest.setNumeroVia(corresp.getNroVia());
		if (corresp.getResponsavelAprovacaoCarta() != null)
			dest.setResponsavelAprovacaoCarta(corresp.getResponsavelAprovacaoCarta());
		dest.setStatus(corresp.getStatusDesc());
		// The label starts at "INDEFINIDO" and is replaced only when the code matches a listed
		// value. For example, code 31 gives ANDAMENTO_PRAZO, while code 4 or a null code keeps
		// INDEFINIDO. The two-digit codes refine the one-digit group that shares their first
		// digit: 11 and 12 refine 1, and 31 to 33 refine 3.
		dest.setStatusPrazo("INDEFINIDO");
		if (corresp.getStatusPrazo() != null) {
			// The Integer code is unboxed to compare against the int literals, so these
			// comparisons test the value and not the object reference.
			if (corresp.getStatusPrazo() == 1)
				dest.setStatusPrazo("PROTOCOLADO");
			else if (corresp.getStatusPrazo() == 11)
				dest.setStatusPrazo("PROTOCOLADO_PRAZO");
			else if (corresp.getStatusPrazo() == 12)
				dest.setStatusPrazo("PROTOCOLADO_FORA");
			else if (corresp.getStatusPrazo() == 2)
				dest.setStatusPrazo("SEM_PROTOCOLO");
			else if (corresp.getStatusPrazo() == 3)
				dest.setStatusPrazo("ANDAMENTO");
			else if (corresp.getStatusPrazo() == 31)
				dest.setStatusPrazo("ANDAMENTO_PRAZO");
			else if (corresp.getStatusPrazo() == 32)
				dest.setStatusPrazo("ANDAMENTO_ATENCAO");
			else if (corresp.getStatusPrazo() == 33)
				dest.setStatusPrazo("ANDAMENTO_FORA");
		}
		// Description and numeric code of the approval status are copied side by side, together
		// with the minuta status code.
		var statusAprovacao = corresp.getStatusAprovacaoDesc();
		dest.setStatusAprovacao(statusAprovacao);
		dest.setStatusAprovacaoCod(corresp.getStatusAprovacao());
		dest.setStatusMinutaCod(corresp.getStatusMinuta());
		// The 0/1 flag is rendered as Portuguese yes/no text for display.
		if (corresp.getEnvioProtocolo() != null) {
			if (corresp.getEnvioProtocolo() == 1)
				dest.setEnvioProtocolo("Sim");
			else if (corresp.getEnvioProtocolo() == 0)
				dest.setEnvioProtocolo("Não");
		}
		dest.setDataHoraLeitura(corresp.getDatHorRevisaoGestor());
		if (corresp.getKmInicial() != null)
			dest.setKmInicial(corresp.getKmInicial());
		if (corresp.getKmFinal() != null)
			dest.setKmFinal(corresp.getKmFinal());
		dest.setRemetente(corresp.getRemetente());
		// Both the id and the loaded relation are checked before the description is read.
		if (corresp.getIdPleito() != null && corresp.getPleito() != null) {
			dest.setPleito(corresp.getPleito().getDescricao());
		}
		dest.setValorAgravante(corresp.getValorAgravante());
		dest.setValorAtenuante(corresp.getValorAtenuante());
		dest.setValorNotificacao(corresp.getValorNotificacao());
		dest.setDiasNotificacao(corresp.getDiasNotificacao());
		dest.setMultiplicadorNotificacao(corresp.getMultiplicadorNotificacao());
		// Each notification attribute is guarded by its id rather than by the relation object. The
		// related object is therefore expected to be loaded whenever its id is non-null; otherwise
		// the getDescricao call throws.
		if (corresp.getIdNotificacaoStatus() != null)
			dest.setStatusNotificacao(corresp.getNotificacaoStatus().getDescricao());
		if (corresp.getIdNotificacaoStatusProcesso() != null)
			dest.setStatusProcessoNotificacao(corresp.getNotificacaoStatusProcesso().getDescricao());
		if (corresp.getIdNotificacaoClasse() != null)
			dest.setClasseNotificacao(corresp.getNotificacaoClasse().getDescricao());
		// Group and level expose getGrupo and getNivel instead of getDescricao.
		if (corresp.getIdNotificacaoGrupo() != null)
			dest.setGrupoNotificacao(corresp.getNotificacaoGrupo().getGrupo());
		if (corresp.getIdNotificacaoNivel() != null)
			dest.setNivelNotificacao(corresp.getNotificacaoNivel().getNivel());
		if (corresp.getIdNotificacaoSubclasse() != null)
			dest.setSubclasseNotificacao(corresp.getNotificacaoSubclasse().getDescricao());
		// The responsible and recipient lists are assigned as returned, without conversion.
		if (corresp.getResponsaveis() != null)
			dest.setResponsaveis(corresp.getResponsaveis());
		if (corresp.getDestinatarios() != null)
			dest.setDestinatarios(corresp.getDestinatarios());
		if (corresp.getArea() != null)
			dest.setArea(corresp.getArea());
		if (corresp.getResponsavelArea() != null)
			dest.setResponsavelArea(corresp.getResponsavelArea().getNome());
		if (corresp.getSetor() != null)
			dest.setSetorEntidade(corresp.getSetor());
		if (corresp.getResponsavel() != null)
			dest.setResponsavelResposta(corresp.getResponsavel().getNome());
		if (corresp.getResponsavelAprovacaoCarta() != null)
			dest.setResponsavelAprovacaoCarta(corresp.getResponsavelAprovacaoCarta());
		if (corresp.getResponsavel() != null)
			dest.setResponsavelResposta(corresp.getResponsavel().getNome());
		// Each attachment is wrapped with the CorrespondenciaAnexoMobileVO constructor. A null
		// source list leaves anexos null, and an empty list gives an empty list.
		if (corresp.getAnexos() != null) {
			var anexosVo = new ArrayList<CorrespondenciaAnexoMobileVO>();
			for (var anexo : corresp.getAnexos()) {
				anexosVo.add(new CorrespondenciaAnexoMobileVO(anexo));
			}
			dest.setAnexos(anexosVo);
		}
		// History entries are converted through CorrespondenciaHistoricoMobileVO.fromHistorico,
		// keeping the source order.
		if (corresp.getHistoricos() != null) {
			var historicosVo = new ArrayList<CorrespondenciaHistoricoMobileVO>();
			for (var historico : corresp.getHistoricos()) {
				historicosVo.add(CorrespondenciaHistoricoMobileVO.fromHistorico(historico));
			}
			dest.setHistoricos(historicosVo);
		}
		// The remaining deadline, direction, stretch and timestamp fields are copied only when
		// non-null.
		if (corresp.getTipoPrazo() != null)
			dest.setTipoPrazo(corresp.getTipoPrazo());
		if (corresp.getPrazoInterno() != null)
			dest.setPrazoInterno(corresp.getPrazoInterno());
		if (corresp.getSentido() != null)
			dest.setSentido(corresp.getSentido());
		if (corresp.getIdTrecho() != null)
			dest.setIdTrecho(corresp.getIdTrecho());
		// With itemPer "3.1" and descricao "Ponte" this gives "3.1 - Ponte". A null part becomes
		// the text "null" through string concatenation.
		if (corresp.getObra() != null)
			dest.setObra(corresp.getObra().getItemPer() + " - " + corresp.getObra().getDescricao());
		if (corresp.getDatHorEncerramento() != null)
			dest.setDatHorEncerramento(corresp.getDatHorEncerramento());
		if (corresp.getDatHorProtocolo() != null)
			dest.setDatHorProtocolo(corresp.getDatHorProtocolo());
		if (corresp.getPrazoRetorno() != null)
			dest.setPrazoRetorno(corresp.getPrazoRetorno());
		// idTrecho comes from the entity's id column, while descTrecho comes from the loaded
		// trecho relation, so either can be set without the other.
		if (corresp.getTrecho() != null)
			dest.setDescTrecho(corresp.getTrecho().getDescricao());
		return dest;
	}
}
