/*
 * Holds one row of data for a daily email, built by one of two constructors: a correspondence row
 * (id, subject, deadline) or an obligation row (id, sequence, name, description, date,
 * classification). Both copy the company sigla, area description and entity name from the given
 * objects as plain strings. Lombok supplies the accessors, equals, hashCode and toString.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EmailDiarioVO {

	private Integer idCorrespondencia;
	
	private Integer idEmpresa;
	private String siglaEmpresa;
	private String assunto;
	private Integer prazo;
	private String externalUrl;
	private String area;
	/**
	 * Filled only by the correspondence constructor; the obligation constructor puts the user's
	 * name in responsavelArea instead.
	 */
	private String responsavelResposta;
	private String entidade;
	private String responsavelArea;
	private String nome;
	private String descricao;
	
	private Integer idObrigacao;
	private Integer sequencia;
	private LocalDate datObrigacao;
	private String classificacao;
	
	/**
	 * Neither constructor sets the licence fields, so they stay null unless set through the
	 * generated setters.
	 */
	private Integer idLicenca;
	private String nroLicenca;
	private LocalDate dataVencimento;
	
	/**
	 * A null related object leaves its string field null instead of failing.
	 */
	public EmailDiarioVO(Integer idEmpresa, Integer idCorrespondencia, String assunto, Integer prazo, Empresa empresa, EmpresaArea area, Usuario responsavel, Entidade entidade) {
		this.idCorrespondencia = idCorrespondencia;
		this.idEmpresa = idEmpresa;
		if(empresa != null) {
			this.siglaEmpresa = empresa.getSigla();
		}
		this.assunto = assunto;
		this.prazo = prazo;
		
		if(area != null) {
			this.area = area.getDescricao();
		}
		
		if(responsavel != null) {
			this.responsavelResposta = responsavel.getNome();
		}
		
		if(entidade != null) {
			this.entidade = entidade.getNome();
		}
	}
	
	public EmailDiarioVO(Integer idEmpresa, Integer idObrigacao, Integer sequencia, String nome, String descricao, LocalDate datObrigacao, String classificacao, Empresa empresa, EmpresaArea area, Usuario responsavel, Entidade entidade) {
		this.idObrigacao = idObrigacao;
		this.idEmpresa = idEmpresa;
		this.sequencia = sequencia;
		if(empresa != null) {
			this.siglaEmpresa = empresa.getSigla();
		}
		this.nome = nome;
		this.descricao = descricao;
		this.datObrigacao = datObrigacao;
		this.classificacao = classificacao;
		
		if(area != null) {
			this.area = area.getDescricao();
		}
		
		if(responsavel != null) {
			this.responsavelArea = responsavel.getNome();
		}
		
		if(entidade != null) {
			this.entidade = entidade.getNome();
		}
	}
}
