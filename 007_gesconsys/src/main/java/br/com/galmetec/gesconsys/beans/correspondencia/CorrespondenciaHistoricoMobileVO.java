/*
 * Turns a persisted history entry into a flat object for mobile clients. The fromHistorico method
 * copies the three key parts out of the embedded id, copies the texts and timestamp, and replaces
 * the Usuario association with the user's name. Plain getters and setters and a hand-written
 * toString complete the class.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.time.LocalDateTime;

public class CorrespondenciaHistoricoMobileVO {
    private Integer idEmpresa;
    private Integer idCorrespondencia;
    private Integer seqHistorico;
    private String usuario;
    private LocalDateTime datHorHistorico; // dat_hor_historico
    private String descricao; // des_historico
    private String descricaoComplementar; // des_historico_complemento

    // --- MÉTODO DE CONVERSÃO ---
    public static CorrespondenciaHistoricoMobileVO fromHistorico(CorrespondenciaHistorico hist) {
        // A null entry gives a null result rather than an empty object.
        if (hist == null) {
            return null;
        }
        CorrespondenciaHistoricoMobileVO histVO = new CorrespondenciaHistoricoMobileVO();
        // The entity builds its key object when it is constructed, so getId() is expected to be
        // non-null here. If the key were null, these three lines would throw a
        // NullPointerException.
        histVO.setIdEmpresa(hist.getId().getIdEmpresa());
        histVO.setIdCorrespondencia(hist.getId().getIdCorrespondencia());
        histVO.setSeqHistorico(hist.getId().getSequencia());

        histVO.setDescricao(hist.getDescricaoHistorico());
        histVO.setDescricaoComplementar(hist.getDescricaoComplementar());
        histVO.setDatHorHistorico(hist.getDatHorHistorico());

        // Converte o @ManyToOne Usuario para uma String legível
        if (hist.getUsuario() != null) {
            histVO.setUsuario(hist.getUsuario().getNome());
        }

        return histVO;
    }
    // --- FIM DO MÉTODO ---

    // Getters e Setters
    public Integer getIdEmpresa() { return idEmpresa; }
    public void setIdEmpresa(Integer idEmpresa) { this.idEmpresa = idEmpresa; }
    public Integer getIdCorrespondencia() { return idCorrespondencia; }
    public void setIdCorrespondencia(Integer idCorrespondencia) { this.idCorrespondencia = idCorrespondencia; }
    public Integer getSeqHistorico() { return seqHistorico; }
    public void setSeqHistorico(Integer seqHistorico) { this.seqHistorico = seqHistorico; }
    public String getUsuario() { return usuario; }
    public void setUsuario(String usuario) { this.usuario = usuario; }
    public LocalDateTime getDatHorHistorico() { return datHorHistorico; }
    public void setDatHorHistorico(LocalDateTime datHorHistorico) { this.datHorHistorico = datHorHistorico; }
    public String getDescricao() { return descricao; }
    public void setDescricao(String descricao) { this.descricao = descricao; }
    public String getDescricaoComplementar() { return descricaoComplementar; }
    public void setDescricaoComplementar(String descricaoComplementar) { this.descricaoComplementar = descricaoComplementar; }

	/**
	 * Lists every field, with the user shown by name, in the same order they are declared.
	 */
	@Override
	public String toString() {
		return "CorrespondenciaHistoricoMobileVO [idEmpresa=" + idEmpresa + ", idCorrespondencia=" + idCorrespondencia
				+ ", seqHistorico=" + seqHistorico + ", usuario=" + usuario + ", datHorHistorico=" + datHorHistorico
				+ ", descricao=" + descricao + ", descricaoComplementar=" + descricaoComplementar + "]";
	}
    
}
