package br.com.galmetec.gesconsys.beans.demanda;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Data;

/**
 * The maps are static, so every instance shares them across the JVM, and they are not written out
 * when an instance is serialized.
 */
@Data
public class DemandaDiretoriaCache implements Serializable {

    private static final long serialVersionUID = -2443337699714100418L;
    
    /**
     * Cache thread-safe para armazenar a diretoria responsável.
     * Utiliza a combinação de idEmpresa e idDemanda como chave para garantir unicidade.
     */
    private static final ConcurrentMap<String, Integer> diretoriaCache = new ConcurrentHashMap<>();
    
    /**
     * Cache thread-safe para armazenar a viabilidade.
     * Utiliza a combinação de idEmpresa e idDemanda como chave para garantir unicidade.
     */
    private static final ConcurrentMap<String, String> viabilidadeCache = new ConcurrentHashMap<>();
    
    /**
     * Define a diretoria responsável para uma demanda específica
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda  
     * @param idDiretoriaResponsavel ID da diretoria responsável
     */
    public static void setDiretoriaResponsavel(Integer idEmpresa, Integer idDemanda, Integer idDiretoriaResponsavel) {
        // The key joins the ids with "_", e.g. 3 and 15 give "3_15", which keeps 1/23 and 12/3
        // apart. A null id becomes the text "null".
        String key = idEmpresa + "_" + idDemanda;
        // ConcurrentHashMap rejects null values, so null clears the entry instead of storing it.
        if (idDiretoriaResponsavel != null) {
            diretoriaCache.put(key, idDiretoriaResponsavel);
        } else {
            diretoriaCache.remove(key);
        }
    }
    
    /**
     * Obtém a diretoria responsável para uma demanda específica
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     * @return ID da diretoria responsável ou null se não encontrado
     */
    public static Integer getDiretoriaResponsavel(Integer idEmpresa, Integer idDemanda) {
        String key = idEmpresa + "_" + idDemanda;
        // Null values are never stored, so null here always means there is no entry. Entries stay
        // until they are removed or the cache is cleared.
        return diretoriaCache.get(key);
    }
    
    /**
     * Remove a diretoria responsável do cache para uma demanda específica
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     */
    public static void removeDiretoriaResponsavel(Integer idEmpresa, Integer idDemanda) {
        String key = idEmpresa + "_" + idDemanda;
        diretoriaCache.remove(key);
    }
    
    /**
     * Define a viabilidade para uma demanda específica
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda  
     * @param viabilidade Valor da viabilidade
     */
    public static void setViabilidade(Integer idEmpresa, Integer idDemanda, String viabilidade) {
        String key = idEmpresa + "_" + idDemanda;
        // As with the diretoria cache, a null value removes the entry.
        if (viabilidade != null) {
            viabilidadeCache.put(key, viabilidade);
        } else {
            viabilidadeCache.remove(key);
        }
    }
    
    /**
     * Obtém a viabilidade para uma demanda específica
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     * @return Valor da viabilidade ou null se não encontrado
     */
    public static String getViabilidade(Integer idEmpresa, Integer idDemanda) {
        String key = idEmpresa + "_" + idDemanda;
        return viabilidadeCache.get(key);
    }
    
    /**
     * Remove a viabilidade do cache para uma demanda específica
     * @param idEmpresa ID da empresa
     * @param idDemanda ID da demanda
     */
    public static void removeViabilidade(Integer idEmpresa, Integer idDemanda) {
        String key = idEmpresa + "_" + idDemanda;
        viabilidadeCache.remove(key);
    }
    
    /**
     * Limpa todo o cache de diretorias e viabilidades
     */
    public static void clearCache() {
        // The two clears are separate steps, so a concurrent reader can see one map emptied while
        // the other still holds entries.
        diretoriaCache.clear();
        viabilidadeCache.clear();
    }
}
