package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDto;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped screen state for a single correspondence, kept between requests of the same view;
 * the lists below serve as caches for the dialogs.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

    private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

    @Autowired
    private CoreService coreService;

    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private CorrespondenciaService correspondenciaService;

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private CoreMBean coreMBean;

    private Correspondencia correspondencia;
    private List<CorrespondenciaAnexo> anexos;
    private CorrespondenciaAnexo anexoResposta;
    private List<CorrespondenciaResponsavel> responsaveis;
    private Integer idEmpresa;
    private List<EntidadeDto> entidades;
    private Integer entidadesAdicionais;
    private List<SetorEntidade> setoresCache;
    private List<TipoDocumento> tiposCorrespondenciaCache;
    private List<TipoDocumento> tiposCorrespondencia;

    private List<Usuario> usuarios;
    private List<Usuario> usuariosCache;
    // Este MAP é para controlar os usuários por área.
    private Map<Integer, List<Usuario>> responsaveisAreaCache;
    private Usuario usuario;
    private String filtroUsuarios;
    private Boolean perfilAdministrador = false;
    private List<EmpresaArea> areas;
    private String categoria;
    private List<SetorEntidade> setores;
    private CorrespondenciaDestinatario destinatario;
    private List<CorrespondenciaDestinatario> destinatariosSelecionados;
    private String filtroEntidades;
    private Integer selecaoEntidade;
    private EntidadeDto entidade2;
    private EntidadeDto entidade3;
    private EntidadeDto entidade4;
    private KeyValue lovEntidade2;
    private KeyValue lovEntidade3;
    private KeyValue lovEntidade4;
    private List<Usuario> responsaveisSelecionados;
    private List<Integer> areasSelecionadas;
    private List<EmpresaArea> areasResponsaveis;
    private String debouceFilter;
    private String tipoClasseCorresp;
    private List<UsuarioArea> usuariosAreaResposta;

    /**
     * Needs a user, selected areas, or both. With a user, the area saved is one of the selected
     * areas whose cached responsible list contains that user; with no user, it is the first
     * selected area.
     */
    public void saveResponsavelResposta() {
        if (usuario == null && areasSelecionadas == null) {
            addErrorMessage("msgResponsavel", "Responsável", "Responsável pela resposta não informado.");
            return;
        }
        logger.debug("Salvando Responsável da Resposta...");
        try {
            Integer idArea = null;
            Integer idResponsavel = null;
            if (usuario != null)
                idResponsavel = usuario.getId();
            if (areasSelecionadas != null) {
                if (usuario != null)
                    for (Integer itemArea : areasSelecionadas) {
                        List<Usuario> responsaveisLst = this.responsaveisAreaCache.get(itemArea);
                        if (responsaveisLst != null) {
                            for (Usuario usr : responsaveisLst) {
                                if (usr.getId().equals(idResponsavel)) {
                                    idArea = itemArea;
                                    break;
                                }
                            }
                        }
                    }
                else
                    idArea = areasSelecionadas.get(0);
            }
            // Local fields change only when the service reports success, so the screen never shows
            // an unsaved responsible.
            if (correspondenciaService.saveResponsavelResposta(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), idArea, idResponsavel, coreMBean.getUsuario().getId())) {
                correspondencia.setIdAreaResposta(idArea);
                correspondencia.setIdUsuarioResposta(idResponsavel);
                montarLovResponsavelResposta();
                // Reply-letter attachments carry the same area and responsible as the
                // correspondence, so they are updated together.
                if (anexos != null) {
                    for (CorrespondenciaAnexo anexo : anexos) {
                        if (TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode().equals(anexo.getTipoAnexo())) {
                            anexo.setIdAreaResposta(idArea);
                            anexo.setIdResponsavel(idResponsavel);
                        }
                    }
                }
                refreshAposTrocaResponsavel();
            }
        } catch (BusinessException ejbExc) {
            logger.error("BizExc", ejbExc);
            addErrorMessage("msgResponsavel", "Responsável resposta", ejbExc);
        }
    }

    /**
     * Starts from the administrator flag. The class permission, being the reply user, or belonging
     * to the reply area (checked only when no reply user is set) grants the right.
     */
    public Boolean isAprovadorAdd() {
        if (anexoResposta == null)
            return false;
        Boolean aprovador = this.perfilAdministrador;
        Integer idUsuario = coreMBean.getUsuario().getId();
        if (coreMBean.hasPermissaoAcessoClasse("Aprovadores - Incluir aprovador", tipoClasseCorresp))
            aprovador = true;
        if (correspondencia.getIdUsuarioResposta() != null) {
            if (idUsuario.equals(correspondencia.getIdUsuarioResposta()))
                aprovador = true;
        } else if (correspondencia.getIdAreaResposta() != null) {
            // usuariosAreaResposta must be loaded whenever idAreaResposta is set, or this loop
            // throws.
            for (UsuarioArea usrArea : usuariosAreaResposta) {
                if (usrArea.getId().getIdUsuario().equals(idUsuario)) {
                    aprovador = true;
                    break;
                }
            }
        }
        // This check runs last, so any rejected responsible denies the right even to
        // administrators.
        if (responsaveis != null) {
            for (CorrespondenciaResponsavel resp : responsaveis) {
                if (resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
                    aprovador = false;
                    break;
                }
            }
        }
        return aprovador;
    }

    /**
     * Same rule as isAprovadorAdd without the reply user or area grants: a single rejected
     * responsible always denies removal.
     */
    public Boolean isAprovadorRemove() {
        if (anexoResposta == null)
            return false;
        Boolean reprovador = this.perfilAdministrador;
        if (coreMBean.hasPermissaoAcessoClasse("Aprovadores - Remover aprovador", tipoClasseCorresp))
            reprovador = true;
        if (responsaveis != null) {
            for (CorrespondenciaResponsavel resp : responsaveis) {
                if (resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
                    reprovador = false;
                    break;
                }
            }
        }
        return reprovador;
    }

    /**
     * Sectors with no category match every category, and the comparison ignores case. The first
     * match becomes the selected sector. With no match, idSetor keeps its previous value.
     */
    public void handleSelectCategoria() {
        setores = new ArrayList<>();
        if (categoria == null)
            return;
        logger.debug("Iniciando handleSelectCategoria({})...", categoria);
        if (setoresCache != null && !setoresCache.isEmpty()) {
            for (SetorEntidade setor : setoresCache) {
                if (setor.getCategoria() == null || setor.getCategoria().toUpperCase().equals(categoria.toUpperCase())) {
                    setores.add(setor);
                }
            }
        }
        if (setores.size() > 0) {
            correspondencia.setIdSetor(setores.get(0).getId());
            handleSelectSetor();
        }
    }

    /**
     * The type handler runs only when the class has at least one top-level type.
     */
    public void handleSelectClasse() {
        logger.debug("Iniciando handleSelectClasse...");
        internalHandleSelectClasse();
        if (!tiposCorrespondencia.isEmpty()) {
            handleSelectTipoCorresp();
        }
    }

    /**
     * Keeps only top-level types (no parent) of the chosen class, ignoring case.
     * tiposCorrespondenciaCache must be loaded before a class is chosen.
     */
    public void internalHandleSelectClasse() {
        tiposCorrespondencia = new ArrayList<>();
        if (tipoClasseCorresp == null)
            return;
        for (TipoDocumento tip : tiposCorrespondenciaCache) {
            if (tip.getClasse().toUpperCase().equals(tipoClasseCorresp.toUpperCase())) {
                if (tip.getIdTipoDocumentoPai() == null) {
                    tiposCorrespondencia.add(tip);
                }
            }
        }
    }

    /**
     * Resets the copy-recipient dialog: clears earlier selections and rebuilds the area list from
     * the company's user-area links.
     */
    public void prepareDestinatario() {
        destinatario = new CorrespondenciaDestinatario();
        destinatario.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
        destinatario.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
        filtroUsuarios = null;
        if (areasSelecionadas != null)
            areasSelecionadas.clear();
        if (responsaveisSelecionados != null)
            responsaveisSelecionados.clear();
        usuarios = new ArrayList<>();
        try {
            List<UsuarioArea> areasResponsaveisCache = new ArrayList<>();
            areasResponsaveis = new ArrayList<>();
            areasResponsaveisCache = segurancaService.findUsuariosAreaByEmpresa(correspondencia.getId().getIdEmpresa(), null, null, false);
            for (UsuarioArea uArea : areasResponsaveisCache) {
                // One link exists per user and area, so contains() keeps each area once; this
                // relies on EmpresaArea equality.
                if (!areasResponsaveis.contains(uArea.getArea())) {
                    areasResponsaveis.add(uArea.getArea());
                }
            }
            responsaveisAreaCache = cadastroService.findResponsaveisArea(correspondencia.getId().getIdEmpresa());
            usuariosCache = segurancaService.findUsuarios(null, false);
            // Areas are ordered by sigla, then by description when siglas are equal.
            areasResponsaveis.sort(new Comparator<EmpresaArea>() {

                @Override
                public int compare(EmpresaArea o1, EmpresaArea o2) {
                    if (o1 == null || o2 == null)
                        return -100;
                    if (o1.getSigla() == null || o2.getSigla() == null)
                        return -200;
                    int idx = o1.getSigla().compareTo(o2.getSigla());
                    if (idx == 0) {
                        return o1.getDescricao().compareTo(o2.getDescricao());
                    } else
                        return idx;
                }
            });

        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Usuários", bizExc);
        }
    }

    public void saveDestinatario() {
        logger.debug("Salvando destinatário...");
        try {
            // When areas are selected but no user is picked, every user currently listed is taken.
            // Both selection lists must be non-null here.
            if (areasSelecionadas.size() > 0) {
                if (responsaveisSelecionados.size() == 0) {
                    for (Usuario usu : usuarios) {
                        responsaveisSelecionados.add(usu);
                    }
                }
            }
            // Busca todos (CORRESPONDENCIA_DESTINATARIOS)
            Integer idEmpresa = correspondencia.getId().getIdEmpresa();
            Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
            List<CorrespondenciaDestinatario> destDB = correspondenciaService.findDestinatarios(idEmpresa, idCorresp);
            // toMap throws IllegalStateException if two stored recipients share an idUsuario.
            Map<Integer, CorrespondenciaDestinatario> destMapDB = destDB.stream().collect(Collectors.toMap(CorrespondenciaDestinatario::getIdUsuario, Function.identity()));
            // Users who are already recipients are skipped, so saving the same selection twice
            // adds no duplicates.
            for (Usuario usu : responsaveisSelecionados) {
                if (!destMapDB.containsKey(usu.getId())) {
                    this.destinatario = new CorrespondenciaDestinatario();
                    this.destinatario.getId().setIdEmpresa(idEmpresa);
                    this.destinatario.getId().setIdCorrespondencia(idCorresp);
                    this.destinatario.setTipo(2);
                    this.destinatario.setIdUsuario(usu.getId());
                    this.destinatario.setUsuario(usu);
                    correspondenciaService.saveDestinatario(this.destinatario, coreMBean.getUsuario().getId());
                }
            }
            addFlashMessage("growl", "Sucesso!", "Usuários em cópia adicionados com sucesso");
            StringBuilder eventoTxt = new StringBuilder();
            eventoTxt.append(correspondencia.getId().getIdCorrespondencia());
            Empresa empresa = coreService.getEmpresaById(correspondencia.getId().getIdEmpresa());
            eventoTxt.append(" - ").append(empresa.getSigla());
            if (correspondencia.getNroDocumento() != null)
                eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
            eventoTxt.append(" - ").append(correspondencia.getAssunto());
            ArrayList<Integer> toIds = new ArrayList<>();
            if (correspondencia.getIdResponsavelArea() != null)
                toIds.add(correspondencia.getIdResponsavelArea());
            if (correspondencia.getIdUsuarioResposta() != null) {
                toIds.add(correspondencia.getIdUsuarioResposta());
            } else if (correspondencia.getIdAreaResposta() != null) {
                for (UsuarioArea usrArea : usuariosAreaResposta) {
                    toIds.add(usrArea.getId().getIdUsuario());
                }
            }
            Integer idUser = coreMBean.getUsuario().getId();
            boolean useCacheMail = true;
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Destinatários", bizExc);
        }
        // Runs after failures too, so the recipient list is reloaded from the service either way.
        initDestinatarios();
    }

    public void removeDestinatario() {
        // destinatariosSelecionados must be non-null. An empty selection stops here with a
        // message.
        if (destinatariosSelecionados.size() == 0) {
            addErrorMessage("growl", "Erro removendo", "Nenhum destinatário selecionado.");
            return;
        }
        try {
            if (destinatariosSelecionados.size() > 0) {
                for (CorrespondenciaDestinatario destUsu : destinatariosSelecionados) {
                    // Each recipient is removed by its sequence within the correspondence.
                    correspondenciaService.removeDestinatario(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), destUsu.getId().getSequencia());
                }
            }
            destinatariosSelecionados.clear();
            addFlashMessage("growl", "Sucesso!", "Usuário(s) em cópia(s) removidos com sucesso");
            StringBuilder eventoTxt = new StringBuilder();
            eventoTxt.append(correspondencia.getId().getIdCorrespondencia());
            Empresa empresa = coreService.getEmpresaById(correspondencia.getId().getIdEmpresa());
            eventoTxt.append(" - ").append(empresa.getSigla());
            if (correspondencia.getNroDocumento() != null)
                eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
            eventoTxt.append(" - ").append(correspondencia.getAssunto());
            ArrayList<Integer> toIds = new ArrayList<>();
            if (correspondencia.getIdResponsavelArea() != null)
                toIds.add(correspondencia.getIdResponsavelArea());
            if (correspondencia.getIdUsuarioResposta() != null) {
                toIds.add(correspondencia.getIdUsuarioResposta());
            } else if (correspondencia.getIdAreaResposta() != null) {
                for (UsuarioArea usrArea : usuariosAreaResposta) {
                    toIds.add(usrArea.getId().getIdUsuario());
                }
            }
            Integer idUser = coreMBean.getUsuario().getId();
            boolean useCacheMail = true;
            refreshView();
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Destinatários", bizExc);
        }
    }

    public void removeEntidade() {
        if (selecaoEntidade == null)
            return;
        if (selecaoEntidade == 2) {
            lovEntidade2 = null;
            entidade2 = null;
            correspondencia.setIdEntidade2(null);
        } else if (selecaoEntidade == 3) {
            lovEntidade3 = null;
            entidade3 = null;
            correspondencia.setIdEntidade3(null);
        } else if (selecaoEntidade == 4) {
            lovEntidade4 = null;
            entidade4 = null;
            correspondencia.setIdEntidade4(null);
        }
        // Recounted from what is still set, with a base of 1, so the value stays between 1 and 4.
        // For example, with entities 2 and 4 set and 3 just removed, the count is 3.
        entidadesAdicionais = 1;
        if (correspondencia.getIdEntidade2() != null)
            entidadesAdicionais++;
        if (correspondencia.getIdEntidade3() != null)
            entidadesAdicionais++;
        if (correspondencia.getIdEntidade4() != null)
            entidadesAdicionais++;
    }

    public void prepareAddEntidade(Integer entidadeIdx) {
        if (entidadeIdx == null)
            entidadeIdx = 1;
        logger.debug("Preparando addEntidade {}", entidadeIdx);
        filtroEntidades = null;
        entidades = null;
        selecaoEntidade = entidadeIdx;
    }

    public void handleSearchEntidades() {
        // Queries only when the filter text differs from the previous search. The first call
        // always queries, because debouceFilter starts as null.
        if (debouceFilter == null || !debouceFilter.equals(filtroEntidades)) {
            logger.debug("Iterando entidades, via cache...");
            debouceFilter = filtroEntidades;
            // A correspondence that has no company yet falls back to the bean's idEmpresa.
            Integer idEmpresa = null;
            if (correspondencia.getId().getIdEmpresa() != null)
                idEmpresa = correspondencia.getId().getIdEmpresa();
            else
                idEmpresa = this.idEmpresa;
            entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, filtroEntidades);
        }
    }

    /**
     * Applies the entity's default sector. The category is taken from that sector's sigla, so the
     * sector list is filtered to match.
     */
    private void handleAddEntidade() {
        logger.debug("handleAddEntidade...");
        if (correspondencia.getEntidade() == null)
            return;
        Entidade entidade = correspondencia.getEntidade();
        if (entidade.getIdSetorPadrao() != null) {
            // Set before the lookup, so the default sector is kept even if the lookup fails or
            // finds nothing.
            correspondencia.setIdSetor(entidade.getIdSetorPadrao());
            try {
                SetorEntidade setor = cadastroService.getSetorEntidade(entidade.getIdSetorPadrao());
                if (setor != null) {
                    categoria = setor.getSigla();
                    handleSelectCategoria();
                    handleSelectSetor();
                    // Applied after the category and sector handlers have run.
                    if (setor.getIdResponsavelPadrao() != null)
                        correspondencia.setIdResponsavelSetor(setor.getIdResponsavelPadrao());
                }
            } catch (BusinessException bizExc) {
                logger.error("BizExc", bizExc);
                addErrorMessage(null, "Erro buscando SetorEntidade", bizExc);
                return;
            }
        }
    }

    /**
     * Caps at 4 extra entity slots; repeated clicks past that have no effect.
     */
    public void prepareAddEntidadeAdicional() {
        logger.debug("prepareAddEntidadeAdicional...");
        entidadesAdicionais++;
        if (entidadesAdicionais > 4)
            entidadesAdicionais = 4;
    }

    /**
     * Never drops below 1, because the first slot always stays.
     */
    public void handleRemoveEntidadeAdicional() {
        logger.debug("handleRemoveEntidadeAdicional...");
        entidadesAdicionais--;
        if (entidadesAdicionais < 1)
            entidadesAdicionais = 1;
    }

    // Quebra o formato em variáveis "{...}" e caracteres avulsos.
    private List<String> processaFormato(String formato) {
        if (formato == null || formato.isEmpty())
            return null;
        List<String> vars = new ArrayList<String>();
        for (int i = 0; i < formato.length(); i++) {
            char item = formato.charAt(i);
            if (item == '{') {
                StringBuilder variavel = new StringBuilder();
                variavel.append(item);
                // Everything up to the first '}' forms one token, including any inner '{'.
                while (item != '}') {
                    i++;
                    if (i >= formato.length()) {
                        vars.add(variavel.toString());
                        break;
                    }
                    item = formato.charAt(i);
                    variavel.append(item);
                }
                if (item == '}') {
                    vars.add(variavel.toString());
                }
            } else {
                vars.add(String.valueOf(item));
            }
        }
        return vars;
    }

    /**
     * Builds a preview of a numbering format from sample values, using the current date. Unknown
     * variables and plain characters are copied unchanged.
     */
    public String getExemplo(String formato) {
        if (formato == null || formato.isEmpty())
            return null;
        // Used only when no areas are loaded.
        String areaTeste = "GAC";
        if (areas != null && !areas.isEmpty())
            areaTeste = areas.get(0).getSigla();
        Calendar calData = Calendar.getInstance();
        StringBuilder sample = new StringBuilder();
        List<String> vars = processaFormato(formato);
        for (String var : vars) {
            if (var.equals("{SIGLA_EMPRESA}")) {
                sample.append(coreMBean.getEmpresaUser().getEmpresa().getSigla());
            } else if (var.equals("{SIGLA_AREA}")) {
                sample.append(areaTeste);
            } else if (var.equals("{ANO}") || var.equals("{ANO_2}") || var.equals("{ANO_4}")) {
                sample.append(calData.get(Calendar.YEAR));
            } else if (var.equals("{MES}")) {
                // Calendar months start at 0, hence the +1. Month and day are not zero-padded, so
                // March 5 shows as "3" and "5".
                sample.append(calData.get(Calendar.MONTH) + 1);
            } else if (var.equals("{DIA}")) {
                sample.append(calData.get(Calendar.DATE));
            } else if (var.equals("{SEQUENCIA_2}")) {
                sample.append("01");
            } else if (var.equals("{SEQUENCIA_4}")) {
                sample.append("0001");
            } else if (var.contains("{VAR_SIGLA_1:") || var.contains("{VAR_SIGLA_2:")) {
                // Strips the braces and shows the text after the first colon; for example,
                // "{VAR_SIGLA_1:ABC}" gives "ABC". A token with nothing after the colon makes
                // split return one element, and index 1 then throws.
                String str = var.substring(1, var.length() - 1);
                sample.append(str.split(":")[1]);
            } else {
                sample.append(var);
            }
        }
        return sample.toString();
    }
}
