/*
 * Reads the items of performance parameters, whose composite key pairs the parent idParametro with
 * a sequencia. Items are fetched either for one parameter in sequence order, or joined to their
 * parent for a company and a set of contract item ids.
 */
package br.com.galmetec.gesconsys.dao.geral;

import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenhoItem;
import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenhoItemPK;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public class ParametroDesempenhoItemDAO extends SimpleJpaRepository<ParametroDesempenhoItem, ParametroDesempenhoItemPK> {
	
	private EntityManager em;
	
	public ParametroDesempenhoItemDAO(EntityManager entityManager) {
		super(ParametroDesempenhoItem.class, entityManager);
		this.em = entityManager;
	}

	/**
	 * Results follow id.sequencia, so callers get a parameter's items in their stored order.
	 */
	public List<ParametroDesempenhoItem> findAllByParametro(Integer idParametro) {
		
		StringBuilder sqlPer = new StringBuilder();
		sqlPer.append(" FROM ParametroDesempenhoItem per ");
		sqlPer.append(" WHERE per.id.idParametro = :idParam ");
		sqlPer.append(" ORDER BY per.id.sequencia ");
		
		TypedQuery<ParametroDesempenhoItem> qryPer = this.em.createQuery(sqlPer.toString(), ParametroDesempenhoItem.class);
		qryPer.setParameter("idParam", idParametro);
		return qryPer.getResultList();

	}
	
/**
 * JOIN FETCH loads each item's parent parameter in the same query, and as an inner join it leaves
 * out items without a parent. The filter is the same as in
 * ParametroDesempenhoDAO.findParametrosByItensContrato, so the items returned belong to the
 * parameters that method returns for the same arguments.
 */
public List<ParametroDesempenhoItem> findParametrosItensByItensContrato(Integer idEmpresa, List<Integer> idItens) {
		
		StringBuilder sqlItem = new StringBuilder();
		sqlItem.append(" FROM ParametroDesempenhoItem pite ");
		sqlItem.append("   JOIN FETCH pite.parametro AS parm ");
		sqlItem.append(" WHERE parm.idEmpresa = :empresa ");
		sqlItem.append("   AND parm.idItemContrato IN (:idItens) ");
		
		TypedQuery<ParametroDesempenhoItem> qryItem = this.em.createQuery(sqlItem.toString(), ParametroDesempenhoItem.class);
		qryItem.setParameter("empresa", idEmpresa);
		qryItem.setParameter("idItens", idItens);
		
		return qryItem.getResultList();
		
	}

}
