package br.com.galmetec.gesconsys.rest.beans;

/**
 * Captcha gerado: id (nome do arquivo com o texto), texto e imagem JPEG em Base64.
 */
public class CaptchaVO {

  private String id;
  private String texto;
  private String imagemBase64;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTexto() {
    return texto;
  }

  public void setTexto(String texto) {
    this.texto = texto;
  }

  public String getImagemBase64() {
    return imagemBase64;
  }

  public void setImagemBase64(String imagemBase64) {
    this.imagemBase64 = imagemBase64;
  }

}
