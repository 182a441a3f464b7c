/*
 * Builds the PrimeFaces menu for each request from the menu.json classpath resource, and handles
 * the navigation its items trigger. init parses the JSON into MenuJson entries. If coreMBean holds
 * no selected module, it fills the model with one entry per module the user may open; otherwise it
 * fills it with the filtered pages and submenus of that module. gotoModulo and goHome change the
 * module stored in coreMBean and return a redirect outcome, so the menu built on the next request
 * takes the other shape. Access rules come from coreMBean: owned modules, named permissions, the
 * administrator profile and the external-user flag.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.faces.models.MenuJson;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.primefaces.model.menu.DefaultMenuItem;
import org.primefaces.model.menu.DefaultMenuModel;
import org.primefaces.model.menu.DefaultSubMenu;
import org.primefaces.model.menu.MenuModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Request scope means init, and so the read and parse of menu.json, runs once per request that
 * uses this bean, and the model reflects the module and permissions current at that moment.
 */
@Component("menuMBean")
@RequestScope
public class MenuMBean
{
	private static Logger logger = LoggerFactory.getLogger(MenuMBean.class);

	@Autowired
	private CoreMBean coreMBean;

	@Autowired 
	private CoreService coreService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;

	
	/**
	 * Rebuilt by init on every request; elements appear in menu.json order.
	 */
	private MenuModel model;

    public MenuMBean() {
    }
    
    public MenuModel getModel() {
    	return model;
    }
  
    @PostConstruct
    public void init() 
    {
    	// Loaded through the class loader, so the name is resolved from the classpath root, not
    	// the file system.
    	String menuFileName = "menu.json";
    	
    	InputStream inputStream = this.getClass()
    			.getClassLoader()
    			.getResourceAsStream(menuFileName);

		ObjectMapper mapper = new ObjectMapper();
		try 
		{
			// The anonymous TypeReference keeps the generic element type, so Jackson builds
			// MenuJson objects rather than maps.
			List<MenuJson> menuData = mapper.readValue(inputStream, new TypeReference<List<MenuJson>>() {});
			
			// Created only after parsing succeeds, so a failed read leaves the model null rather
			// than empty.
			model = new DefaultMenuModel();
	        // An empty module string counts as no module selected and yields the module chooser.
	        if (coreMBean.getModulo() == null || coreMBean.getModulo().isEmpty() ) 
	        {
	        	createMenuModulos(menuData);
	        } 
	        else
	        {
				createMenuModulo(coreMBean.getModulo(), menuData);
	        }
		} 
		catch (JsonParseException jsonExc) 
		{
			// Both Jackson exceptions are subclasses of IOException, so they must be caught before
			// it; all three cases are only logged and the page renders without a menu model.
			logger.error("jsonExc", jsonExc);
		} 
		catch (JsonMappingException jsonExc) 
		{
			logger.error("jsonExc", jsonExc);
		} 
		catch (IOException ioExc) 
		{
			logger.error("ioExc", ioExc);
		}
        
   }
    
    /**
     * Adds one top-level item per qualifying entry, in JSON order. An entry qualifies only if it
     * names a module and has at least one item, the user owns that module, and it is either
     * unrestricted or the user has the administrator profile. Entries without a module are skipped
     * here.
     */
    private void createMenuModulos(List<MenuJson> menuData)
    {
    	for (MenuJson itemMenu: menuData)
    	{
    		if ( itemMenu.getModulo()!=null && 
    				itemMenu.getItems()!=null &&
	    			!itemMenu.getItems().isEmpty() && 
	    			coreMBean.hasModulo(itemMenu.getModulo()) &&
	    			(itemMenu.getRestrito()==null || 
	    				!itemMenu.getRestrito() || coreMBean.getPerfilAdministrador() ))
	    	{
        		// The command is an EL expression built from the entry's module code: for code X
        		// it becomes #{menuMBean.gotoModulo('X')}, evaluated when the item is clicked.
        		DefaultMenuItem menuItem = DefaultMenuItem.builder()
		        		.value(itemMenu.getLabel())
		        		.command(String.format("#{menuMBean.gotoModulo('%s')}", itemMenu.getModulo()))
		        	    .icon(itemMenu.getIcon())
		        	    .ajax(true)        		    
		        	    .immediate(false)
		        	    .title("")
		        	    .build();
		        
		        model.getElements().add(menuItem);  
	    	}
    	}
    }
    
