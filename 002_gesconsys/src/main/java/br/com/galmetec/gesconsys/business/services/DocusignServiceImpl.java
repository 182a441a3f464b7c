/*
 * Connects the application's digital-signature records to the DocuSign eSignature API for each
 * company: it builds an ApiClient from ref-code settings, authenticates it with a JWT user token,
 * creates or updates envelopes, adds signers with anchored sign-here tabs, opens embedded signing
 * views and reads templates, recipients and documents. The client must be created with
 * createClient and then authenticated, because the other API-calling methods look up the account
 * id with the client's access token. The two polling methods, checkEnvelopeStatus and
 * checkDocumentAssigned, authenticate the client themselves. Both poll through getEnvelopes, which
 * asks DocuSign only about envelopes recorded locally in the last seven days. They then either
 * mark completed signers as "A" in the local records, or download signed documents and relink them
 * as a new attachment of the correspondence.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalItemDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaEnvelopeDAO;
import br.com.galmetec.gesconsys.dao.core.RefCodeDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import com.docusign.esign.api.EnvelopesApi;
import com.docusign.esign.api.TemplatesApi;
import com.docusign.esign.client.ApiClient;
import com.docusign.esign.client.ApiException;
import com.docusign.esign.client.auth.OAuth;
import com.docusign.esign.model.Document;
import com.docusign.esign.model.DocumentTemplate;
import com.docusign.esign.model.DocumentTemplateList;
import com.docusign.esign.model.Envelope;
import com.docusign.esign.model.EnvelopeDefinition;
import com.docusign.esign.model.EnvelopeDocument;
import com.docusign.esign.model.EnvelopeDocumentsResult;
import com.docusign.esign.model.EnvelopeSummary;
import com.docusign.esign.model.EnvelopeTemplate;
import com.docusign.esign.model.EnvelopeTemplateResults;
import com.docusign.esign.model.EnvelopeUpdateSummary;
import com.docusign.esign.model.EnvelopesInformation;
import com.docusign.esign.model.RecipientViewRequest;
import com.docusign.esign.model.Recipients;
import com.docusign.esign.model.SignHere;
import com.docusign.esign.model.Signer;
import com.docusign.esign.model.Tabs;
import com.docusign.esign.model.ViewUrl;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose fields are only injected collaborators and the base path, so no
 * per-request state is kept here and the ApiClient is passed into each API method by the caller.
 */
@Service
public class DocusignServiceImpl implements DocusignService {
	
	private static Logger LOG = LoggerFactory.getLogger(DocusignServiceImpl.class);
	
	/**
	 * The envelope DAO maps DocuSign envelope ids to local AssinaturaEnvelope rows; the two
	 * signature DAOs hold the AssinaturaDigital header and its per-signer items, which are marked
	 * when signers complete.
	 */
	@Autowired
	private AssinaturaDigitalDAO assinaturaDigitalDAO;
	@Autowired
	private AssinaturaDigitalItemDAO assinaturaDigitalItemDAO;
	@Autowired
	private AssinaturaEnvelopeDAO assinaturaEnvelopeDAO;
	/**
	 * Per-company DocuSign settings (auth server, key path, client id, user id, base file path)
	 * are read by name from this DAO on every call, not cached.
	 */
	@Autowired
	private RefCodeDAO refCodeDAO;
	@Autowired
	private UsuarioDAO usuarioDAO;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private GedService gedService;
	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	/** DocuSign REST base path; the setting can point it at another host. */
	@Value("${docusign.rest.base-path:https://demo.docusign.net/restapi}")
	private String basePath;
	
