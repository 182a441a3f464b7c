package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.RodoviaIndicador;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Obra;
import br.com.galmetec.gesconsys.beans.shared.TipoObra;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geral.ObraDAO;
import br.com.galmetec.gesconsys.business.dao.geral.TipoObraDAO;
import br.com.galmetec.gesconsys.business.dao.shared.RodoviaCoordenadaDAO;
import br.com.galmetec.gesconsys.business.dao.shared.RodoviaIndicadorDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CadastroServiceImpl implements CadastroService {

	private Logger logger = LoggerFactory.getLogger(CadastroServiceImpl.class);

	@Autowired
	private CoreService coreService;

	
	/**
	 * Coordenadas das Rodovias
	 */
	@Autowired
	private RodoviaCoordenadaDAO rodoviaCoordenadaDAO;

	@Autowired
	private RodoviaIndicadorDAO rodoviaIndicadorDAO;

	/**
	 * Usuário do Sistema
	 */
	@Autowired
	private UsuarioDAO usuarioDAO;

	/**
	 * Cadastros gerais
	 */
	@Autowired
	private ObraDAO obraDAO;

	@Autowired
	private TipoObraDAO tipoObraDAO;

	@Override
	public List<RodoviaCoordenada> findCoordenadas(Integer idRodovia, Double kmInicial, Double kmFinal) {
		if (idRodovia == null)
			throw new BusinessException("Informe o ID da rodovia.");

		return rodoviaCoordenadaDAO.findAll(idRodovia, kmInicial, kmFinal);
	}

	@Transactional
	@Override
	public List<RodoviaCoordenada> saveCoordenadasRodovias(Integer idEmpresa, List<RodoviaCoordenada> coordenadas, Integer idUsuario, Boolean stopOnError) throws BusinessException {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		if (coordenadas == null || coordenadas.isEmpty())
			throw new BusinessException("Não há coordenadas para atualizar.");

		List<RodoviaCoordenada> validCoords = new ArrayList<>();
		
		List<Rodovia> rodovias = findRodovias(null, idEmpresa, null);

		List<String> errors = new ArrayList<>();
		
		for (Rodovia rodovia : rodovias) {
			// The next sequence is read once per road and then advanced locally. Coordinates
			// without a sequence get consecutive values, e.g. a next value of 5 gives 5, 6, 7.
			Integer nextSeq = rodoviaCoordenadaDAO.getNextSeqByRodovia(rodovia.getId());
			
			List<RodoviaCoordenada> coordsRodovia = new ArrayList<>();
			for (RodoviaCoordenada coord : coordenadas) {
				try {
					if (!coord.getId().getIdRodovia().equals(rodovia.getId()))
						continue;

					if (coord.getLatitude() == null || coord.getLongitude() == null)
						throw new BusinessException("Coordenadas não informadas");

					if (coord.getKilometro() == null)
						throw new BusinessException("Quilômetro não informado");

					// The accepted range is the road's span widened by 1 km on each side, and the
					// direction decides which end is the lower one. For example, a decreasing road
					// from km 120 to km 80 accepts km 79 to 121.
					BigDecimal kmMin;
					BigDecimal kmMax;
					if (rodovia.isKmCrescente()) {
						kmMin = rodovia.getKmInicial().subtract(BigDecimal.ONE); // Permite 1km de margem
						kmMax = rodovia.getKmFinal().add(BigDecimal.ONE); // Permite 1km de margem
					} else {
						kmMin = rodovia.getKmFinal().subtract(BigDecimal.ONE); // Permite 1km de margem
						kmMax = rodovia.getKmInicial().add(BigDecimal.ONE); // Permite 1km de margem
					}
					// Rejeita KM fora da faixa da rodovia
					if (coord.getKilometro().compareTo(kmMin)<0 || coord.getKilometro().compareTo(kmMax)>0) {
						// The message shows the road's declared limits, without the 1 km margin.
						throw new BusinessException(String.format("KM %.3f fora da faixa da rodovia (%.3f - %.3f)",
								coord.getKilometro(), rodovia.getKmInicial(), rodovia.getKmFinal()));
					}

					// Valores padrão para campos opcionais
					if (coord.getSentido() == null || coord.getSentido().isEmpty())
						coord.setSentido(null);

					if (coord.getFaixa() == null || coord.getFaixa().isEmpty())
						coord.setFaixa("1"); // Faixa padrão

					// Define sequência se não informada
					if (coord.getId().getSequencia() == null) 
						coord.getId().setSequencia(nextSeq++);

					// A missing registration time marks a new record, stamped as an insert.
					// Otherwise the record is stamped as an update by the same user.
					if (coord.getDatHorCadastro()==null) {
						coord.setDatHorCadastro(LocalDateTime.now());
						coord.setIdUsuarioIns(idUsuario);
					}
					else
					{
						coord.setDatHorAlteracao(LocalDateTime.now());
						coord.setIdUsuarioUpd(idUsuario);
					}
					coordsRodovia.add(coord);
				} catch (Exception e) {
					// Any exception for this coordinate, including the checks above, becomes one
					// error line naming the road and the km, with 0 when the km is missing.
					String erro = String.format("Rodovia %s, KM %.3f: %s", rodovia.getDescricao(), coord.getKilometro()!=null?coord.getKilometro():BigDecimal.ZERO, e.getMessage());
					errors.add(erro);
					logger.warn(erro);
					if (stopOnError)
						throw new BusinessException(erro);
				}
			}  // End coords

			// Each road is saved in its own DAO call, and only when at least one of its
			// coordinates passed.
			if (!coordsRodovia.isEmpty()) {
				rodoviaCoordenadaDAO.saveAll(coordsRodovia);
				validCoords.addAll(coordsRodovia);
				logger.info("Salvas {} coordenadas para rodovia {}", coordsRodovia.size(), rodovia.getDescricao());
			}
		}  // Rodovias
		if (!errors.isEmpty() && stopOnError)
			throw new BusinessException("Erros na importação:\n" + String.join("\n", errors));

		return validCoords;
	}

	//************ OBRAS

	@Override
	public List<Obra> findObras(Integer idEmpresa, String searchTxt, LocalDate dataInicial, LocalDate dataFinal, Integer tipo, List<String> status, LocalDateTime lastUpdate) {

		// An id of 0 is treated the same as a missing id.
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não foi informado.");

		// Only the first character of each status is passed to the DAO. An empty string in the
		// list throws StringIndexOutOfBoundsException.
		List<Character> statusList = new ArrayList<>();
		if (status != null && !status.isEmpty()) {
			for (String iteStatus : status)
				statusList.add(iteStatus.charAt(0));
		}

		return obraDAO.findAll(idEmpresa, searchTxt, dataInicial, dataFinal, tipo, statusList, lastUpdate);
	}


	@Override
	public Obra getObraById(Integer idObra) {
		if (idObra == null || idObra.equals(0))
			throw new BusinessException("Identificador da obra não encontrado.");

		return obraDAO.getById(idObra);
	}

	@Transactional
	@Override
	public Obra saveObra(Obra obra, String usuario) throws BusinessException {

		if (usuario == null || usuario.isEmpty())
			throw new BusinessException("Usuário não informado");

		if (obra == null)
			throw new BusinessException("Obra não foi informada.");

		if (obra.getDescricao() == null || obra.getDescricao().isEmpty())
			throw new BusinessException("Descrição da Obra não foi informada.");

		// The id of the user found by this login is passed to the DAO as the author of the change.
		Usuario user = usuarioDAO.getByLogin(usuario);
		
		obra = obraDAO.save(obra, user.getId());
		return obra;
	}

	@Transactional
	@Override
	public Boolean deleteObra(Integer idObra) throws BusinessException {
		// Deletes a work only when no record in the eight environmental tables below refers to it.
		// Otherwise it throws with an HTML message listing the company acronym and description of
		// the referencing rows.
		Obra obra = obraDAO.getById(idObra);
		if (obra == null)
			throw new BusinessException("Obra para exclusão não foi informada.");


		// Lista as empresas para buscar a sigla
		List<Empresa> empresas = coreService.findEmpresas(null, null);
		// Maps company id to acronym, so each listed row reads as acronym, then description.
		HashMap<Integer, String> empresasMap = new HashMap<>();
		for (Empresa emp : empresas)
			empresasMap.put(emp.getId(), emp.getSigla());
		

		// The same oid_obra filter is reused for every table below. Each returned row holds the
		// company id first and the description second.
		ArrayList<KeyValue> whereParms = new ArrayList<>();
		whereParms.add(new KeyValue("oid_obra", idObra));
		StringBuilder txtCount = new StringBuilder();

		// RACs 
		Integer countRac = coreService.getCountTable("ambiental.rac","oid_obra", idObra);
		// sum adds the full count of every table, while the listing below is capped.
		Integer sum=countRac;
		if (countRac>0) {
			// Lista de RACs para mostrar as descrições
			List<Object[]> obrasRac = coreService.findByTableAndColumns("ambiental.rac", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (obrasRac!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countRac=0;
				for (Object[] obr : obrasRac) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					// The post-increment compares before adding, so the loop stops after the 12th
					// row and at most 12 rows are listed per table.
					if (countRac++>10)
						break;
				}
			}
		}
		
		// Inspeções
		Integer countInspecao = coreService.getCountTable("ambiental.inspecao_ambiental","oid_obra", idObra);
		sum+=countInspecao;
		if (countInspecao>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.inspecao_ambiental", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countInspecao=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countInspecao++>10)
						break;
				}
			}
		}
		
		// Análise ambiental
		Integer countAnaliseAmb = coreService.getCountTable("ambiental.analise_ambiental","oid_obra", idObra);
		sum+=countAnaliseAmb;
		if (countAnaliseAmb>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.analise_ambiental", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countAnaliseAmb=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countAnaliseAmb++>10)
						break;
				}
			}
		}
		
		// Checklist
		Integer countCheckList = coreService.getCountTable("ambiental.checklist_lancamento","oid_obra", idObra);
		sum+=countCheckList;
		if (countCheckList>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.checklist_lancamento", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countCheckList=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countCheckList++>10)
						break;
				}
			}
		}
		
		// Ponto de controle
		Integer countPontoControle = coreService.getCountTable("ambiental.ponto_controle","oid_obra", idObra);
		sum+=countPontoControle;
		if (countPontoControle>0) {
			// In this table the description column is des_ponto_controle.
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.ponto_controle", "oid_empresa", List.of("des_ponto_controle"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countPontoControle=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countPontoControle++>10)
						break;
				}
			}
		}		
		
		// Depósitos de material
		Integer countDepositoMaterial = coreService.getCountTable("ambiental.deposito_material","oid_obra", idObra);
		sum+=countDepositoMaterial;
		if (countDepositoMaterial>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.deposito_material", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countDepositoMaterial=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countDepositoMaterial++>10)
						break;
				}
			}
		} 
		
		// Lançamentos relacionados a Autorização de intervenção
		Integer countAutorizacaoInt = coreService.getCountTable("ambiental.autorizacao_intervencao","oid_obra", idObra);
		sum+=countAutorizacaoInt;
		if (countAutorizacaoInt>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.autorizacao_intervencao", "oid_empresa", List.of("des_autorizacao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countAutorizacaoInt=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countAutorizacaoInt++>10)
						break;
				}
			}
		}

		// Lançamentos relacionados a Autorização Intervenção de Rap
		Integer countRap = coreService.getCountTable("ambiental.autorizacao_rap","oid_obra", idObra);
		sum+=countRap;
		if (countRap>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.autorizacao_rap", "oid_empresa", List.of("des_autorizacao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countRap=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countRap++>10)
						break;
				}
			}
		}

		
		// Whether to block is decided by the listed text, not by sum.
		if(txtCount.length()>0) {
			StringBuilder txtMsg = new StringBuilder();
			txtMsg.append("Há dependências com esta Obra, impossível prosseguir.");
			txtMsg.append("<br/>Obras (contagem): ").append(sum);
			txtMsg.append("<br/>Referências: ");
			// The header goes in front of the row list, so the message starts with the reason and
			// the total.
			txtCount.insert(0, txtMsg);
			throw new BusinessException(txtCount.toString());
		}
		
		obraDAO.delete(obra);

		return true;
	}

	//************ TIPOS de obras

	@Override
	public List<TipoObra> findTiposObras(String searchTxt) {

		return tipoObraDAO.findAll(searchTxt);
	}

	@Override
	public TipoObra getTipoObraById(Integer idTipoObra) {
		// An id of 0 is treated the same as a missing id.
		if (idTipoObra == null || idTipoObra.equals(0))
			throw new BusinessException("Identificador do tipo de obra não encontrado.");

		return tipoObraDAO.getById(idTipoObra);
	}

	@Transactional
	@Override
	public TipoObra saveTipoObra(TipoObra tipoObra, String usuario) throws BusinessException {

		if (usuario == null || usuario.isEmpty())
			throw new BusinessException("Usuário não informado");

		if (tipoObra == null) {
			throw new BusinessException("Tipo de Obra não informada.");
		}
		if (tipoObra.getDescricao() == null || tipoObra.getDescricao().isEmpty()) {
			throw new BusinessException("Descrição do Tipo de Obra não informada.");
		}

		Usuario user = usuarioDAO.getByLogin(usuario);
		
		TipoObra tipoObraDB = tipoObraDAO.save(tipoObra, user.getId());

		logger.debug("saveTipoObra ({}))", tipoObraDB);
		return tipoObraDB;
	}

	@Transactional
	@Override
	public Boolean deleteTipoObra(Integer idTipoObra) throws BusinessException {

		TipoObra tipoObra = tipoObraDAO.getById(idTipoObra);

		if (tipoObra == null) {
			throw new BusinessException("Tipo de Obra para exclusão não foi informada.");
		}

		tipoObraDAO.delete(tipoObra);

		return true;
	}

	//************ INDICADORES

	@Override
	public List<RodoviaIndicador> findIndicadoresRodovia(Integer idRodovia) {
		return rodoviaIndicadorDAO.findAll(idRodovia);
	}
	
}