    /**
     * Builds the menu for one selected module. A top-level entry is kept when its module is null
     * or equals modulo. If it has a shared-module list, the user must also own at least one listed
     * module, and a restricted entry needs the administrator profile. An entry that survives
     * becomes a direct item when it has an action; otherwise, for non-external users, its children
     * become items and nested submenus, appended after an optional home item.
     */
    private void createMenuModulo(String modulo, List<MenuJson>  menuData)
    {
    	// Leaves the model empty when no module is given or the user does not own it.
    	if (modulo == null || modulo.isEmpty() || !coreMBean.hasModulo(modulo)) 
    	{
    		return;
    	}

    	// The home item is added only if some reachable entry carries a permission the user holds;
    	// see hasAnyPermissionForModule.
    	boolean hasAnyPermission = hasAnyPermissionForModule(modulo, menuData);
        
    	if (hasAnyPermission) 
    	{
	    	DefaultMenuItem menuItem = DefaultMenuItem.builder()
	        		.value("Início")
	        		.icon("fas fa-home")
	        		.command("#{menuMBean.goHome()}")
	        		.build();
	
	    	model.getElements().add(menuItem);  
    	}
    	
        for (MenuJson itemMenu: menuData)
        {
        	// Entries with no module are common to every module and pass this test.
        	if (itemMenu.getModulo()!=null && !itemMenu.getModulo().equals(modulo))
        	{
        		continue;
        	}

        	// A non-null but empty list leaves adtMod false, so the entry is hidden.
        	if (itemMenu.getModulosCompartilhados()!=null)
        	{
        		boolean adtMod = false;
        		for (String mdl: itemMenu.getModulosCompartilhados())
        		{
        			if (coreMBean.hasModulo(mdl))
        			{
        				adtMod = true;
        				break;
        			}
        		}
        		
        		if (!adtMod)
        		{
                	continue;
        		}
        	}

        	if (itemMenu.getRestrito()!=null && itemMenu.getRestrito() && !coreMBean.getPerfilAdministrador())
        	{
        		continue;
        	}

        	
        	if (itemMenu.getModulo()==null || itemMenu.getModulo().equals(modulo)) 
        	{
        		// Itens de menu sem items
        		
	        	if (itemMenu.getAction()!=null)
	        	{

	        		// Entries without a permission name are shown to every user who passed the
	        		// filters above.
	        		if(itemMenu.getPermissao()!= null && !coreMBean.hasPermissaoAcesso(itemMenu.getPermissao())) {
	        			continue;
	        		}
	        		
	        		String urlAction = itemMenu.getAction();
	        		
	        		// Example: action /pages/a.xhtml becomes /pages/a.xhtml?faces-redirect=true;
	        		// an action already containing ?faces-redirect is kept as is.
	        		if (!urlAction.contains("?faces-redirect"))
	        			urlAction = urlAction + "?faces-redirect=true";
	        		
	        		// Top-level action entries use command rather than url and get no icon.
	        		DefaultMenuItem menuItem = DefaultMenuItem.builder()
			        		.value(itemMenu.getLabel())
			        		.command(urlAction)
					        .build();
			        
			        model.getElements().add(menuItem);    			        
	        	} // if (itemMenu.getAction()!=null)
	        	else
	        	{
		        	// item de menu com sub-menus	(sub-menu = item)	        	
		        	if (itemMenu.getItems()!=null && !coreMBean.isUsuarioExterno())
		        	{
		        		// External users never reach here, so they see only direct action entries
		        		// of the selected module.
		        		for (MenuJson subItemMenu: itemMenu.getItems())
		        		{	
		        			// A child is skipped when it names a module other than the selected
		        			// one, or one the user does not own, or when it is restricted and the
		        			// user is not an administrator; children without a module are kept.
		        			if(	(coreMBean.getModulo()!=null && subItemMenu.getModulo()!=null &&
		        					(!subItemMenu.getModulo().equals(coreMBean.getModulo())  || !coreMBean.hasModulo(subItemMenu.getModulo()))) ||
		        					(subItemMenu.getRestrito()!=null && subItemMenu.getRestrito() && !coreMBean.getPerfilAdministrador()))
		        			{

		        				continue;
		        			}		        			
		        			
		        			if (subItemMenu.getAction()!=null)
		        			{
		        				// sub-menu aponta p/pagina xhtml
		        				
		        				if(subItemMenu.getPermissao()!= null && !coreMBean.hasPermissaoAcesso(subItemMenu.getPermissao())) {
				        			continue;
			        			}
		        				
		        				DefaultMenuItem.Builder mb = DefaultMenuItem.builder().value(subItemMenu.getLabel());
		        				
		        				if (subItemMenu.getIcon()!=null)
		        					mb.icon(subItemMenu.getIcon());
		        			        			        				
		    	        		String urlAction = subItemMenu.getAction();
		    	        		
				        		// Actions naming a .faces or .xhtml page become a URL navigation
				        		// with the redirect flag added; any other action string is used as
				        		// the item's command.
				        		if (urlAction.contains(".faces") || urlAction.contains(".xhtml"))
				        		{
				        			// a acao aponta p/uma pagina xhtml
				        			if (!urlAction.contains("?faces-redirect"))
				        				urlAction = urlAction + "?faces-redirect=true";
				        			
				        			mb.url(urlAction);
				        		}
				        		else
				        		{
				        			mb.command(urlAction);
				        		}
		    	        		
				        		DefaultMenuItem subMenuItem = mb.build();
				        		
				        		// Se for modulo de correspondências e for a permissão de consulta
				        		if (TipoModulo.CORRESPONDENCIAS.getSigla().equals(modulo) && 
				        		    "Consultar correspondências".equals(subItemMenu.getPermissao())) {
				        			
				        			try {
				        				// Counts are for the user's company id and user id. Zero
				        				// leaves the item without a badge. Any exception,
				        				// including a null company or user in coreMBean, is logged
				        				// as a warning so the menu still builds.
				        				int pendentes = correspondenciaService.countPendentesAprovacao(
				        						coreMBean.getEmpresaUser().getId().getIdEmpresa(),
				        						coreMBean.getUsuario().getId());
				        				if (pendentes > 0) {
				        					subMenuItem.setBadge(pendentes);
				        				}
				        			} catch (Exception ex) {
				        				logger.warn("Erro ao contar aprovações pendentes para badge", ex);
				        			}
				        		}
				        		
					        	model.getElements().add(subMenuItem);				        	
		        			}
		        			else if (subItemMenu.getItems()!=null)
		        			{		        				
		        				// sub-menu nivel 2  (sub-menu 2 = subitem)
		        				DefaultSubMenu subMenuLvl2 = DefaultSubMenu.builder()
		        			            .label(subItemMenu.getLabel())
		        			            .build();
		        				
		        				if (subItemMenu.getIcon()!=null)
		        					subMenuLvl2.setIcon(subItemMenu.getIcon());
		        				
		        				// A child with its own items becomes a titled submenu. Only
		        				// grandchildren that have an action become items; grandchildren
		        				// without an action are dropped, so nesting stops at this level.
		        				for (MenuJson subItemLv2: subItemMenu.getItems())
		        				{
				        			// Same skip rules as for level-1 children, checked in the
				        			// opposite order.
				        			if ((	subItemLv2.getRestrito()!=null && subItemLv2.getRestrito() && 
				        					!coreMBean.getPerfilAdministrador())
				        					||
				        					(	coreMBean.getModulo()!=null && 
				        					 	subItemLv2.getModulo()!=null &&
				        						(!subItemLv2.getModulo().equals(coreMBean.getModulo())  || !coreMBean.hasModulo(subItemLv2.getModulo()))
				        						)
				        					)
				        			{
				        				continue;
				        			}		        			
		        				
		        					if (subItemLv2.getAction()!=null)
				        			{
				        				// sub-submenu aponta p/pagina xhtml
				        				if(subItemLv2.getPermissao()!= null && !coreMBean.hasPermissaoAcesso(subItemLv2.getPermissao())) {
						        			continue;
					        			}
				        				
				        				// Level-2 items get no icon, unlike level-1 items.
				        				DefaultMenuItem.Builder mb = DefaultMenuItem.builder()
				        						.value(subItemLv2.getLabel());				        				
				        				
			    	        			String urlAction = subItemLv2.getAction();
							        	if(urlAction.contains(".faces") || urlAction.contains(".xhtml"))
							        	{
							        		// a acao aponta p/uma pagina xhtml
							        		if (!urlAction.contains("?faces-redirect"))
							        			urlAction = urlAction + "?faces-redirect=true";
							        			
							        		mb.url(urlAction);				        		
							        	}
							        	else
							        	{
							        		mb.command(urlAction);
							        	}
				        			         
							        	DefaultMenuItem subLv2MenuItem = mb.build();
										subMenuLvl2.getElements().add(subLv2MenuItem);							
				        			}
		        				}

		        				// Added only if at least one grandchild survived filtering, so
		        				// empty groups never appear.
		        				if (subMenuLvl2.getElements().size()>0)
		        				{
		        					String subLbl = subItemMenu.getLabel();
						        	boolean dropDownItem = false;
		        					if (subItemMenu.getDropDownItem()!=null && subItemMenu.getDropDownItem())
									{		        				
		        						dropDownItem = true;		        					
									}							        	
		        				
		        					if (subLbl.equalsIgnoreCase("Cadastros") || 
		        						subLbl.equalsIgnoreCase("Relatórios") ||
		        						dropDownItem == false)
		        					{
		        						model.getElements().add(subMenuLvl2);
		        					}
		        					else
		        					{
		        						model.getElements().add(subMenuLvl2);
		        					}
		        				}
		        			}
		        		
		        		} // for (MenuJson subItemMenu: itemMenu.getItems())
		        	} // if (itemMenu.getItems()!=null)
		        } // if (itemMenu.getAction()!=null)
        	} // if (itemMenu.getModulo()==null || itemMenu.getModulo().equals(modulo))
        } // for (MenuJson itemMenu: menuData)
        
    }

