/*
 * Bundles the correspondence summary (ResumoGeralCorrespondenciaVO) and the ResumoGeralPleitoVO
 * summary into one serializable object, so a caller can pass both module totals around as a single
 * value.
 */
package br.com.galmetec.gesconsys.beans.geral;

import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralPleitoVO;

import java.io.Serializable;

/**
* @Description É uma representação objetificada do somatorio de movimentações dos modulos do sistema. 
*              Sendo composta pelas entidades: CORRESPONDÊNCIA e PLEITOS.
*/
public class ResumoGeralMainVO implements Serializable{

	private static final long serialVersionUID = -1570257446622727323L;
 
	/**
	 * Both parts start as new empty instances, so the getters return non-null objects unless a
	 * setter is given null.
	 */
	private ResumoGeralCorrespondenciaVO resumoCorrespondencia = new ResumoGeralCorrespondenciaVO();
	private ResumoGeralPleitoVO resumoPleito = new ResumoGeralPleitoVO();
	
	public ResumoGeralMainVO() {}
	
	public ResumoGeralCorrespondenciaVO getResumoCorrespondencia() {
		return resumoCorrespondencia;
	}
	public void setResumoCorrespondencia(ResumoGeralCorrespondenciaVO resumoCorrespondencia) {
		this.resumoCorrespondencia = resumoCorrespondencia;
	}

	public ResumoGeralPleitoVO getResumoPleito() {
		return resumoPleito;
	}

	public void setResumoPleito(ResumoGeralPleitoVO resumoPleito) {
		this.resumoPleito = resumoPleito;
	}

	@Override
	public String toString() {
		// Builds its text from each part's own toString output.
		return "ResumoGeralVO [resumoCorrespondencia=" + resumoCorrespondencia + ", resumoPleito=" + resumoPleito + "]";
	}
	
	
}
