package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EntidadeEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.TipoEntidade;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoGrupo;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.shared.EntidadeEmpresaDAO;
import br.com.galmetec.gesconsys.dao.geral.EntidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoCidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoGrupoDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoSegmentoDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class CadastroServiceImpl implements CadastroService {

	private Logger logger = LoggerFactory.getLogger(CadastroServiceImpl.class);

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private EntidadeEmpresaDAO entidadeEmpresaDAO;
	
	@Autowired
	private EntidadeDAO entidadeDAO;
	
	@Autowired
	private TrechoDAO trechoDAO;
	
	@Autowired
	private TrechoGrupoDAO trechoGrupoDAO;
	
	@Autowired
	private TrechoCidadeDAO trechoCidadeDAO;
	
	@Autowired
	private TrechoSegmentoDAO trechoSegmentoDAO;
	
	@Autowired
	private UsuarioDAO usuarioDAO;
	
	
	@Override
	@Transactional
	public void deleteTrecho(Integer idTrecho) throws BusinessException {
		Trecho trecho = trechoDAO.getById(idTrecho);
		
		if(trecho==null) throw new BusinessException("Trecho para exclusão não informado.");
		
		// Every reference check runs before anything is deleted, so a blocked removal leaves the
		// trecho and its children untouched. A null count is treated as no references.
		Integer countRows = coreService.getCountTable("correspondencia", "oid_trecho", idTrecho);
		if(countRows!=null && countRows.intValue() > 0) {
			throw new BusinessException("O trecho está ligado à Correspondências, não é possível remover. Referências: "+countRows.toString());
		}

		countRows = coreService.getCountTable("demanda", "oid_trecho", idTrecho);
		if(countRows!=null && countRows.intValue() > 0) {
			throw new BusinessException("O trecho está ligado à Demandas, não é possível remover. Referências: "+countRows.toString());
		}
		
		countRows = coreService.getCountTable("trecho_segmento", "oid_trecho", idTrecho);
		if(countRows!=null && countRows.intValue() > 0) {
			throw new BusinessException("O trecho está ligada à Segmentos, não é possível remover. Referências: "+countRows.toString());
		}
		
		countRows = coreService.getCountTable("trecho_cidade", "oid_trecho", idTrecho);
		if(countRows!=null && countRows.intValue() > 0) {
			throw new BusinessException("O trecho está ligado à Cidades, não é possível remover. Referências: "+countRows.toString());
		}
		// Segments and cities are removed before the trecho itself. A data-layer failure is
		// rethrown as BusinessException carrying only the original message.
		try {

			List<TrechoSegmento> segmentos = findSegmentosByTrecho(trecho.getId(), null, null, null);
			if(segmentos!=null) {
				for(TrechoSegmento seg : segmentos) {
					deleteSegmento(seg.getId());
				}
			}

			List<TrechoCidade> cidades = findCidadesByTrecho(trecho.getId());
			if(cidades!=null) {
				for(TrechoCidade cid : cidades) {
					deleteTrechoCidade(cid.getId());
				}
			}
			trechoDAO.delete(trecho);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	public List<TrechoGrupo> findTrechosGrupos(Integer idEmpresa) {
		return trechoGrupoDAO.findAll(idEmpresa);
	}

	@Override
	public TrechoGrupo getTrechoGrupoById(Integer idGrupo) {
		// Zero is rejected like null, as an uninformed id.
		if(idGrupo == null || idGrupo.equals(0)) throw new BusinessException("ID do grupo não informado.");

		TrechoGrupo grupo = trechoGrupoDAO.getById(idGrupo);
		
		return grupo;
	}

	@Override
	@Transactional
	public TrechoGrupo saveTrechoGrupo(TrechoGrupo grupo, Integer idUsuario) throws BusinessException {
		if(grupo==null) throw new BusinessException("Dados do grupo não informados.");
		
		if(idUsuario==null) throw new BusinessException("ID do usuário não informado.");
		
		return trechoGrupoDAO.save(grupo, idUsuario);
	}

	@Override
	@Transactional
	public void deleteTrechoGrupo(Integer idGrupo) throws BusinessException {
		
		TrechoGrupo grupo = trechoGrupoDAO.getById(idGrupo);
		
		if(grupo==null) throw new BusinessException("Grupo do trecho não foi encontrado.");
		
		try {
			trechoGrupoDAO.delete(grupo);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<TrechoSegmento> findSegmentosByLocalizacao(BigDecimal latitude, BigDecimal longitude) {
		if(latitude==null) throw new BusinessException("Latitude não encontrada.");
		if(longitude==null) throw new BusinessException("Longitude não encontrada.");
		return trechoSegmentoDAO.findSegmentosByLocalizacao(latitude, longitude);
	}
	
	@Override
	public List<TrechoSegmento> findSegmentosByRodovia(String rodovia) {
		// A null or empty highway name returns null, not an empty list.
		if(rodovia==null || rodovia.isEmpty()) return null;
		return trechoSegmentoDAO.findByRodovia(rodovia);
	}

	@Override
	public List<TrechoSegmento> findSegmentosByTrecho(Integer idTrecho, Integer faixa, BigDecimal kmInicial, BigDecimal kmFinal) {
		logger.debug("findSegmentosByTrecho(trecho={},faixa={},kmIni={},kmFim={})", idTrecho, faixa, kmInicial, kmFinal);
		
		// Without both bounds, every segment of the trecho (filtered by faixa) is returned and the
		// trecho is never loaded.
		if(kmInicial==null || kmFinal==null) return trechoSegmentoDAO.findSegmentos(idTrecho, faixa);
		
		Trecho trecho = this.getTrechoById(idTrecho);
		
		// Ponto médio entre o km inicial e o km final
		BigDecimal kmAux = kmInicial.add(kmFinal).divide(BigDecimal.ONE.add(BigDecimal.ONE), 3, RoundingMode.HALF_EVEN);
		
		List<TrechoSegmento> output = new ArrayList<>();
		
		List<TrechoSegmento> segmentos = trechoSegmentoDAO.findSegmentos(idTrecho, faixa);
		
		for(TrechoSegmento segto : segmentos) {
			// On a descending trecho a segment's kmInicial is the larger value, so the containment
			// test is mirrored. Example: segment 20→15 contains 17.5.
			if(trecho.isKmCrescente()) {
				if(segto.getKmInicial().compareTo(kmAux)<=0 && segto.getKmFinal().compareTo(kmAux)>=0) {
					output.add(segto);
				}					
			} else {
				if(segto.getKmInicial().compareTo(kmAux)>=0 && segto.getKmFinal().compareTo(kmAux)<=0) {
					output.add(segto);
				}					
				
			}
		}
		
		return output;
	}

	@Override
	@Transactional
	public void saveSegmentos(List<TrechoSegmento> segmentos, Integer idUsuario) throws BusinessException {
		
		if(idUsuario==null) throw new BusinessException("Usuário não informado");
		if(segmentos==null) throw new BusinessException("Segmentos não informados.");
		
		// All segments are validated before anything is saved, so one incomplete segment makes the
		// whole list fail with nothing written.
		for(TrechoSegmento seg : segmentos) {
			if(seg.getKmInicial()==null) throw new BusinessException("KM Inicial não informado.");
			if(seg.getKmFinal()==null) throw new BusinessException("KM Final não informado.");
			if(seg.getPista()==null) throw new BusinessException("Pista não informada.");
			if(seg.getFaixa()==null) throw new BusinessException("Faixa não informada.");
		}
		
		trechoSegmentoDAO.save(segmentos, idUsuario);
	}
	
	@Override
	@Transactional
	public void deleteSegmento(Integer idSegmento) throws BusinessException {
		
		TrechoSegmento segmento = trechoSegmentoDAO.getById(idSegmento);
		
		if(segmento==null) throw new BusinessException("Segmento para exclusão não informado.");
		
		try {
			trechoSegmentoDAO.delete(segmento);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	@Transactional
	public TrechoCidade saveTrechoCidade(TrechoCidade cidade, Integer idUsuario) {
		if(idUsuario==null) throw new BusinessException("Usuário não informado");
		
		if(cidade==null) throw new BusinessException("Cidade não informada.");
		
		Trecho trecho = this.getTrechoById(cidade.getIdTrecho());
		
		if(trecho==null) throw new BusinessException("Trecho não encontrado.");
		
		List<TrechoCidade> existentes = trechoCidadeDAO.findTrechosCidade(cidade.getIdCidade(), cidade.getIdTrecho());
		
		// A city already linked to the trecho is not saved again. The first existing link is
		// returned unchanged and no clamping is applied.
		if(!existentes.isEmpty()) {
			logger.warn("Cidade {} já está associada ao trecho {}", cidade.getIdCidade(), cidade.getIdTrecho());
			return existentes.get(0);
		}
		
		
		// Clamps the city range to the trecho range, then puts the smaller value first. Example:
		// trecho 10–50 and city 5–30 are stored as 10–30.
		cidade.setKmInicial(cidade.getKmInicial().max(trecho.getKmInicial()));
		cidade.setKmFinal(cidade.getKmFinal().min(trecho.getKmFinal()));
		if(cidade.getKmInicial().compareTo(cidade.getKmFinal())>0) {
			BigDecimal temp = cidade.getKmInicial();
			cidade.setKmInicial(cidade.getKmFinal());
			cidade.setKmFinal(temp);
		}
		
		return trechoCidadeDAO.saveCidade(cidade, idUsuario);
	}
	
	@Override
	@Transactional
	public void deleteTrechoCidade(Integer idTrechoCidade) {
		TrechoCidade cidade = trechoCidadeDAO.getTrechoCidadeById(idTrechoCidade);
		
		if(cidade==null) throw new BusinessException("Cidade para exclusão não informada.");
		
		try {
			trechoCidadeDAO.deleteCidade(cidade);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<TrechoCidade> findTrechosCidade(Integer idCidade, Integer idTrecho) {
		return trechoCidadeDAO.findTrechosCidade(idCidade, idTrecho);
	}

	@Override
	public List<TrechoCidade> findCidadesByRodovia(Integer idRodovia) {
		return trechoCidadeDAO.findCidadesByRodovia(idRodovia);
	}

	@Override
	public List<TrechoCidade> findCidadesByTrecho(Integer idTrecho) {
		return trechoCidadeDAO.findCidadesByTrecho(idTrecho);
	}

	@Override
	public List<TrechoCidade> findCidadesTrechoByEmpresa(List<Rodovia> rodovias) {
		// A null list returns null, not an empty list.
		if(rodovias==null) return null;
		
		return trechoCidadeDAO.findCidadesByEmpresa(rodovias);
	}

	@Override
	@Transactional
	public Entidade saveEntidadeSetorResponsavel(String nomeEntidade, String siglaSetor, String descricaoSetor, String nomeResponsavel, String emailResponsavel, String siglaEmpresa, String usuario)
			throws BusinessException {
		// The entity name must not already exist. The entity is saved and linked to the company
		// given by siglaEmpresa before any sector or responsible is checked.
		if(nomeEntidade==null || nomeEntidade.isEmpty()) throw new BusinessException("Nome da entidade não pode ser nulo.");

		List<Entidade> rows = entidadeDAO.findAll(nomeEntidade, true);
		if(rows!=null && !rows.isEmpty()) throw new BusinessException(String.format("Entidade '%s' já cadastrada, impossível prosseguir.", nomeEntidade));
		
		List<String> empresas = new ArrayList<>();
		if(siglaEmpresa!=null && !siglaEmpresa.isEmpty()) {
			empresas.add(siglaEmpresa); 
		}
		
		Entidade entidade = new Entidade();
		entidade.setNome(nomeEntidade);
		entidade.setClassificacao(TipoEntidade.ENTIDADE_GERAL.getCode());
		entidade = this.saveEntidade(entidade, usuario);
	
		Empresa emp = coreService.getEmpresaBySigla(siglaEmpresa);
		
		EntidadeEmpresa entidadeEmpresa = new EntidadeEmpresa();
		entidadeEmpresa.getId().setIdEmpresa(emp.getId());
		entidadeEmpresa.getId().setIdEntidade(entidade.getId());
		this.saveEntidadeEmpresa(entidadeEmpresa, usuario);
		
		SetorEntidade setor = null;
		Usuario user = usuarioDAO.getByLogin(usuario);
		
		// Giving either sector field requires both. The entity is saved again so that the new
		// sector becomes its default sector.
		if(siglaSetor!=null || descricaoSetor!=null) {
			if(siglaSetor==null || siglaSetor.isEmpty()) throw new BusinessException("Sigla do Setor deve ser informada.");
			if(descricaoSetor==null || descricaoSetor.isEmpty()) throw new BusinessException("Descrição do Setor da Entidade deve ser informada.");
			setor = new SetorEntidade();
			setor.setIdEntidade(entidade.getId());
			setor.setCategoria(siglaSetor);
			setor.setSigla(siglaSetor);
			setor.setDescricao(descricaoSetor);
			
			// Sectors and responsibles are saved under the user id looked up by login, while the
			// entity and its company link are saved with the login string itself.
			setor = saveSetor(setor, user.getId());
			entidade.setIdSetorPadrao(setor.getId());
			entidade = entidadeDAO.save(entidade, user.getId());
		}
		
		// A responsible needs a sector created in this same call. The sector is saved a second
		// time so it records the responsible's sequence as its default.
		if(nomeResponsavel!=null || emailResponsavel!=null) {
			if(setor==null) throw new BusinessException("O setor é necessário, ao informar responsável do setor.");
			if(nomeResponsavel==null || nomeResponsavel.isEmpty()) throw new BusinessException("Nome do Responsável deve ser informado.");
			if(emailResponsavel==null || emailResponsavel.isEmpty()) throw new BusinessException("E-mail do Responsável deve ser informado.");
			SetorEntidadeResponsavel responsavel = new SetorEntidadeResponsavel();
			responsavel.getId().setIdSetor(setor.getId());
			responsavel.setIdEntidade(entidade.getId());
			responsavel.setNome(nomeResponsavel);
			responsavel.setEmail(emailResponsavel);
			
			responsavel = this.saveResponsavel(responsavel, user.getId());
			setor.setIdResponsavelPadrao(responsavel.getId().getSequencia());
			this.saveSetor(setor, user.getId());
		}
		
		return entidade;
	}

	@Override
	public List<EntidadeEmpresa> findEntidadesEmpresa(Integer idEntidade) {
		return entidadeEmpresaDAO.findAll(idEntidade);
	}

	@Override
	public List<EntidadeDTO> findEntidadesByEmpresa(Integer idEmpresa, String search) {
		// Zero is rejected like null, as an uninformed company id.
		if(idEmpresa==null || idEmpresa.equals(0)) throw new BusinessException("Identificador da empresa não informada.");
		
		List<EntidadeDTO> entidades = new ArrayList<>();
		
		// Tries the flagged search first and falls back to findByEmpresa only when it yields
		// nothing. The result is never null, possibly empty.
		List<EntidadeEmpresa> entidadesEmpresa = entidadeEmpresaDAO.searchByEmpresa(idEmpresa, search, true);
		
		if(entidadesEmpresa==null || entidadesEmpresa.isEmpty()) {
			entidadesEmpresa = entidadeEmpresaDAO.findByEmpresa(idEmpresa, search);
		}
		
		if(entidadesEmpresa!=null && !entidadesEmpresa.isEmpty()) {
			for(EntidadeEmpresa row : entidadesEmpresa) {
				entidades.add(new EntidadeDTO(row.getEntidade().getId(), row.getEntidade().getNome(), null, null));
			}
		}
			
		return entidades;
	}
	
	@Override
	public List<EntidadeDTO> findEntidadesByEmpresas(List<Integer> empresas, String search) {
		
		if(empresas==null || empresas.isEmpty()) throw new BusinessException("Empresas não informadas.");
		
		List<EntidadeDTO> entidades = new ArrayList<>();
		
		List<EntidadeEmpresa> entidadesEmpresa = entidadeEmpresaDAO.searchByEmpresas(empresas, search); 
				
		if(entidadesEmpresa!=null && !entidadesEmpresa.isEmpty()) {
			for(EntidadeEmpresa row : entidadesEmpresa) {
				entidades.add(new EntidadeDTO(row.getEntidade().getId(), row.getEntidade().getNome(), null, null));
			}
		} else entidades = this.findEntidades(search);
		
		return entidades;
	}

	@Override
	public EntidadeEmpresa getEmpresaEntidadeById(Integer idEntidade, Integer idEmpresa) {
		// Zero is rejected like null for both keys.
		if(idEntidade==null || idEntidade.equals(0)) throw new BusinessException("Identificador da entidade não informada.");
		if(idEmpresa==null || idEmpresa.equals(0)) throw new BusinessException("Identificador da empresa não informada.");
		
		EntidadeEmpresa entidade = entidadeEmpresaDAO.getById(idEntidade, idEmpresa);
		
		return entidade;
	}

	@Override
	@Transactional
	public EntidadeEmpresa saveEntidadeEmpresa(EntidadeEmpresa entidade, String usuario) throws BusinessException {
		// The login is resolved to a user id, and that id is recorded on the saved link.
		if(usuario==null || usuario.isEmpty()) throw new BusinessException("Usuário não foi informado");
		
		if(entidade==null) throw new BusinessException("Entidade não foi informada.");
		
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		
		return entidadeEmpresaDAO.save(entidade, user.getId());
	}

	@Override
	@Transactional
	public void deleteEntidadeEmpresa(Integer idEntidade, Integer idEmpresa) throws BusinessException {
		
		EntidadeEmpresa entidade = entidadeEmpresaDAO.getById(idEntidade, idEmpresa);
		
		if(entidade==null) throw new BusinessException("Empresa Entidade não foi encontrada.");
		
		try {
			entidadeEmpresaDAO.delete(entidade);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public Map<Integer, List<SetorEntidadeResponsavel>> findResponsaveisSetor(Integer idEntidade) {
		if(idEntidade==null) throw new BusinessException("Entidade não foi informada.");
		
		// Groups responsibles by sector id. Each key maps to that sector's responsibles in DAO
		// order, and an entity with none yields an empty map.
		Map<Integer, List<SetorEntidadeResponsavel>> result = new HashMap<>();
		
		List<SetorEntidadeResponsavel> usuariosCache = new ArrayList<>();
		List<SetorEntidadeResponsavel> cache = null;
		
		List<SetorEntidadeResponsavel> responsaveis = entidadeDAO.findUsuariosByEntidade(idEntidade);
		
		for(SetorEntidadeResponsavel resp : responsaveis) {
			cache = result.get(resp.getId().getIdSetor());
			if(cache==null) {
				cache = new ArrayList<>();
				result.put(resp.getId().getIdSetor(), cache);
			}
			cache.add(resp);
			
			if(!usuariosCache.contains(resp)) {
				usuariosCache.add(resp);
			}
		}
		
		return result;
	}
	
}