    /**
     * Clears the selected module so the next request builds the module chooser, and returns the
     * main page outcome. When coreMBean has no main page it returns null, which keeps the current
     * view and leaves the module unchanged.
     */
    public String goHome()
    {
    	if (coreMBean.getMainPage() == null)
    	{
    		return null;
    	}
    	
    	coreMBean.setModulo(null);
		return coreMBean.getMainPage();
    }
    
    /**
     * Target of the chooser's commands. A null, empty or unowned module returns null and changes
     * nothing. Otherwise the module is stored and the outcome is built as /pages plus a module
     * page plus ?faces-redirect=true. External users, and modules or permission sets that match no
     * branch, get /pages?faces-redirect=true. Example: DEMANDAS with only "Demandas - Áreas" falls
     * through both checks to getRedirectPageForDemandas, giving
     * /pages/demandas/demandaAreas.xhtml?faces-redirect=true.
     */
    public String gotoModulo(String modulo)
    {
    	logger.debug("Selecionando módulo: {}", modulo);
    	
    	if (modulo == null || modulo.isEmpty())
    	{
    		return null;
    	}

    	if (!coreMBean.hasModulo(modulo))
    	{
    		return null;
    	}
    	
    	// Stored before the URL is built, so the module changes even for external users who get no
    	// module page.
    	coreMBean.setModulo(modulo);
    	   
    	StringBuilder urlRouter = new StringBuilder();
    	urlRouter.append("/pages");

    	if (!coreMBean.getUsuario().isExterno())
    	{
    		 
	    	// This check stands apart from the else-if chain below, which is still evaluated for
	    	// the same code afterwards.
	    	if(modulo.equals(TipoModulo.CORRESPONDENCIAS.getSigla()))
	    	{
	    		urlRouter.append("/correspondencias/mainCorresp.xhtml");
	    	}
	    	
	    	if (modulo.equals(TipoModulo.NOTIFICACOES.getSigla()))
	    	{
	            urlRouter.append("/notificacoes/mainNotificacoes.xhtml");
	    	}
	    	else if(modulo.equals(TipoModulo.PLEITOS.getSigla()))
	    	{
	            urlRouter.append("/pleitos/mainPleitos.xhtml");
	    	}
	    	else if (modulo.equals(TipoModulo.MEIO_AMBIENTE.getSigla()))
	    	{
	            urlRouter.append("/meioAmbiente/consultaLicencas.xhtml");
	    	}
	    	else if (modulo.equals(TipoModulo.DEMANDAS.getSigla()))
	    	{
	    		// Checked in a fixed order; the first permission held picks the landing page.
	    		if (coreMBean.hasPermissaoAcesso("Demandas - Consulta demandas"))
	    		{
	    			
	                urlRouter.append("/demandas/demanda/consultaDemandas.xhtml");
	    		}
	    		else if (coreMBean.hasPermissaoAcesso("Faixa de Domínio - Consulta demandas"))
	    		{
	    			
		             
	                urlRouter.append("/demandas/faixaDominio/consultaFaixaDominio.xhtml");
	    		}
	    		else
	    		{
	    			// getRedirectPageForDemandas always returns a path, ending with a no-access
	    			// page.
	    			String redirectPage = getRedirectPageForDemandas();
				    urlRouter.append(redirectPage);
	    		}
	    		
	    	}
	    	else if (modulo.equals(TipoModulo.DEMANDAS_FEDERADAS.getSigla()))
	    	{
	    		// Unlike DEMANDAS there is no fallback here: a user holding none of these five
	    		// permissions gets /pages?faces-redirect=true.
	    		if (coreMBean.hasPermissaoAcesso("Demandas Integrada - Consulta demandas"))
	    		{
	    			
	                urlRouter.append("/demandas/demandaFederada/consultaDemandaFederada.xhtml");
	    		}
	    		else if (coreMBean.hasPermissaoAcesso("Faixa de Domínio Integrada - Consulta demandas"))
	    		{
	    			urlRouter.append("/demandas/faixaDominioFederada/consultaFaixaDominioFederada.xhtml");
	    		}
	    		else if (coreMBean.hasPermissaoAcesso("Demandas Integrada - Dashboards"))
	    		{
	    			
	                urlRouter.append("/demandas/demandaFederada/dashboardDemandaFederada.xhtml");
	    		}
	    		else if (coreMBean.hasPermissaoAcesso("Faixa de Domínio Integrada - Dashboards"))
	    		{
	    			
	                urlRouter.append("/demandas/faixaDominioFederada/dashboardFaixaDominioFederada.xhtml");
	    		}
	    		else if (coreMBean.hasPermissaoAcesso("Faixa de Domínio Integrada - Adicionar demanda"))
	    		{
	    			
	                urlRouter.append("/demandas/faixaDominioFederada/faixaDominioFederadaCreate.xhtml");
	    		}
	    	}
	    	else if (modulo.equals(TipoModulo.OBRIGACOES.getSigla()))
	    	{
	            
	            urlRouter.append("/obrigacao/mainObrigacoes.xhtml");
	    	}
	    	else if (modulo.equals(TipoModulo.CONSERVACAO.getSigla()))
	    	{
	    		// Without either permission the outcome is /pages?faces-redirect=true.
	    		if (coreMBean.hasPermissaoAcesso("Equipes"))
	    		{
	    			
	            	urlRouter.append("/cadastros/equipe.xhtml");
	    		}
	    		else if (coreMBean.hasPermissaoAcesso("FORNECEDORES"))
	    		{
	    			urlRouter.append("/cadastros/fornecedores.xhtml"); 
	    		}
	            
	    	}
	    	else if (modulo.equals(TipoModulo.DOCUMENTOS.getSigla()))
	    	{
	            urlRouter.append("/documentos/mainDocumentos.xhtml");
	    	}
	    	else if(modulo.equals(TipoModulo.RELACOES_INSTITUCIONAIS.getSigla()))
	    	{
	            urlRouter.append("/relacoes/agendaReunioes.xhtml");
	    	}
	    	else if (modulo.equals(TipoModulo.SEGURANCA.getSigla()))
	    	{
	            urlRouter.append("/seguranca/usuarios.xhtml");
	    	}
	    	else if (modulo.equals(TipoModulo.CADASTROS.getSigla()))
	    	{
				urlRouter.append("/cadastros/cidades.xhtml");
	    	}
    	}
    	
    	// Appended in every case, so each non-null outcome is a redirect.
    	urlRouter.append("?faces-redirect=true");
    	
    	return urlRouter.toString();
    }
    
