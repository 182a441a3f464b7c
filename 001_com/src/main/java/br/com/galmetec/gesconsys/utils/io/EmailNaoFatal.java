package br.com.galmetec.gesconsys.utils.io;

import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * A failed notification e-mail must not undo the work it reports on, unless the failure already
 * marked the running transaction rollback-only: then nothing can be kept and the error is
 * rethrown, so the caller sees it instead of an unexpected rollback at commit.
 */
public final class EmailNaoFatal {

	private EmailNaoFatal() {
	}

	/**
	 * Rethrows the exception when the current transaction is marked rollback-only; does nothing
	 * otherwise, or outside a transaction.
	 */
	public static void relancarSeRollbackOnly(RuntimeException exc) {
		boolean rollbackOnly;
		try {
			rollbackOnly = TransactionAspectSupport.currentTransactionStatus().isRollbackOnly();
		} catch (NoTransactionException ntExc) {
			rollbackOnly = false;
		}
		if (rollbackOnly) {
			throw exc;
		}
	}
}
