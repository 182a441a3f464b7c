/*
 * Declares the GED document operations: creating attachments from several input forms, reading
 * their stored files, full-text search and indexing, folder hierarchies, versions and history,
 * permissions, and dynamic forms. Apart from the static helper nomeArquivoArmazenado, every member
 * is abstract, so the behaviour lives in an implementing class. Many operations take idEmpresa
 * first and identify an attachment by the pair idEmpresa and idAnexo, the same pair the DAOs in
 * this document filter on.
 */
package br.com.galmetec.gesconsys.ged.business;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.ged.AnexoIdVO;
import br.com.galmetec.gesconsys.beans.ged.AnexoPermissao;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;
import br.com.galmetec.gesconsys.ged.beans.AnexoHistorico;
import br.com.galmetec.gesconsys.ged.beans.AnexoTema;
import br.com.galmetec.gesconsys.ged.beans.FormDinamico;
import br.com.galmetec.gesconsys.ged.beans.FormDinamicoItem;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Most create, save, update and remove methods declare the checked BusinessException, but none of
 * the get or find lookups do, so a caller of a lookup needs no checked-exception handling.
 */
public interface GedService {

   /**
    * The same filters appear in AnexoConteudoDAO.fullText in this document. That method takes
    * LocalDateTime bounds and applies the range only when both ends are non-null, caps the hit
    * count with fetchHits, and keeps records whose idArea equals any of the listed areas.
    */
   public List<Anexo> fullSearch(Integer idEmpresa
                                ,String searchTxt
                                ,LocalDate dataInicial
                                ,LocalDate dataFinal
                                ,String modulo
                                ,Integer fetchHits
                                ,List<Integer> areas);

   /**
    * The createAnexo overloads accept the upload as a MultipartFile, an UploadedFileInfo, or a raw
    * InputStream with its extension and size. The Integer parameters idUsuario, idArea, idModulo
    * and idChamado sit in different positions from one overload to the next. A call moved from one
    * overload to another therefore still compiles with swapped ids, so the argument order must
    * match the chosen signature exactly.
    */
   public Anexo createAnexo(Integer idEmpresa
                               ,String nome
                               ,String descricao
                               ,String hierarquia
                               ,String categoria
                               ,Integer idUsuario
                               ,MultipartFile arquivo
                               ,Integer idArea
                               ,LocalDateTime dataUpload) throws BusinessException;

	public Anexo createAnexo(Integer idEmpresa
                            ,String nome
                            ,String descricao
                            ,String hierarquia
                            ,String categoria
                            ,String modulo
                            ,Integer idModulo
                            ,UploadedFileInfo arquivo
                            ,Integer idUsuario
                            ,LocalDateTime dataUpload
                            ,Integer idArea
                            ,Integer idChamado) throws BusinessException;

    /**
     * Takes the same parameters as the previous overload, with compartilhadoCom appended as the
     * last argument.
     */
    public Anexo createAnexo(Integer idEmpresa
                            ,String nome
                            ,String descricao
                            ,String hierarquia
                            ,String categoria
                            ,String modulo
                            ,Integer idModulo
                            ,UploadedFileInfo arquivo
                            ,Integer idUsuario
                            ,LocalDateTime dataUpload
                            ,Integer idArea
                            ,Integer idChamado
                            ,String compartilhadoCom) throws BusinessException;

    /**
     * Here the file arrives as an open InputStream, so the caller must pass extensao and tamanho
     * separately. In this overload modulo follows idUsuario, unlike the UploadedFileInfo
     * overloads, where modulo comes right before idModulo.
     */
    public Anexo createAnexo(Integer idEmpresa
                            ,String nome
                            ,String descricao
                            ,String hierarquia
                            ,String categoria
                            ,Integer idUsuario
                            ,String modulo
                            ,String extensao
                            ,Long tamanho
                            ,InputStream conteudo
                            ,Integer idArea
                            ,LocalDateTime dataUpload) throws BusinessException;

    public Anexo createAnexoImagem(Integer idEmpresa
                                  ,String nome
                                  ,String descricao
                                  ,String hierarquia
                                  ,String categoria
                                  ,Integer idUsuario
                                  ,MultipartFile arquivo
                                  ,Integer idArea
                                  ,Integer scaledWidth
                                  ,Integer scaledHeight
                                  ,LocalDateTime dataUpload
                                  ,Map<String, Object> scalableImages) throws BusinessException;

