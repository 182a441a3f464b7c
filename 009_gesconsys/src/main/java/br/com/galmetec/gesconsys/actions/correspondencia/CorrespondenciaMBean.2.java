package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDto;
import br.com.galmetec.gesconsys.faces.models.CorrespondenciaReferenciaTreeNode;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import org.primefaces.model.StreamedContent;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component under the name "correspondenciaMBean", which is the name views
 * use to reach it. It is annotated view-scoped and is Serializable, so every field added here must
 * be of a serializable type or be marked transient, or the bean cannot be serialized.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Empresa empresaCarta;
	private List<EntidadeDto> entidades;
	private Integer entidadesAdicionais;
	/**
	 * The two lists declared on this line are independent references with their own setters.
	 * Assigning one does not change the other.
	 */
	private List<SetorEntidade> setoresCache, setores;
	private List<SetorEntidadeResponsavel> responsaveisSetor;
	/**
	 * The two lists declared on this line are independent references with their own setters.
	 * Assigning one does not change the other.
	 */
	private List<TipoDocumento> tiposCorrespondenciaCache, tiposCorrespondencia;
	private List<Usuario> usuarios;
	private List<Usuario> usuariosCache;
	private Usuario usuario;
	/**
	 * Boxed and null until set. Expression Language reads null as false, but Java code that
	 * unboxes it throws NullPointerException unless it checks for null first.
	 */
	private Boolean usuarioExterno;
	/**
	 * Getter only, so this may be bound only to output components. Binding it to an input fails
	 * when the submitted value is applied to the model.
	 */
	private Integer totalPrazoResposta;

	/* Início Licença */

	private String filtroPleitos, filtroLicencas, filtroRelacoes;
	private List<Pleito> pleitos;
	private Pleito pleito;
	private List<Licenca> licencas;
	private List<CorrespondenciaObrigacao> obrigacoes;
	private CorrespondenciaObrigacao obrigacao;
	
	/* Fim Licença */
	
	private Boolean perfilAdministrador = false;
	private List<Usuario> usuariosResposta;
	private List<EmpresaArea> areas;
	private List<Usuario> responsaveisArea;
	private Integer tabIdx;
	private List<String> categorias;
	private String categoria;
	private CorrespondenciaDestinatario destinatario;
	private List<CorrespondenciaDestinatario> destinatarios;
	private List<CorrespondenciaDestinatario> destinatariosSelecionados;
	private CorrespondenciaReferencia referencia;
	private List<CorrespondenciaReferencia> referencias;
	private String filtroEntidades;
	private Integer selecaoEntidade;
	private EntidadeDto entidade;
	/**
	 * entidade2 to entidade4 have getters only, while lovEntidade2 to lovEntidade4 have setters.
	 * Views can submit the lov slots but only display the entity slots, so keep the numbered slots
	 * aligned if another is added.
	 */
	private EntidadeDto entidade2, entidade3, entidade4;
	private List<CorrespondenciaHistorico> historicos;
	private StreamedContent streamedContent;
	private KeyValue lovEntidade, lovEntidade2, lovEntidade3, lovEntidade4;
	private KeyValue lovLicenca;
	
	private Licenca licenca;
	
	private String classe;
	
	private KeyValue lovPleito;	
	private KeyValue lovResponsavelResposta;	

	private List<CorrespondenciaAssinador> assinadores;
	/**
	 * Both lists hold Usuario and have independent setters. Replacing one leaves the other as it
	 * was.
	 */
	private List<Usuario> assinadoresSelecionados, responsaveisSelecionados;
	private String actualFocus;
	
	private List<Integer> areasSelecionadas;
	private List<EmpresaArea> areasResponsaveis;
	
	/**
	 * Starts null like usuarioExterno, so unboxing in Java needs the same null check.
	 */
	private Boolean locked;
	private String reprovacao;

	private List<ModeloMinuta> modelos;
	private Integer modelo;
	
	private String origin;
	
	private List<CorrespondenciaDestinatario> destinatariosNew;
	private List<Usuario> usuariosNew;
	private Usuario destinatarioNew;
	
	private String filtroDestinatarios;
	
	private Date datFinalProtocolo;
	
	private KeyValue lovObra;
	private List<EstruturaPer> obras;
	/**
	 * Starts null like usuarioExterno, so unboxing in Java needs the same null check.
	 */
	private Boolean multiplo;
	private String filtroObras;
	/**
	 * The property is exposed to views as debouceFilter, spelled as here. Renaming the field or
	 * its accessors changes the expression name every view must use.
	 */
	private String debouceFilter;
	private EstruturaPer obra;
	
	private String tipoAnexo;
	private List<Trecho> trechos;	
	
	private List<NotificacaoGrupo> gruposNotificacao;
	private List<NotificacaoNivel> niveisNotificacao;
	private List<NotificacaoStatus> statusNotificacao;
	
	private List<TipoDocumento> tiposCorrespondenciaFilho;
	/**
	 * The id and the text of each parent and child level are separate fields with separate
	 * setters. Nothing in this class keeps an id and its text consistent.
	 */
	private Integer idTipoCorrespondenciaPai, idTipoCorrespondenciaFilho;
	private String tipoCorrespondenciaPai, tipoCorrespondenciaFilho;
	
	private String tipoClasseCorresp;
	
	private CorrespondenciaAnexo anexoAssinatura;
	private AssinaturaDigital assinatura;
	
	private String fluxoAprovacao;
	private String aprovacao;
	
	/**
	 * Holds CorrespondenciaDestinatario entries, unlike responsaveisSelecionados, which holds
	 * Usuario. The two lists are not interchangeable.
	 */
	private List<CorrespondenciaDestinatario> responsaveisInfo;
	
	private CorrespondenciaReferenciaTreeNode arvore;
	
	private Integer prazoInternoArea;

	/**
	 * Property names seen by views come from these accessor names. Renaming a getter or setter
	 * breaks every expression that refers to the old name.
	 */
	public Empresa getEmpresaCarta() {
		return empresaCarta;
	}

	public void setEmpresaCarta(Empresa empresaCarta) {
		this.empresaCarta = empresaCarta;
	}

	/**
	 * Lists are stored and returned by reference, not copied. A caller or view that adds to or
	 * removes from a returned list changes this bean's state directly.
	 */
	public List<EntidadeDto> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDto> entidades) {
		this.entidades = entidades;
	}

	public Integer getEntidadesAdicionais() {
		return entidadesAdicionais;
	}

	public void setEntidadesAdicionais(Integer entidadesAdicionais) {
		this.entidadesAdicionais = entidadesAdicionais;
	}

	public List<SetorEntidade> getSetores() {
		return setores;
	}
	
	public List<SetorEntidadeResponsavel> getResponsaveisSetor() {
		return responsaveisSetor;
	}

	public List<TipoDocumento> getTiposCorrespondenciaCache() {
		return tiposCorrespondenciaCache;
	}
	
	public List<TipoDocumento> getTiposCorrespondencia() {
		return tiposCorrespondencia;
	}
	
	public void setTiposCorrespondencia(List<TipoDocumento> tiposCorrespondencia) {
		this.tiposCorrespondencia = tiposCorrespondencia;
	}

	public void setTiposCorrespondenciaCache(List<TipoDocumento> tiposCorrespondenciaCache) {
		this.tiposCorrespondenciaCache = tiposCorrespondenciaCache;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public Boolean getUsuarioExterno() {
		return usuarioExterno;
	}
	
	public void setUsuarioExterno(Boolean usuarioExterno) {
		this.usuarioExterno = usuarioExterno;
	}
	
	/**
	 * Read-only to views, since there is no matching setter.
	 */
	public Integer getTotalPrazoResposta() {
		return totalPrazoResposta;
	}
	
	public Integer getTabIdx() {
		return tabIdx;
	}

	public void setTabIdx(Integer tabIdx) {
		this.tabIdx = tabIdx;
	}

	/* Início Licença */
	
	public String getFiltroPleitos() {
		return filtroPleitos;
	}

	public void setFiltroPleitos(String filtroPleitos) {
		this.filtroPleitos = filtroPleitos;
	}
	
	public String getFiltroLicencas() {
		return filtroLicencas;
	}
	
	public void setFiltroLicencas(String filtroLicencas) {
		this.filtroLicencas = filtroLicencas;
	}

	public String getFiltroRelacoes() {
		return filtroRelacoes;
	}

	public void setFiltroRelacoes(String filtroRelacoes) {
		this.filtroRelacoes = filtroRelacoes;
	}

	public Pleito getPleito() {
		return pleito;
	}

	public void setPleito(Pleito pleito) {
		this.pleito = pleito;
	}

	public List<Pleito> getPleitos() {
		return pleitos;
	}

	public void setPleitos(List<Pleito> pleitos) {
		this.pleitos = pleitos;
	}
	
	/* Fim Licença */
	
	public Boolean getPerfilAdministrador() {
		// This can never be null: the field starts at false, it is private, and this class has no
		// setter or other assignment for it. Views can read it but cannot submit it.
		return perfilAdministrador;
	}

	public List<Usuario> getUsuariosResposta() {
		return usuariosResposta;
	}

	public void setUsuariosResposta(List<Usuario> usuariosResposta) {
		this.usuariosResposta = usuariosResposta;
	}
	
	public List<Usuario> getUsuariosCache() {
		return usuariosCache;
	}

	public void setUsuariosCache(List<Usuario> usuariosCache) {
		this.usuariosCache = usuariosCache;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public List<Usuario> getResponsaveisArea() {
		return responsaveisArea;
	}

	public List<String> getCategorias() {
		return categorias;
	}

	public void setCategorias(List<String> categorias) {
		this.categorias = categorias;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}
	
	public void setSetores(List<SetorEntidade> setores) {
		this.setores = setores;
	}
	
	public List<SetorEntidade> getSetoresCache() {
		return setoresCache;
	}

	public void setSetoresCache(List<SetorEntidade> setoresCache) {
		this.setoresCache = setoresCache;
	}
	
	public CorrespondenciaDestinatario getDestinatario() {
		return destinatario;
	}

	public void setDestinatario(CorrespondenciaDestinatario destinatario) {
		this.destinatario = destinatario;
	}

	public List<CorrespondenciaDestinatario> getDestinatarios() {
		return destinatarios;
	}

	public void setDestinatarios(List<CorrespondenciaDestinatario> destinatarios) {
		this.destinatarios = destinatarios;
	}

	public List<CorrespondenciaDestinatario> getDestinatariosSelecionados() {
		return destinatariosSelecionados;
	}

	public void setDestinatariosSelecionados(List<CorrespondenciaDestinatario> destinatariosSelecionados) {
		this.destinatariosSelecionados = destinatariosSelecionados;
	}
	
	public CorrespondenciaReferencia getReferencia() {
		return referencia;
	}

	public void setReferencia(CorrespondenciaReferencia referencia) {
		this.referencia = referencia;
	}

	public List<CorrespondenciaReferencia> getReferencias() {
		return referencias;
	}
	
	public void setReferencias(List<CorrespondenciaReferencia> referencias) {
		this.referencias = referencias;
	}
	
	public String getFiltroEntidades() {
		return filtroEntidades;
	}
	
	public void setFiltroEntidades(String filtroEntidades) {
		this.filtroEntidades = filtroEntidades;
	}
	
	public Integer getSelecaoEntidade() {
		return selecaoEntidade;
	}
	
	public void setSelecaoEntidade(Integer selecaoEntidade) {
		this.selecaoEntidade = selecaoEntidade;
	}
	
	public EntidadeDto getEntidade() {
		return entidade;
	}
	
	public void setEntidade(EntidadeDto entidade) {
		this.entidade = entidade;
	}
	
	public EntidadeDto getEntidade2() {
		return entidade2;
	}
	
	public EntidadeDto getEntidade3() {
		return entidade3;
	}
	
	public EntidadeDto getEntidade4() {
		return entidade4;
	}
	
	public List<CorrespondenciaHistorico> getHistoricos() {
		return historicos;
	}
	
	public void setHistoricos(List<CorrespondenciaHistorico> historicos) {
		this.historicos = historicos;
	}
	
	/**
	 * Read-only to views, since there is no matching setter.
	 */
	public StreamedContent getStreamedContent() {
		return streamedContent;
	}
	
	public List<Licenca> getLicencas() {
		return licencas;
	}
	
	public void setLicencas(List<Licenca> licencas) {
		this.licencas = licencas;
	}
	
	/* Início Licença */
	
	public List<CorrespondenciaObrigacao> getObrigacoes() {
		return obrigacoes;
	}

	public CorrespondenciaObrigacao getObrigacao() {
		return obrigacao;
	}

	public void setObrigacao(CorrespondenciaObrigacao obrigacao) {
		this.obrigacao = obrigacao;
	}
	
	/* Fim Licença */
	
	public KeyValue getLovEntidade() {
		return lovEntidade;
	}
	
	public void setLovEntidade(KeyValue lovEntidade) {
		this.lovEntidade = lovEntidade;
	}

	public KeyValue getLovEntidade2() {
		return lovEntidade2;
	}
	
	public void setLovEntidade2(KeyValue lovEntidade2) {
		this.lovEntidade2 = lovEntidade2;
	}
	
	public KeyValue getLovEntidade3() {
		return lovEntidade3;
	}
	
	public void setLovEntidade3(KeyValue lovEntidade3) {
		this.lovEntidade3 = lovEntidade3;
	}
	
	public KeyValue getLovEntidade4() {
		return lovEntidade4;
	}
	
	public void setLovEntidade4(KeyValue lovEntidade4) {
		this.lovEntidade4 = lovEntidade4;
	}
	
	public KeyValue getLovLicenca() {
		return lovLicenca;
	}
	
	public void setLovLicenca(KeyValue lovLicenca) {
		this.lovLicenca = lovLicenca;
	}
	
	public Licenca getLicenca() {
		return licenca;
	}
	
	public void setLicenca(Licenca licenca) {
		this.licenca = licenca;
	}
	
	public String getClasse() {
		return classe;
	}
	
	public void setClasse(String classe) {
		this.classe = classe;
	}
	
	public String getActualFocus() {
		return actualFocus;
	}

	public void setActualFocus(String actualFocus) {
		this.actualFocus = actualFocus;
	}
	
	public KeyValue getLovPleito() {
		return lovPleito;
	}
	
	public void setLovPleito(KeyValue lovPleito) {
		this.lovPleito = lovPleito;
	}
	
	public KeyValue getLovResponsavelResposta() {
		return lovResponsavelResposta;
	}
	
	public void setLovResponsavelResposta(KeyValue lovResponsavelResposta) {
		this.lovResponsavelResposta = lovResponsavelResposta;
	}

	public List<CorrespondenciaAssinador> getAssinadores() {
		return assinadores;
	}
	
	public List<Usuario> getAssinadoresSelecionados() {
		return assinadoresSelecionados;
	}
	
	public void setAssinadoresSelecionados(List<Usuario> assinadoresSelecionados) {
		this.assinadoresSelecionados = assinadoresSelecionados;
	}

	public List<Usuario> getResponsaveisSelecionados() {
		return responsaveisSelecionados;
	}

	public void setResponsaveisSelecionados(List<Usuario> responsaveisSelecionados) {
		this.responsaveisSelecionados = responsaveisSelecionados;
	}

	public List<Integer> getAreasSelecionadas() {
		return areasSelecionadas;
	}

	public void setAreasSelecionadas(List<Integer> areasSelecionadas) {
		this.areasSelecionadas = areasSelecionadas;
	}

	public List<EmpresaArea> getAreasResponsaveis() {
		return areasResponsaveis;
	}

	public void setAreasResponsaveis(List<EmpresaArea> areasResponsaveis) {
		this.areasResponsaveis = areasResponsaveis;
	}

	public Boolean getLocked() {
		return locked;
	}
	
	public void setLocked(Boolean locked) {
		this.locked = locked;
	}
	
	public String getReprovacao() {
		return reprovacao;
	}
	
	public void setReprovacao(String reprovacao) {
		this.reprovacao = reprovacao;
	}

	public List<ModeloMinuta> getModelos() {
		return modelos;
	}

	public void setModelos(List<ModeloMinuta> modelos) {
		this.modelos = modelos;
	}
	
	public Integer getModelo() {
		return modelo;
	}
	
	public void setModelo(Integer modelo) {
		this.modelo = modelo;
	}
	
	public String getOrigin() {
		return origin;
	}
	
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	
	public List<CorrespondenciaDestinatario> getDestinatariosNew() {
		return destinatariosNew;
	}
	
	public void setDestinatariosNew(List<CorrespondenciaDestinatario> destinatariosNew) {
		this.destinatariosNew = destinatariosNew;
	}
	
	public List<Usuario> getUsuariosNew() {
		return usuariosNew;
	}

	public void setUsuariosNew(List<Usuario> usuariosNew) {
		this.usuariosNew = usuariosNew;
	}
	
	public Usuario getDestinatarioNew() {
		return destinatarioNew;
	}

	public void setDestinatarioNew(Usuario destinatarioNew) {
		this.destinatarioNew = destinatarioNew;
	}
	
	public String getFiltroDestinatarios() {
		return filtroDestinatarios;
	}
	
	public void setFiltroDestinatarios(String filtroDestinatarios) {
		this.filtroDestinatarios = filtroDestinatarios;
	}
	
	/**
	 * The Date is stored and returned by reference. Calling setTime on the returned object changes
	 * the value held here.
	 */
	public Date getDatFinalProtocolo() {
		return datFinalProtocolo;
	}
	
	public void setDatFinalProtocolo(Date datFinalProtocolo) {
		this.datFinalProtocolo = datFinalProtocolo;
	}
	
	/* Início Obra */
	
	public KeyValue getLovObra() {
		return lovObra;
	}
	
	public void setLovObra(KeyValue lovObra) {
		this.lovObra = lovObra;
	}
	
	public List<EstruturaPer> getObras() {
		return obras;
	}

	public void setObras(List<EstruturaPer> obras) {
		this.obras = obras;
	}
	
	public Boolean getMultiplo() {
		return multiplo;
	}
	
	public void setMultiplo(Boolean multiplo) {
		this.multiplo = multiplo;
	}
	
	public EstruturaPer getObra() {
		return obra;
	}

	public void setObra(EstruturaPer obra) {
		this.obra = obra;
	}
	
	public String getFiltroObras() {
		return filtroObras;
	}
	
	public void setFiltroObras(String filtroObras) {
		this.filtroObras = filtroObras;
	}
	
	public String getDebouceFilter() {
		return debouceFilter;
	}

	public void setDebouceFilter(String debouceFilter) {
		this.debouceFilter = debouceFilter;
	}
	
	/* Fim Obra */

	public String getTipoAnexo() {
		return tipoAnexo;
	}
	
	public void setTipoAnexo(String tipoAnexo) {
		this.tipoAnexo = tipoAnexo;
	}
	
	public List<Trecho> getTrechos() {
		return trechos;
	}

	public void setTrechos(List<Trecho> trechos) {
		this.trechos = trechos;
	}

	public List<NotificacaoGrupo> getGruposNotificacao() {
		return gruposNotificacao;
	}
	
	public void setGruposNotificacao(List<NotificacaoGrupo> gruposNotificacao) {
		this.gruposNotificacao = gruposNotificacao;
	}
	
	public List<NotificacaoNivel> getNiveisNotificacao() {
		return niveisNotificacao;
	}

	public void setNiveisNotificacao(List<NotificacaoNivel> niveisNotificacao) {
		this.niveisNotificacao = niveisNotificacao;
	}

	public List<NotificacaoStatus> getStatusNotificacao() {
		return statusNotificacao;
	}

	public void setStatusNotificacao(List<NotificacaoStatus> statusNotificacao) {
		this.statusNotificacao = statusNotificacao;
	}
	
	public List<TipoDocumento> getTiposCorrespondenciaFilho() {
		return tiposCorrespondenciaFilho;
	}

	public Integer getIdTipoCorrespondenciaPai() {
		return idTipoCorrespondenciaPai;
	}

	public void setIdTipoCorrespondenciaPai(Integer idTipoCorrespondenciaPai) {
		this.idTipoCorrespondenciaPai = idTipoCorrespondenciaPai;
	}

	public Integer getIdTipoCorrespondenciaFilho() {
		return idTipoCorrespondenciaFilho;
	}

	public void setIdTipoCorrespondenciaFilho(Integer idTipoCorrespondenciaFilho) {
		this.idTipoCorrespondenciaFilho = idTipoCorrespondenciaFilho;
	}

	public String getTipoCorrespondenciaPai() {
		return tipoCorrespondenciaPai;
	}

	public void setTipoCorrespondenciaPai(String tipoCorrespondenciaPai) {
		this.tipoCorrespondenciaPai = tipoCorrespondenciaPai;
	}

	public String getTipoCorrespondenciaFilho() {
		return tipoCorrespondenciaFilho;
	}

	public void setTipoCorrespondenciaFilho(String tipoCorrespondenciaFilho) {
		this.tipoCorrespondenciaFilho = tipoCorrespondenciaFilho;
	}

	public String getTipoClasseCorresp() {
		return tipoClasseCorresp;
	}
	
	public void setTipoClasseCorresp(String tipoClasseCorresp) {
		this.tipoClasseCorresp = tipoClasseCorresp;
	}

	/**
	 * anexoAssinatura and assinatura have getters only. Views can display them but not submit
	 * them.
	 */
	public CorrespondenciaAnexo getAnexoAssinatura() {
		return anexoAssinatura;
	}

	public AssinaturaDigital getAssinatura() {
		return assinatura;
	}

	public String getFluxoAprovacao() {
		return fluxoAprovacao;
	}

	public void setFluxoAprovacao(String fluxoAprovacao) {
		this.fluxoAprovacao = fluxoAprovacao;
	}
	
	public String getAprovacao() {
		return aprovacao;
	}

	public void setAprovacao(String aprovacao) {
		this.aprovacao = aprovacao;
	}
	
	public List<CorrespondenciaDestinatario> getResponsaveisInfo() {
		return responsaveisInfo;
	}
	
	public void setResponsaveisInfo(List<CorrespondenciaDestinatario> responsaveisInfo) {
		this.responsaveisInfo = responsaveisInfo;
	}

	/**
	 * Read-only to views, since there is no matching setter.
	 */
	public CorrespondenciaReferenciaTreeNode getArvore() {
		return arvore;
	}
	
	public Integer getPrazoInternoArea() {
		return prazoInternoArea;
	}
	
	public void setPrazoInternoArea(Integer prazoInternoArea) {
		this.prazoInternoArea = prazoInternoArea;
	}	
}
