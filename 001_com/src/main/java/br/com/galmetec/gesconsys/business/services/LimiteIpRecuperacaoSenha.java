package br.com.galmetec.gesconsys.business.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Contador em memória de solicitações de recuperação de senha por IP, em janelas de uma hora.
 * A contagem é por processo.
 */
@Component
public class LimiteIpRecuperacaoSenha {
    private static Logger logger = LoggerFactory.getLogger(LimiteIpRecuperacaoSenha.class);

    /** Limite de endereços monitorados ao mesmo tempo, para não crescer sem tamanho. */
    public static final int MAX_IPS_MONITORADOS = 50_000;

    private static final long JANELA_MILLIS = 60L * 60L * 1000L;

    private final Map<String, AtomicInteger> contagens = new ConcurrentHashMap<>();
    private volatile long inicioJanela = System.currentTimeMillis();

    /**
     * A limite of zero or less turns the check off. A null or blank IP is always allowed.
     */
    public boolean permitir(String ip, int limite) {
        if (limite <= 0) {
            return true;
        }
        if (ip == null || ip.isBlank()) {
            return true;
        }
        rotacionarJanelaSeNecessario();
        // Once the map is full, IPs not already in it pass without being counted. IPs already in
        // the map are still limited.
        if (contagens.size() >= MAX_IPS_MONITORADOS && !contagens.containsKey(ip)) {
            logger.warn("Limite por IP suspenso: {} endereços monitorados.", contagens.size());
            return true;
        }
        // Rejected requests still increment the counter, so repeated tries stay blocked until the
        // window resets.
        int atual = contagens.computeIfAbsent(ip, chave -> new AtomicInteger()).incrementAndGet();
        if (atual > limite) {
            logger.warn("Solicitações de recuperação acima do limite: origem={}, contagem={}, limite={}.",
                    ip, atual, limite);
            return false;
        }
        return true;
    }

    /**
     * This is a fixed window, not a sliding one. With limite 5, five requests just before a reset
     * and five just after all pass. The method is synchronized so that only one thread clears the
     * map.
     */
    private synchronized void rotacionarJanelaSeNecessario() {
        if (System.currentTimeMillis() - inicioJanela >= JANELA_MILLIS) {
            contagens.clear();
            inicioJanela = System.currentTimeMillis();
        }
    }

    /** Usado apenas por teste — força o vencimento da janela. */
    void avancarJanelaParaTeste() {
        inicioJanela = System.currentTimeMillis() - JANELA_MILLIS - 1;
    }

    /** Usado apenas por teste — tamanho atual do contador. */
    int tamanhoParaTeste() {
        return contagens.size();
    }
}
