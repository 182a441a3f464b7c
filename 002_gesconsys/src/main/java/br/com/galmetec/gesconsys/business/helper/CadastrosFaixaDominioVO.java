/*
 * Bundles the road, city, segment, demand objective, type, status and area, company area and user
 * records, plus the padraoSentido text, into one object; Lombok @Data generates its getters,
 * setters, equals, hashCode and toString.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CadastrosFaixaDominioVO {

  /**
   * Each list field starts as an empty ArrayList, so code using the generated getters can add to
   * it without a null check.
   */
  private List<Rodovia> rodovias = new ArrayList<>();

  private List<Cidade> cidades = new ArrayList<>();

  private List<Trecho> trechos = new ArrayList<>();

  private List<DemandaObjetivo> objetivos = new ArrayList<>();

  private List<DemandaTipo> tipos = new ArrayList<>();

  private List<DemandaStatus> status = new ArrayList<>();

  private List<DemandaArea> areasDemanda = new ArrayList<>();

  private List<EmpresaArea> areasEmpresa = new ArrayList<>();

  private List<UsuarioEmpresa> usuarios = new ArrayList<>();

  /**
   * Unlike the lists, this starts null until its setter is called.
   */
  private String padraoSentido;

}
