/*
 * Sends pending emails over SMTP with JavaMail. sendMails loads the send-enable flags and the mail
 * settings as ref-code maps and fetches pending emails. For each email whose origin is enabled, it
 * gathers internal and external recipients, copies stored attachments into the system temp
 * directory, and calls execute, which builds the session, message, recipients and attachment parts
 * and sends the message. A true result marks the email as sent, a thrown exception stores a
 * truncated error text, and the temp copies are deleted after every attempt. Settings are looked
 * up per company, by keys made of the company id, a colon and a ref name.
 */
package br.com.galmetec.gesconsys.server.helpers;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.DestinatarioMailVO;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.EmailExterno;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.ged.business.GedService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose only fields are injected services and a logger, so one instance serves every
 * call.
 */
@Component
public class SenderMailHelper {
	

	/**
	 * Reads ref codes and pending emails, and records the sent, cancelled and error outcomes.
	 */
	@Autowired
	private CoreService coreService;
	/**
	 * Turns the login passed to sendMails into the user id handed to execute.
	 */
	@Autowired
	private SegurancaService segurancaService;
	/**
	 * Resolves each attachment id to its metadata and to the stored file.
	 */
	@Autowired
	private GedService gedService;
	
	private Logger logger = LoggerFactory.getLogger(SenderMailHelper.class);
	

