/*
 * Maps one row of the menu_acesso table to a menu entry with a label, an optional URL, a position
 * number and an optional parent id. Entries form a tree only through plain integer ids (idMenuPai,
 * idModulo), not through mapped associations, so loading a menu never pulls in its parent or
 * module. MenuAcessoComparator reads idMenuPai and ordem to sort sibling entries.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

@Entity
@Table(name = "menu_acesso")
public class MenuAcesso implements Serializable {
    private static final long serialVersionUID = 3784670729859740486L;

    /**
     * No generation strategy is declared, so setId must be called before a new entry is persisted.
     */
    @Id
    @Column(name = "oid_menu", nullable = false)
    private Integer id;
    @Column(name = "des_menu", length = 50, nullable = false)
    private String descricao;
    @Column(name = "des_url", length = 80)
    private String url;
    /**
     * Position among siblings. MenuAcessoComparator compares ordem only when both entries have the
     * same non-null idMenuPai, so parent 5 with orders 1 and 3 sorts 1 before 3.
     */
    @Column(name = "nro_ordem", nullable = false)
    private Integer ordem;
    /**
     * Null for a top-level entry. If either entry compared has no parent, the comparator orders
     * the two by id instead of by ordem.
     */
    @Column(name = "oid_menu_pai")
    private Integer idMenuPai;
    @Column(name = "ind_separador_apos")
    private Integer separadorApos;
    @Column(name = "oid_modulo")
    private Integer idModulo;
    @Column(name = "ind_restrito", nullable = false)
    private Integer restrito;
    @Column(name = "ind_tipo_sistema")
    private Integer tipoSistema;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getDescricao() { return descricao; }
    public void setDescricao(String descricao) { this.descricao = descricao; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Integer getOrdem() { return ordem; }
    public void setOrdem(Integer ordem) { this.ordem = ordem; }
    public Integer getIdMenuPai() { return idMenuPai; }
    public void setIdMenuPai(Integer idMenuPai) { this.idMenuPai = idMenuPai; }
    public Integer getSeparadorApos() { return separadorApos; }
    public void setSeparadorApos(Integer separadorApos) { this.separadorApos = separadorApos; }
    public Integer getIdModulo() { return idModulo; }
    public void setIdModulo(Integer idModulo) { this.idModulo = idModulo; }
    public Integer getRestrito() { return restrito; }
    public void setRestrito(Integer restrito) { this.restrito = restrito; }
    public Integer getTipoSistema() { return tipoSistema; }
    public void setTipoSistema(Integer tipoSistema) { this.tipoSistema = tipoSistema; }

	@Override
	public String toString() {
		return "MenuAcesso [id=" + id + ", descricao=" + descricao + ", url=" + url + ", ordem=" + ordem
				+ ", idMenuPai=" + idMenuPai + ", separadorApos=" + separadorApos + ", idModulo=" + idModulo
				+ ", restrito=" + restrito + ", tipoSistema=" + tipoSistema + "]";
	}
    
    
}