	/**
	 * Builds a client for the configured REST base path, with the OAuth server taken from the
	 * company's ref code. It does not authenticate; call generateToken next.
	 */
	@Override
	public ApiClient createClient(Integer idEmpresa) throws ApiException {
        ApiClient apiClient = new ApiClient(basePath);
        String authServer = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.ASSINATURA_DOCUSIGN_AUTH_SERVER.getRefName());
        apiClient.setOAuthBasePath(authServer);
        return apiClient;
	}
	
	/**
	 * Reads the private key file, requests a JWT user token for the configured client id and
	 * impersonated user id, and installs it on the client. The key path is the company's general
	 * base path joined with the key-path ref code. The token is both added as a default header and
	 * returned, so callers can also hand it to setAccessToken. A missing key file fails with
	 * IOException before any network call is made.
	 */
	@Override
	public String generateToken(ApiClient apiClient, Integer idEmpresa) throws ApiException, IOException {
		String resourcePath = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.INFRA_PATH_GERAL.getRefName());
        String keyPath = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.ASSINATURA_DOCUSIGN_KEY_PATH.getRefName());
		// storePrivateKey returns a path that starts with '/', and Paths.get still joins it under
		// the base folder instead of treating it as absolute.
		Path privateKeyPath = Paths.get(resourcePath, keyPath);
        byte[] privateKey = Files.readAllBytes(privateKeyPath);

        String clientId = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.ASSINATURA_DOCUSIGN_CLIENT_ID.getRefName());
        String userId = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.ASSINATURA_DOCUSIGN_USER_ID.getRefName());
        // Requests only the "signature" scope, with a lifetime of 3600 seconds.
        OAuth.OAuthToken oAuthToken = apiClient.requestJWTUserToken(clientId, userId, List.of("signature"), privateKey, 3600L);

        String accessToken = oAuthToken.getAccessToken();
        // As a default header, the token is sent by every EnvelopesApi or TemplatesApi built later
        // on this client.
        apiClient.addDefaultHeader("Authorization", "Bearer " + accessToken);
        return accessToken;
	}
	
	/**
	 * Puts one file into a draft envelope and returns a two-element list: the envelope id, then
	 * the composed document id. With no envelopeId a new envelope is created; with one, the
	 * document is pushed into that envelope and the given id is kept. When templateId is set it
	 * goes on the definition and is also applied to the document afterwards. On a consent_required
	 * error it returns null after redirecting or logging the consent URL; other API errors
	 * propagate.
	 */
	@Override
	public List<String> sendDocumentForSignature(ApiClient apiClient, Integer idEmpresa, String documentId, String templateId, String fileName, String fileExtension, byte[] fileBytes, String envelopeId, HttpServletResponse response) throws ApiException, IOException {
		// Read before the try block so the consent URL built in the catch can use it.
		String clientId = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.ASSINATURA_DOCUSIGN_CLIENT_ID.getRefName());
        try {
            OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
            // The first account of the authenticated user is used; each API method repeats this
            // same lookup.
            String accountId = userInfo.getAccounts().get(0).getAccountId();
            EnvelopeDefinition envelopeDefinition = new EnvelopeDefinition();
            envelopeDefinition.setEmailSubject("Por favor, assine este documento");
            Document document = new Document();
            document.setDocumentBase64(Base64.getEncoder().encodeToString(fileBytes));    
            document.setName(fileName);
            document.setFileExtension(fileExtension);
            //O documentId deve conter idEmpresa+idCorrespondencia
            String doctoId = idEmpresa+documentId;
            // Integer plus String concatenates, so company 3 and documentId "45" give "345";
            // addSignerToEnvelope builds the same text for its tab so the tab lands on this
            // document.
            document.setDocumentId(doctoId);
            envelopeDefinition.setDocuments(List.of(document));
            // "created" keeps the envelope a draft, so no email goes out; addSignerToEnvelope
            // later switches it to "sent".
            envelopeDefinition.setStatus("created");
            if(templateId != null && !templateId.isEmpty()) {
            	envelopeDefinition.setTemplateId(templateId);
            }

            EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);

            EnvelopeSummary result = new EnvelopeSummary();
            // On the update path result stays an empty summary and envelopeId keeps the caller's
            // value; only creation reads the new id from the summary.
            if(envelopeId != null && !envelopeId.isEmpty()) {
            	envelopesApi.updateDocuments(accountId, envelopeId, envelopeDefinition);
            } else {
                result = envelopesApi.createEnvelope(accountId, envelopeDefinition);
            	envelopeId = result.getEnvelopeId();
            }
    		LOG.debug("Envelope enviado com sucesso, id: {}", envelopeId);
            
            if(templateId != null && !templateId.isEmpty()) {
	            DocumentTemplateList docTplList = new DocumentTemplateList();
	            DocumentTemplate docTemplate = new DocumentTemplate();
	            docTemplate.setDocumentId(doctoId);
	            docTemplate.setTemplateId(templateId);
	            docTplList.addDocumentTemplatesItem(docTemplate);
	            // Links the template to the uploaded document by the same doctoId, so this id must
	            // match the one set on the Document above.
	            envelopesApi.applyTemplateToDocument(accountId, envelopeId, doctoId, docTplList);
            }

            // The list is positional: index 0 is the envelope id, index 1 the composed document
            // id.
            List<String> dadosEnvelope = new ArrayList<>();
            dadosEnvelope.add(envelopeId);
            dadosEnvelope.add(document.getDocumentId());
            
            return dadosEnvelope;
            
        } catch (ApiException e) {
            // Only consent errors are handled, and they are detected by searching the exception
            // text for "consent_required"; any other ApiException is rethrown unchanged.
            if (e.getMessage().contains("consent_required")) {
                String authServer = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.ASSINATURA_DOCUSIGN_AUTH_SERVER.getRefName());
                String consentUrl = "https://" + authServer + "/oauth/auth?response_type=code&" +
                        "scope=signature%20impersonation&" +
                        "client_id=" + clientId + "&" +
                        "redirect_uri=http://localhost:9091";
                // Without a servlet response there is nowhere to redirect, so the URL is only
                // logged and the method still returns null.
                if (response == null) {
                    LOG.warn("Docusign: consentimento pendente, acesse {}", consentUrl);
                    return null;
                }
                // Sends the browser to the consent page; the null return tells the caller no
                // envelope was produced.
                response.sendRedirect(consentUrl);
                return null;
            } else {
                throw e;
            }
        }
    }
	
	/**
	 * Returns a URL for embedded signing in the user's first account, for the recipient identified
	 * by email and user name in the given envelope. After signing, the browser is sent to
	 * returnUrl. The authentication method is set to "none", so no extra identity check is
	 * requested for this view.
	 */
	@Override
	public String generateRecipientView(ApiClient apiClient, Integer idEmpresa, String envelopeId, Integer signerId, String signerName, String signerEmail, String returnUrl) throws ApiException, IOException {
		 OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
		 String accountId = userInfo.getAccounts().get(0).getAccountId();
		
		 EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);
		 RecipientViewRequest viewRequest = new RecipientViewRequest();
		 viewRequest.setReturnUrl(returnUrl);
	     viewRequest.setAuthenticationMethod("none");
	     viewRequest.setEmail(signerEmail);
	     viewRequest.setUserName(signerName);
		 
		 ViewUrl recipientView = envelopesApi.createRecipientView(accountId, envelopeId, viewRequest);
		 return recipientView.getUrl();
	}
	
	/**
	 * Polls recent envelopes and records completed signers. It authenticates the client, takes
	 * each envelope from getEnvelopes that has a local AssinaturaEnvelope, lists its recipients,
	 * and for each completed signer updates the envelope record and the matching items. Any
	 * exception, from token request to save, is caught and its message returned instead of thrown.
	 */
	@Override
	public String checkEnvelopeStatus(ApiClient apiClient, Integer idEmpresa) {

		try {
    		String accessToken = this.generateToken(apiClient, idEmpresa);
            // Also sets the token on the client so that getAccessToken, used for getUserInfo here
            // and inside getEnvelopes, returns it.
            apiClient.setAccessToken(accessToken, 3800L);
            OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
            String accountId = userInfo.getAccounts().get(0).getAccountId();
            EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);
            AssinaturaEnvelope assinatura = new AssinaturaEnvelope();
            List<Envelope> envelopes = this.getEnvelopes(idEmpresa, apiClient);
            for (Envelope envelope : envelopes) {
            	// Envelopes without a local record come back as null and are skipped.
            	assinatura = assinaturaEnvelopeDAO.getByUuidEnvelope(envelope.getEnvelopeId());
            	if(assinatura != null) {
            		Recipients recipients = envelopesApi.listRecipients(accountId, envelope.getEnvelopeId());
                    for (Signer signer : recipients.getSigners()) {
                    	// The first completed signer sets "A", so each envelope record is updated
                    	// once, with that signer's date. Items are updated for every completed signer.
                    	if(signer.getStatus().equals("completed")) {
                    		// signedDateTime carries an offset; toLocalDateTime keeps the
                    		// wall-clock time of that offset without converting to the server
                    		// zone, so 10:00-03:00 is stored as 10:00.
                    		OffsetDateTime odt = OffsetDateTime.parse(signer.getSignedDateTime());
                    		LocalDateTime ldt = odt.toLocalDateTime();
                    		if(assinatura.getStatus().equals("P")) {
                    			assinatura.setStatus("A");
                    			assinatura.setDatHorConclusao(ldt);
                    			assinaturaEnvelopeDAO.save(assinatura);
                    		}
                    		// The AssinaturaEnvelope id, as text, is the key by which the
                    		// AssinaturaDigital row is looked up.
                    		this.updateAssinaturaItem(String.valueOf(assinatura.getId()), signer, ldt);
                    	}
                    }
            	}
            }
            
            return "response.toString()";
        } catch (Exception e) {
        	return e.getMessage();
        }
	}
	
	/**
	 * Adds one signer to an existing envelope and sends it. The new recipient id is the current
	 * signer count plus one, so with two signers the new one gets "3". If a signer with the same
	 * name already exists, it is not added again, but the update with status "sent" still runs.
	 */
	@Override
    public void addSignerToEnvelope(ApiClient apiClient, Integer idEmpresa, Integer idCorrespondencia, String envelopeId, String signerName, String signerEmail) throws ApiException {
        OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
        String accountId = userInfo.getAccounts().get(0).getAccountId();
        EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);

        // Obtenha os destinatários existentes no envelope
        Recipients recipients = envelopesApi.listRecipients(accountId, envelopeId);
        List<Signer> signers = recipients.getSigners();
        // With no signers the list may be null; replacing it with an empty list makes the first
        // recipient id "1".
        if(signers == null) {
        	signers = new ArrayList<>();
        }
        // Determina o próximo ID de destinatário
        int nextRecipientId = signers.size() + 1;

        // Crie o novo destinatário
        Signer newSigner = new Signer();
        newSigner.setEmail(signerEmail);
        newSigner.setName(signerName);
        newSigner.setRecipientId(String.valueOf(nextRecipientId));

        // Adicionar tag de assinatura
        SignHere signHere = new SignHere();
        // The leading "" forces text concatenation: company 3 and correspondence 45 give "345",
        // whereas Integer + Integer would add to 48 and miss the document.
        String doctoId = "" + idEmpresa + idCorrespondencia; 
        signHere.setDocumentId(doctoId);
        signHere.setPageNumber("1");
        signHere.setRecipientId(String.valueOf(nextRecipientId));
        signHere.setTabLabel("Assinatura");
        // Defina a âncora e o deslocamento
        signHere.setAnchorString("\\sig1\\");
        signHere.setAnchorUnits("pixels");
        signHere.setAnchorXOffset("0");
        signHere.setAnchorYOffset("0");
        Tabs tabs = new Tabs();
        tabs.setSignHereTabs(List.of(signHere));

        newSigner.setTabs(tabs);

        // Adicione o novo destinatário à lista
        if(!signers.isEmpty()) {
        	boolean jaIncluido = false;
        	for (Signer signer : signers) {
        		// Duplicates are decided by name alone; email is not compared.
        		if(newSigner.getName().equals(signer.getName())) {
        			jaIncluido = true;
        			break;
        		}
        	}
        	if(!jaIncluido) {
        		signers.add(newSigner);
        	}
        } else {
        	// Adicione o novo destinatário à lista
    		signers.add(newSigner);
        }
        

        Recipients updatedRecipients = new Recipients();
        updatedRecipients.setSigners(signers);

        // Atualize o envelope com os novos destinatários
        Envelope envelopeUpdate = new Envelope();
        envelopeUpdate.setRecipients(updatedRecipients);
        // Setting "sent" moves a draft envelope out of "created", which makes DocuSign notify the
        // recipients.
        envelopeUpdate.setStatus("sent");
        EnvelopeUpdateSummary result = envelopesApi.update(accountId, envelopeId, envelopeUpdate);
        LOG.debug("Envelope atualizado, id: {}", result.getEnvelopeId());
    }	
	
	/**
	 * Lists status changes only for this company's envelopes created since midnight seven days
	 * ago. Returns an empty list when no record qualifies.
	 */
	@Override
	public List<Envelope> getEnvelopes(Integer idEmpresa, ApiClient apiClient) throws ApiException, IOException {
        OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
        String accountId = userInfo.getAccounts().get(0).getAccountId();
        // Re-adds the header from the current access token, replacing the one from generateToken
        // if setAccessToken changed it.
        apiClient.addDefaultHeader("Authorization", "Bearer " + apiClient.getAccessToken());
        EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);
        EnvelopesApi.ListStatusChangesOptions options = envelopesApi.new ListStatusChangesOptions();
        
        List<AssinaturaEnvelope> envelopesDB = assinaturaEnvelopeDAO.findByEmpresa(idEmpresa);
        StringBuilder envelopeId = new StringBuilder();
        for(AssinaturaEnvelope ei : envelopesDB) {
        	// Cut-off is midnight seven days before today; only records created strictly after
        	// that moment are queried.
        	if(ei.getDatHorCriacao().isAfter(LocalDate.now().minusDays(7).atStartOfDay())) {
                envelopeId.append(ei.getUuidEnvelope());
        		envelopeId.append(",");
        	}
        }
        if(!envelopeId.isEmpty()) {
        	// Drops the trailing comma, so "a,b," becomes "a,b".
        	options.setEnvelopeIds(envelopeId.substring(0, envelopeId.length() - 1));
            try {
                EnvelopesInformation envelopes = envelopesApi.listStatusChanges(accountId, options);
                return envelopes.getEnvelopes();
            } catch (ApiException e) {
    			// The error is printed and then rethrown, so the polling callers return its
    			// message.
    			System.err.println("DocuSign API error:" + e.getMessage());  
    			throw e;
    		}
        }
		return new ArrayList<>();
    }
	
	/**
	 * Reads one envelope's current status through listStatusChanges filtered to that single id and
	 * returns the first entry; if DocuSign returns no entry for the id, get(0) throws.
	 */
	@Override
	public Envelope getEnvelope(Integer idEmpresa, ApiClient apiClient, String envelopeId) throws ApiException, IOException {
        OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
        String accountId = userInfo.getAccounts().get(0).getAccountId();
        apiClient.addDefaultHeader("Authorization", "Bearer " + apiClient.getAccessToken());
        EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);
        EnvelopesApi.ListStatusChangesOptions options = envelopesApi.new ListStatusChangesOptions();

        options.setEnvelopeIds(envelopeId);
        EnvelopesInformation envelopes = envelopesApi.listStatusChanges(accountId, options);

        return envelopes.getEnvelopes().get(0);
    }
	
	/**
	 * For each item, uses the attached Usuario or loads it by idResponsavel. Items with no user
	 * are skipped and not counted. Each signer is added by its own envelope update with status
	 * "sent", so three items mean three updates. The count also includes users that
	 * addSignerToEnvelope found already present by name.
	 */
	@Override
	public int addSignersToEnvelope(ApiClient apiClient, Integer idEmpresa, Integer idCorrespondencia, String envelopeId, List<AssinaturaDigitalItem> assinadores) throws ApiException, IOException {
		int incluidos = 0;
		for (AssinaturaDigitalItem item : assinadores) {
			Usuario responsavel = item.getUsuario() != null ? item.getUsuario() : usuarioDAO.getById(item.getIdResponsavel());
			if (responsavel == null) {
				continue;
			}
			this.addSignerToEnvelope(apiClient, idEmpresa, idCorrespondencia, envelopeId, responsavel.getNome(), responsavel.getEmail());
			incluidos++;
		}
		return incluidos;
	}

	/**
	 * Refreshes one envelope on demand. It requires a local AssinaturaEnvelope, throwing
	 * BusinessException otherwise, and expects an already authenticated client. Completed signers
	 * are marked as in checkEnvelopeStatus. The result reads, for example, "Envelope completed: 2
	 * de 2 assinador(es) concluído(s)."
	 */
	@Override
	public String atualizaStatusEnvelope(ApiClient apiClient, Integer idEmpresa, String envelopeId) throws ApiException, IOException {
		AssinaturaEnvelope assinatura = assinaturaEnvelopeDAO.getByUuidEnvelope(envelopeId);
		if (assinatura == null) {
			throw new BusinessException("Envelope não encontrado.");
		}
		Envelope envelope = this.getEnvelope(idEmpresa, apiClient, envelopeId);
		Recipients recipients = this.getRecipients(apiClient, envelope);
		// A null signer list is treated as empty, giving "0 de 0".
		List<Signer> signers = recipients.getSigners() != null ? recipients.getSigners() : List.of();
		int concluidos = 0;
		for (Signer signer : signers) {
			if ("completed".equals(signer.getStatus())) {
				concluidos++;
				LocalDateTime ldt = OffsetDateTime.parse(signer.getSignedDateTime()).toLocalDateTime();
				// The envelope record moves from P to A at the first completed signer and keeps
				// that signer's time; later signers only update their items.
				if ("P".equals(assinatura.getStatus())) {
					assinatura.setStatus("A");
					assinatura.setDatHorConclusao(ldt);
					assinaturaEnvelopeDAO.save(assinatura);
				}
				this.updateAssinaturaItem(String.valueOf(assinatura.getId()), signer, ldt);
			}
		}
		return String.format("Envelope %s: %d de %d assinador(es) concluído(s).", envelope.getStatus(), concluidos, signers.size());
	}

	/**
	 * Saves an uploaded key under the base path in a docusign folder, with the company id as a
	 * prefix. Company 7 and "uploads/private.key" give "/docusign/7_private.key". It returns that
	 * relative path, which is the form generateToken joins with the same base path.
	 */
	@Override
	public String storePrivateKey(Integer idEmpresa, String fileName, InputStream conteudo) throws IOException {
		String resourcePath = refCodeDAO.getValueByName(idEmpresa, TipoRefCode.INFRA_PATH_GERAL.getRefName());
		// getFileName keeps only the last path element, so directory parts of the uploaded name
		// are discarded.
		String relativePath = "/docusign/" + idEmpresa + "_" + Paths.get(fileName).getFileName().toString();
		Path destino = Paths.get(resourcePath, relativePath);
		Files.createDirectories(destino.getParent());
		// REPLACE_EXISTING lets a re-upload with the same name overwrite the previous key.
		Files.copy(conteudo, destino, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return relativePath;
	}

	/**
	 * Returns the templates of the user's first account as listTemplates returns them with default
	 * options.
	 */
	@Override
	public List<EnvelopeTemplate> getTemplates(ApiClient apiClient) throws ApiException {		
        OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
        String accountId = userInfo.getAccounts().get(0).getAccountId();
        TemplatesApi templatesApi = new TemplatesApi(apiClient);
        EnvelopeTemplateResults rows = templatesApi.listTemplates(accountId);
        return rows.getEnvelopeTemplates();
	}
	
	/**
	 * Downloads one document's bytes by its id within the envelope, such as the composed id
	 * returned by sendDocumentForSignature.
	 */
	@Override
	public byte[] getDocument(ApiClient apiClient, String envelopeId, String documentId) throws ApiException {
        OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
        String accountId = userInfo.getAccounts().get(0).getAccountId();
        EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);
        return envelopesApi.getDocument(accountId, envelopeId, documentId);
    }
	 
	/**
	 * Lists all recipients of the envelope; callers read only the signers.
	 */
	@Override
	public Recipients getRecipients(ApiClient apiClient, Envelope envelope) throws ApiException, IOException {
        OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
        String accountId = userInfo.getAccounts().get(0).getAccountId();
        EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);
        return envelopesApi.listRecipients(accountId, envelope.getEnvelopeId()) ;
	}
	
	/**
	 * Sets status "A" and the signed time on each item of the AssinaturaDigital linked to the
	 * given envelope record id whose responsible user's name equals the DocuSign signer name. If
	 * no AssinaturaDigital exists, no item is touched. Matching by name is the same rule
	 * addSignerToEnvelope uses for duplicates.
	 */
	private void updateAssinaturaItem(String envelope, Signer signer, LocalDateTime ldt) throws ApiException, IOException {
		AssinaturaDigital assinaturaDigital = assinaturaDigitalDAO.getByEnvelope(envelope);
				
    	List<AssinaturaDigitalItem> assinaturaDigitalItem = new ArrayList<>();
    	if(assinaturaDigital != null) {
    		assinaturaDigitalItem = assinaturaDigitalItemDAO.findByAssinatura(assinaturaDigital.getId());
    	}
        for(AssinaturaDigitalItem adi : assinaturaDigitalItem) {
        	Usuario responsavel = usuarioDAO.getById(adi.getIdResponsavel());
        	if(responsavel != null && responsavel.getNome().equals(signer.getName())) {
        		adi.setStatus("A");
        		adi.setDatHorAssinatura(ldt);
            	assinaturaDigitalItemDAO.save(adi);
        	}
        }
	}

	/**
	 * Authenticates the client, then imports signed documents of recent envelopes whose status is
	 * "completed". A signed document is imported only when its name equals the name of the
	 * correspondence's "RSP" attachment and that name does not already start with "docusign". The
	 * import stores a new GED attachment with a "Docusign" prefix and relinks the correspondence
	 * to it as a signed letter. Errors outside the per-envelope loop are returned as a message,
	 * not thrown.
	 */
	@Override
	public String checkDocumentAssigned(Integer emp, ApiClient apiClient) throws IOException, ApiException {
		
		try {
			String accessToken = this.generateToken(apiClient, emp);
	        apiClient.setAccessToken(accessToken, 3800L);
	        OAuth.UserInfo userInfo = apiClient.getUserInfo(apiClient.getAccessToken());
	        String accountId = userInfo.getAccounts().get(0).getAccountId();
	        List<Envelope> envelopes = this.getEnvelopes(emp, apiClient);
	        
	        // An envelope whose processing throws is logged and skipped, and the next one is tried.
	        // The first imported envelope ends the call with "sucesso"; otherwise every completed
	        // envelope is checked.
	        String resultado = null;
	        for (Envelope envelope : envelopes) {
	        	if(!"completed".equals(envelope.getStatus())) {
	        		continue;
	        	}
	        	try {
					// A missing local record or AssinaturaDigital makes a later line throw, which
					// the inner catch logs and stores as resultado.
					AssinaturaEnvelope assinaturaEnvelope = assinaturaEnvelopeDAO.getByUuidEnvelope(envelope.getEnvelopeId());
					
					AssinaturaDigital assinaturaDigital = assinaturaDigitalDAO.getByEnvelope(String.valueOf(assinaturaEnvelope.getId()));
					
					// The correspondence's "RSP" attachment is the one whose name is compared with
					// each signed document name.
					CorrespondenciaAnexo correspondenciaAnexo = correspondenciaService.getAnexoByTipo(assinaturaDigital.getIdCorrespondencia(), emp, "RSP", null);
										
					EnvelopesApi envelopesApi = new EnvelopesApi(apiClient);
		            EnvelopeDocumentsResult documents = envelopesApi.listDocuments(accountId, envelope.getEnvelopeId());		        	            
		            for (EnvelopeDocument documentSigned : documents.getEnvelopeDocuments()) {
		                byte[] documentContent = envelopesApi.getDocument(accountId, envelope.getEnvelopeId(), documentSigned.getDocumentId());
	                    InputStream documentStream = new ByteArrayInputStream(documentContent);
	                    long documentSize = documentContent.length;
	                    String documentName = documentSigned.getName();
	                    // A name already starting with "docusign", in any case, means the
	                    // attachment was replaced before, so nothing is imported again.
	                    boolean criarAnexo = !correspondenciaAnexo.getAnexo().getNome().toLowerCase().startsWith("docusign");
	                    if(documentSigned.getName().equals(correspondenciaAnexo.getAnexo().getNome())) {

	                    	// "carta.docx" becomes "Docusign carta.pdf", "carta" becomes "Docusign
	                    	// carta.pdf", and "carta.pdf" becomes "Docusign carta.pdf".
	                    	if(!documentName.toLowerCase().endsWith(".pdf")) {	
	                    		int lastDot = documentName.lastIndexOf('.');
	                    		if (lastDot != -1) {
	                    			documentName = documentName.substring(0, lastDot);
	                    		}
	                    		documentName = "Docusign " + documentName + ".pdf";
	                    	} else {
	                    		documentName = "Docusign " + documentName;
	                    	}
	        				// The content type is set to PDF for every name.
	        				UploadedFileInfo fileInfo = new UploadedFileInfo(documentName , "application/pdf", documentSize , documentStream);
	        				
	        				Anexo anexo = new Anexo();
	        				if(criarAnexo) {
	        	                // The new GED attachment is created in the same area as the old
	        	                // one.
	        	                anexo = gedService.createAnexo(emp, 
	        	                		TipoModulo.CORRESPONDENCIAS.getSigla(), 
	        	                		"Minuta resposta", 
	        	                		"Anexos das Correspondências assinados Docusign", 
	        	                		"Correspondências\\Carta Resposta", null, correspondenciaAnexo.getAnexo().getIdArea(),
	        	                		fileInfo, 1, LocalDateTime.now(), null, 1);
	        					
	        	                //Excluir o antigo correspondenciaAnexo (name, idAnexo e tipoAnexo) e criar relacionamento novo para o novo anexo 
	        	                correspondenciaAnexoDAO.delete(correspondenciaAnexo);
	        	                
	        	                // The deleted link object is reused: it is pointed at the new
	        	                // attachment and its id, typed as a signed letter, and saved
	        	                // again.
	        	                correspondenciaAnexo.setAnexo(anexo);
	        	                correspondenciaAnexo.setIdAnexo(anexo.getId().getIdAnexo());
	        	                correspondenciaAnexo.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode());
	        	                correspondenciaAnexoDAO.save(correspondenciaAnexo);
	        	                // Returns at the first import, so later completed envelopes are
	        	                // left for the next call.
	        	                return "sucesso";
	        				}
	        			}
		            }
		            // Set when an envelope's documents produced no import, for example when no
		            // name matched or the attachment already had the "docusign" prefix.
		            resultado = "arquivo já modificado";
	        	} catch (Exception e) {
	            	LOG.error("Docusign: falha ao importar documento do envelope {}", envelope.getEnvelopeId(), e);
	            	resultado = e.getMessage();
	            }
	        }
	        
	        // Reached when no envelope was imported; null when no completed envelope was found.
	        return resultado;
		} catch (Exception e) {
			// Token, user-info or listing errors end the call here with their message.
			return e.getMessage();
		}
	}

}
