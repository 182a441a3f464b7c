package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;

import com.docusign.esign.client.ApiClient;
import com.docusign.esign.client.ApiException;
import com.docusign.esign.model.Envelope;
import com.docusign.esign.model.EnvelopeTemplate;
import com.docusign.esign.model.Recipients;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * DocuSign eSign operations. Most calls take an ApiClient, which createClient builds for a given
 * city.
 */
public interface DocusignService {

	ApiClient createClient(Integer idCidade) throws ApiException;

	String generateToken(ApiClient client, Integer idCidade) throws ApiException, IOException;

	List<String> sendDocumentForSignature(ApiClient client, Integer idCidade, String assunto, String texto, String responsavel, String email, byte[] arquivo, String nomeArquivo, HttpServletResponse resp) throws ApiException, IOException;

	String generateRecipientView(ApiClient client, Integer idCidade, String envelopeId, Integer idUsuario, String email, String nome, String returnUrl) throws ApiException, IOException;

	/**
	 * Here the envelope is identified by an Integer, while the other envelope methods take a
	 * String envelopeId.
	 */
	String checkEnvelopeStatus(ApiClient client, Integer envelope);

	void addSignerToEnvelope(ApiClient client, Integer orgId, Integer cidadeId, String envelopeId, String email, String nome) throws ApiException, IOException;

	List<Envelope> getEnvelopes(Integer cidadeId, ApiClient client) throws ApiException, IOException;

	Envelope getEnvelope(Integer idCidade, ApiClient client, String accountId) throws ApiException, IOException;

	List<EnvelopeTemplate> getTemplates(ApiClient client) throws ApiException;

	/**
	 * Despite the name envelopeApi, the first argument is the ApiClient.
	 */
	byte[] getDocument(ApiClient envelopeApi, String envelopeId, String documentId) throws ApiException;

	Recipients getRecipients(ApiClient envelopeApi, Envelope envelope) throws ApiException, IOException;

	String checkDocumentAssigned(Integer idCidade, ApiClient client) throws IOException, ApiException;

	/**
	 * Without a response to redirect, a pending consent makes the call return null.
	 */
	default List<String> sendDocumentForSignature(ApiClient client, Integer idEmpresa, String documentId, String templateId, String fileName, String fileExtension, byte[] fileBytes) throws ApiException, IOException {
		return sendDocumentForSignature(client, idEmpresa, documentId, templateId, fileName, fileExtension, fileBytes, null, null);
	}

	/** Adds each signer to the envelope and sends it; returns how many signers were passed on. */
	int addSignersToEnvelope(ApiClient client, Integer idEmpresa, Integer idCorrespondencia, String envelopeId, List<AssinaturaDigitalItem> assinadores) throws ApiException, IOException;

	/** Updates the stored envelope and its signature items from the signers' status; returns a summary. */
	String atualizaStatusEnvelope(ApiClient client, Integer idEmpresa, String envelopeId) throws ApiException, IOException;

	default byte[] getDocument(Integer idEmpresa, ApiClient client, String envelopeId, String documentId) throws ApiException {
		return getDocument(client, envelopeId, documentId);
	}

	/** Stores the company's private key under the general path; returns the path relative to it. */
	String storePrivateKey(Integer idEmpresa, String fileName, InputStream conteudo) throws IOException;

}
