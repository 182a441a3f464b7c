package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoValorAprovadoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private PleitoDAO pleitoDAO;
	
	@Autowired
	private PleitoValorAprovadoDAO pleitoValorAprovadoDAO;

	/**
	 * Returns history attachments tagged "H" followed by pleito files tagged "A", in DAO order
	 * within each group.
	 */
	@Override
	public List<LocalizarAnexoVO> findAnexos(Integer idEmpresa, String documento, String nroProtocolo, Date dataInicial,
			Date dataFinal, List<String> listTipoArq, List<Integer> listEmp, String ficha, String descricaoPleito, String descricaoArquivo) {
		List<LocalizarAnexoVO> anexos = new ArrayList<>();
		Map<Integer, String> resourcesPath = new HashMap<>();
		if (listEmp != null && !listEmp.isEmpty()) {
			for (Integer idEmpLst : listEmp) {
				resourcesPath.put(idEmpLst, coreService.getRepoPath(idEmpLst));
			}
		} else {
			resourcesPath.put(idEmpresa, coreService.getRepoPath(idEmpresa));
		}
		List<HistoricoPleito> anexoHistorico = pleitoDAO.findAnexosHistoricos(idEmpresa, documento, nroProtocolo, dataInicial, dataFinal, listTipoArq, listEmp, descricaoPleito, descricaoArquivo);
		for (HistoricoPleito itemHist : anexoHistorico) {
			// History entries without an attachment are not listed.
			if (itemHist.getIdAnexo() == null) {
				continue;
			}
			StringBuilder fichaHist = new StringBuilder();
			// The ficha filter runs in memory after the query and compares the idPleito text
			// ignoring case, so ficha "12" matches pleito 12 but "012" does not.
			if (ficha != null && ficha.length() > 0) {
				fichaHist.append(itemHist.getId().getIdPleito());
				if (!fichaHist.toString().toUpperCase().equals(ficha.toUpperCase())) {
					continue;
				}
			}
			LocalizarAnexoVO anexoVO = new LocalizarAnexoVO();
			anexoVO.setTipoAnexo("H");
			anexoVO.setSequencia(itemHist.getId().getSequencia());
			anexoVO.setIdEmpresa(itemHist.getId().getIdEmpresa());
			anexoVO.setIdPleito(itemHist.getId().getIdPleito());
			anexoVO.setSeqArquivo(itemHist.getSeqArquivo());
			anexoVO.setTipoArquivo(itemHist.getAnexo().getTipo());
			anexoVO.setNomeArquivo(itemHist.getAnexo().getNome());
			anexoVO.setDescricaoArquivo(itemHist.getAnexo().getDescricao());
			anexoVO.setTamanho(itemHist.getAnexo().getTamanho());
			anexoVO.setDataUpload(itemHist.getAnexo().getDatHorUpload());
			anexoVO.setUsuario(itemHist.getResponsavel().getNome());
			anexoVO.setSiglaPleito(itemHist.getEmpresa().getSigla());
			anexoVO.setExtensao(itemHist.getAnexo().getExtensao());
			anexoVO.setNroDocumento(itemHist.getNroDocumento());
			anexoVO.setNroProtocolo(itemHist.getNroProtocolo());
			anexoVO.setRemetente(itemHist.getRemetente());
			anexoVO.setDestinatario(itemHist.getDestinatario());
			anexoVO.setDescricao(itemHist.getPleito().getDescricao());
			anexoVO.setModulo(TipoModulo.PLEITOS.getSigla());
			
			// Path layout: <repo>/<sigla>-<idPleito>/H-<seqArquivo>.<extensao>
			StringBuilder arqOut = new StringBuilder();
			
			// The repository root comes from the row's own company, and resourcesPath only holds
			// listEmp, or idEmpresa when listEmp is null or empty.
			arqOut.append(resourcesPath.get(anexoVO.getIdEmpresa())).append(File.separator);
			arqOut.append(anexoVO.getSiglaPleito()).append("-");
			// Pads idPleito to at least two digits, so 7 becomes "07" while 123 stays "123"; the
			// folder name must match this form.
			arqOut.append(String.format("%02d", anexoVO.getIdPleito())).append(File.separator);
			arqOut.append("H-").append(anexoVO.getSeqArquivo()).append(".").append(anexoVO.getExtensao());
			
			anexoVO.setPathFile(arqOut.toString());
			
			anexos.add(anexoVO);
		}
		// Pleito files are added only when nroProtocolo or documento is null. They carry no
		// protocol or document number and get no pathFile, seqArquivo or remetente.
		if (nroProtocolo == null || documento == null) {
			List<PleitoArquivo> anexo = pleitoDAO.findAnexosArquivos(idEmpresa, dataInicial, dataFinal, listTipoArq, listEmp, descricaoPleito, descricaoArquivo);
			if (anexo != null) {
				for (PleitoArquivo itemArq : anexo) {
					if (itemArq.getIdAnexo() == null) {
						continue;
					}
					StringBuilder fichaAnexo = new StringBuilder();
					if (ficha != null && ficha.length() > 0) {
						fichaAnexo.append(itemArq.getId().getIdPleito());
						if (!fichaAnexo.toString().toUpperCase().equals(ficha.toUpperCase())) {
							continue;
						}
					}
					LocalizarAnexoVO anexoVO = new LocalizarAnexoVO();												
					anexoVO.setTipoAnexo("A");
					anexoVO.setSequencia(itemArq.getId().getSequencia());
					anexoVO.setIdEmpresa(itemArq.getId().getIdEmpresa());
					anexoVO.setIdPleito(itemArq.getId().getIdPleito());
					anexoVO.setTipoArquivo(itemArq.getAnexo().getTipo());
					// Converts the registration Date to LocalDateTime in the JVM default zone to
					// match the type of dataUpload on history entries.
					anexoVO.setDataUpload(itemArq.getDatHorCadastro().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
					anexoVO.setNomeArquivo(itemArq.getAnexo().getNome());
					anexoVO.setDescricaoArquivo(itemArq.getAnexo().getDescricao());
					anexoVO.setTamanho(itemArq.getAnexo().getTamanho());
					anexoVO.setExtensao(itemArq.getAnexo().getExtensao());
					anexoVO.setUsuario(itemArq.getUsuario().getNome());
					anexoVO.setSiglaPleito(itemArq.getEmpresa().getSigla());
					anexoVO.setDescricao(itemArq.getPleito().getDescricao());
					
					anexos.add(anexoVO);
				}
			}
		}
		return anexos;
	}

	@Override
	public List<PleitoValorAprovado> findValoresAprovados(Integer idPleito, Integer idEmpresa) {
		// Only the company is required; idPleito is passed on even when null.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}		
		// The DAO takes the company first, the reverse of this method's parameters.
		return pleitoValorAprovadoDAO.findValoresAprovados(idEmpresa, idPleito);
	}

}
