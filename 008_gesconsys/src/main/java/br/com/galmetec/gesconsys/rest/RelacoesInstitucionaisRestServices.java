package br.com.galmetec.gesconsys.rest;

/**
 * Classe de log dos REST Services das relações institucionais (usada por TemaRestServices).
 */
public class RelacoesInstitucionaisRestServices {

}
