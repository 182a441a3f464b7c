/*
 * Data access for links between correspondences and contractual obligations. Saving stamps insert
 * audit fields, and link rows can be listed per correspondence or counted per obligation. A native
 * SQL read returns one obligation entry with its obligation's name and description. A JPQL join
 * returns, for one obligation, each linked correspondence and the entry it points to, packed into
 * VinculoObrigacaoVO.
 */
package br.com.galmetec.gesconsys.business.dao.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacaoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.ObrigacaoLctoVO;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class CorrespondenciaObrigacaoDAO extends SimpleJpaRepository<CorrespondenciaObrigacao, CorrespondenciaObrigacaoPK> {

	private EntityManager em;

	public CorrespondenciaObrigacaoDAO(final EntityManager entityManager) {
		super(CorrespondenciaObrigacao.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * The key is composite and supplied by the caller, so a missing creation timestamp, not a null
	 * id, is what marks a new link.
	 */
	public CorrespondenciaObrigacao save(final CorrespondenciaObrigacao obrigacao, final Integer idUsuario) {

		if (obrigacao.getDatHorCadastro() == null) {
			obrigacao.setDatHorCadastro(LocalDateTime.now());
			obrigacao.setIdUsuarioIns(idUsuario);
		}

		return em.merge(obrigacao);
	}

	/**
	 * Native SQL reads the obligation_lancamento and obrigacao_contratual tables directly. The
	 * LEFT JOIN keeps the entry even when no obligation row matches, in which case the name and
	 * description stay unset.
	 */
	public ObrigacaoLctoVO getObrigacaoLancamentoById(final Integer idEmpresa, final Integer idObrigacao,
			final Integer seqObrigacao) {

		final StringBuilder sqlLcto = new StringBuilder();

		sqlLcto.append(" SELECT lct.dat_obrigacao, lct.ind_status, obr.des_nome, obr.des_obrigacao ");
		sqlLcto.append(" FROM obrigacao_lancamento lct ");
		sqlLcto.append(" LEFT JOIN obrigacao_contratual obr ON lct.oid_empresa = obr.oid_empresa ");
		sqlLcto.append("   AND lct.oid_obrigacao = obr.oid_obrigacao ");
		sqlLcto.append(" WHERE lct.oid_empresa = :idEmpresa ");
		sqlLcto.append("   AND lct.oid_obrigacao = :idObrigacao ");
		sqlLcto.append("   AND lct.seq_lancamento = :seqObrigacao ");

		final Query qryLcto = em.createNativeQuery(sqlLcto.toString());

		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idObrigacao", idObrigacao);
		qryLcto.setParameter("seqObrigacao", seqObrigacao);

		final ObrigacaoLctoVO lctoVO = new ObrigacaoLctoVO();
		// getSingleResult throws when no entry or more than one entry matches the three keys. The
		// columns arrive in SELECT order.
		final Object[] data = (Object[]) qryLcto.getSingleResult();

		lctoVO.setSequencia(seqObrigacao);

		if (data[0] != null)
			lctoVO.setDatObrigacao((LocalDate) data[0]);
		if (data[1] != null)
			lctoVO.setStatus(Integer.valueOf(data[1].toString()));
		if (data[2] != null)
			lctoVO.setNome(data[2].toString());
		if (data[3] != null)
			lctoVO.setDescricao(data[3].toString());

		return lctoVO;
	}

	public List<CorrespondenciaObrigacao> findByCorrespondencia(final Integer idEmpresa,
			final Integer idCorrespondencia) {

		final StringBuilder sqlLcto = new StringBuilder();

		sqlLcto.append(" FROM CorrespondenciaObrigacao cro ");
		sqlLcto.append(" WHERE cro.id.idEmpresa = :idEmpresa ");
		sqlLcto.append("   AND cro.id.idCorrespondencia = :idCorrespondencia ");

		final Query qryLcto = em.createQuery(sqlLcto.toString());

		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idCorrespondencia", idCorrespondencia);

		return qryLcto.getResultList();
	}
	
	/**
	 * Counts every link to the obligation across all of its entries and correspondences.
	 */
	public Long getCountByObrigacao(final Integer idEmpresa, final Integer idObrigacao) {
		
		final StringBuilder sqlLcto = new StringBuilder();

		sqlLcto.append(" SELECT COUNT(*) FROM CorrespondenciaObrigacao cro ");
		sqlLcto.append(" WHERE cro.id.idEmpresa = :idEmpresa ");
		sqlLcto.append("   AND cro.id.idObrigacao = :idObrigacao ");

		final TypedQuery<Long> qryLcto = em.createQuery(sqlLcto.toString(), Long.class);

		qryLcto.setParameter("idEmpresa", idEmpresa);
		qryLcto.setParameter("idObrigacao", idObrigacao);

		return qryLcto.getSingleResult();
	}

	/**
	 * Correspondences tied to any entry of the obligation through the obligations tab, with the
	 * linked entry's sequence, ordered by correspondence id.
	 */
	public List<VinculoObrigacaoVO> findVinculosByObrigacao(final Integer idEmpresa, final Integer idObrigacao) {

		final StringBuilder sqlVinc = new StringBuilder();

		sqlVinc.append(" SELECT crp.id.idCorrespondencia, cro.id.seqObrigacao, crp.nroMinuta, crp.assunto, crp.status ");
		// The comma join pairs each link with its correspondence through the equality conditions
		// in WHERE, so a link without a matching correspondence is dropped.
		sqlVinc.append(" FROM CorrespondenciaObrigacao cro, Correspondencia crp ");
		sqlVinc.append(" WHERE crp.id.idEmpresa = cro.id.idEmpresa ");
		sqlVinc.append("   AND crp.id.idCorrespondencia = cro.id.idCorrespondencia ");
		sqlVinc.append("   AND cro.id.idEmpresa = :idEmpresa ");
		sqlVinc.append("   AND cro.id.idObrigacao = :idObrigacao ");
		sqlVinc.append(" ORDER BY crp.id.idCorrespondencia ");

		final TypedQuery<Object[]> qryVinc = em.createQuery(sqlVinc.toString(), Object[].class);
		qryVinc.setParameter("idEmpresa", idEmpresa);
		qryVinc.setParameter("idObrigacao", idObrigacao);

		final List<VinculoObrigacaoVO> vinculos = new ArrayList<>();
		for (final Object[] row : qryVinc.getResultList()) {
			// The row positions follow the SELECT list: correspondence id, entry sequence, draft
			// number, subject and status. The casts depend on those attribute types.
			vinculos.add(new VinculoObrigacaoVO((Integer) row[0], (Integer) row[1], (String) row[2], (String) row[3],
					(Integer) row[4]));
		}
		return vinculos;
	}

}
