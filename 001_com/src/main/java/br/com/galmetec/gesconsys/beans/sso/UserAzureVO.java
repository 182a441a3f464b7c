package br.com.galmetec.gesconsys.beans.sso;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as the directory (Microsoft Graph) lists it; used to refresh name, e-mail and the
 * active state of the platform's users.
 */
@Data
@NoArgsConstructor
public class UserAzureVO implements Serializable {

	private static final long serialVersionUID = 3120795478386240935L;

	private String id;
	private String displayName;
	private String userPrincipalName;
	private String mail;
	private Boolean accountEnabled;

}
