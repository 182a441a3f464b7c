package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.EmpresaLocal;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EmpresaAreaResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAreaPK;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.shared.EmpresaAreaDAO;
import br.com.galmetec.gesconsys.business.dao.shared.EmpresaLocalDAO;
import br.com.galmetec.gesconsys.dao.geral.EntidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoSegmentoDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CadastroServiceImpl implements CadastroService {

    private Logger logger = LoggerFactory.getLogger(CadastroServiceImpl.class);

    @Autowired
    private CoreService coreService;

    @Autowired
    private EmpresaAreaDAO empresaAreaDAO;

    @Autowired
    private EmpresaLocalDAO empresaLocalDAO;

    @Autowired
    private EntidadeDAO entidadeDAO;

    @Autowired
    private TrechoDAO trechoDAO;

    @Autowired
    private TrechoSegmentoDAO trechoSegmentoDAO;

    @Autowired
    private UsuarioAreaDAO usuarioAreaDAO;

    // UsuarioArea //
    @Override
    public Optional<UsuarioArea> findUsuarioAreaById(Integer idUsuario, Integer idArea) {
        UsuarioAreaPK id = new UsuarioAreaPK();
        id.setIdUsuario(idUsuario);
        id.setIdArea(idArea);

        return this.usuarioAreaDAO.findById(id);
    }

    @Override
    public void deleteUsuarioArea(UsuarioArea usuarioArea) {
        this.usuarioAreaDAO.delete(usuarioArea);
    }

    // Eo UsuarioArea //

    // Area //
    @Override
    public EmpresaArea getAreaById(Integer idArea) {
        // An id of 0 is treated as not informed.
        if (idArea == null || idArea.equals(0))
            throw new BusinessException("Identificador da área não informado.");

        return this.empresaAreaDAO.getAreaById(idArea);
    }

    @Override
    @Transactional
    public EmpresaArea saveArea(EmpresaArea area, Integer idUsuario) {
        if (area == null)
            throw new BusinessException("Área não foi informado.");
        if (area.getSigla() == null)
            throw new BusinessException("Sigla não foi informada.");
        if (area.getIdResponsavel() == null)
            throw new BusinessException("Informe o responsável da área.");

        // Verifica se houve mudança em algum usuário da área
        if (area.getId() != null) {
            // getAreaById rejects both null and 0, so an area id of 0 counts as no area.
            EmpresaArea areaDB = this.getAreaById(area.getId());
            // Removendo Responsável da Área
            if (!Objects.equals(area.getIdResponsavel(), areaDB.getIdResponsavel())) {
                Optional<UsuarioArea> responsavelDB = this.findUsuarioAreaById(areaDB.getIdResponsavel(), areaDB.getId());

                responsavelDB.ifPresent(
                    usuarioArea -> this.usuarioAreaDAO.delete(usuarioArea)
                );
            }

            // Removendo Substituto da Área
            if (area.getIdSubstituto() == null) {
                Optional<UsuarioArea> substitutoDB = this.findUsuarioAreaById(areaDB.getIdSubstituto(), areaDB.getId());

                substitutoDB.ifPresent(
                    usuarioArea -> this.usuarioAreaDAO.delete(usuarioArea)
                );
            }
        }

        // A null or empty status defaults to "A".
        if (area.getStatus() == null || area.getStatus().isEmpty())
            area.setStatus("A");

        EmpresaArea areaEmp = this.empresaAreaDAO.saveArea(area, idUsuario);
        // The generated id is copied back, and the incoming object is what the method returns, not
        // the DAO's result.
        area.setId(areaEmp.getId());

        // Vinculando Responsável da Área
        UsuarioArea usrArea = this.usuarioAreaDAO.getAreaUsuario(areaEmp.getId(), area.getIdResponsavel());
        // A link is created only when none exists, so saving the same area again does not
        // duplicate it. This relies on a new UsuarioArea already holding a key object.
        if (usrArea == null) {
            usrArea = new UsuarioArea();
            usrArea.getId().setIdArea(areaEmp.getId());
            usrArea.getId().setIdUsuario(area.getIdResponsavel());
            // The link's company is taken from the area being saved.
            usrArea.setIdEmpresa(area.getIdEmpresa());

            this.usuarioAreaDAO.saveArea(usrArea, idUsuario);
        }

        // Vinculando Substituto da Área
        if (area.getIdSubstituto() != null) {
            usrArea = this.usuarioAreaDAO.getAreaUsuario(areaEmp.getId(), area.getIdSubstituto());
            if (usrArea == null) {
                usrArea = new UsuarioArea();
                usrArea.getId().setIdArea(areaEmp.getId());
                usrArea.getId().setIdUsuario(area.getIdSubstituto());
                usrArea.setIdEmpresa(area.getIdEmpresa());

                this.usuarioAreaDAO.saveArea(usrArea, idUsuario);
            }
        }

        return area;
    }

    @Override
    @Transactional
    public Boolean deleteArea(Integer idArea) throws BusinessException {
        // A missing area is reported as a business error before any dependency check runs.
        EmpresaArea area = this.empresaAreaDAO.getAreaById(idArea);
        if (area == null)
            throw new BusinessException("Area informada não foi encontrada.");

        try {

            // Deletion is refused while any listed table still references the area. The checks run
            // in this order, and the first match decides the message.
            if (this.coreService.getCountTable("correspondencia", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com correspondências, impossível prosseguir.");
			if (this.coreService.getCountTable("modelo_minuta", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com modelos de minutas, impossível prosseguir.");
			if (this.coreService.getCountTable("pleito", "oid_area_interessada", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Pleitos - Áreas interessadas, impossível prosseguir.");
			if (this.coreService.getCountTable("pleito", "oid_area_responsavel", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Pleitos - Áreas responsável, impossível prosseguir.");
			if (this.coreService.getCountTable("demanda", "oid_area_empresa", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Demandas, impossível prosseguir.");
			if (this.coreService.getCountTable("licenca", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Licenças, impossível prosseguir.");
			if (this.coreService.getCountTable("obrigacao_contratual", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Obrigações Contratuais, impossível prosseguir.");
			if (this.coreService.getCountTable("obrigacao_responsavel", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Responsáveis nas Obrigações, impossível prosseguir.");
			if (this.coreService.getCountTable("plano_acao_condicionante", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Planos de Ação em Condicionantes, impossível prosseguir.");
			
            // Removendo a única vinculação do usuário com a área
            if (this.coreService.getCountTable("usuario_area", "oid_area", area.getId()).intValue() == 1) {
                Optional<UsuarioArea> responsavelDB = this.findUsuarioAreaById(area.getIdResponsavel(), area.getId());

                responsavelDB.ifPresent(
                    usuarioArea -> this.usuarioAreaDAO.delete(usuarioArea)
                );
			}
			// The count is read again after the possible delete, so two or more remaining links
			// still block the deletion.
			if (this.coreService.getCountTable("usuario_area", "oid_area", area.getId()).intValue() > 1)
				throw new BusinessException("A área informada possui relação com Usuários da Área, impossível prosseguir.");

			this.empresaAreaDAO.deleteArea(area);
            return true;

        } catch(DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    // Locais //
    @Override
    public List<EmpresaLocal> findLocaisByEmpresa(Integer idEmpresa) {
        List<EmpresaLocal> locais = this.empresaLocalDAO.findLocais(idEmpresa);
        // The DAO must return a list, even an empty one, because size() is called on it.
        this.logger.debug("Locais.size=> {}", locais.size());

        return locais;
    }

    @Override
    public EmpresaLocal getEmpresaLocalById(Integer idLocal) {
        if (idLocal == null)
            throw new BusinessException("Identificador do local não foi encontrado.");

        return this.empresaLocalDAO.getById(idLocal);
    }

    @Override
    @Transactional
    public EmpresaLocal saveEmpresaLocal(EmpresaLocal local, Integer idUsuario) throws BusinessException {
        if (local == null)
            throw new BusinessException("Área não foi informado.");
        if (local.getSigla() == null)
            throw new BusinessException("Sigla não foi informada.");
        if (local.getDescricao() == null)
            throw new BusinessException("Descrição não foi informada.");
        if (local.getTipo() == null)
            throw new BusinessException("Tipo não foi informado.");

        EmpresaLocal localDB = this.empresaLocalDAO.saveLocal(local, idUsuario);
        return localDB;
    }

    @Override
    @Transactional
    public Boolean deleteEmpresaLocal(Integer idLocal) throws BusinessException {
        // A missing local is reported before delete is attempted.
        EmpresaLocal local = this.empresaLocalDAO.getById(idLocal);
        if (local == null)
            throw new BusinessException("Local informado não foi encontrado.");

        try {
            this.empresaLocalDAO.delete(local);
            return true;
            
        } catch(DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    // Responsáveis Área //
    @Override
    @Transactional
    public EmpresaAreaResponsavel saveResponsavelArea(EmpresaAreaResponsavel responsavel, Integer idUsuario) {
        if (responsavel == null)
            throw new BusinessException("Responsável não foi informado.");

        return this.empresaAreaDAO.saveResponsavelArea(responsavel, idUsuario);
    }

    @Override
    public List<EmpresaArea> findAreasByEmpresa(Integer idEmpresa, Boolean inativas) {
        List<EmpresaArea> areas = this.empresaAreaDAO.findAreas(idEmpresa, inativas);
        return areas;
    }

    @Override
    public List<EmpresaAreaResponsavel> findResponsaveisByArea(Integer idEmpresa, Integer idArea) {
        if (idEmpresa == null)
            throw new BusinessException("Empresa não foi informada.");

        return this.empresaAreaDAO.findResponsaveisArea(idEmpresa, idArea);
    }

    @Override
    @Transactional
    public Boolean deleteResponsavelArea(Integer idArea, Integer sequencia) throws BusinessException {
        EmpresaAreaResponsavel responsavel = this.empresaAreaDAO.getResponsavelAreaById(idArea, sequencia);
        if (responsavel == null)
            throw new BusinessException("Responsável informado não foi encontrado.");

        try {
            this.empresaAreaDAO.deleteResponsavelArea(responsavel);
            return true;

        } catch(DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }
    @Override
    public EmpresaAreaResponsavel getEmpresaUsuarioBySeq(Integer idArea, Integer seqResponsavel) {
        return this.empresaAreaDAO.getResponsavelAreaById(idArea, seqResponsavel);
    }

    @Override
    public SetorEntidadeResponsavel getSetorEntidadeBySeq(Integer idSetor, Integer idResponsavelSetor) {
        if (idSetor == null)
            throw new BusinessException("Setor não informado.");
        if (idResponsavelSetor == null)
            throw new BusinessException("Responsável pelo setor não informado.");

        return this.entidadeDAO.getResponsavelById(idSetor, idResponsavelSetor);
    }

    /**
     * The result maps an area id to that area's users. Key 990 holds users of holding companies,
     * and key 0 holds company users without another entry. An area with no links has no key.
     */
    @Override
    public Map<Integer, List<Usuario>> findResponsaveisArea(Integer idEmpresa) {
        if (idEmpresa == null)
            throw new BusinessException("Empresa não foi informada.");

        Map<Integer, List<Usuario>> result = new HashMap<Integer, List<Usuario>>();
        List<Usuario> usuariosCache = new ArrayList<Usuario>();
        
		List<Usuario> cache = null;
        List<UsuarioArea> responsaveis = this.usuarioAreaDAO.findUsuariosAreaByEmpresa(idEmpresa, null, null, false);
		for (UsuarioArea resp : responsaveis) {
			cache = result.get(resp.getId().getIdArea());
			if (cache == null) {
				cache = new ArrayList<Usuario>();
				result.put(resp.getId().getIdArea(), cache);
			}
			cache.add(resp.getUsuario());
			// usuariosCache keeps each user once across all lists, compared with equals. Only
			// users not already placed anywhere are put under key 0.
			if (!usuariosCache.contains(resp.getUsuario())) usuariosCache.add(resp.getUsuario());
        }
        
		// Usuário de Holding //
		List<Empresa> holdings = this.coreService.findEmpresas(null, TipoEmpresa.HOLDING);
		if (holdings != null) {
			// Every holding's users go into the single list under key 990. A user who belongs to
			// several holdings or areas can appear more than once there.
			int idxAreaHolding = 990;

			for (Empresa emp : holdings) {
				List<UsuarioArea> usuariosHolding = this.usuarioAreaDAO.findUsuariosAreaByEmpresa(emp.getId(), null, null, false);
                
				cache = result.get(idxAreaHolding);
				if (cache == null) {
					cache = new ArrayList<Usuario>();
					result.put(idxAreaHolding, cache);
				}

				for (UsuarioArea usrHold : usuariosHolding) {
					cache.add(usrHold.getUsuario());
					if (!usuariosCache.contains(usrHold.getUsuario())) usuariosCache.add(usrHold.getUsuario());
				}
			}
			++idxAreaHolding;
		}

		// Usuário da Empresa (Fake Área) //
		Integer AREA_FAKE = 0;
        List<UsuarioArea> usuarios = this.usuarioAreaDAO.findUsuariosAreaByEmpresa(idEmpresa, null, null, false);

		// The same query as the area lookup is read again, so key 0 only ever receives users that
		// are not yet in usuariosCache.
		for (UsuarioArea usuarioEmp : usuarios) {
			if (!usuariosCache.contains(usuarioEmp.getUsuario())) {
				cache = result.get(AREA_FAKE);

				if (cache == null) {
					cache = new ArrayList<Usuario>();
					result.put(AREA_FAKE, cache);
				}

				cache.add(usuarioEmp.getUsuario());
				usuariosCache.add(usuarioEmp.getUsuario());
			}
		}
		// Eo Usuário da Empresa (Fake Área) //

		return result;
    }
    // Eo Responsáveis Área //

    // Trechos //
    @Override
    public List<Trecho> findTrechos(Integer idRodovia, Integer idEmpresa) {
        return this.trechoDAO.findAll(idRodovia, idEmpresa);
    }

    @Override
    public List<Trecho> findTrechosByRodovias(List<Rodovia> rodovias) {
        return this.trechoDAO.findByRodovias(rodovias);
    }

    @Override
    public Trecho getTrechoById(Integer idTrecho) {
        // An id of 0 is treated as not informed.
        if (idTrecho == null || idTrecho.equals(0))
            throw new BusinessException("Identificador do trecho não informado.");

        return this.trechoDAO.getById(idTrecho);
    }

    @Override
    public Trecho getTrechoByReferencia(String referencia) {
        // An empty reference is rejected the same way as null.
        if (referencia == null || referencia.isEmpty())
            throw new BusinessException("Referência do trecho não informada.");

        return this.trechoDAO.getByReferencia(referencia);
    }

    @Override
    @Transactional
    public Trecho saveTrecho(Trecho trecho, Integer idUsuario) throws BusinessException {
        if (idUsuario == null)
            throw new BusinessException("Usuário não informado");
        if (trecho == null)
            throw new BusinessException("Trecho não informado.");

        Rodovia rdv = this.getRodoviaById(trecho.getIdRodovia());
        if (rdv == null)
            throw new BusinessException("Rodovia não encontrada.");

        // Verifica se o Trecho pertence à Rodovia
        if (trecho.isKmCrescente()) {
            // The section must lie inside the road's km range, and the direction of the comparison
            // follows isKmCrescente. Both km values of the section and of the road must be
            // non-null here.
            if (((trecho.getKmInicial().compareTo(rdv.getKmInicial())) == -1) || (trecho.getKmFinal().compareTo(rdv.getKmFinal()) == 1))
                throw new BusinessException("Trecho não pertence a rodovia informada.");
        } else {
            if (((trecho.getKmInicial().compareTo(rdv.getKmInicial())) == 1) || (trecho.getKmFinal().compareTo(rdv.getKmFinal()) == -1))
                throw new BusinessException("Trecho não pertence a rodovia informada.");
        }

        // Segments are generated only for a new section, or for an existing one that has no
        // segments yet. Editing an existing section's km range does not regenerate its segments.
        Boolean newSegmento = trecho.getId() == null;
        if (!newSegmento) {
            Long rowCount = this.trechoSegmentoDAO.countByTrecho(trecho.getId());

            // A null count is treated the same as zero rows.
            newSegmento = (rowCount == null || rowCount.equals(0l));
        }

        // The section is saved before subdivision because the segments need the id returned by the
        // save.
        trecho = this.trechoDAO.save(trecho, idUsuario);

        // Subdivisão do Trecho //
        if (newSegmento) {
            List<TrechoSegmento> segmentos = new ArrayList<TrechoSegmento>();

            if (trecho.isKmCrescente()) {
                BigDecimal km = trecho.getKmInicial();
                while (km.compareTo(trecho.getKmFinal()) < 0) {
                    BigDecimal kmFinal = null;

                    // Each step ends at the next whole km, so only the first segment can be
                    // shorter. For example, a section from 12.300 to 14.500 gives 12.300–13.000,
                    // 13.000–14.000 and 14.000–14.500.
                    BigDecimal metros = km.remainder(BigDecimal.ONE);
                    if (metros.compareTo(BigDecimal.ZERO) > 0) {
                        kmFinal = km.add(BigDecimal.ONE.subtract(metros));
                    } else {
                        kmFinal = km.add(BigDecimal.ONE);
                    }

                    // Clamping to the section's final km stops the last segment from passing the
                    // section's end. It also ends the loop, because km then equals the final km.
                    if (kmFinal.compareTo(trecho.getKmFinal()) > 0)
                            kmFinal = trecho.getKmFinal();

                    if (trecho.getFaixas() != null) {
                        // Each km step gets one segment per lane, numbered from 1, all with the
                        // same km range and a fixed lane width of 3.5. If faixas is null, the loop
                        // still advances km but adds no segments.
                        for (int fxa = 1; fxa <= trecho.getFaixas(); fxa++) {
                            TrechoSegmento segmento = new TrechoSegmento();
                            segmento.setKmInicial(km);
                            segmento.setKmFinal(kmFinal);
                            segmento.setIdRodovia(rdv.getId());
                            segmento.setIdTrecho(trecho.getId());
                            segmento.setPista(trecho.getPista());
                            segmento.setFaixa(fxa);
                            segmento.setLarguraFaixa(new BigDecimal("3.5"));
                            segmentos.add(segmento);
                        }
                    }

                    // Altera o Km inicial
                    km = kmFinal;
                }
            } else if (!trecho.isKmCrescente()) {
                BigDecimal km = trecho.getKmInicial();
                while (km.compareTo(trecho.getKmFinal()) > 0) {
                   BigDecimal kmFinal = null;

                    // On a descending section a fractional start is cut down to its whole km
                    // first. For example, 12.300 down to 10.600 gives 12.300–12.000, 12.000–11.000
                    // and 11.000–10.600.
                    BigDecimal metros = km.remainder(BigDecimal.ONE);
                    if (metros.compareTo(BigDecimal.ZERO) > 0) {
                        kmFinal = km.subtract(metros);
                    } else {
                        kmFinal = km.subtract(BigDecimal.ONE);
                    }

                    if (kmFinal.compareTo(trecho.getKmFinal()) < 0) {
						kmFinal = trecho.getKmFinal();
					}

                    if (trecho.getFaixas() != null) {
                        for (int fxa = 1; fxa <= trecho.getFaixas(); fxa++) {
                            TrechoSegmento segmento = new TrechoSegmento();
                            segmento.setKmInicial(km);
                            segmento.setKmFinal(kmFinal);
                            segmento.setIdRodovia(rdv.getId());
                            segmento.setIdTrecho(trecho.getId());
                            segmento.setPista(trecho.getPista());
                            segmento.setFaixa(fxa);
                            segmento.setLarguraFaixa(new BigDecimal("3.5"));
                            segmentos.add(segmento);
                        }
                    }

                    km = kmFinal;
                }
            }

            // This is called even when the list is empty.
            this.trechoSegmentoDAO.save(segmentos, idUsuario);
        }
        // Eo Subdivisão do Trecho //

        return trecho;
    }

}
