package br.com.galmetec.gesconsys.business.helper.integracao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Controle em memória do limite de chamadas por credencial de integração.
 *
 * <p>Conta as requisições por id da credencial dentro de uma janela fixa de uma hora.
 * Ao exceder o limite informado, a chamada é negada. A contagem é zerada automaticamente
 * ao final da janela.</p>
 *
 * <p>O estado fica em memória, válido para uma única instância da aplicação. Em uma
 * implantação com várias instâncias, cada uma conta separadamente e o limite efetivo
 * passa a ser o configurado multiplicado pelo número de instâncias. É um limite aproximado,
 * zerado a cada reinicialização.</p>
 */
@Component
public class LimiteCredencialIntegracao {

    private static final Logger logger = LoggerFactory.getLogger(LimiteCredencialIntegracao.class);

    /** Duração da janela de contagem. */
    private static final long JANELA_MILLIS = 60L * 60L * 1000L;

    /**
     * computeIfAbsent on ConcurrentHashMap creates a single counter per credential even under
     * concurrent first calls.
     */
    private final Map<Integer, AtomicInteger> contagens = new ConcurrentHashMap<>();

    /** Instante (epoch millis) em que a janela atual começou. */
    private volatile long inicioJanela = System.currentTimeMillis();

    /**
     * Registra uma chamada e indica se ela pode prosseguir.
     *
     * @param idCredencial credencial que originou a requisição
     * @param limite máximo de chamadas por hora; valor menor ou igual a zero desativa a verificação
     * @return {@code true} se a chamada está dentro do limite; {@code false} se o excedeu
     */
    public boolean permitir(Integer idCredencial, int limite) {
        // A non-positive limit or a null credential always passes and is not counted.
        if (limite <= 0 || idCredencial == null) {
            return true;
        }
        // The window is global, not per credential. All counters are cleared together once the
        // window has been open for at least an hour.
        rotacionarJanelaSeNecessario();
        int atual = contagens
                .computeIfAbsent(idCredencial, chave -> new AtomicInteger())
                .incrementAndGet();
        // The count is incremented before comparing, and denied calls stay counted. With a limit
        // of 3, calls 1–3 pass and every later call in the window fails.
        if (atual > limite) {
            logger.warn("Chamadas da integração acima do limite: credencial={}, contagem={}, limite={}.",
                    idCredencial, atual, limite);
            return false;
        }
        return true;
    }

    /** Reinicia a contagem quando a janela de uma hora expira. */
    private synchronized void rotacionarJanelaSeNecessario() {
        // One hour is 3,600,000 ms. Reaching it exactly also triggers rotation.
        if (System.currentTimeMillis() - inicioJanela >= JANELA_MILLIS) {
            contagens.clear();
            inicioJanela = System.currentTimeMillis();
        }
    }

    /**
     * Fecha a janela atual para validar a rotação por testes unitários sem alterar o
     * relógio global da JVM.
     */
    void avancarJanelaParaTeste() {
        // Places the start 3,600,001 ms in the past, so the next permitir call clears all
        // counters.
        inicioJanela = System.currentTimeMillis() - JANELA_MILLIS - 1L;
    }
}
