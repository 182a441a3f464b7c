/*
 * Builds SQL text at runtime from the table and column names it is given and runs it through a
 * NamedParameterJdbcTemplate wrapped around the injected JdbcTemplate's data source. Identifiers
 * are concatenated into the statement, while values are always bound as named parameters. Two
 * overloads count matching rows, findTableAndColumns returns generic rows as Object arrays, and
 * getNextSequence derives the next number from a column maximum. getSeqTable and updateSeqTable
 * read and write a per-company counter in seq_table_empresa, and the update falls back to an
 * insert.
 */
package br.com.galmetec.gesconsys.dao.core;

import br.com.galmetec.gesconsys.beans.core.KeyValue;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CoreDAO {
	
    /**
     * Only this template's DataSource is used, because each method wraps it in a new
     * NamedParameterJdbcTemplate to get named-parameter binding.
     */
    @Autowired
	JdbcTemplate jdbcTemplate;
    
	/**
	 * Counts the rows of tableName whose columnName equals columnValue. The table and column are
	 * spliced into the SQL text, and only the value is bound, as param1. COUNT(*) without GROUP BY
	 * yields one row, so the loop reads that single count.
	 */
	public Integer getCountColumnByTable(String tableName, String columnName, Object columnValue) {
		StringBuilder sqlCount = new StringBuilder();
		sqlCount.append(" SELECT COUNT(*) ");
		sqlCount.append(" FROM ").append(tableName);
		sqlCount.append(" WHERE ").append(columnName).append(" = :param1 ");
		
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("param1", columnValue);
		
        NamedParameterJdbcTemplate jdbcTpl = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        return jdbcTpl.query(sqlCount.toString(), parameters, 
        		new ResultSetExtractor<Integer>() {
			 		@Override
			 		public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
			 			Integer contagem = null;
			 			while (rs.next()) {
			 				contagem = rs.getInt(1); 
			 			}
			 			return contagem;
			 		}
        });
	}

	/**
	 * Each column name is paired with the value at the same index, so both arrays must share order
	 * and length. For example, columns {"a","b"} with values {1,2} give " WHERE a = :param1  AND b
	 * = :param2 ".
	 */
	public Integer getCountColumnByTable(String tableName, String[] columnNames, Object[] keyValues) {
		StringBuilder sqlCount = new StringBuilder();
		sqlCount.append(" SELECT COUNT(*) ");
		sqlCount.append(" FROM ").append(tableName);
		sqlCount.append(" WHERE ");
		Integer parmCount = 1;
		for (String columnName : columnNames) {
			if (parmCount > 1) {
				sqlCount.append(" AND ");
			}
			sqlCount.append(columnName).append(" = :param").append(parmCount++).append(" ");
		}
		
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		// Restarting at 1 makes the value names param1..paramN line up with the placeholders
		// numbered in the loop above.
		parmCount = 1;
		for (Object keyValue : keyValues) {
			parameters.addValue("param" + parmCount, keyValue);
			parmCount++;
		}
		
        NamedParameterJdbcTemplate jdbcTpl = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        return jdbcTpl.query(sqlCount.toString(), parameters, 
        		new ResultSetExtractor<Integer>() {
			 		@Override
			 		public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
			 			Integer contagem = null;
			 			while (rs.next()) {
			 				contagem = rs.getInt(1); 
			 			}
			 			return contagem;
			 		}
        });
	}	
	
	/**
	 * Selects keyColumn and then listColumns from entityName under the alias e1. Each row comes
	 * back as an Object[] in select order, with the key at index 0.
	 */
	public List<Object[]> findTableAndColumns(String entityName, String keyColumn, List<String> listColumns, 
			List<KeyValue> whereCondition, String orderColumn) {
		
		StringBuilder sqlEml = new StringBuilder();
		sqlEml.append(" SELECT e1.").append(keyColumn);
		for (String listCol : listColumns) {
			sqlEml.append("   ,e1.").append(listCol);
		}
		sqlEml.append(" FROM ").append(entityName).append(" e1 ");

		// Each placeholder is the key name plus a running index. For example, conditions on "id"
		// and "id" become :id1 and :id2, so repeated keys keep separate values.
		int idxParm = 0;
		Map<String, Object> paramValues = null;
		if (whereCondition != null && whereCondition.size() > 0) {
			paramValues = new HashMap<String, Object>();
			sqlEml.append(" WHERE ");
			for (KeyValue keyVal : whereCondition) {
				if (idxParm > 0) { sqlEml.append(" AND "); }
				sqlEml.append(keyVal.getKey()).append(" = :").append(keyVal.getKey())
					.append(++idxParm).append(" ");
				
				// The map key is built after ++idxParm has already run, so it matches the
				// placeholder name just appended.
				paramValues.put(""+keyVal.getKey() + idxParm, keyVal.getRawValue());
			}
		}
		if (orderColumn != null) {
			sqlEml.append(" ORDER BY e1.").append(orderColumn);
		}
		
        NamedParameterJdbcTemplate jdbcTpl = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        List<Object[]> list = jdbcTpl.query(sqlEml.toString(), paramValues, 
        		new ResultSetExtractor<List<Object[]>>() {
			 		@Override
			 		public List<Object[]> extractData(ResultSet rs) throws SQLException, DataAccessException {
			 			ResultSetMetaData rsmd = rs.getMetaData();
			 			// One cells list is reused for every row. toArray gives a new array on
			 			// each row, so the stored rows do not share storage.
			 			List<Object> cells = new ArrayList<Object>(rsmd.getColumnCount());
			 			List<Object[]> rows = new ArrayList<Object[]>();
			 			while (rs.next()) {
			 				cells.clear();
			 				for (int idxCell = 1; idxCell <= rsmd.getColumnCount(); idxCell++) {
								cells.add(rs.getObject(idxCell));
			 				}
			 				rows.add(cells.toArray());
			 			}
			 			return rows;
			 		}
        });
		return list;
	}
	
	/**
	 * Returns one more than the current maximum of seqField among the rows of this company
	 * (oid_empresa), with an optional schema prefix. For example, a maximum of 41 returns 42.
	 */
	public Long getNextSequence(String tableName, String schemaName, String seqField, Integer idEmpresa) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append(" SELECT MAX(").append(seqField).append(")");
		sqlLcto.append(" FROM ");
		if (schemaName != null) {
			sqlLcto.append(schemaName).append(".");
		}
		sqlLcto.append(tableName).append(" sqt ");
		sqlLcto.append(" WHERE sqt.oid_empresa = :idEmpresa ");
		
		HashMap<String, Object> paramVal = new HashMap<String, Object>();
		paramVal.put("idEmpresa", idEmpresa);
		
		NamedParameterJdbcTemplate jdbcTpl = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
		Long nextSeq = null;
		try {
			nextSeq = jdbcTpl.query(sqlLcto.toString(), paramVal, 
					new ResultSetExtractor<Long>() {
				 		@Override
				 		public Long extractData(ResultSet rs) throws SQLException, DataAccessException {
				 			// MAX returns a single row even when no rows match, and getLong reads
				 			// SQL NULL as 0. An empty match therefore yields 0, which the
				 			// increment below turns into 1.
				 			if (rs.next()) {
				 				return rs.getLong(1);
				 			}
				 			return null;
				 		}
			});
		} catch (DataAccessException sqlExc) {
			throw sqlExc;
		}
		// Start at 1 when nothing could be read, otherwise continue after the current maximum
		if (nextSeq == null) {
			nextSeq = 1L;
		} else {
			nextSeq++;
		}
		return nextSeq;
	}	
	
	/**
	 * Reads the stored counter for a company and entity name. It returns null both when no row
	 * exists and when any DataAccessException occurs, so callers cannot tell the two cases apart.
	 */
	public Long getSeqTable(Integer idEmpresa, String nomeEntidade) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append(" SELECT seq_table FROM seq_table_empresa sqt ");
		sqlLcto.append(" WHERE sqt.oid_empresa = :idEmpresa ");
		sqlLcto.append("   AND sqt.des_entidade = :nomeEntidade ");
		
		HashMap<String, Object> paramVal = new HashMap<String, Object>();
		paramVal.put("idEmpresa", idEmpresa);
		paramVal.put("nomeEntidade", nomeEntidade);
		
		NamedParameterJdbcTemplate jdbcTpl = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
		Long nextSeq = null;
		try {
			nextSeq = jdbcTpl.query(sqlLcto.toString(), paramVal, 
					new ResultSetExtractor<Long>() {
				 		@Override
				 		public Long extractData(ResultSet rs) throws SQLException, DataAccessException {
				 			if (rs.next()) {
				 				return rs.getLong(1);
				 			}
				 			return null;
				 		}
			});
		} catch (DataAccessException sqlExc) {
			nextSeq = null;
		}
		return nextSeq;
	}
	
	/**
	 * Writes the counter as an update-then-insert. The result is the affected row count of
	 * whichever statement ran last. For example, the first call for a new entity updates 0 rows,
	 * inserts one, and returns 1.
	 */
	public Integer updateSeqTable(Integer idEmpresa, String nomeEntidade, Integer sequencia) {
		StringBuilder sqlLcto = new StringBuilder();
		sqlLcto.append(" UPDATE seq_table_empresa SET ");
		sqlLcto.append("   seq_table = :sequencia ");
		sqlLcto.append(" WHERE oid_empresa = :idEmpresa ");
		sqlLcto.append("   AND des_entidade = :entidade ");
		
		HashMap<String, Object> paramVal = new HashMap<String, Object>();
		paramVal.put("idEmpresa", idEmpresa);
		paramVal.put("entidade", nomeEntidade);
		paramVal.put("sequencia", sequencia);
		
		NamedParameterJdbcTemplate jdbcTpl = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
		int nextSeq = jdbcTpl.update(sqlLcto.toString(), paramVal);
		// No existing row was updated: create the sequence row
		if (nextSeq == 0) {
			sqlLcto = new StringBuilder();
			sqlLcto.append(" INSERT INTO seq_table_empresa (oid_empresa, des_entidade, seq_table) ");
			sqlLcto.append(" VALUES (:idEmpresa, :entidade, :sequencia) ");
			// The insert uses the same parameter names as the update, so paramVal is reused
			// unchanged.
			nextSeq = jdbcTpl.update(sqlLcto.toString(), paramVal);
		}
		return nextSeq;
	}
}