    public String createScaledImage(String nomeFormato
                                   ,String nome
                                   ,Integer largura
                                   ,String fileUuid);
    
    public Anexo getAnexoById(Integer idEmpresa
                             ,Integer idAnexo);

    public AnexoConteudo getAnexoConteudoById(Integer idEmpresa, Integer idAnexo);

    public Boolean removeAnexo(Integer idEmpresa
                              ,Integer idAnexo) throws BusinessException;

    public Boolean removeAnexo(Anexo anexo
                              ,String nivel) throws BusinessException;
    
    public Boolean generateUuid() throws BusinessException;

    /**
     * The three UUID getters take the same idEmpresa, uuid and nivelArmazenamento arguments and
     * differ only in return type: File, InputStream or byte array. getFileInfoByUuid below takes
     * nivelArmazenamento as a Boolean instead of a String.
     */
    public File getFileByUUID(Integer idEmpresa, String uuid, String nivelArmazenamento);

    public InputStream getStreamByUUID(Integer idEmpresa, String uuid, String nivelArmazenamento);

    public byte[] getFileBytesByUUID(Integer idEmpresa, String uuid, String nivelArmazenamento);

    public UploadedFileInfo getFileInfoByUuid(Integer idEmpresa, String uuid, Boolean nivelArmazenamento);

    public String extractPath(Anexo anexo, Boolean usePrefixDate, Boolean usePrefixId, String raiz);

    public String extractPath(String extensao, Anexo anexo, Boolean isScaled);

    public InputStream getThumbnailByUUID(Integer idEmpresa, String uuid, String extensao);

    /**
     * AnexoConteudoDAO.rebuildIndexes declares InterruptedException, but this method declares no
     * checked exception. An implementation that calls the DAO must therefore catch that exception
     * itself.
     */
    public void rebuildIndexes();

    public AnexoHierarquia getHierarquiaById(Integer idEmpresa, Integer idHierarquia);

    public List<AnexoHierarquia> findHierarquiaByModulo(Integer idEmpresa
                                                       ,TipoModulo modulo
                                                       ,List<Integer> areas);

    public AnexoHierarquia saveHierarquia(AnexoHierarquia hierarquia, Integer idUsuario) throws BusinessException;

    public Boolean deleteHierarquia(Integer idEmpresa, Integer idHierarquia) throws BusinessException;

    public List<Anexo> findAnexosByModulo(Integer idEmpresa
                                         ,TipoModulo modulo
                                         ,String hierarquia
                                         ,String categoria
                                         ,String sequencia);

    public Map<String, Long> findByHierarquia(Integer idEmpresa);

    public List<AnexoIdVO> findProcessar(Boolean hasIndex);

    public List<Anexo> findVersoesAnexo(Integer idEmpresa, Integer idAnexo);

    public List<AnexoHistorico> findHistoricosAnexo(Integer idEmpresa, Integer idAnexo);

    public List<AnexoTema> findTemasAnexo(Integer idEmpresa, Integer idAnexo);

    public Boolean updatePermissao(Integer idEmpresa, Integer idAnexo, String nivel, Integer id) throws BusinessException;

    /**
     * Has the same parameters as AnexoConteudoDAO.manualIndex, which does nothing when either id
     * is null.
     */
    public void manualIndex(Integer idEmpresa, Integer idAnexo);

	public Anexo updateAnexo(Anexo anexo) throws BusinessException;

    public Anexo updateAnexoOrFile(String uuid
                                  ,String nivel
                                  ,String nome
                                  ,String descricao
                                  ,String tags
                                  ,String alteradoPor
                                  ,LocalDateTime dataUpload
                                  ,Integer idAnexo
                                  ,MultipartFile arquivo) throws BusinessException;
    
    public File getFileFromRepo(Integer idEmpresa, String nome, String fullName);

    /**
     * AnexoConteudoDAO.updateMetadata writes metadata and conteudo with a bulk JPQL update and
     * returns a row count. This method adds an indexar flag and returns nothing.
     */
    public void updateMetadata(AnexoConteudo conteudo, Boolean indexar) throws BusinessException;

