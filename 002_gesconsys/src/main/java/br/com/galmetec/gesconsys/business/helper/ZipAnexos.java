package br.com.galmetec.gesconsys.business.helper;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZIP de anexos da planilha de carga da Faixa de Domínio.
 *
 * <p>O conteúdo é copiado para um arquivo temporário e lido entrada a entrada, sem carregar o
 * ZIP inteiro na memória. O temporário é apagado em {@link #close()}.
 */
public final class ZipAnexos implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(ZipAnexos.class);

  /** Codepage usada quando os nomes do ZIP não podem ser lidos em UTF-8. */
  private static final Charset OEM_PT_BR = Charset.forName("IBM850");

  /** Bytes em um MB. */
  private static final long MB = 1024L * 1024L;

  /**
   * Limite da soma dos tamanhos descompactados declarados pelas entradas, contra ZIP bombs.
   */
  static final long LIMITE_DESCOMPACTADO = 1024 * MB;

  private final Path temporario;
  private final ZipFile zip;

  /** Caminho do ZIP (normalizado) → entrada, na ordem em que aparecem no ZIP. */
  private final Map<String, ZipEntry> entradas = new LinkedHashMap<>();

  /** Caminho em minúsculas → caminho, para localizar independentemente da caixa. */
  private final Map<String, String> semCaixa = new HashMap<>();

  /**
   * Decoding entry names while iterating can throw IllegalArgumentException; abrir(Path, Charset)
   * catches it to retry in IBM850.
   */
  private ZipAnexos(Path temporario, ZipFile zip) {
    this.temporario = temporario;
    this.zip = zip;
    Enumeration<? extends ZipEntry> it = zip.entries();
    while (it.hasMoreElements()) {
      ZipEntry entrada = it.nextElement();
      // Pastas e arquivos de sistema não são anexos.
      if (entrada.isDirectory() || FaixaDominioAnexosPlanilha.isArquivoDeSistema(entrada.getName())) {
        continue;
      }
      String caminho = FaixaDominioAnexosPlanilha.normalizarCaminho(entrada.getName());
      // Se duas entradas derem no mesmo caminho, vale a primeira.
      entradas.putIfAbsent(caminho, entrada);
      // Locale.ROOT keeps the lowercase key independent of the default locale. When two paths
      // differ only in case, the first one found is used.
      semCaixa.putIfAbsent(caminho.toLowerCase(Locale.ROOT), caminho);
    }
  }

  /**
   * Copia o ZIP para um arquivo temporário e o abre, tentando os nomes em UTF-8 e depois em
   * IBM850. Recusa o ZIP com entrada sem tamanho descompactado declarado ou cuja soma dos
   * tamanhos declarados passe de {@value #LIMITE_DESCOMPACTADO} bytes.
   */
  public static ZipAnexos abrir(InputStream conteudo) throws IOException {
    return abrir(conteudo, LIMITE_DESCOMPACTADO);
  }

  static ZipAnexos abrir(InputStream conteudo, final long limiteDescompactado) throws IOException {
    // Created outside the try, so if it fails there is nothing to delete.
    Path temporario = Files.createTempFile("fxd-anexos-", ".zip");
    ZipAnexos aberto = null;
    try {
      // REPLACE_EXISTING is needed because createTempFile already made the empty file; without it
      // the copy would fail.
      Files.copy(conteudo, temporario, StandardCopyOption.REPLACE_EXISTING);
      aberto = abrir(temporario, StandardCharsets.UTF_8);
      aberto.exigirTamanhoDentroDoLimite(limiteDescompactado);
      return aberto;
    } catch (IOException | RuntimeException exc) {
      // Once opened, close() also deletes the temporary file; before that, it is deleted directly.
      if (aberto != null) {
        aberto.close();
      } else {
        Files.deleteIfExists(temporario);
      }
      throw exc;
    }
  }

  /**
   * Soma os tamanhos declarados, sem extrair, e recusa a entrada que não declara o tamanho
   * descompactado ou o total que passe do limite.
   */
  private void exigirTamanhoDentroDoLimite(long limite) throws ZipException {
    // Only entries kept in entradas are counted. Directories, system files and later duplicates of
    // a path are left out of the total.
    long total = 0;
    for (var entry : entradas.entrySet()) {
      long tamanho = entry.getValue().getSize();
      // getSize returns -1 when the size is unknown, and such an entry cannot be counted toward
      // the limit.
      if (tamanho < 0) {
        throw new ZipException(
            "O arquivo '" + entry.getKey() + "' do ZIP não declara o tamanho descompactado.");
      }
      total += tamanho;
      // Checked after each addition, so it stops at the first entry past the limit. With 1024 MB,
      // entries of 600 MB and 500 MB fail on the second.
      if (total > limite) {
        throw new ZipException(String.format(
            "O ZIP descompactado passa de %d MB; divida os anexos em mais de um ZIP.",
            limite / MB));
      }
    }
  }

  private static ZipAnexos abrir(Path temporario, Charset charset) throws IOException {
    ZipFile zip;
    try {
      zip = new ZipFile(temporario.toFile(), charset);
    } catch (ZipException invalido) {
      // Recusado em UTF-8: tenta de novo em IBM850.
      if (StandardCharsets.UTF_8.equals(charset)) {
        LOG.debug("ZIP recusado em UTF-8 ({}), reabrindo em {}", invalido.getMessage(), OEM_PT_BR);
        return abrir(temporario, OEM_PT_BR);
      }
      throw invalido;
    }
    try {
      return new ZipAnexos(temporario, zip);
    } catch (IllegalArgumentException malformado) {
      // Nome de entrada que não decodifica no charset usado.
      zip.close();
      if (StandardCharsets.UTF_8.equals(charset)) {
        LOG.debug("ZIP sem nomes UTF-8, reabrindo em {}", OEM_PT_BR);
        return abrir(temporario, OEM_PT_BR);
      }
      throw new ZipException("Nomes de arquivo do ZIP em codificação não suportada: " + malformado.getMessage());
    }
  }

  /** Caminhos dos anexos dentro do ZIP, na ordem em que aparecem no ZIP. */
  public List<String> arquivos() {
    // Snapshot copy; entradas is only filled in the constructor.
    return Collections.unmodifiableList(new ArrayList<>(entradas.keySet()));
  }

  /**
   * Acha o anexo a partir do caminho escrito na planilha, tolerando diferença de caixa.
   *
   * @return o caminho exato dentro do ZIP ou {@code null} quando o anexo não está lá.
   */
  public String localizar(String caminhoPlanilha) {
    // An exact match on the normalized path wins before the case-insensitive lookup. The returned
    // key is the one tamanho and abrirArquivo expect.
    String caminho = FaixaDominioAnexosPlanilha.normalizarCaminho(caminhoPlanilha);
    if (entradas.containsKey(caminho)) {
      return caminho;
    }
    return semCaixa.get(caminho.toLowerCase(Locale.ROOT));
  }

  /** Tamanho declarado no ZIP, ou {@code -1} quando o caminho não está no ZIP. */
  public long tamanho(String caminho) {
    // No normalization here; pass a path returned by localizar or arquivos.
    ZipEntry entrada = entradas.get(caminho);
    return entrada == null ? -1 : entrada.getSize();
  }

  /**
   * Abre o conteúdo do arquivo pelo caminho interno do ZIP.
   *
   * <p>O stream vale enquanto este {@link ZipAnexos} estiver aberto e é embrulhado em
   * {@link LimitadoInputStream}, que recusa ler além do tamanho declarado.
   */
  public InputStream abrirArquivo(String caminho) throws IOException {
    ZipEntry entrada = entradas.get(caminho);
    if (entrada == null) {
      throw new IOException("Arquivo não está no ZIP: " + caminho);
    }
    // The declared size is never negative here, because abrir rejects entries without it.
    return new LimitadoInputStream(zip.getInputStream(entrada), entrada.getSize(), caminho);
  }

  /**
   * Recusa o conteúdo que ultrapasse {@code limite}.
   */
  static final class LimitadoInputStream extends FilterInputStream {

    private final long limite;
    private final String caminho;
    private long lidos;

    LimitadoInputStream(InputStream in, long limite, String caminho) {
      super(in);
      this.limite = limite;
      this.caminho = caminho;
    }

    @Override
    public int read() throws IOException {
      // End of stream (-1) is not counted as a byte.
      int b = super.read();
      if (b != -1) {
        contar(1);
      }
      return b;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
      int n = super.read(buffer, off, len);
      if (n > 0) {
        contar(n);
      }
      return n;
    }

    /**
     * Reading exactly the declared size passes; with 100 declared, the 101st byte throws.
     */
    private void contar(int n) throws IOException {
      lidos += n;
      if (lidos > limite) {
        throw new IOException("O arquivo '" + caminho
            + "' do ZIP tem mais conteúdo do que o tamanho declarado; ZIP recusado.");
      }
    }
  }

  @Override
  public void close() throws IOException {
    // finally deletes the temporary file even when closing the ZipFile throws.
    try {
      zip.close();
    } finally {
      Files.deleteIfExists(temporario);
    }
  }
}
