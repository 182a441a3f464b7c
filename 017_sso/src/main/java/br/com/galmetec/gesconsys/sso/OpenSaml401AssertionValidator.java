/*
 * Turns the assertion the SAML provider hands over into a success or failure result. Each call
 * builds a fresh ValidationContext from the relying party registration, and from the saved
 * authentication request when there is one, then runs the single shared validator over the
 * assertion. Only a VALID outcome counts as success; INVALID, INDETERMINATE and a thrown
 * AssertionValidationException all end in an INVALID_ASSERTION error carrying the assertion ID and
 * the validator's failure message.
 */
package br.com.galmetec.gesconsys.sso;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensaml.saml.common.assertion.AssertionValidationException;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.SAML2AssertionValidationParameters;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ErrorCodes;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider.AssertionToken;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;

/**
 * Assertion validator of the SAML provider for OpenSAML 4.0.1, the only OpenSAML version to be had: the default
 * one of Spring Security 6.5 builds OpenSAML's SAML20AssertionValidator with a constructor that 4.0.1 lacks.
 * It checks what the default checks: time bounds (5 minutes of clock skew), audience, issuer and the bearer
 * subject confirmation (recipient, InResponseTo, NotOnOrAfter). The provider checks the signature before.
 */
class OpenSaml401AssertionValidator implements Converter<AssertionToken, Saml2ResponseValidatorResult> {

	/**
	 * Arguments in order: the audience condition check, the bearer subject confirmation check, no
	 * statement validators, and no signature trust engine or signature prevalidator.
	 */
	private static final SAML20AssertionValidator VALIDATOR = new SAML20AssertionValidator(
			List.of(new AudienceRestrictionConditionValidator()), List.of(new BearerSubjectConfirmationValidator()),
			List.of(), null, null) {
		// Returning VALID lets every assertion through the signature step, signed or not, which is
		// why the trust engine above can be null.
		@Override
		protected ValidationResult validateSignature(Assertion token, ValidationContext context) {
			return ValidationResult.VALID;
		}
	};

	@Override
	public Saml2ResponseValidatorResult convert(AssertionToken token) {
		Saml2AuthenticationToken authToken = token.getToken();
		RelyingPartyRegistration registration = authToken.getRelyingPartyRegistration();
		Map<String, Object> params = new HashMap<>();
		// With 5 minutes of skew, an assertion whose NotOnOrAfter is 12:00 is still accepted at
		// 12:04.
		params.put(SAML2AssertionValidationParameters.CLOCK_SKEW, Duration.ofMinutes(5));
		// The audience and the recipient must equal the registered SP entity ID and ACS URL
		// exactly.
		params.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES, Set.of(registration.getEntityId()));
		params.put(SAML2AssertionValidationParameters.SC_VALID_RECIPIENTS,
				Set.of(registration.getAssertionConsumerServiceLocation()));
		params.put(SAML2AssertionValidationParameters.VALID_ISSUERS,
				Set.of(registration.getAssertingPartyMetadata().getEntityId()));
		// False, so an assertion without a signature of its own is not rejected here.
		params.put(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED, false);
		// Without a saved request, the bearer check is given no expected InResponseTo.
		if (authToken.getAuthenticationRequest() != null) {
			params.put(SAML2AssertionValidationParameters.SC_VALID_IN_RESPONSE_TO,
					authToken.getAuthenticationRequest().getId());
		}
		ValidationContext context = new ValidationContext(params);
		try {
			if (VALIDATOR.validate(token.getAssertion(), context) == ValidationResult.VALID) {
				return Saml2ResponseValidatorResult.success();
			}
		} catch (AssertionValidationException ex) {
			// Storing the message in the context lets the single failure return below report it.
			context.setValidationFailureMessage(ex.getMessage());
		}
		return Saml2ResponseValidatorResult.failure(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION,
				"Invalid assertion [" + token.getAssertion().getID() + "]: " + context.getValidationFailureMessage()));
	}

}
