/*
 * Declares the contract for working with "faixa de domínio" records for a given company: lookup
 * combos, detail and related lists, create and update, histories with replies and attachments,
 * document status and revisions, owners, dashboard summaries and batches shared with third
 * parties. Every operation takes the company id as its first argument, so each call is scoped to
 * one company. Only signatures are declared here; behaviour is left to the implementations.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.federacao.AnexoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.CombosFaixaDominioDTO;
import br.com.galmetec.gesconsys.beans.federacao.ControleTerceiroFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ItemComboDTO;
import br.com.galmetec.gesconsys.beans.federacao.LogFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.RespostaEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResumoFaixaDominioFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.SituacaoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.TerceiroEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.TipoArquivoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.VersaoFederadaDTO;

import java.io.InputStream;
import java.util.List;

public interface FaixaDominioFederacaoService {

    // ===== Combos =====

    CombosFaixaDominioDTO getCombos(Integer idEmpresa);

    /**
     * Overload that also takes a type id, for combos narrowed to one "faixa de domínio" type.
     */
    CombosFaixaDominioDTO getCombos(Integer idEmpresa, Integer idTipoFaixaDominio);

    List<TipoArquivoFederadoDTO> findArquivosDoTipo(Integer idEmpresa, Integer idTipoFaixaDominio);

    // ===== Consulta =====

    FaixaDominioFederadaDTO getDetalhe(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento);

    /**
     * The extra TipoAcessoHistorico argument selects which kind of history access the caller has,
     * alongside the record and document ids.
     */
    List<HistoricoFederadoDTO> findHistoricos(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, TipoAcessoHistorico tipoAcesso);

    List<AnexoFederadoDTO> findAnexos(Integer idEmpresa, Integer idFaixaDominio);

    List<ResponsavelFederadoDTO> findResponsaveis(Integer idEmpresa, Integer idFaixaDominio);

    List<VersaoFederadaDTO> findVersoes(Integer idEmpresa, Integer idFaixaDominio);

    List<LogFederadoDTO> findLogs(Integer idEmpresa, Integer idFaixaDominio);

    List<ControleTerceiroFederadoDTO> findControlesTerceiros(Integer idEmpresa, Integer idFaixaDominio);

    // ===== Criação e atualização =====

    String criar(Integer idEmpresa, String usuario, FaixaDominioEscritaDTO dto);

    /**
     * Overload of criar with the id of a source record as a fourth argument; like the shorter form
     * it returns a String.
     */
    String criar(Integer idEmpresa, String usuario, FaixaDominioEscritaDTO dto, Integer idFaixaDominioOrigem);

    void atualizar(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, Integer idUsuario, FaixaDominioEscritaDTO dto);

    // ===== Históricos / respostas / anexos =====

    Integer salvarHistorico(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, HistoricoEscritaDTO dto);

    void excluirHistorico(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, Integer idRegistro);

    Integer salvarResposta(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, RespostaEscritaDTO dto);

    /**
     * Takes the file as an InputStream plus its name, content type and size, and links it to a
     * specific history entry and file type.
     */
    void salvarAnexoHistorico(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, Integer idHistorico, Integer idTipoArquivo,
            String nomeArquivo, String tipoConteudo, Long tamanho, InputStream fluxoBytes);

    /**
     * Unlike salvarAnexoHistorico, this attaches a file directly to the record and returns a
     * String.
     */
    String salvarAnexo(Integer idEmpresa, Integer idFaixaDominio, String descricao, String usuario, String tipoConteudo, String nomeArquivo, Long tamanho,
            InputStream fluxoBytes);

    void excluirAnexo(Integer idEmpresa, Integer idFaixaDominio, Integer idArquivo, Integer idUsuario, String motivo);

    // ===== Governança do documento =====

    void alterarSituacao(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, SituacaoEscritaDTO dto);

    /**
     * Returns a String for the generated revision of the given document.
     */
    String gerarRevisao(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento);

    void excluirRevisao(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, Integer idUsuario);

    void excluirFaixaDominio(Integer idEmpresa, Integer idFaixaDominio, Integer idUsuario, String email);

    void salvarResponsavel(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, ResponsavelEscritaDTO dto);

    void excluirResponsavel(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, Integer idResponsavel, Integer idUsuario);

    // ===== Dashboard =====

    ResumoFaixaDominioFederadoDTO getResumoDashboard(Integer idEmpresa);

    /**
     * Overload that takes a number of months, letting the caller set the period of the dashboard
     * summary.
     */
    ResumoFaixaDominioFederadoDTO getResumoDashboard(Integer idEmpresa, Integer meses);

    List<ItemComboDTO> findUsuariosDaEmpresa(Integer idEmpresa);

    // ===== Compartilhamento com terceiros =====

    Integer enviarLoteTerceiros(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, TerceiroEscritaDTO dto);

    /**
     * The boolean decides whether the pending third-party batch for the document is approved
     * (true) or not (false).
     */
    void decidirLoteTerceiros(Integer idEmpresa, Integer idFaixaDominio, Integer idDocumento, Integer idUsuario, boolean aprovar);
}
