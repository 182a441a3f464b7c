package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.ResumoCaracteristicaVO;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusCaracteristicaPleito;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped backing bean for the pleito sheet. It holds the characteristic list of the selected
 * revision, its per-column totals and the summary grouped by type and status.
 */
@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {
	
	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);
	
	@Autowired private GedService gedService;
	@Autowired private PleitoService pleitoService;
	
	@Autowired private CoreMBean coreMBean;
	
	private Pleito pleito;
	private Empresa empresaFicha;
	
	private List<RevisaoPleito> revisoes;
	private List<RevisaoPleito> revisoesAprovadas;
	private List<RevisaoPleito> revisoesOrcadas;
	private Integer idRevisao;
	private List<CaracteristicaPleito> caracteristicas;
	private List<CaracteristicaRevisaoVO> caracteristicasVO;
	private List<ResumoCaracteristicaVO> resumoCaracteristica;
	private List<PleitoArquivo> arquivos;
	private List<BigDecimal> totalResumo;
	private List<BigDecimal> totalCaracteristica;
	private List<String> tiposCaracteristicas;
	private List<String> statusCaracteristicas;
	
	private TipoCaracteristicaPleito tipoCaracteristica;
	
	private Boolean acessoExterno;
	
	// ANEXOS
	private PleitoArquivo pleitoArquivo;
	
	private List<RevisaoTarifaria> revisoesTarifarias;
	
	private Boolean visaoBasica;
	
	/**
	 * Builds a GED attachment from the uploaded file and links it to the pleitoArquivo being
	 * edited. pleitoArquivo and pleito must be set first. The new file is not added to arquivos
	 * here.
	 */
	public void handleUploadArquivo(FileUploadEvent event) {
		logger.debug("Efetuando upload Arquivos, arquivo=" + event.getFile().getFileName());

		if (arquivos == null)
			arquivos = new ArrayList<PleitoArquivo>();

		// The extension is lowercased before the check, so "PDF" and "pdf" are treated the same. A
		// name without an extension yields an empty extension.
		String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();

		if (!validaDocumento(extensao)) {
			addErrorMessage(null, "Arquivo", "Extensão do arquivo não é válida!");
			return;
		}
			
		UploadedFile file = event.getFile();
		
		// try-with-resources closes the upload stream once createAnexo returns, or when it throws.
		try (InputStream istream = file.getInputStream()) {
			
			UploadedFileInfo fileInfo = new UploadedFileInfo(
						file.getFileName(),
						file.getContentType(),
						file.getSize(), istream);
			
			Anexo anexo = gedService.createAnexo(pleito.getId().getIdEmpresa(), TipoModulo.PLEITOS.getSigla(), 
					"Arquivos", "Anexos do Pleito", "Pleitos\\Anexos", null, pleito.getIdAreaInteressada(), fileInfo, 
					coreMBean.getUsuario().getId(), LocalDateTime.now(), null, null);
			
			pleitoArquivo.setIdAnexo(anexo.getId().getIdAnexo());
			pleitoArquivo.setAnexo(anexo);
			
			// The file sequence comes from the service at upload time, after the attachment
			// already exists.
			pleitoArquivo.getId().setSequencia(pleitoService.getNextSeqArquivo(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito()));
			
		} catch (BusinessException bizExc) {
			
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}
	
	@SuppressWarnings("unchecked")
	public void fillCaracteristicas() {
		StringBuilder keyMap = new StringBuilder();
		LinkedHashMap<String, ResumoCaracteristicaVO> mapResumo = new LinkedHashMap<String, ResumoCaracteristicaVO>();
		
		List<Object[]> caracteristicasIniAtu = null;
		ResumoCaracteristicaVO resumoVO = null;
		List<Object[]> resumoData = null;
		BigDecimal valorIrt = null;
		
		Integer idEmpresa = pleito.getId().getIdEmpresa();
		Integer idPleito = pleito.getId().getIdPleito();
		
		// Both totals lists are refilled with zeros on every call, so the fixed-index set() calls
		// below always find their slot.
		if (totalResumo == null)
			totalResumo = new ArrayList<BigDecimal>(6);
		else
			totalResumo.clear();
		
		if (caracteristicas == null)
			caracteristicas = new ArrayList<CaracteristicaPleito>();
		
		if (totalCaracteristica == null) {
			totalCaracteristica = new ArrayList<BigDecimal>(8);
		} else {
			totalCaracteristica.clear();
			totalCaracteristica = new ArrayList<BigDecimal>(8);
		}
		
		for (int i = 0; i < 8; i++)
			totalCaracteristica.add(BigDecimal.ZERO);
		
		for (int i = 0; i < 6; i++)
			totalResumo.add(BigDecimal.ZERO);
		
		Integer idx = 0;
		
		// Pre-seeds one summary entry per resumo:status pair, in enum order. Types that share a
		// getResumo() value share one entry; that entry keeps the code of the first such type.
		// LinkedHashMap keeps this order for resumoCaracteristica.
		for (TipoCaracteristicaPleito tipoCaracteristica : TipoCaracteristicaPleito.values()) {

			for (TipoStatusCaracteristicaPleito tipoStatus : TipoStatusCaracteristicaPleito.values()) {
				
				keyMap = new StringBuilder();
				keyMap.append(tipoCaracteristica.getResumo());
				keyMap.append(":");
				keyMap.append(tipoStatus.getCode());
				
				resumoVO = mapResumo.get(keyMap.toString());
				
				if (resumoVO == null) {
					resumoVO = new ResumoCaracteristicaVO();
					resumoVO.setSequencia(++idx);
					resumoVO.setTipoResumo(tipoCaracteristica.getCode());
					resumoVO.setStatus(tipoStatus.getCode());
					mapResumo.put(keyMap.toString(), resumoVO);
				}
				
				
			}
			
		}
		
		logger.debug("Buscando caracteristicas, idRevisao" + idRevisao);
		
		caracteristicasVO = new ArrayList<CaracteristicaRevisaoVO>();
		
		// An early return here leaves resumoCaracteristica as it was on the previous call.
		if (pleito.getId().getIdPleito() == null || pleito.getId().getIdEmpresa() == null)
			return;
		
		caracteristicasIniAtu = pleitoService.findCaracteristicasInicioAtual(idPleito, idEmpresa, idRevisao, visaoBasica);
		
		if (caracteristicasIniAtu != null) {
			
			List<Object[]> caracteristicasVpl = pleitoService.findVplOrcadoAprovado(idPleito, idEmpresa, pleito.getRevisaoOrcada(), pleito.getRevisaoAprovada());
			
			tiposCaracteristicas = new ArrayList<String>(caracteristicasIniAtu.size());
			statusCaracteristicas = new ArrayList<String>(caracteristicasIniAtu.size());
			
			// Each row is positional and must match the query column order: 0 seq, 1..8
			// descriptive fields, 9 initial revision, 10 cash-flow type, 11..14 budgeted/approved
			// values, 15..16 VPL, 17 revision type, 18..19 TIR, 20..21 IRT, 22 type id, 23
			// attachment, 24..27 index ids and names.
			for (Object[] data : caracteristicasIniAtu) {
				
				
				CaracteristicaRevisaoVO caractVO = new CaracteristicaRevisaoVO();
				
				caractVO.setIdEmpresa(idEmpresa);
				caractVO.setIdPleito(idPleito);
				caractVO.setRevisao(idRevisao);
				caractVO.setSeqCaracteristica((Integer)data[0]);
				
				if (data[1] != null) caractVO.setLocalizacao(data[1].toString());
				if (data[2] != null) caractVO.setDescricao(data[2].toString());
				if (data[3] != null) caractVO.setItemAbertoPER(data[3].toString());
				if (data[4] != null) caractVO.setIdItemPer((Integer)data[4]);
				if (data[5] != null) caractVO.setDepreciacao((Integer)data[5]);
				if (data[6] != null) caractVO.setTipoCaracteristica(data[6].toString());
				if (data[7] != null) caractVO.setDataCaracteristica((Date)data[7]);
				if (data[8] != null) caractVO.setStatusCaracteristica(data[8].toString());
				
				// IRT defaults to zero rather than null, so calculaVPLAtual below always receives
				// a value.
				caractVO.setValorIrtInicial(BigDecimal.ZERO);
				caractVO.setValorIrtAprovado(BigDecimal.ZERO);
				if (data[20] != null) caractVO.setValorIrtInicial((BigDecimal)data[20]);		
				if (data[21] != null) caractVO.setValorIrtAprovado((BigDecimal)data[21]);		
				
				if (data[22] != null) caractVO.setIdTipoCaracteristica((Integer)data[22]);
 
				Integer idRevInicial = 0;
				if (data[9] != null) idRevInicial = (Integer)data[9];
				
				if (data[10] != null)  {
					caractVO.setIdTipoFluxoCaixa((Integer)data[10]);					
				}
 
				// In the basic view, column 14 feeds the approved initial value and the current
				// values are computed further down. Otherwise the initial values are taken only
				// when idRevInicial is 0 (null is treated as 0).
				if (visaoBasica != null && visaoBasica == true) {
					if (data[11] != null) caractVO.setValorOrcadoInicial((BigDecimal)data[11]);
					if (data[14] != null) caractVO.setValorAprovadoInicial((BigDecimal)data[14]);
			    } else {
			    	if (idRevInicial == 0) {
					    if (data[11] != null) caractVO.setValorOrcadoInicial((BigDecimal)data[11]);
					    if (data[12] != null) caractVO.setValorAprovadoInicial((BigDecimal)data[12]);
				    }
				
				    if (data[13] != null) caractVO.setValorOrcadoAtual((BigDecimal)data[13]);
				    if (data[14] != null) caractVO.setValorAprovadoAtual((BigDecimal)data[14]);
			    }
				
				if (data[15] != null) caractVO.setValorVplInicial((BigDecimal)data[15]);
				if (data[16] != null) caractVO.setValorVplAtual((BigDecimal)data[16]);
				if (data[17] != null) caractVO.setTipoRevisao(data[17].toString().charAt(0));
				
				if (data[18] != null) caractVO.setValorTir((BigDecimal)data[18]);
				if (data[19] != null) caractVO.setValorTirAprovado((BigDecimal)data[19]);
				
				if (data[23] != null) caractVO.setIdAnexo((Integer)data[23]);
				
				if (data[24] != null) caractVO.setIdIndiceInicial((Integer)data[24]);
				if (data[25] != null) caractVO.setIdIndiceAtual((Integer)data[25]);
				
				if (data[26] != null) caractVO.setIndiceInicial((String)data[26]);
				if (data[27] != null) caractVO.setIndiceAtual((String)data[27]);
				
				if (visaoBasica != null && visaoBasica == true) {
					// Requires empresaFicha. The service result is rebuilt as a BigDecimal from
					// its string form.
					caractVO.setValorOrcadoAtual(new BigDecimal(pleitoService.calculaVPLAtual(empresaFicha.getSigla(), caractVO.getValorOrcadoInicial(),
							caractVO.getValorTir(), caractVO.getValorIrtInicial(), caractVO.getIdIndiceInicial()).toString()));
					caractVO.setValorAprovadoAtual(new BigDecimal(pleitoService.calculaVPLAtual(empresaFicha.getSigla(), caractVO.getValorAprovadoInicial(),
							caractVO.getValorTirAprovado(), caractVO.getValorIrtAprovado(), caractVO.getIdIndiceAtual()).toString()));
					
				} 
				
				caracteristicasVO.add(caractVO);
				tiposCaracteristicas.add(caractVO.getTipoCaracteristica());
				statusCaracteristicas.add(caractVO.getStatusCaracteristica());
			}						

			// VPL values from findVplOrcadoAprovado replace columns 15/16 for the matching
			// sequence. A null there clears the value. If several rows match, the last one wins.
			if (caracteristicasVO != null && caracteristicasVpl != null) {

				for (CaracteristicaRevisaoVO caracVO : caracteristicasVO) {

					for (Object[] vplVO : caracteristicasVpl) {

						Integer seqCar = (Integer)vplVO[0];

						if (seqCar != null && caracVO.getSeqCaracteristica().equals(seqCar)) {

							BigDecimal valorVplIni = null;
							BigDecimal valorVplAtu = null;

							if (vplVO[1] != null)
								valorVplIni = (BigDecimal)vplVO[1];

							if (vplVO[2] != null)
								valorVplAtu = (BigDecimal)vplVO[2];

							caracVO.setValorVplInicial(valorVplIni);
							caracVO.setValorVplAtual(valorVplAtu);

						}
					}
				}
			}
			
		}		
		
		// Incrementando totais...
		for (CaracteristicaRevisaoVO itemVO : caracteristicasVO) {
			
			if (itemVO.getValorOrcadoInicial() != null)
				totalCaracteristica.set(0, totalCaracteristica.get(0).add(itemVO.getValorOrcadoInicial()));
			
			if (itemVO.getValorOrcadoAtual() != null)
				totalCaracteristica.set(1, totalCaracteristica.get(1).add(itemVO.getValorOrcadoAtual()));
				
			if (itemVO.getValorAprovadoInicial() != null)
				totalCaracteristica.set(2, totalCaracteristica.get(2).add(itemVO.getValorAprovadoInicial()));
			
			if (itemVO.getValorAprovadoAtual() != null)
				totalCaracteristica.set(3, totalCaracteristica.get(3).add(itemVO.getValorAprovadoAtual()));
			
			// getDiferenca() has no null guard, so it must never return null here.
			totalCaracteristica.set(4, totalCaracteristica.get(4).add(itemVO.getDiferenca()));
			
			if (itemVO.getValorVplInicial() != null)	
				totalCaracteristica.set(5, totalCaracteristica.get(5).add(itemVO.getValorVplInicial()));
			
			if (itemVO.getValorVplAtual() != null)	
				totalCaracteristica.set(6, totalCaracteristica.get(6).add(itemVO.getValorVplAtual()));
			
			if (itemVO.getDiferencaVpl() != null)	
				totalCaracteristica.set(7, totalCaracteristica.get(7).add(itemVO.getDiferencaVpl()));
			
		}
		
		resumoData = pleitoService.findSummaryCaracteristicasUltimaRevisao(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		
		// resumoData must not be null. Rows whose type:status key is not among the pre-seeded
		// entries are ignored.
		for (Object[] itemData : resumoData) {

			keyMap = new StringBuilder();
			keyMap.append(itemData[0]);
			keyMap.append(":");
			keyMap.append(itemData[1]);
			
			resumoVO = mapResumo.get(keyMap.toString());
			
			if (resumoVO != null) {

				// Obtendo o indice atual...
				valorIrt = BigDecimal.ZERO;
				if (itemData[4] != null)
					valorIrt = (BigDecimal)itemData[4];
				
				if (itemData[2] != null) {
					
					if (resumoVO.getValPleitoBaseAnterior() == null)
						resumoVO.setValPleitoBaseAnterior(BigDecimal.ZERO);
	
					resumoVO.setValPleitoBaseAnterior(resumoVO.getValPleitoBaseAnterior().add((BigDecimal)itemData[2]));

					if (resumoVO.getValPleitoBaseAtual() == null)
						resumoVO.setValPleitoBaseAtual(BigDecimal.ZERO);

					// The running total plus this row is multiplied by the IRT. Example: running
					// 100, row 50, IRT 1.1 gives (100 + 50) × 1.1 = 165. A second row of 20 then
					// gives (165 + 20) × 1.1 = 203.5.
					resumoVO.setValPleitoBaseAtual(resumoVO.getValPleitoBaseAtual().add(((BigDecimal)itemData[2])).multiply(valorIrt));
				}
				
				if (itemData[3] != null) {
					
					if (resumoVO.getValAprovadoBaseAnterior() == null)
						resumoVO.setValAprovadoBaseAnterior(BigDecimal.ZERO);
				
					resumoVO.setValAprovadoBaseAnterior(resumoVO.getValAprovadoBaseAnterior().add((BigDecimal)itemData[3]));	
					
				    if (resumoVO.getValAprovadoBaseAtual() == null)
				    	resumoVO.setValAprovadoBaseAtual(BigDecimal.ZERO);

				    resumoVO.setValAprovadoBaseAtual(resumoVO.getValAprovadoBaseAtual().
				    		add((BigDecimal)itemData[3]).multiply(valorIrt));

				    
				}
								
			}
		}
		
		// Totals slots: 0 pleito previous, 1 approved previous, 2 difference previous, 3 pleito
		// current, 4 approved current, 5 difference current.
		for (ResumoCaracteristicaVO itemVO : mapResumo.values()) {
			
			if (itemVO.getValPleitoBaseAnterior() != null)
				totalResumo.set(0, totalResumo.get(0).add(itemVO.getValPleitoBaseAnterior()));

			if (itemVO.getValAprovadoBaseAnterior() != null && itemVO.getValAprovadoBaseAnterior() != BigDecimal.ZERO)
				totalResumo.set(1, totalResumo.get(1).add(itemVO.getValAprovadoBaseAnterior()));
			
			if (itemVO.getValDiferencaAnterior() != null)
				totalResumo.set(2, totalResumo.get(2).add(itemVO.getValDiferencaAnterior()));
				
			if (itemVO.getValPleitoBaseAtual() != null)
				totalResumo.set(3, totalResumo.get(3).add(itemVO.getValPleitoBaseAtual()));
			
			if (itemVO.getValAprovadoBaseAtual() != null)
				totalResumo.set(4, totalResumo.get(4).add(itemVO.getValAprovadoBaseAtual()));
			
			if (itemVO.getValDiferencaAtual() != null)
				totalResumo.set(5, totalResumo.get(5).add(itemVO.getValDiferencaAtual()));
			
		}
		
		resumoCaracteristica = new ArrayList<ResumoCaracteristicaVO>(mapResumo.size());
		resumoCaracteristica.addAll(mapResumo.values());
	}
	
	/**
	 * Loads the revisions and splits them into approved and budgeted. visaoBasica must be
	 * non-null, because unboxing null throws. revisoesTarifarias must be set whenever a revision
	 * carries a tariff revision id.
	 */
	private void initRevisoes() {

		revisoesOrcadas = new ArrayList<RevisaoPleito>();
		revisoesAprovadas = new ArrayList<RevisaoPleito>();
		
		revisoes = pleitoService.findRevisoesPleito(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), true, acessoExterno);
		
		if (revisoes != null && !revisoes.isEmpty()) {
			
			// The full view starts on the first revision returned. The basic view always uses
			// revision 1.
			if (!visaoBasica)
				this.idRevisao = revisoes.get(0).getId().getRevisao();
			else 
				this.idRevisao = 1;
		
			for (RevisaoPleito rev : revisoes) {
				
				if (rev.getTipoRevisao() != null && rev.getTipoRevisao().equals(TipoRevisao.REVISAO_APROVADA.getCode()))
					revisoesAprovadas.add(rev);
				else
					revisoesOrcadas.add(rev);
	
				// Drops tariff revisions already referenced by a pleito revision from
				// revisoesTarifarias.
				if (rev.getIdRevisaoTarifaria() != null) {
					
					for (int idx = 0; idx < revisoesTarifarias.size(); idx++) {
						
						if (revisoesTarifarias.get(idx).getId().getIdRevisao().equals(rev.getIdRevisaoTarifaria())) {
							revisoesTarifarias.remove(idx);
							idx = 0;
						}
						
					}
					
				}

			}
		}
		
	}
	
	/**
	 * A cleared selection keeps the current data instead of reloading.
	 */
	public void handleSelectRevisao() {
		
		if (this.idRevisao == null)
			return;
		
		logger.debug("Selecionando revisão...");
		fillCaracteristicas();
	}
	
	/**
	 * Reads "idx" (position in caracteristicasVO as last filled) and "tipoUpdate" from the
	 * request. A non-numeric idx throws NumberFormatException, and an out-of-range idx throws on
	 * get().
	 */
	public void updateTipoStatusCaracteristica() {

		logger.debug("Atualizando status e tipo das características...");

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		Integer idx = null;
		if (params.containsKey("idx"))
			idx = Integer.valueOf(params.get("idx"));

		String tipoUpdate = null;
		if (params.containsKey("tipoUpdate"))
			tipoUpdate = params.get("tipoUpdate");

		if (idx != null && tipoUpdate != null) {

			CaracteristicaRevisaoVO carac = caracteristicasVO.get(idx);

			if (carac == null) {
				addErrorMessage(null, "Erro Caracteristica", "Erro buscando característica...");
				return;
			}

			Integer tipo = null;
			Character status = null;

			// "T" sends only the type and "S" only the status. Any other value sends both as null.
			if (tipoUpdate.equals("T")) {
				tipo = carac.getIdTipoCaracteristica();
			} else if (tipoUpdate.equals("S")) {
				// The status string must be non-empty, since only its first character is sent.
				status = carac.getStatusCaracteristica().charAt(0);
			}

			try {

				this.pleitoService.updateTipoStatusCaracteristica(carac, pleito.getId().getIdEmpresa(), carac.getIdPleito(),
						carac.getSeqCaracteristica(), carac.getRevisao(), tipo, status, pleito.getIdUsuarioIns());

				// Reloads only after a successful update, so totals reflect the stored values.
				fillCaracteristicas();
			
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Erro Update de Caracteristicas", bizExc);
			}

		} else {
			addErrorMessage(null, "Erro Parâmetro", "informe os parâmetros corretamente..");
		}

	}
	
}