    /**
     * Applies the same top-level filters as createMenuModulo: module match, shared modules and
     * restriction. It then searches the entry, its children and their children for any permission
     * name the user holds, returning true on the first hit. Entries without a permission never
     * count, and children are checked only for restriction and permission, not for module or the
     * external-user flag.
     */
    private boolean hasAnyPermissionForModule(String modulo, List<MenuJson> menuData) {
        for (MenuJson itemMenu : menuData) {
            if (itemMenu.getModulo() != null && !itemMenu.getModulo().equals(modulo)) {
        		continue;
        	}
            
            if (itemMenu.getModulosCompartilhados()!=null)
        	{
        		boolean adtMod = false;
        		for (String mdl: itemMenu.getModulosCompartilhados())
        		{
        			if (coreMBean.hasModulo(mdl))
        			{
        				adtMod = true;
        				break;
        			}
        		}
        		
        		if (!adtMod)
        		{
                	continue;
        		}
        	}
            
            if (itemMenu.getRestrito() != null && itemMenu.getRestrito() && !coreMBean.getPerfilAdministrador()) {
            	continue;
            }
            
            // Check for item with permission
            if (itemMenu.getPermissao() != null) {
                if (coreMBean.hasPermissaoAcesso(itemMenu.getPermissao())) {
                	return true;
                }
            }
            
            // Check for sub-items with permissions
            if (itemMenu.getItems() != null) {
                for (MenuJson subItemMenu : itemMenu.getItems()) {
                    if (subItemMenu.getRestrito() != null && subItemMenu.getRestrito() && !coreMBean.getPerfilAdministrador()) {
                    	continue;
                    }
                    if (subItemMenu.getPermissao() != null) {
                        if (coreMBean.hasPermissaoAcesso(subItemMenu.getPermissao())) {
                            return true;
                        }
                    }
                    
                    // Check for sub-sub-items with permissions
                    if (subItemMenu.getItems() != null) {
                        for (MenuJson subItemLv2 : subItemMenu.getItems()) {
                            if (subItemLv2.getRestrito() != null && subItemLv2.getRestrito() && !coreMBean.getPerfilAdministrador()) {
                                continue;
                            }
                            if (subItemLv2.getPermissao() != null) {
                                if (coreMBean.hasPermissaoAcesso(subItemLv2.getPermissao())) {
                            	return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // No match means the module menu gets no home item.
        return false;
    }
    
    /**
     * Tried in this fixed order; the first permission held decides the page. The path is relative
     * to /pages, which gotoModulo prefixes.
     */
    private String getRedirectPageForDemandas() {
        // Check permissions and return the appropriate page
        if (coreMBean.hasPermissaoAcesso("Demandas - Dashboards")) {
            return "/demandas/demanda/dashboardDemandas.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Faixa de Domínio - Dashboards")) {
            return "/demandas/faixaDominio/dashboardFaixaDominio.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Demandas - Áreas")) {
            return "/demandas/demandaAreas.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Demandas - Objetivos")) {
            return "/demandas/demandaObjetivos.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Demandas - Tipos")) {
            return "/demandas/demandaTipos.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Demandas - Tipo de Solicitante")) {
            return "/demandas/demandaTipoSolicitante.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Índices de Priorização")) {
            return "/demandas/indicesPriorizacao.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Demandas - Pesos de Priorização")) {
            return "/demandas/pesosPriorizacao.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Cadastros - Fale Conosco")) {
            return "/demandas/faleConosco.xhtml";
        }
        if (coreMBean.hasPermissaoAcesso("Cadastros - Perguntas Frequentes")) {
            return "/demandas/perguntasFrequentes.xhtml";
        }
        // Default fallback page
        return "/demandas/demandaNotAcess.xhtml";
    }   
    
    
    
    /**
     * Returns the file-system path of the company logo under the repository's img folder. It
     * returns null when the repository path is null or empty or the file does not exist. Example:
     * repository /repo and logo name logo.png on a system using / as separator give
     * /repo/img/logo.png.
     */
    public String getLogomarca()
    {
    	// Requires coreMBean to have a user company; a null in this chain throws here.
    	Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();		
		String defPath = coreService.getRepoPath(idEmpresa);
		// The reference value is cast to String, so a value of another type raises
		// ClassCastException.
		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);

		if  (defPath != null && !defPath.isEmpty())
		{
			StringBuilder logoFile = new StringBuilder();
			logoFile.append(defPath);
	    	logoFile.append(File.separator);
	    	logoFile.append("img");
	    	logoFile.append(File.separator);
	    	logoFile.append(logomarca);
	    	
	    	File fileLogo = new File(logoFile.toString());
	    	if (fileLogo.exists() == false) 
	    	{
	    		return null;
	    	}
	    	
	    	return logoFile.toString();
		}
    	
    	return null;
    }
    
    
	
}
