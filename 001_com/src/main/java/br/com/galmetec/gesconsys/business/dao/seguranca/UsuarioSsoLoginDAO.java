package br.com.galmetec.gesconsys.business.dao.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSsoLogin;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class UsuarioSsoLoginDAO extends SimpleJpaRepository<UsuarioSsoLogin, Integer> {

	private EntityManager em;

	public UsuarioSsoLoginDAO(EntityManager entityManager) {
		super(UsuarioSsoLogin.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Single sign-on logins of the user made at or after the given instant, newest first. The
	 * user is found in the stored AuthLogin JSON by its userName property.
	 */
	public List<UsuarioSsoLogin> findByPrincipal(String principalName, LocalDateTime desde) {
		StringBuilder sqlSso = new StringBuilder();
		sqlSso.append(" FROM UsuarioSsoLogin sso ");
		sqlSso.append(" WHERE sso.tokenData LIKE :principal ");
		sqlSso.append("   AND sso.dataHora >= :desde ");
		sqlSso.append(" ORDER BY sso.dataHora DESC ");

		TypedQuery<UsuarioSsoLogin> qrySso = this.em.createQuery(sqlSso.toString(), UsuarioSsoLogin.class);
		qrySso.setParameter("principal", "%\"userName\":\"" + principalName + "\"%");
		qrySso.setParameter("desde", desde);
		return qrySso.getResultList();
	}

}
