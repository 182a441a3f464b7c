package br.com.galmetec.gesconsys.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Monta um ZIP em streaming com anexos. Regras:
 *
 * <ul>
 *   <li>Sanitiza nomes (remove {@code .} final, caracteres reservados do Windows, controles)
 *       e desambigua colisões via sufixos {@code (2)}, {@code (3)}, etc. (case-insensitive).</li>
 *   <li>Falha por arquivo: erro ao <b>abrir</b> a fonte entra em {@code ignorados}; erro de leitura
 *       <b>no meio</b> da gravação (entrada já iniciada) entra em {@code incompletos}.</li>
 *   <li>Ao final, adiciona {@value #LEIA_ME} com a lista de ignorados/incompletos. Se não há
 *       ignorados nem incompletos, o documento não é criado.</li>
 *   <li>O {@link OutputStream} fornecido <b>não é fechado</b>: o ZIP é finalizado e o stream
 *       recebe apenas um {@code flush()}, seguindo utilizável pelo caller.</li>
 * </ul>
 */
public final class ZipAnexosWriter {

    private ZipAnexosWriter() {}

    /**
     * Entrada do ZIP: o nome do arquivo e uma fábrica preguiçosa do conteúdo
     * (abre a fonte apenas quando o item entra no ZIP).
     */
    public record Entrada(String nome, Conteudo conteudo) {
    }

    /** Abre o conteúdo sob demanda. Pode lançar; será contado em {@code ignorados}. */
    @FunctionalInterface
    public interface Conteudo {
        InputStream abrir() throws IOException;
    }

    /** Resultado da montagem: nomes efetivamente zipados, ignorados na abertura e incompletos. */
    public record Resultado(List<String> incluidos, List<String> ignorados, List<String> incompletos) {
    }

    /**
     * Nome do documento de avisos adicionado ao ZIP quando há arquivos ignorados/incompletos.
     */
    public static final String LEIA_ME = "arquivos-nao-encontrados.txt";

    /**
     * Escreve o ZIP em {@code out}. Não fecha {@code out}; fecha apenas a fonte de cada entrada.
     */
    public static Resultado escrever(OutputStream out, List<Entrada> entradas) throws IOException {
        var incluidos = new ArrayList<String>();
        var ignorados = new ArrayList<String>();
        var incompletos = new ArrayList<String>();
        var usados = new HashSet<String>();   // em lowercase (dedupe case-insensitive)

        try (var zos = new ZipOutputStream(new NaoFecha(out), StandardCharsets.UTF_8)) {
            for (var entrada : entradas) {
                var nome = sanitizar(entrada.nome());
                // 1) Abre a fonte ANTES de criar a entrada no ZIP: se falhar, o item vira
                //    "ignorado" sem entrada vazia no arquivo final.
                InputStream in = abrirSemFalhar(entrada);
                // A null returned by abrir() itself is also counted as ignored.
                if (in == null) {
                    ignorados.add(nome);
                    continue;
                }
                try (in) {
                    // A unique name is reserved only after the source opens, so ignored items
                    // never take a name.
                    var nomeZip = nomeUnico(nome, usados);
                    zos.putNextEntry(new ZipEntry(nomeZip));
                    if (copiar(in, zos)) {
                        incluidos.add(nomeZip);
                    } else {
                        incompletos.add(nomeZip);
                    }
                    // An incomplete entry stays in the ZIP with the bytes read so far. It is still
                    // closed so the archive remains valid.
                    zos.closeEntry();
                }
            }

            // Documento de avisos (arquivos ignorados na abertura e/ou gravações incompletas).
            if (!ignorados.isEmpty() || !incompletos.isEmpty()) {
                // This goes through nomeUnico, so an attachment already called LEIA_ME pushes the
                // notice to "arquivos-nao-encontrados (2).txt".
                zos.putNextEntry(new ZipEntry(nomeUnico(LEIA_ME, usados)));
                var txt = new StringBuilder();
                if (!ignorados.isEmpty()) {
                    txt.append("Arquivos selecionados que não foram encontrados no repositório:\r\n\r\n")
                       .append(String.join("\r\n", ignorados)).append("\r\n");
                }
                if (!incompletos.isEmpty()) {
                    txt.append(ignorados.isEmpty() ? "" : "\r\n")
                       .append("Arquivos incompletos (a leitura falhou no meio; baixe de novo individualmente):\r\n\r\n")
                       .append(String.join("\r\n", incompletos)).append("\r\n");
                }
                zos.write(txt.toString().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }

        return new Resultado(incluidos, ignorados, incompletos);
    }

    /** Abre o conteúdo engolindo IOException/RuntimeException — o item é tratado como "ausente". */
    private static InputStream abrirSemFalhar(Entrada entrada) {
        try {
            return entrada.conteudo().abrir();
        } catch (IOException | RuntimeException exc) {
            return null;
        }
    }

    /** Copia a fonte para o ZIP; {@code false} se a leitura abortar no meio (entrada incompleta). */
    private static boolean copiar(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int lido;
        while (true) {
            try {
                if ((lido = in.read(buf)) < 0) break;
            } catch (IOException | RuntimeException exc) {
                return false;
            }
            // The write sits outside the try, so a failure writing to the ZIP propagates and
            // aborts the whole archive. Only read failures mark an entry incomplete.
            out.write(buf, 0, lido);
        }
        return true;
    }

    /** Delegate cujo close() apenas faz flush: fechar o ZipOutputStream nunca fecha o stream real. */
    private static final class NaoFecha extends FilterOutputStream {
        NaoFecha(OutputStream out) { super(out); }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len); // FilterOutputStream não delega o bulk para o delegate!
        }

        /**
         * ZipOutputStream.close() writes the central directory and then closes its delegate. This
         * close only flushes, so the ZIP is complete while the caller's stream stays open.
         */
        @Override
        public void close() throws IOException { flush(); }
    }

    private static final Pattern PROIBIDOS = Pattern.compile("[:*?\"<>|\\p{Cntrl}]");
    private static final Pattern RESERVADOS = Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])");

    /** Remove separadores de diretório, ponto/espaço finais (Windows), caracteres reservados e controles. */
    static String sanitizar(String nome) {
        if (nome == null || nome.isBlank()) return "anexo";
        var base = nome.replace('\\', '/'); // tolera caminhos com separadores do Windows
        base = base.substring(base.lastIndexOf('/') + 1);
        base = PROIBIDOS.matcher(base).replaceAll("_").strip();
        // "relatorio. ." becomes "relatorio", and "..." becomes empty and falls back to "anexo".
        base = base.replaceAll("[. ]+$", "");  // `.` e espaço finais o próprio Windows descarta/renomeia
        if (base.isEmpty()) return "anexo";
        // Dispositivos reservados (CON, PRN, COM1...) recebem prefixo "_", com ou sem extensão.
        int p = base.indexOf('.');
        // Unlike nomeUnico, this cuts at the first dot, so "CON.tar.gz" is also caught and becomes
        // "_CON.tar.gz".
        var semExt = p > 0 ? base.substring(0, p) : base;
        // matches() needs the whole stem, so "CONSOLE" or "COM10" are left alone.
        if (RESERVADOS.matcher(semExt).matches()) {
            base = "_" + base;
        }
        return base;
    }

    /** Garante unicidade com sufixo {@code (n)} antes da extensão; registra o nome escolhido em {@code usados}. */
    static String nomeUnico(String nome, Set<String> usados) {
        // The last dot splits the extension and p > 0 excludes a leading dot, so "a.tar.gz"
        // becomes "a.tar (2).gz" and "leia" becomes "leia (2)".
        int p = nome.lastIndexOf('.');
        var raiz = p > 0 ? nome.substring(0, p) : nome;
        var ext = p > 0 ? nome.substring(p) : "";
        var candidato = nome;
        int i = 2;
        // Set.add returns false on a repeat, so the loop tries "(2)", "(3)"... until a lowercase
        // form is free. Locale.ROOT makes "Foto.JPG" clash with "foto.jpg". Example: "foto.jpg"
        // three times gives "foto.jpg", "foto (2).jpg", "foto (3).jpg".
        while (!usados.add(candidato.toLowerCase(Locale.ROOT))) {
            candidato = raiz + " (" + i + ")" + ext;
            i++;
        }
        return candidato;
    }
}