	/**
	 * Returns true only after Transport.send completes. It returns false without sending when
	 * refMail is null or empty, when there are no recipients (the email is then cancelled), when
	 * the sender account ref is missing, or when an attachment cannot be read. Send and address
	 * errors are thrown to the caller instead of being returned.
	 */
	public Boolean execute( Map<String, Object> refMail, Integer idEmpresa, 
			Integer idEmail, String assunto, String conteudo, List<DestinatarioMailVO> destinatarios, 
			List<File> anexos, Integer idUsuario )
					throws SendFailedException, MessagingException, UnsupportedEncodingException {
		
		if( refMail == null || refMail.isEmpty() )
			return false;
		
		// Only this early exit writes a status itself; the other false returns leave the email's
		// state to the caller.
		if( destinatarios == null || destinatarios.isEmpty() ) {
			logger.error( "Email sem destinatários válidos. email.pk= ({},{}), cancelado.", idEmpresa, idEmail );
			coreService.updateMailCancel( idEmpresa, idEmail, "Destinatários inválidos.", idUsuario );
			return false;
		}
		
		boolean debugMsg = false;
		String hostName = "mail.smtp2go.com";
		// With idEmpresa 7 the host is read from the key "7:" followed by the host ref name; a
		// missing key keeps the default set on the line above.
		Object rawRef = refMail.get( idEmpresa + ":"+TipoRefCode.EMAIL_SMTPHOST_CRP.getRefName() );
		if( rawRef != null ) hostName = rawRef.toString();
		rawRef = refMail.get( idEmpresa + ":EMAIL.DEBUG_MSG" );
		// Boolean.valueOf gives true only for the text true, in any letter case, so any other
		// value leaves debugging off.
		if( rawRef != null ) debugMsg = Boolean.valueOf( rawRef.toString() );
		Integer smtpPort = null;
		rawRef = refMail.get( idEmpresa + ":"+TipoRefCode.EMAIL_SMTPPORT_CRP.getRefName() );
		// Integer.valueOf throws NumberFormatException when the port ref is not numeric.
		if( rawRef != null ) smtpPort = Integer.valueOf( rawRef.toString() );
		String userName = null;
		rawRef = refMail.get( idEmpresa + ":"+TipoRefCode.EMAIL_USERNAME_CRP.getRefName() );
		if( rawRef != null ) userName = rawRef.toString();
		String userPawd = null;
		rawRef = refMail.get( idEmpresa + ":"+TipoRefCode.EMAIL_PASSWORD_CRP.getRefName() );
		if( rawRef != null ) userPawd = rawRef.toString();
		String userAcct = null;
		rawRef = refMail.get( idEmpresa + ":"+TipoRefCode.EMAIL_USERACCT_CRP.getRefName() );
		if( rawRef != null ) userAcct = rawRef.toString();
		// The account becomes the From address, so nothing can be sent without it; no status is
		// written here.
		if( userAcct == null ) {
			logger.error( "Email.pk= ({},{}), usuário SMTP nulo, iterando próximo...", idEmpresa, idEmail );
			return false;
		}
		String userLabel = null;
		rawRef = refMail.get( idEmpresa + ":"+TipoRefCode.EMAIL_USERLABEL_CRP.getRefName() );
		if( rawRef != null ) userLabel = rawRef.toString();
		
		Properties mailProps = new Properties();
		mailProps.put( "mail.smtp.host", hostName );
		if( smtpPort != null )
			mailProps.put( "mail.smtp.port", smtpPort );
		// Port 465 uses SSL from the first byte; other ports stay plain unless STARTTLS is
		// configured below.
		if( smtpPort != null && smtpPort.intValue() == 465 )
			mailProps.setProperty( "mail.smtp.ssl.enable", "true" );
		// Timeouts are in milliseconds: 5 seconds to connect, and 15 seconds for each read and
		// write.
		mailProps.put( "mail.smtp.connectiontimeout", "5000" );
		mailProps.put( "mail.smtp.timeout", "15000" );
		mailProps.put( "mail.smtp.writetimeout", "15000" );

		/*
		 * Set other specific properties
		 */
		rawRef = refMail.get( idEmpresa + ":"+TipoRefCode.EMAIL_STARTTLS_CRP.getRefName() );
		// Only the presence of the key is checked, never its value, so even a value of false turns
		// on STARTTLS with TLS 1.2.
		if( rawRef != null ) {
			logger.trace("Usando StartTLS para enviar emails");
			mailProps.put( "mail.smtp.starttls.enable", "true" );
			mailProps.put( "mail.smtp.ssl.protocols", "TLSv1.2" );
		}

		rawRef = refMail.get( idEmpresa + ":"+TipoRefCode.EMAIL_SSLTRUST_CRP.getRefName() );
		if( rawRef != null ) 
			mailProps.put( "mail.smtp.ssl.trust", rawRef.toString() );

		/*
		 * Set Debug properties
		 */
		if( debugMsg ) {
			// Debug output, including the authentication exchange, is turned on only when the
			// debug ref parses as true.
			mailProps.put( "mail.debug", "true" );
			mailProps.put( "mail.smtp.debug", "true" );
			mailProps.put( "mail.debug.auth", "true" );			
		}
		
		Session session = null;
		// Authentication is enabled only when both name and password are present; if either is
		// missing, the session connects without credentials.
		if( userName != null && userPawd != null  ) {
			final String userNameRo = userName;
			final String passwdRo   = userPawd;

			mailProps.put( "mail.smtp.auth", true );
			session = Session.getInstance( mailProps, new Authenticator() {
	            protected PasswordAuthentication getPasswordAuthentication() {
	                return new PasswordAuthentication( userNameRo, passwdRo );
	            }
	        } );
		}
		else
			session = Session.getInstance( mailProps );
		
		Message message = new MimeMessage( session );
		// A null label gives a bare address; a label that cannot be encoded throws
		// UnsupportedEncodingException.
		message.setFrom( new InternetAddress( userAcct, userLabel ) );
		message.setSubject( assunto );

		MimeBodyPart mimeBodyPart = new MimeBodyPart();
		// The body is always UTF-8 HTML and is the first part, added before any attachments.
		mimeBodyPart.setText( conteudo, "UTF-8", "html" );

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart( mimeBodyPart );
		message.setContent( multipart );
		
		/*
		 * Emails targets
		 */
		ArrayList<InternetAddress> listTo  = new ArrayList<InternetAddress>();
		ArrayList<InternetAddress> listCc  = new ArrayList<InternetAddress>();
		ArrayList<InternetAddress> listBcc = new ArrayList<InternetAddress>();

		for( DestinatarioMailVO row: destinatarios ) {
			
			// Rows missing a type, address or name are skipped without logging, and rows whose
			// type matches none of the three codes are dropped too.
			if( row.getTipo() == null || row.getEmail() == null || row.getNome() == null )
				continue;
				
			if( row.getTipo().equals( TipoDestinatario.EMAIL_TO.getCode() ) )
				listTo.add( new InternetAddress( row.getEmail(), row.getNome() ) );
			else 
			if( row.getTipo().equals( TipoDestinatario.EMAIL_CC.getCode() ) )
				listCc.add( new InternetAddress( row.getEmail(), row.getNome() ) );
			else
			if( row.getTipo().equals( TipoDestinatario.EMAIL_BCC.getCode() ) )
				listBcc.add( new InternetAddress( row.getEmail(), row.getNome() ) );
		}
		
		InternetAddress addrs[] = null;
		// A header is set only when its list has entries, so a type with no recipients adds no
		// header.
		if( listTo != null && listTo.size() > 0 ) {
			addrs = new InternetAddress[ listTo.size() ];
			message.setRecipients( Message.RecipientType.TO, listTo.toArray( addrs ) );
		}
		
		if( listCc != null && listCc.size() > 0 ) {
			addrs = new InternetAddress[ listCc.size() ];
			message.setRecipients( Message.RecipientType.CC, listCc.toArray( addrs ) );
		}
		
		if( listBcc != null && listBcc.size() > 0 ) {
			addrs = new InternetAddress[ listBcc.size() ];
			message.setRecipients( Message.RecipientType.BCC, listBcc.toArray( addrs ) );
		}

		if( anexos != null && anexos.size() > 0 ) {
			for( File anexo: anexos ) {
				// One unreadable attachment stops the whole send with false, rather than sending
				// the email without it.
				MimeBodyPart attachmentPart = new MimeBodyPart();
				try {
					attachmentPart.attachFile( anexo );
					multipart.addBodyPart( attachmentPart );
				} catch (IOException ioExc) {
					logger.error( "IOExc", ioExc );
					return false;
				} catch (MessagingException msgExc) {
					logger.error( "MsgExc", msgExc );
					return false;
				}
			}
		}
		
		// Failures propagate as SendFailedException or MessagingException, which sendMails catches
		// and records.
		Transport.send( message );
		
		return true;
	}
	