    public Boolean criarHistorico(Integer idEmpresa, Integer idAnexo, String novoNome, String novaPasta, String usuario) throws BusinessException;

    public FormDinamico getFormDinamicoById(Integer idFormDinamico);

    public List<FormDinamico> findFormsDinamicos(Integer idEmpresa);

    public FormDinamico saveFormDinamico(FormDinamico formDinamico, Integer idUsuario) throws BusinessException;

    public Boolean deleteFormDinamico(Integer idFormDinamico) throws BusinessException;

    public FormDinamicoItem getFormDinamicoItemById(Integer idFormDinamico, Integer idItem);

    public List<FormDinamicoItem> findCamposFormDinamico(Integer idFormDinamico);

    public FormDinamicoItem saveFormDinamicoItem(FormDinamicoItem formDinamicoItem, Integer idUsuario) throws BusinessException;

    public Boolean deleteFormDinamicoItem(Integer idFormDinamico, Integer idItem) throws BusinessException;

    public List<AnexoPermissao> findPermissoesAnexo(Integer idEmpresa, Integer idAnexo);

    public List<AnexoPermissao> findAnexosCompartilhadosByUsuario(Integer idEmpresa, Integer idUsuario);

    public List<AnexoPermissao> findPermissoesByArea(Integer idEmpresa, Integer idArea);

    public AnexoPermissao getPermissaoById(Integer idEmpresa, Integer idAnexo, Integer idPermissao);

    public AnexoPermissao saveAnexoPermissao(AnexoPermissao permissao) throws BusinessException;

    public Boolean deleteAnexoPermissao(Integer idEmpresa, Integer idAnexo, Integer idPermissao) throws BusinessException;

    public Integer updateResumo(Integer idEmpresa, Integer idAnexo, LocalDate dataLimite, LocalDate dataRevisao) throws BusinessException;

    /**
     * AnexoConteudoDAO.updateObservacao takes the same parameters and returns the number of rows
     * its update changed.
     */
    public Integer updateObservacao(Integer idEmpresa, Integer idAnexo, String observacao) throws BusinessException;

    public Anexo rawSaveAnexo(Anexo anexo) throws BusinessException;

    public List<Anexo> rawSaveAnexos(List<Anexo> anexos) throws BusinessException;

    public Anexo replaceStreamInfo(Anexo anexo, String extensao, long tamanho, LocalDateTime dataModa, InputStream stream, String nivelArmazenamento) throws BusinessException;

    public Integer postFillFiles(String repoPath);

    public Integer getNextId(Integer idEmpresa);

    public Boolean girarImagem(String fileUuid, Integer angulo, Integer scaledWidth, String nivelArmazenamento) throws BusinessException;

    public Integer deleteAnexos() throws BusinessException;

    public Integer updateStatusToRemoval(Integer idEmpresa, List<Integer> idAnexos);

    public AnexoConteudo saveConteudo(AnexoConteudo conteudo) throws BusinessException;

    public void persistAnexoCorrespondencia(Integer idEmpresa, Integer idAnexo, Integer idCorrespondencia);

    public List<Anexo> findAnexosExpiracao(Integer idEmpresa, LocalDate dataRef);

    public List<Anexo> findAnexosRevisao(Integer idEmpresa, LocalDate dataRef);

    public Map<String, Integer> findIndicadoresAnexos(Integer idEmpresa);

    /**
     * Counts the records outside the GED that link to the Anexo, the one about to be removed
     * included.
     */
    public long contarVinculosAnexo(Integer idEmpresa, Integer idAnexo);

    /**
     * The name createAnexo stores for a file: a name over 150 characters keeps its first 145
     * characters plus "." and the lowercased extension.
     */
    public static String nomeArquivoArmazenado(String fileName) {
        // Null and any name of 150 characters or fewer are returned unchanged, so a name of
        // exactly 150 characters is kept whole.
        if (fileName == null || fileName.length() <= 150) {
            return fileName;
        }
        // A longer name is cut to its first 145 characters, then "." and the lowercased extension
        // are appended. For example, a 200-character name ending in .PDF becomes its first 145
        // characters plus ".pdf", 149 characters in all. The result is 146 characters plus the
        // extension length, so an extension longer than four characters yields more than 150.
        return fileName.substring(0, 145) + "." + FilenameUtils.getExtension(fileName).toLowerCase();
    }

}
