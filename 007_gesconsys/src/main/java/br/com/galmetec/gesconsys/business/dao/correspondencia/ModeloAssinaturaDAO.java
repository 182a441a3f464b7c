/*
 * Reads and saves signature templates. Templates have a single Integer id and an optional company.
 * The class overrides getById to return null instead of a lazy reference. save stamps the insert
 * or update fields, merges, and flushes at once.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ModeloAssinaturaDAO extends SimpleJpaRepository<ModeloAssinatura, Integer> {

	private EntityManager em;

	public ModeloAssinaturaDAO(EntityManager entityManager) {
		super(ModeloAssinatura.class, entityManager);
		this.em = entityManager;
	}

	@Override
	public ModeloAssinatura getById(Integer idModelo) {

		StringBuilder sqlModel = new StringBuilder();
		sqlModel.append(" FROM ModeloAssinatura tma ");
		sqlModel.append(" WHERE tma.id = :idModelo ");

		Query qryModel = em.createQuery(sqlModel.toString());
		qryModel.setParameter("idModelo", idModelo);

		try {

			return (ModeloAssinatura) qryModel.getSingleResult();

		} catch (NoResultException nreExc) {
		}

		return null;

	}

	/**
	 * The "1 = 1" lets the company clause be appended with AND whether or not it is present. A
	 * null idEmpresa returns the templates of every company.
	 */
	public List<ModeloAssinatura> findAll(Integer idEmpresa) {

		StringBuilder sqlModel = new StringBuilder();
		sqlModel.append(" FROM ModeloAssinatura tma ");
		sqlModel.append(" WHERE 1 = 1 ");
		if (idEmpresa != null) {
			sqlModel.append(" AND tma.idEmpresa = :idEmpresa ");
		}
		Query qryModel = em.createQuery(sqlModel.toString());
		if (idEmpresa != null) {
			qryModel.setParameter("idEmpresa", idEmpresa);
		}

		return qryModel.getResultList();

	}

	public ModeloAssinatura save(ModeloAssinatura modelo, Integer idUsuario) {

		// A null id means the template has not been stored yet, so the insert fields are stamped.
		// Otherwise the update fields are stamped and the insert fields are left untouched.
		if (modelo.getId() == null) {
			modelo.setDatHorCadastro(LocalDateTime.now());
			modelo.setIdUsuarioIns(idUsuario);
		} else {
			modelo.setDatHorAlteracao(LocalDateTime.now());
			modelo.setIdUsuarioUpd(idUsuario);
		}

		modelo = em.merge(modelo);
		// The flush sends the insert or update right away, so database constraint errors are
		// raised in this call and not at commit.
		em.flush();

		return modelo;

	}

}