	/**
	 * Processes one batch of pending emails and always returns true; a failure on one email is
	 * logged and recorded and the loop moves on.
	 */
	public Boolean sendMails( String usuario ) {
		
		Map<String,Object> refEnvioMails = coreService.findRefCodesMapValues( null, "INFRA.ENVIAR_EMAIL", false );
		Map<String,Object> refMailConfig = coreService.findRefCodesMapValues( null, "EMAIL", true );
		
		List<Email> emails = coreService.findEmails( null, null, null, null, TipoStatusEmail.PENDENTE, 25, null );
		// A null list means there is nothing to send, and success is still reported.
		if( emails == null )
			return true;
			
		// The same list is reused for every email and cleared before it is filled, so recipients
		// never carry over from the previous email.
		List<DestinatarioMailVO> destinatarios = new ArrayList<DestinatarioMailVO>();
		logger.debug( "Emails à enviar={}", emails.size() );
		for( Email email: emails ) {
			if( email == null ) {
				logger.error( "Email nulo, iterando próximo..." );
				continue;				
			}
			Integer idEmpresa = email.getId().getIdEmpresa();
			Integer idEmail   = email.getId().getIdEmail();
			
			// Sending is switched on per origin: for origin X the flag key is
			// INFRA.ENVIAR_EMAIL_X. A missing flag counts as off, and the email is skipped
			// untouched.
			Object envioMail = refEnvioMails.get( "INFRA.ENVIAR_EMAIL_" + email.getOrigem() );
			if( envioMail == null || (Boolean) envioMail.equals( false ) )
				logger.error( "Envio de emails desligado para Origem={}, Emp={}, iterando próximo...", email.getOrigem(), email.getId().getIdEmpresa() );
			else {
				
				destinatarios.clear();
				List<EmailDestinatario> rows = coreService.findDestinatariosByEmail( email.getId().getIdEmail(), email.getId().getIdEmpresa() );
				if( rows != null && !rows.isEmpty() ) {
					for( EmailDestinatario row: rows ) {
						String tipo    = row.getTipo();
						String usrMail = row.getUsuarioDestino().getEmail();
						String usrNome = row.getUsuarioDestino().getNome();
						if( tipo != null && usrMail != null && usrNome != null )
							destinatarios.add( new DestinatarioMailVO( tipo.toString(), usrMail.toString(), usrNome.toString() ) );
					}
				}
				
				/*
				 * Set external recipients
				 */
				List<EmailExterno> rowsExterno = coreService.findDestinatariosExternosByEmail( email.getId().getIdEmail(), email.getId().getIdEmpresa() );
				if( rowsExterno != null && !rowsExterno.isEmpty() ) {
					for( EmailExterno row: rowsExterno ) {
						String tipo    = row.getTipo();
						String usrMail = row.getEmail();
						// External rows carry no name, so the address also serves as the display
						// name, which lets them pass execute's null-name filter.
						if( tipo != null && usrMail != null )
							destinatarios.add( new DestinatarioMailVO( tipo.toString(), usrMail.toString(), usrMail.toString() ) );
					}
				}
				
				/*
				 * Recuperar anexos...
				 */
				ArrayList<File> anexosUUid = new ArrayList<File>();
				if( email.getAnexos() != null && !email.getAnexos().isEmpty() ) {
					// Ids are separated by semicolons; for example "12;;40" yields ids 12 and 40,
					// and the empty entry is skipped.
					String[] anexosRaw = email.getAnexos().split( ";" );
					for( String anx: anexosRaw ) {
						if( anx == null || anx.trim().isEmpty() )
							continue;
						Integer anxId = Integer.valueOf( anx );
						Anexo anexo = gedService.getAnexoById( idEmpresa, anxId );
						if( anexo != null ) {
							// Integer division by 1024 is compared against 15000. A size of
							// 15,360,000 gives 15000 and passes; 15,361,024 gives 15001 and is
							// skipped, and the email still goes out without that attachment.
							if( (anexo.getTamanho().intValue() / 1024) > 15000 ) {
								logger.error( "Arquivo com tamanho superior ao limite (15MB)." );
								continue;
							}
							File fileOrig = gedService.getFileByUUID( idEmpresa, anexo.getUuid(), null );
							File  tmpDir   =  new File( System.getProperty("java.io.tmpdir") );
							// The copy keeps the attachment's own name so that the mail part
							// carries that file name.
							File  destFile =  new File( System.getProperty("java.io.tmpdir") + File.separator +  anexo.getNome() );
							try {
								// Rejects names such as "../x" whose canonical path leaves the
								// temp directory.
								if( !isInsideDir( tmpDir, destFile ) ) {
									logger.error( "Nome de anexo inválido: {}", anexo.getNome() );
									continue;
								}
								// When no stored file is found, the attachment is left out of the
								// email without any log entry.
								if( fileOrig != null ) {
									FileUtils.copyFile( fileOrig, destFile );
									anexosUUid.add( destFile );
								}
							} catch (IOException ioExc) {
								logger.error( "IOExc:", ioExc );
							}
						}
					}
				}
				
				try {
					
					PublicUser user = segurancaService.getUsuarioByLogin( usuario );
					// Only a true result marks the email as sent, stamped with the current time.
					if( execute( refMailConfig, idEmpresa, idEmail, email.getAssunto(), email.getCorpoEmail().getConteudo(), destinatarios, anexosUUid, user.getId() ) )
						coreService.updateEnvioMail( email.getId().getIdEmpresa(), email.getId().getIdEmail(), LocalDateTime.now(), TipoStatusEmail.ENVIADO );
					
				} catch (SendFailedException emlExc) {
					logger.error( "emlExc", emlExc );
					String errorMsg = emlExc.getMessage();
					// The error text is cut to its first 200 characters before it is stored.
					if( errorMsg != null && errorMsg.length() > 200 ) errorMsg = errorMsg.substring( 0, 200 );
					coreService.updateMailError( idEmpresa, idEmail, errorMsg );
				} catch (MessagingException emlExc ) {
					logger.error( "emlExc", emlExc );
					String errorMsg = emlExc.getMessage();
					if( errorMsg != null && errorMsg.length() > 200 ) errorMsg = errorMsg.substring( 0, 200 );
					coreService.updateMailError( idEmpresa, idEmail, errorMsg );
				} catch (UnsupportedEncodingException uexc) {
					logger.error( "Uexc", uexc );
					String errorMsg = uexc.getMessage();
					if( errorMsg != null && errorMsg.length() > 200 ) errorMsg = errorMsg.substring( 0, 200 );
					coreService.updateMailError( idEmpresa, idEmail, errorMsg );
				} catch (Exception exc) {
					logger.error( "Exc", exc );
					String errorMsg = exc.getMessage();
					if( errorMsg != null && errorMsg.length() > 200 ) errorMsg = errorMsg.substring( 0, 200 );
					coreService.updateMailError( idEmpresa, idEmail, errorMsg );
				}
				// The temp copies are removed after every attempt, successful or not, because
				// every exception inside the try is caught.
				for( File tmpAnexo: anexosUUid )
					FileUtils.deleteQuietly( tmpAnexo );
			}
		}
		
		return true;
	}

	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links. A separator is
	 * appended to the base so that "/tmp" does not match "/tmpdata/f". If a path cannot be
	 * resolved, an IOException is thrown; sendMails logs it and skips that attachment.
	 */
	private static boolean isInsideDir( File baseDir, File file ) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if( !basePath.endsWith( File.separator ) )
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith( basePath );
	}
}
