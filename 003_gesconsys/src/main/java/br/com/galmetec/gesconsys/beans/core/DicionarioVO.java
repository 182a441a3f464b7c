/*
 * Holds an entidade with its description, entidadePai and list of DicionarioPropertyVO properties,
 * and is Serializable under a fixed serialVersionUID.
 */
package br.com.galmetec.gesconsys.beans.core;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class DicionarioVO implements Serializable {

	private static final long serialVersionUID = 5208797988006378510L;
	private String entidade;
	private String description;
	private String entidadePai;
	private List<DicionarioPropertyVO> properties;

}
