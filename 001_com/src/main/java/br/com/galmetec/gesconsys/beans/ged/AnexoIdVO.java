/*
 * Plain serializable holder of an attachment reference, where the company is kept as text and the
 * attachment id as an Integer.
 */
package br.com.galmetec.gesconsys.beans.ged;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class AnexoIdVO implements Serializable {

	private static final long serialVersionUID = -3187170723834222048L;

	private String empresa;

	private Integer idAnexo;

}
