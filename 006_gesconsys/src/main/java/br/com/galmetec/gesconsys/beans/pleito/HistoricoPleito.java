/*
 * JPA entity for one history entry of a pleito, stored in table pleito_historico and keyed by the
 * embedded HistoricoPleitoPK. Plain columns hold the entry's type, dates, texts, document and
 * protocol data, the externo flag and audit data. Associations to Usuario, Empresa, Pleito and
 * Anexo reuse columns that are written elsewhere, so they are read-only. The stored keys change
 * only through the scalar fields or the id. equals and hashCode compare the scalar fields and skip
 * every association.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
@Table(name = "pleito_historico")
public class HistoricoPleito implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 3267712560011758146L;

	/**
	 * Created eagerly, so a new entity always has a key object to fill. getId() returns null only
	 * after setId(null).
	 */
	@EmbeddedId
	private HistoricoPleitoPK id = new HistoricoPleitoPK();

	@Column(name = "ind_historico", nullable = false)
	private Integer tipo;

	@Column(name = "dat_historico", nullable = false)
	private LocalDate datHistorico;

	@Column(name = "des_historico")
	private String descricao;

	@Column(name = "des_historico_html")
	private String descricaoHtml;

	/**
	 * The same oid_responsavel column also backs the responsavel association, which is read-only.
	 * Only this field decides the stored value, and setResponsavel alone leaves it unchanged.
	 */
	@Column(name = "oid_responsavel", nullable = false)
	private Integer idResponsavel;

	/**
	 * The column lengths here and below only describe the schema. The setters store strings of any
	 * length without checking.
	 */
	@Column(name = "nro_documento", length = 30)
	private String nroDocumento;

	@Column(name = "des_arquivo", length = 50)
	private String descricaoArquivo;

	@Column(name = "nro_protocolo", length = 30)
	private String nroProtocolo;

	@Column(name = "dat_protocolo")
	private LocalDate datProtocolo;

	@Column(name = "des_remetente", length = 40)
	private String remetente;

	@Column(name = "des_destinatario", length = 40)
	private String destinatario;

	@Column(name = "seq_arquivo")
	private Integer seqArquivo;

	/**
	 * Holds 'S' or 'N' when set through setExternoBool. The plain setter accepts any character or
	 * null.
	 */
	@Column(name = "ind_externo")
	private Character externo;

	@Column(name = "oid_anexo")
	private Integer idAnexo;

	/**
	 * Non-null in the schema, and nothing in this class fills it. Callers must set it, and
	 * idUsuarioIns, before the row is inserted.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	/**
	 * Not persisted, but still part of equals and hashCode. Two entries for the same row with
	 * different seqView values therefore compare unequal.
	 */
	@Transient
	private Integer seqView;

	/**
	 * Read-only view of the user behind idResponsavel. With the ManyToOne default fetch, it loads
	 * eagerly together with the entry.
	 */
	@ManyToOne
	@JoinColumn(name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavel;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	private Empresa empresa;

	/**
	 * Joins on oid_pleito plus the oid_empresa shared with empresa and anexo. Because it is marked
	 * insertable/updatable false, setPleito does not write either column.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false),
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false) })
	private Pleito pleito;

	/**
	 * Resolved from oid_empresa and the oid_anexo also mapped by idAnexo. To change the stored
	 * attachment, set idAnexo, not this field.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false) })
	private Anexo anexo;

	/**
	 * JPA needs this public no-argument constructor to build instances when loading rows.
	 */
	public HistoricoPleito() {
		super();
	}

	public HistoricoPleitoPK getId() {
		return id;
	}

	public void setId(HistoricoPleitoPK id) {
		this.id = id;
	}

	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

	public LocalDate getDatHistorico() {
		return datHistorico;
	}

	public void setDatHistorico(LocalDate datHistorico) {
		this.datHistorico = datHistorico;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricaoHtml() {
		return descricaoHtml;
	}

	public void setDescricaoHtml(String descricaoHtml) {
		this.descricaoHtml = descricaoHtml;
	}

	public Integer getIdResponsavel() {
		return idResponsavel;
	}

	public void setIdResponsavel(Integer idResponsavel) {
		this.idResponsavel = idResponsavel;
	}

	public String getNroDocumento() {
		return nroDocumento;
	}

	public void setNroDocumento(String nroDocumento) {
		this.nroDocumento = nroDocumento;
	}

	public String getDescricaoArquivo() {
		return descricaoArquivo;
	}

	public void setDescricaoArquivo(String descricaoArquivo) {
		this.descricaoArquivo = descricaoArquivo;
	}

	public String getNroProtocolo() {
		return nroProtocolo;
	}

	public void setNroProtocolo(String nroProtocolo) {
		this.nroProtocolo = nroProtocolo;
	}

	public LocalDate getDatProtocolo() {
		return datProtocolo;
	}

	public void setDatProtocolo(LocalDate datProtocolo) {
		this.datProtocolo = datProtocolo;
	}

	public String getRemetente() {
		return remetente;
	}

	public void setRemetente(String remetente) {
		this.remetente = remetente;
	}

	public Integer getSeqArquivo() {
		return seqArquivo;
	}

	public void setSeqArquivo(Integer seqArquivo) {
		this.seqArquivo = seqArquivo;
	}

	public String getDestinatario() {
		return destinatario;
	}

	public void setDestinatario(String destinatario) {
		this.destinatario = destinatario;
	}

	public Integer getIdAnexo() {
		return idAnexo;
	}

	public void setIdAnexo(Integer idAnexo) {
		this.idAnexo = idAnexo;
	}

	public LocalDateTime getDatHorCadastro() {
		return datHorCadastro;
	}

	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	public Integer getIdUsuarioIns() {
		return idUsuarioIns;
	}

	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	public LocalDateTime getDatHorAlteracao() {
		return datHorAlteracao;
	}

	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	public Integer getIdUsuarioUpd() {
		return idUsuarioUpd;
	}

	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}

	public Usuario getResponsavel() {
		return responsavel;
	}

	public void setResponsavel(Usuario responsavel) {
		this.responsavel = responsavel;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public Pleito getPleito() {
		return pleito;
	}

	public void setPleito(Pleito pleito) {
		this.pleito = pleito;
	}

	public Character getExterno() {
		return externo;
	}

	public void setExterno(Character externo) {
		this.externo = externo;
	}

	/**
	 * True only for an uppercase 'S'. null, 'N', lowercase 's' or any other character all give
	 * false.
	 */
	public Boolean getExternoBool() {
		return (externo == null || !externo.equals('S')) ? false : true;
	}

	/**
	 * Never leaves externo null. true stores 'S', while false or null stores 'N'.
	 */
	public void setExternoBool(Boolean externo) {
		if (externo != null && externo) {
			this.externo = 'S';
		} else {
			this.externo = 'N';
		}
		
	}

	/**
	 * Same test as getExternoBool, kept under a second accessor name.
	 */
	public Boolean isExternoFlag() {
		return (externo == null || !externo.equals('S')) ? false : true;
	}

	public Integer getSeqView() {
		return seqView;
	}

	public void setSeqView(Integer seqView) {
		this.seqView = seqView;
	}

	public Anexo getAnexo() {
		return anexo;
	}

	public void setAnexo(Anexo anexo) {
		this.anexo = anexo;
	}

	/**
	 * Folds the 20 scalar fields with the 31-multiplier scheme, using 0 for each null. With every
	 * field null the result is 31 to the 20th power, wrapped to int. Any setter call changes the
	 * hash, so an entry must not be modified while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datHistorico == null) ? 0 : datHistorico.hashCode());
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((datProtocolo == null) ? 0 : datProtocolo.hashCode());
		result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
		result = prime * result + ((descricaoArquivo == null) ? 0 : descricaoArquivo.hashCode());
		result = prime * result + ((descricaoHtml == null) ? 0 : descricaoHtml.hashCode());
		result = prime * result + ((destinatario == null) ? 0 : destinatario.hashCode());
		result = prime * result + ((externo == null) ? 0 : externo.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idAnexo == null) ? 0 : idAnexo.hashCode());
		result = prime * result + ((idResponsavel == null) ? 0 : idResponsavel.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((nroDocumento == null) ? 0 : nroDocumento.hashCode());
		result = prime * result + ((nroProtocolo == null) ? 0 : nroProtocolo.hashCode());
		result = prime * result + ((remetente == null) ? 0 : remetente.hashCode());
		result = prime * result + ((seqArquivo == null) ? 0 : seqArquivo.hashCode());
		result = prime * result + ((seqView == null) ? 0 : seqView.hashCode());
		result = prime * result + ((tipo == null) ? 0 : tipo.hashCode());
		return result;
	}

	/**
	 * Null-safe comparison of the same 20 fields hashCode uses, which keeps the two consistent.
	 * Because it compares getClass(), an instance of a subclass never equals a plain
	 * HistoricoPleito.
	 */
	@Override
	public boolean equals(Object obj) {	
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HistoricoPleito other = (HistoricoPleito) obj;
		if (datHistorico == null) {
			if (other.datHistorico != null)
				return false;
		} else if (!datHistorico.equals(other.datHistorico))
			return false;
		if (datHorAlteracao == null) {
			if (other.datHorAlteracao != null)
				return false;
		} else if (!datHorAlteracao.equals(other.datHorAlteracao))
			return false;
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null)
				return false;
		} else if (!datHorCadastro.equals(other.datHorCadastro))
			return false;
		if (datProtocolo == null) {
			if (other.datProtocolo != null)
				return false;
		} else if (!datProtocolo.equals(other.datProtocolo))
			return false;
		if (descricao == null) {
			if (other.descricao != null)
				return false;
		} else if (!descricao.equals(other.descricao))
			return false;
		if (descricaoArquivo == null) {
			if (other.descricaoArquivo != null)
				return false;
		} else if (!descricaoArquivo.equals(other.descricaoArquivo))
			return false;
		if (descricaoHtml == null) {
			if (other.descricaoHtml != null)
				return false;
		} else if (!descricaoHtml.equals(other.descricaoHtml))
			return false;
		if (destinatario == null) {
			if (other.destinatario != null)
				return false;
		} else if (!destinatario.equals(other.destinatario))
			return false;
		if (externo == null) {
			if (other.externo != null)
				return false;
		} else if (!externo.equals(other.externo))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idAnexo == null) {
			if (other.idAnexo != null)
				return false;
		} else if (!idAnexo.equals(other.idAnexo))
			return false;
		if (idResponsavel == null) {
			if (other.idResponsavel != null)
				return false;
		} else if (!idResponsavel.equals(other.idResponsavel))
			return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		if (idUsuarioUpd == null) {
			if (other.idUsuarioUpd != null)
				return false;
		} else if (!idUsuarioUpd.equals(other.idUsuarioUpd))
			return false;
		if (nroDocumento == null) {
			if (other.nroDocumento != null)
				return false;
		} else if (!nroDocumento.equals(other.nroDocumento))
			return false;
		if (nroProtocolo == null) {
			if (other.nroProtocolo != null)
				return false;
		} else if (!nroProtocolo.equals(other.nroProtocolo))
			return false;
		if (remetente == null) {
			if (other.remetente != null)
				return false;
		} else if (!remetente.equals(other.remetente))
			return false;
		if (seqArquivo == null) {
			if (other.seqArquivo != null)
				return false;
		} else if (!seqArquivo.equals(other.seqArquivo))
			return false;
		if (seqView == null) {
			if (other.seqView != null)
				return false;
		} else if (!seqView.equals(other.seqView))
			return false;
		if (tipo == null) {
			if (other.tipo != null)
				return false;
		} else if (!tipo.equals(other.tipo))
			return false;
		return true;
	}

	/**
	 * Lists only the scalar fields, so printing an entry never reads its associations.
	 */
	@Override
	public String toString() {
		return "HistoricoPleito [id=" + id + ", datHistorico=" + datHistorico + ", descricao=" + descricao
				+ ", descricaoHtml=" + descricaoHtml + ", idResponsavel=" + idResponsavel + ", nroDocumento="
				+ nroDocumento + ", descricaoArquivo=" + descricaoArquivo + ", nroProtocolo=" + nroProtocolo
				+ ", datProtocolo=" + datProtocolo + ", remetente=" + remetente + ", destinatario=" + destinatario
				+ ", seqArquivo=" + seqArquivo + ", externo=" + externo + ", idAnexo=" + idAnexo + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao
				+ ", idUsuarioUpd=" + idUsuarioUpd + ", seqView=" + seqView + ", tipo=" + tipo + "]";
	}	
}
