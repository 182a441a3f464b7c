/*
 * Spring REST controller under /api/usuarios that reads and writes user accounts, profiles, access
 * groups, company links, areas, permissions, audit entries and preferences, handing the data work
 * to SegurancaService, CoreService and CadastroService. Many handlers first resolve the caller
 * with getUsuarioByJWT from BaseRestService, reload that account by login, and then call a service
 * with the caller's id as the acting user. Before returning entities, several handlers null out
 * audit fields, ids and back-references. Failures follow one pattern: a BusinessException, and in
 * many handlers any other exception, is logged and rethrown as a 400 ResponseStatusException
 * carrying the message. Profile update can also store an avatar file under the configured public
 * folder, and the Excel export streams a workbook built from the same filters as the company user
 * list.
 */
package br.com.galmetec.gesconsys.rest.seguranca;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSave;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.beans.sso.UserAzureVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.seguranca.RelatorioUsuariosExcel;
import br.com.galmetec.gesconsys.rest.BaseRestService;
import br.com.galmetec.gesconsys.utils.MD5Utils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Stateless controller: per-request data lives only in locals, and the four fields are shared,
 * injected collaborators. No handler keeps anything between calls.
 */
@RestController
@Tag( description = "REST Services para usuários", name = "usuários" )
@RequestMapping( "/api/usuarios" )
public class UsuariosRestServices extends BaseRestService {

	/**
	 * Shared static logger. Handlers log their entry at debug level and log each caught exception
	 * at error level before turning it into an HTTP status.
	 */
	private static Logger logger = LoggerFactory.getLogger( UsuariosRestServices.class );

	/**
	 * Source of supplier and road records. Only getUserInfo uses it.
	 */
	@Autowired
	private CadastroService cadastroService;
	/**
	 * Used for company lookups by sigla, reference values per company, and user preferences.
	 */
	@Autowired
	private CoreService coreService;
	/**
	 * Main collaborator. Almost every handler reads or saves users, groups, companies, areas,
	 * permissions and audit entries through it.
	 */
	@Autowired
	private SegurancaService segurancaService;
	/** Folder WEB serves at its root: an avatar's URL /uploads/avatars/<file> is its path there. */
	@Value( "${gescon.public.path}" )
	private String publicPath;

	/**
	 * Builds a flat JSON map for the calling user: identity fields, third-party and
	 * environmental-admin markers worked out from group membership, profile fields masked when
	 * anonymous mode is on, the profile road, the full road list, groups and company names. A
	 * LinkedHashMap keeps the key order in which the values are put.
	 */
	@GetMapping( path = "/info" )
	@Operation(summary = "Informações detalhadas do usuário")
	public @ResponseBody ResponseEntity<Map<String, Object>> getUserInfo( HttpServletRequest request ) {

		logger.debug( "Executando UsuarioRestServices GET UserInfo..." );

		try {

			Map<String, Object> result = new LinkedHashMap<>();
			// Null here means the request carries no resolvable user.
			PublicUser pbUser = getUsuarioByJWT( request );
			if( pbUser == null ) {
				throw new ResponseStatusException( HttpStatus.NOT_FOUND, "Usuário não está conectado." );
			}

			// The token's login is matched against both login and e-mail. The PublicUser from the
			// token is only used to get that login, and the full Usuario is read again from the
			// service.
			Usuario user = segurancaService.getUsuarioByLoginOrMail( pbUser.getLogin() );
			List<GrupoAcessoUsuario> grupos = null;
			List<String> perfis = new ArrayList<>();
			List<Empresa> empresas = null;
			UsuarioPerfil perfil = null;
			List<UsuarioGrupo> gruposUsuario;
			List<UsuarioEmpresa> empresasUsuario;
			Boolean usuarioTerceiro = false;
			Boolean usuarioAdminAmb = false;

			if( user == null ) {
				throw new ResponseStatusException( HttpStatus.NOT_FOUND, "Usuário não encontrado." );

			} else {

				pbUser = new PublicUser( user );

				// These three lookups feed everything below. The group list is reused inside the
				// company loop to test membership against each company's configured profile ids.
				gruposUsuario = segurancaService.findGrupoUsuariosByUsuario( user.getId() );
				empresasUsuario = segurancaService.findEmpresasByUsuario( user.getId() );
				perfil = segurancaService.getExtensaoPerfilByUsuario( user.getId() );

				grupos = new ArrayList<>();
				// Only the group entity inside each membership goes into the response. Its id,
				// creation time and inserting-user id are cleared on the objects the service
				// returned.
				if( gruposUsuario != null && !gruposUsuario.isEmpty() ) {
					for( UsuarioGrupo grupo : gruposUsuario ) {
						GrupoAcessoUsuario grp = grupo.getGrupoAcesso();
						grp.setId( null );
						grp.setDatHorCadastro( null );
						grp.setIdUsuarioIns( null );
						grupos.add( grp );
					}
				}

				empresas = new ArrayList<>();
				if( empresasUsuario != null && !empresasUsuario.isEmpty() ) {
					// For each company link, only the name and sigla are copied into a fresh
					// Empresa, so no other company field reaches the client.
					for( UsuarioEmpresa empUsr : empresasUsuario ) {
						Empresa emp = new Empresa();
						emp.setNomeFantasia( empUsr.getEmpresa().getNomeFantasia() );
						emp.setSigla( empUsr.getEmpresa().getSigla() );
						empresas.add( emp );

						// Each company can have its own configured group id for each special
						// profile, so each reference value is read with this company's id.
						Integer idEmp = empUsr.getId().getIdEmpresa();
						// Once any company marks the user as a third party, later companies skip
						// all three checks, including the environmental-admin check nested in this
						// block. Example: with links to companies A then B, if A's laboratory
						// third-party id matches a group, the ref name is added and A's admin
						// check still runs, but B is never examined.
						if( !usuarioTerceiro ) {
							// The cast expects the stored reference value to be an Integer. Null
							// means this company has no such profile configured, and the check is
							// skipped.
							Integer perfilTerceiroLaboratorio = ( Integer ) coreService.getRefValueByName( idEmp, TipoRefCode.LABORATORIO_PERFIL_TERCEIRO );
							if( perfilTerceiroLaboratorio != null ) {
								for( UsuarioGrupo grupo : gruposUsuario ) {

									// Membership is matched on the group id from the UsuarioGrupo
									// key. The contains test before each add keeps a ref name from
									// appearing twice in perfis.
									if( grupo.getId().getIdGrupoUsuario().equals( perfilTerceiroLaboratorio ) ) {
										usuarioTerceiro = true;
										if( !perfis.contains( TipoRefCode.LABORATORIO_PERFIL_TERCEIRO.getRefName() ) ) {
											perfis.add( TipoRefCode.LABORATORIO_PERFIL_TERCEIRO.getRefName() );
										}
										break;
									}
								}
							}
							// Only reached when the laboratory check did not match, so a user gets
							// at most one third-party ref name per company.
							if( !usuarioTerceiro ) {
								Integer perfilTerceiroMeioAmbiente = ( Integer ) coreService.getRefValueByName( idEmp, TipoRefCode.MEIO_AMBIENTE_PERFIL_TERCEIRO );
								if( perfilTerceiroMeioAmbiente != null ) {
									for( UsuarioGrupo grupo : gruposUsuario ) {

										if( grupo.getId().getIdGrupoUsuario().equals( perfilTerceiroMeioAmbiente ) ) {
											usuarioTerceiro = true;
											if( !perfis.contains( TipoRefCode.MEIO_AMBIENTE_PERFIL_TERCEIRO.getRefName() ) ) {
												perfis.add( TipoRefCode.MEIO_AMBIENTE_PERFIL_TERCEIRO.getRefName() );
											}

											break;
										}
									}
								}
							}

							// The admin flag is tested separately from the third-party flag. One
							// company can add both a third-party name and the admin name to
							// perfis.
							if( !usuarioAdminAmb ) {
								Integer perfAdmAmb = ( Integer ) coreService.getRefValueByName( idEmp, TipoRefCode.MEIO_AMBIENTE_PERFIL_ADMIN );
								if( perfAdmAmb != null ) {
									for( UsuarioGrupo grupo : gruposUsuario ) {

										if( grupo.getId().getIdGrupoUsuario().equals( perfAdmAmb ) ) {
											usuarioAdminAmb = true;
											if( !perfis.contains( TipoRefCode.MEIO_AMBIENTE_PERFIL_ADMIN.getRefName() ) ) {
												perfis.add( TipoRefCode.MEIO_AMBIENTE_PERFIL_ADMIN.getRefName() );
											}

											break;
										}
									}
								}
							}
						}
					}
				}

				// perfil is read from the profile extension. When the anonymous flag is set, the
				// name is replaced by a fixed label and personal fields are sent as null, while
				// login and id are still sent.
				boolean dadosAnonimos = perfil.isDadosAnonimosFlag();

				result.put( "nomeUsuario", dadosAnonimos ? "Usuário Anônimo" : user.getNome() );
				result.put( "login", user.getLogin() );
				result.put( "email", dadosAnonimos ? null : user.getEmail() );

				// The isAdmin key is only put when the flag is true. Clients must treat a missing
				// key as false.
				if( perfil.isAdministradorFlag() ) {
					result.put( "isAdmin", perfil.isAdministradorFlag() );
				}
				result.put( "isExterno", user.isExterno() );
				result.put( "terceiro", usuarioTerceiro );

				result.put( "userType", user.getTipo() );
				// True whenever the user has any granting-authority id, whatever its value.
				result.put( "poderConcedente", ( user.getIdPoderConcedente() != null ) );
				result.put( "externo", user.isExterno() );
				result.put( "ultimoAcesso", user.getDatHorUltimoLogin() );
				result.put( "refId", user.getId() );

				result.put( "cargo", dadosAnonimos ? null : user.getCargo() );
				result.put( "cpfCnpj", dadosAnonimos ? null : perfil.getCpfCnpj() );
				result.put( "matricula", dadosAnonimos ? null : perfil.getNroMatricula() );
				result.put( "endereco", dadosAnonimos ? null : perfil.getEndereco() );
				result.put( "cidade", dadosAnonimos ? null : perfil.getCidade() );
				result.put( "uf", dadosAnonimos ? null : perfil.getUf() );
				result.put( "telefone", dadosAnonimos ? null : perfil.getTelefone() );
				// Avatar URL, workplace, education, road use and vehicle type are sent even in
				// anonymous mode.
				result.put( "avatarUrl", perfil.getAvatarUrl() );
				result.put( "dadosAnonimos", dadosAnonimos );
				result.put( "localTrabalho", perfil.getLocalTrabalho() );
				result.put( "formacao", perfil.getFormacao() );
				result.put( "utilizacaoRodovia", perfil.getUtilizacaoRodovia() );
				result.put( "tipoVeiculo", perfil.getTipoVeiculo() );

				// The supplier's trade name is only added when the profile points to a supplier
				// and that supplier is found. Otherwise the key is left out.
				if( perfil.getIdFornecedor() != null ) {
					Fornecedor forn = cadastroService.getFornecedorById( perfil.getIdFornecedor() );
					if( forn != null ) {
						result.put( "fornecedor", forn.getFantasia() );
					}
				}
				Rodovia rodovia = null;
				// The profile's own road is loaded by id. Its company and audit fields are cleared
				// before it goes into the map, and it stays null when the profile has no road or
				// the id is not found.
				if( perfil.getIdRodovia() != null ) {
					rodovia = cadastroService.getRodoviaById( perfil.getIdRodovia() );
					if( rodovia != null ) {
						rodovia.setEmpresa( null );
						rodovia.setDatHorCadastro( null );
						rodovia.setIdUsuarioIns( null );
						rodovia.setDatHorAlteracao( null );
						rodovia.setIdUsuarioUpd( null );
					}
				}

				List<Rodovia> rodovias = null;

				// All roads, with every filter passed as null, go back so the client can offer a
				// choice. The same fields are cleared on each road as on the profile road.
				rodovias = cadastroService.findRodovias( null, null, null );
				for( Rodovia rdv : rodovias ) {
					rdv.setEmpresa( null );
					rdv.setDatHorCadastro( null );
					rdv.setIdUsuarioIns( null );
					rdv.setDatHorAlteracao( null );
					rdv.setIdUsuarioUpd( null );
				}

				result.put( "rodovias", rodovias );
				result.put( "rodovia", rodovia );

				result.put( "grupos", grupos );
				result.put( "empresas", empresas );
				result.put( "perfis", perfis );
			}

			return new ResponseEntity<>( result, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getUserInfo", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getUserInfo", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Returns the users the service finds for an optional search term. The second service argument
	 * is fixed at false, and the entities are returned without any fields being cleared.
	 */
	@GetMapping( path = "/all" )
	@Operation( summary = "Retorna todos os usuários cadastrados" )
	public @ResponseBody ResponseEntity<List<Usuario>> getUsuarios( HttpServletRequest request ) {
		logger.debug( "Executando UsuarioRestServices GET usuarios..." );

		try {

			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			String search = null;
			// With no search parameter, null goes to the service.
			if( request.getParameter( "search" ) != null ) {
				search = request.getParameter( "search" );
			}

			List<Usuario> usuarios = segurancaService.findUsuarios( search, false );
			return new ResponseEntity<>( usuarios, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getUsuarios", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getUsuarios", exc );
			// Every exception, including the BAD_REQUEST thrown above for a missing caller, comes
			// out as 400.
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Lists users linked to one or more companies, filtered by name search, profile names, type,
	 * status, blocked flag and last-update time. Each link is turned into an UsuarioEmpresaAreaVO.
	 */
	@GetMapping( path = "/{empresa}/all" )
	@Operation( summary = "Retorna os usuários associados com a empresa, através de filtro. " +
			"Pode ser informado o termo de busca, para buscar por partes do nome do usuário. " +
			" Ainda, pode ser informado o nome do perfil de usuário ou perfil interno." )
	public @ResponseBody ResponseEntity<List<UsuarioEmpresaAreaVO>> findUsuariosEmpresa(
			@PathVariable( name = "empresa" ) String empresa,
			@RequestParam( name = "search", required = false ) String search,
			HttpServletRequest request ) {
		logger.debug( "Executando UsuarioRestServices GET usuariosByEmpresa..." );

		try {

			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			// The path holds a company sigla. The company it resolves to supplies the id used to
			// translate profile keys and is the default company filter.
			Empresa emp = coreService.getEmpresaBySigla( empresa );
			if( emp == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Empresa não encontrada." );
			}

			// Each perfil value may appear many times. The keys COORDENACAO_OBRAS,
			// SUPERVISAO_AMBIENTAL and COORDENACAO_AMBIENTAL are turned into the description of
			// the group that the company's reference code points to, and any other value is passed
			// on as a group description as given. Example: perfil=COORDENACAO_OBRAS&perfil=Fiscal
			// sends the company's coordination group description followed by Fiscal.
			String[] perfisReq = request.getParameterValues( "perfil" );
			List<String> perfis = null;
			if( perfisReq != null && perfisReq.length > 0 ) {

				perfis = new ArrayList<>();
				for( String perfil : perfisReq ) {
					if( perfil.equals( "COORDENACAO_OBRAS" ) ) {
						// The returned group is dereferenced at once. A company with no group
						// configured for the code ends in the generic 400 handler.
						GrupoAcessoUsuario perfilCoord = segurancaService.getGrupoUsuarioByRefCode( emp.getId(), TipoRefCode.GERAL_PERFIL_COORDENACAO_OBRAS );
						perfis.add( perfilCoord.getDescricao() );

					} else if( perfil.equals( "SUPERVISAO_AMBIENTAL" ) ) {
						GrupoAcessoUsuario perfilSupAmb = segurancaService.getGrupoUsuarioByRefCode( emp.getId(), TipoRefCode.MEIO_AMBIENTE_PERFIL_SUPERVISAO_AMBIENTAL );
						perfis.add( perfilSupAmb.getDescricao() );

					} else if( perfil.equals( "COORDENACAO_AMBIENTAL" ) ) {
						GrupoAcessoUsuario perfilSupAmb = segurancaService.getGrupoUsuarioByRefCode( emp.getId(), TipoRefCode.MEIO_AMBIENTE_PERFIL_COORDENACAO_AMBIENTAL );
						perfis.add( perfilSupAmb.getDescricao() );

					} else {
						perfis.add( perfil );
					}
				}
			}

			ArrayList<Integer> empsId = new ArrayList<>();
			// Company ids from repeated empresas parameters replace the path company rather than
			// being added to it. Each value is trimmed and parsed as an Integer, and a non-numeric
			// value fails the request with 400 through the generic handler.
			String[] empresasReq = request.getParameterValues( "empresas" );
			if( empresasReq != null && empresasReq.length > 0 ) {
				for( String empReq : empresasReq ) {
					empsId.add( Integer.valueOf( empReq.trim() ) );
				}
			} else {
				empsId.add( emp.getId() );
			}

			String tipoUsuario = request.getParameter( "tipo" );

			String statusUsuario = request.getParameter( "status" );
			boolean inativosBool = ( ( statusUsuario != null ) && statusUsuario.equals( "I" ) );

			String bloqueados = request.getParameter( "bloqueado" );
			// Three-state filter: absent sends null, B sends true, and any other value sends
			// false.
			Boolean bloqueadosBool = null;
			if( bloqueados != null ) {
				bloqueadosBool = bloqueados.equals( "B" );
			}

			LocalDateTime lastUpdate = null;
			// The timestamp is tried in three layouts in turn: ISO local date-time with T, then
			// day/month/year joined to the time by a hyphen, then the same with a space. If all
			// three fail, lastUpdate stays null and the request still runs.
			if( request.getParameter( "lastUpdate" ) != null ) {
				//ISO vinda do POST
				try {
					lastUpdate = LocalDateTime.parse( request.getParameter( "lastUpdate" ) );
				} catch( DateTimeParseException dteExc ) {
					lastUpdate = null;
				}
				//UI-Grid como padrão
				if( lastUpdate == null ) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern( "dd/MM/yyyy-HH:mm:ss" );
						lastUpdate = LocalDateTime.parse( request.getParameter( "lastUpdate" ), dateFmt );
					} catch( DateTimeParseException dteExc ) {
						lastUpdate = null;
					}
				}
				//BR style (dd/MM/yyyy HH:mm:ss) 
				if( lastUpdate == null ) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern( "dd/MM/yyyy HH:mm:ss" );
						lastUpdate = LocalDateTime.parse( request.getParameter( "lastUpdate" ), dateFmt );
					} catch( DateTimeParseException dteExc ) {
						lastUpdate = null;
					}
				}

				logger.debug( "Usando lastUpdate==> {}", lastUpdate );
			}

			// The filter order here must match the service signature: company ids, search, profile
			// descriptions, type, inactive flag, blocked flag, last update.
			List<UsuarioEmpresa> usuariosEmp = segurancaService.findUsuariosByEmpresasAndGrupos( empsId, search, perfis, tipoUsuario, inativosBool, bloqueadosBool, lastUpdate );
			ArrayList<UsuarioEmpresaAreaVO> usuarios = new ArrayList<>();
			if( usuariosEmp != null ) {
				for( UsuarioEmpresa usuEmp : usuariosEmp ) {
					// One user linked to several companies can yield equal VOs. The contains test
					// uses the VO's equals to keep only the first, and each test scans the whole
					// list built so far.
					UsuarioEmpresaAreaVO user = UsuarioEmpresaAreaVO.fromUsuario( usuEmp );
					if( !usuarios.contains( user ) ) {
						usuarios.add( user );
					}
				}
			}

			return new ResponseEntity<>( usuarios, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getUsuarios", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getUsuarios", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Saves the user and profile carried inside the posted UsuarioPerfil, recording the caller's
	 * id and external IP as the acting user. Only BusinessException is turned into 400 here, so
	 * other exceptions reach Spring's own handling.
	 */
	@PostMapping( path = "/info" )
	@Operation( summary = "Grava as informações detalhadas do usuário" )
	public @ResponseBody ResponseEntity<PublicUser> postUsersInfo(
			HttpServletRequest request,
			@RequestBody UsuarioPerfil perfil ) {

		logger.debug( "API postUsersInfo..." );

		try {
			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			// The caller is reloaded by login only to get the numeric id passed to the service.
			PublicUser usuario = segurancaService.getUsuarioByLogin( usr.getLogin() );
			Integer idUsuario = usuario.getId();
			String ipExterno = getIpExterno( request );

			// The Usuario embedded in the body is the one saved, which is not necessarily the
			// caller.
			Usuario saved = segurancaService.saveUsuarioInfo( perfil.getUsuario(), perfil, idUsuario, ipExterno );

			return new ResponseEntity<>( new PublicUser( saved ), HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.saveUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}
	}

	/**
	 * Partial profile update for the caller, taken from form parameters. Blank login or name are
	 * ignored, other text fields overwrite even with an empty string, UF is normalized, and an
	 * optional avatar image is stored on disk. The saved values come back masked when anonymous
	 * mode is on.
	 */
	@PutMapping( path = "/info" )
	@Operation( summary = "Atualiza as informações do perfil do usuário" )
	public @ResponseBody ResponseEntity<Map<String, Object>> putUsersInfo(
			HttpServletRequest request,
			@RequestParam( value = "login", required = false ) String login,
			@RequestParam( value = "nomeUsuario", required = false ) String nomeUsuario,
			@RequestParam( value = "email", required = false ) String email,
			@RequestParam( value = "telefone", required = false ) String telefone,
			@RequestParam( value = "endereco", required = false ) String endereco,
			@RequestParam( value = "cidade", required = false ) String cidade,
			@RequestParam( value = "uf", required = false ) String uf,
			@RequestParam( value = "dadosAnonimos", required = false ) Boolean dadosAnonimos,
			@RequestParam( value = "avatar", required = false ) MultipartFile avatar ) {

		logger.debug( "API putUsersInfo..." );

		try {
			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			// Both records are loaded from the store, and only the parameters sent change them
			// before the single save below.
			Usuario usuario = segurancaService.getUsuarioByLoginOrMail( usr.getLogin() );
			UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario( usuario.getId() );

			// Login and name are trimmed and only applied when something is left after trimming,
			// so they cannot be cleared this way.
			if( login != null && !login.trim().isEmpty() ) {
				usuario.setLogin( login.trim() );
			}

			if( nomeUsuario != null && !nomeUsuario.trim().isEmpty() ) {
				usuario.setNome( nomeUsuario.trim() );
			}

			// No trim or blank test here: sending email= with no value stores an empty string. The
			// same holds for address, city and phone.
			if( email != null ) {
				usuario.setEmail( email );
			}
			if( endereco != null ) {
				perfil.setEndereco( endereco );
			}
			if( cidade != null ) {
				perfil.setCidade( cidade );
			}
			if( uf != null ) {
				// Full state names and two-letter codes both reach validarUf. Example: uf=minas
				// gerais is stored as MG, and uf=XX is refused.
				String ufValidada = validarUf( uf );
				if( ufValidada == null ) {
					throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "UF inválida: " + uf );
				}
				perfil.setUf( ufValidada );
			}
			if( telefone != null ) {
				perfil.setTelefone( telefone );
			}
			if( dadosAnonimos != null ) {
				perfil.setDadosAnonimosFlag( dadosAnonimos );
			}

			// An empty upload part counts as no avatar, and the stored URL is then left as it was.
			if( avatar != null && !avatar.isEmpty() ) {
				try {

					String contentType = avatar.getContentType();
					String originalFilename = avatar.getOriginalFilename();

					String[] tiposAceitos = {
						"image/jpeg",
						"image/jpg",
						"image/png",
						"image/webp",
						"image/svg+xml",
						"image/bmp",
						"image/tiff"
					};

					String[] extensoesAceitas = {
						".jpg", ".jpeg", ".png", ".webp", ".svg", ".bmp", ".tiff", ".tif"
					};

					// The file is accepted when the declared content type matches the list,
					// compared in lower case, or failing that when the original filename ends in a
					// listed extension. Either test is enough.
					boolean tipoValido = false;
					if( contentType != null ) {
						for( String tipo : tiposAceitos ) {
							if( contentType.toLowerCase().equals( tipo ) ) {
								tipoValido = true;
								break;
							}
						}
					}

					if( !tipoValido && originalFilename != null ) {
						String filename = originalFilename.toLowerCase();
						for( String ext : extensoesAceitas ) {
							if( filename.endsWith( ext ) ) {
								tipoValido = true;
								break;
							}
						}
					}

					if( !tipoValido ) {
						throw new ResponseStatusException(
								HttpStatus.BAD_REQUEST,
								"Tipo de arquivo não suportado. Aceitos: .jpg, .png, .webp, .svg, .bmp, .tiff" );
					}

					// 10485760 bytes is 10 × 1024 × 1024, the 10 MB named in the message.
					if( avatar.getSize() > 10485760 ) {
						throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Arquivo muito grande. Tamanho máximo: 10mb." );
					}

					String extension = null;
					// The extension is taken from the last dot of the original name, keeping its
					// case. Example: photo.final.PNG gives .PNG. Only a name without a dot falls
					// back to mapping the content type.
					if( originalFilename != null && originalFilename.contains( "." ) ) {
						extension = originalFilename.substring( originalFilename.lastIndexOf( "." ) );
					} else if( contentType != null ) {

						switch( contentType.toLowerCase() ) {
							case "image/png" -> extension = ".png";
							case "image/jpeg", "image/jpg" -> extension = ".jpg";
							case "image/gif" -> extension = ".gif";
							case "image/webp" -> extension = ".webp";
							case "image/svg+xml" -> extension = ".svg";
							case "image/bmp" -> extension = ".bmp";
							case "image/tiff" -> extension = ".tiff";
							default ->
								extension = null;
						}
					}

					if( extension == null || extension.isEmpty() ) {
						throw new ResponseStatusException(
								HttpStatus.BAD_REQUEST,
								"Não foi possível determinar a extensão do arquivo. Certifique-se de que o arquivo possui uma extensão válida (ex: .jpg, .png, .svg)" );
					}

					// Name pattern avatar_<user id>_<current millis><extension>. Each upload gets
					// a new file, and earlier files are left in place.
					String fileName = "avatar_" + usuario.getId() + "_" + System.currentTimeMillis() + extension;

					String avatarUrl = "/uploads/avatars/" + fileName;
					// createDirectories builds publicPath/uploads/avatars when missing and returns
					// the directory when it exists, and the upload is written to the file resolved
					// inside it. The URL set just after matches that location relative to the
					// public root.
					avatar.transferTo( Files.createDirectories( Path.of( publicPath, "uploads", "avatars" ) ).resolve( fileName ) );

					perfil.setAvatarUrl( avatarUrl );

					logger.info( "Avatar uploaded: {} (type: {}, size: {} bytes, extension: {}) -> {}",
							originalFilename, contentType, avatar.getSize(), extension, avatarUrl );

				} catch( ResponseStatusException rse ) {
					// Validation refusals are rethrown as they are so the next handler does not
					// turn them into 500. The outer catch of this method still rethrows them as
					// 400.
					throw rse;
				} catch( Exception e ) {
					logger.error( "Erro ao fazer upload do avatar", e );
					throw new ResponseStatusException( HttpStatus.INTERNAL_SERVER_ERROR, "Erro ao fazer upload do avatar." );
				}
			}

			String ipExterno = getIpExterno( request );
			// Account and profile are saved together, with the caller as both the subject and the
			// acting user.
			segurancaService.saveUsuarioInfo( usuario, perfil, usuario.getId(), ipExterno );

			Map<String, Object> result = new LinkedHashMap<>();
			// The flag read here is the value after this request's change, so turning anonymous
			// mode on masks the fields in this same response.
			boolean dadosAnonimosFlag = perfil.isDadosAnonimosFlag();

			result.put( "login", usuario.getLogin() );
			result.put( "nomeUsuario", dadosAnonimosFlag ? "Usuário Anônimo" : usuario.getNome() );
			result.put( "email", dadosAnonimosFlag ? null : usuario.getEmail() );
			result.put( "endereco", dadosAnonimosFlag ? null : perfil.getEndereco() );
			result.put( "cidade", dadosAnonimosFlag ? null : perfil.getCidade() );
			result.put( "uf", dadosAnonimosFlag ? null : perfil.getUf() );
			result.put( "telefone", dadosAnonimosFlag ? null : perfil.getTelefone() );
			result.put( "avatarUrl", perfil.getAvatarUrl() ); // Avatar público, sempre retorna
			result.put( "dadosAnonimos", dadosAnonimosFlag );

			return new ResponseEntity<>( result, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.putUsersInfo", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			// Any exception, including the upload's INTERNAL_SERVER_ERROR and the UF refusal,
			// reaches the client as 400 with that exception's message.
			logger.error( "Exc.putUsersInfo", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Creates or updates a user with profile, groups and companies in one call. The raw password
	 * is hashed first, then the caller's rights and the save's module decide whether only the
	 * caller's own account may be saved.
	 */
	@PostMapping( path = "/usuario" )
	@Operation( summary = "Salva o usuário" )
	public @ResponseBody ResponseEntity<UsuarioSave> saveUsuario( HttpServletRequest request, @RequestBody UsuarioSave save ) {

		try {

			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não informado." );
			}

			PublicUser usuario = segurancaService.getUsuarioByLogin( usr.getLogin() );

			logger.debug( "API saveUsuario({}) ...", usr.getLogin() );
			UsuarioPerfil perfilUser = segurancaService.getExtensaoPerfilByUsuario( usuario.getId() );
			boolean adminUsr = false;
			// A null administrator flag counts as not administrator.
			if( perfilUser.getAdministradorBoolean() != null ) {
				adminUsr = perfilUser.getAdministradorBoolean();
			}

			UsuarioPerfil perfil = save.getPerfil();
			// A password made only of 32 or 40 hex digits is stored as sent. Any other non-blank
			// value is replaced by MD5Utils.transformToMD5 of it, so a value already in hex-digest
			// form is not hashed twice. This happens before the permission checks below.
			if( StringUtils.hasText( perfil.getSenha() ) ) {

				String rawSenha = perfil.getSenha();
				if( !rawSenha.matches( "^[a-fA-F0-9]{32}$" ) && !rawSenha.matches( "^[a-fA-F0-9]{40}$" ) ) {
					perfil.setSenha( MD5Utils.transformToMD5( rawSenha ) );
				}
			}

			// A save without a login is refused for every caller.
			if( save.getLogin() == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Você não possui permissão para realizar esta ação." );
				
			} else if( !adminUsr && save.getModulo() == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Você não possui permissão para realizar esta ação." );

			} else if( save.getModulo() != null && ( !adminUsr || !save.getModulo().equals( TipoModulo.MEIO_AMBIENTE.getSigla() ) ) ) {
				if( !save.getLogin().equals( usuario.getLogin() ) || save.getUsuario() == null || !usuario.getId().equals( save.getUsuario().getId() )
						|| ( perfil.getIdUsuario() != null && !usuario.getId().equals( perfil.getIdUsuario() ) ) ) {
					throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Você não possui permissão para realizar esta ação." );
				}
			}

			// The caller's id and external IP are recorded as the acting user, whoever is being
			// saved.
			UsuarioSave userSaved = segurancaService.saveUsuario( save.getUsuario(), save.getPerfil(), save.getGrupos(), save.getEmpresas(), usuario.getId(), getIpExterno( request ) );

			return new ResponseEntity<>( userSaved, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.saveUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		}
	}

	/**
	 * Returns the caller's group memberships with the user reference, user id in the key, creation
	 * data and the group's own id and audit fields removed.
	 */
	@GetMapping( path = "/grupos" )
	@Operation(summary = "Lista os grupos de acesso associados com o usuário")
	public @ResponseBody ResponseEntity<List<UsuarioGrupo>> findGruposAcessoByUsuario( HttpServletRequest request ) {
		logger.debug( "Executando UsuarioRestServices GET gruposUsuario..." );

		try {
			PublicUser pbUser = getUsuarioByJWT( request );
			// pbUser is used without a null test, so a request without a resolvable user fails
			// inside the try and ends as 400.
			PublicUser user = segurancaService.getUsuarioByLogin( pbUser.getLogin() );

			List<UsuarioGrupo> result = segurancaService.findGrupoUsuariosByUsuario( user.getId() );
			for( UsuarioGrupo grp : result ) {
				grp.setUsuario( null );
				grp.getId().setIdUsuario( null );
				grp.setDatHorCadastro( null );
				grp.setIdUsuarioIns( null );
				GrupoAcessoUsuario gpu = grp.getGrupoAcesso();
				if( gpu != null ) {
					gpu.setId( null );
					gpu.setDatHorCadastro( null );
					gpu.setIdUsuarioIns( null );
					gpu.setDatHorAlteracao( null );
					gpu.setIdUsuarioUpd( null );
				}
			}

			return new ResponseEntity<>( result, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getGruposUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getGruposUsuario", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Lists every access group, optionally narrowed by the modulo request parameter, with audit
	 * fields cleared. The caller is not looked up.
	 */
	@GetMapping( path = "/grupos/all" )
	@Operation(summary = "Lista todo os grupos de acesso")
	public @ResponseBody ResponseEntity<List<GrupoAcessoUsuario>> findGruposAcesso( HttpServletRequest request ) {
		logger.debug( "Executando UsuarioRestServices GET gruposUsuario..." );

		try {
			String modulo = request.getParameter( "modulo" );

			List<GrupoAcessoUsuario> result = segurancaService.findGruposAcessoUsuarios( null, modulo );
			for( GrupoAcessoUsuario grp : result ) {
				grp.setDatHorCadastro( null );
				grp.setIdUsuarioIns( null );
				grp.setDatHorAlteracao( null );
				grp.setIdUsuarioUpd( null );
			}

			return new ResponseEntity<>( result, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getGruposUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getGruposUsuario", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Lists the caller's areas. Company, modules and user are cleared on each so only the area's
	 * own fields go out.
	 */
	@GetMapping( path = "/areas" )
	@Operation(summary = "Lista as áreas associadas com o usuário")
	public @ResponseBody ResponseEntity<List<UsuarioArea>> getAreasUsuario( HttpServletRequest request ) {
		logger.debug( "Executando UsuarioRestServices GET areasUsuario..." );

		try {
			PublicUser pbUser = getUsuarioByJWT( request );
			if( pbUser == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			PublicUser user = segurancaService.getUsuarioByLogin( pbUser.getLogin() );

			// The second argument is passed as null, so no extra narrowing is asked of the
			// service.
			List<UsuarioArea> result = segurancaService.findAreasByUsuario( user.getId(), null );
			for( UsuarioArea area : result ) {
				area.setEmpresa( null );
				area.setModulos( null );
				area.setUsuario( null );
			}

			return new ResponseEntity<>( result, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getAreasUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getAreasUsuario", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Saves a list of group memberships, allowed only for callers whose profile has the
	 * administrator flag.
	 */
	@PostMapping( path = "/gruposUsuario" )
	@Operation( summary = "Grava os grupos do usuário" )
	public @ResponseBody ResponseEntity<List<UsuarioGrupo>> postGruposUsuario(
			HttpServletRequest request,
			@RequestBody List<UsuarioGrupo> grupos ) {

		logger.debug( "API postGruposUsuario..." );

		try {
			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			// An empty or missing list is refused before any lookup.
			if( grupos == null || grupos.isEmpty() ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Grupos de usuário não encontrados." );
			}

			PublicUser usuario = segurancaService.getUsuarioByLogin( usr.getLogin() );
			if( !segurancaService.getExtensaoPerfilByUsuario( usuario.getId() ).isAdministradorFlag() ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Você não possui permissão para realizar esta ação." );
			}

			// Each membership is saved by its own call, in list order. A BusinessException
			// part-way stops the loop, so later entries are not sent, and the response returns the
			// list as posted.
			for( UsuarioGrupo grp : grupos ) {
				segurancaService.saveGrupoUsuario( grp );
			}

			return new ResponseEntity<>( grupos, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.saveGrupoUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}

	}

	/**
	 * Lists the caller's company links, clearing the user, audit data and profile on each link and
	 * several fields of the linked company.
	 */
	@GetMapping( path = "/empresas" )
	@Operation(summary = "Lista as empresas associadas com o usuário atual")
	public @ResponseBody ResponseEntity<List<UsuarioEmpresa>> getEmpresasUsuario( HttpServletRequest request ) {
		logger.debug( "Executando UsuarioRestServices GET empresasUsuario..." );

		try {
			PublicUser pbUser = getUsuarioByJWT( request );
			if( pbUser == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			PublicUser user = segurancaService.getUsuarioByLogin( pbUser.getLogin() );

			List<UsuarioEmpresa> result = segurancaService.findEmpresasByUsuario( user.getId() );
			for( UsuarioEmpresa emp : result ) {
				emp.setUsuario( null );
				emp.setDatHorCadastro( null );
				emp.setIdUsuarioIns( null );
				emp.setPerfil( null );
				// getEmpresa is dereferenced on every link, so each link must carry its company.
				emp.getEmpresa().setTipoEmpresa( null );
				emp.getEmpresa().setDatHorAlteracao( null );
				emp.getEmpresa().setDatHorCadastro( null );
				emp.getEmpresa().setCidade( null );
				emp.getEmpresa().setContrato( null );
			}

			return new ResponseEntity<>( result, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getGruposUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getGruposUsuario", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Saves a list of company links for any user, allowed only for callers with the administrator
	 * flag. Entries are saved one by one in order, and the posted list is returned as sent.
	 */
	@PostMapping( path = "/empresasUsuario" )
	@Operation( summary = "Grava as empresas do usuário" )
	public @ResponseBody ResponseEntity<List<UsuarioEmpresa>> postEmpresasUsuario(
			HttpServletRequest request,
			@RequestBody List<UsuarioEmpresa> empresas ) {

		logger.debug( "API postEmpresasUsuario..." );

		try {
			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			if( empresas == null || empresas.isEmpty() ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Empresas de usuário não encontradas." );
			}

			PublicUser usuario = segurancaService.getUsuarioByLogin( usr.getLogin() );
			if( !segurancaService.getExtensaoPerfilByUsuario( usuario.getId() ).isAdministradorFlag() ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Você não possui permissão para realizar esta ação." );
			}

			for( UsuarioEmpresa emp : empresas ) {
				segurancaService.saveEmpresaUsuario( emp );
			}

			return new ResponseEntity<>( empresas, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.saveGrupoUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}

	}

	/**
	 * Lists the permissions of one access group with audit fields cleared. For an administrator
	 * caller, one more entry built in memory is appended for module id 9999 with the security
	 * module sigla.
	 */
	@GetMapping( path = "/{idGrupoUsuario}/permissoes" )
	@Operation(summary = "Informações de permissões do grupo de usuário")
	public @ResponseBody ResponseEntity<List<PermissaoAcessoGrupo>> getPermissoes(
			HttpServletRequest request,
			@PathVariable( name = "idGrupoUsuario" ) Integer idGrupoUsuario ) {

		logger.debug( "Executando UsuarioRestServices GET permissoes..." );

		try {
			PublicUser pbUser = getUsuarioByJWT( request );
			if( pbUser == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			// Fields are cleared on the permissions and on each one's group, so every permission
			// must carry its group.
			List<PermissaoAcessoGrupo> result = segurancaService.findPermissoesByGrupo( idGrupoUsuario );
			for( PermissaoAcessoGrupo prm : result ) {
				prm.setDatHorCadastro( null );
				prm.setIdUsuarioIns( null );
				prm.getGrupoAcessoUsuario().setDatHorAlteracao( null );
				prm.getGrupoAcessoUsuario().setDatHorCadastro( null );
				prm.getGrupoAcessoUsuario().setIdUsuarioIns( null );
				prm.getGrupoAcessoUsuario().setIdUsuarioUpd( null );
			}

			PublicUser user = segurancaService.getUsuarioByLogin( pbUser.getLogin() );
			UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario( user.getId() );
			// The appended entry depends on the caller's administrator flag, not on the group
			// asked for. Two callers asking about the same group can therefore get different
			// lists.
			if( perfil.isAdministradorFlag() ) {
				PermissaoAcessoGrupo permSeg = new PermissaoAcessoGrupo( idGrupoUsuario, 9999 );
				permSeg.setModulo( new ModuloAcesso( 9999, "Módulo segurança", "Acesso Segurança", TipoModulo.SEGURANCA.getSigla(), null, null ) );
				result.add( permSeg );
			}

			return new ResponseEntity<>( result, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getPermissoes", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getPermissoes", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Lists the modules the caller may access. The service returns a Set, copied into a list in
	 * that set's iteration order, with module ids and parent ids cleared.
	 */
	@GetMapping( path = "/permissoes" )
	@Operation(summary = "Lista as permissões associadas com o usuário atual")
	public @ResponseBody ResponseEntity<List<ModuloAcesso>> findPermissoesByUsuario( HttpServletRequest request ) {
		logger.debug( "GET permissoesByUsuario..." );

		try {
			PublicUser pbUser = getUsuarioByJWT( request );
			if( pbUser == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			PublicUser user = segurancaService.getUsuarioByLogin( pbUser.getLogin() );

			Set<ModuloAcesso> permissoesUser = segurancaService.findPermissoesByUsuario( user.getId() );
			ArrayList<ModuloAcesso> permissoes = new ArrayList<>();
			for( ModuloAcesso permUsr : permissoesUser ) {
				permUsr.setId( null );
				permUsr.setIdModuloPai( null );
				// Only the parent's id is cleared, and its other fields stay. A module without a
				// parent is added as is.
				if( permUsr.getModuloPai() != null ) {
					permUsr.getModuloPai().setId( null );
				}
				permissoes.add( permUsr );
			}

			return new ResponseEntity<>( permissoes, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.findPermissoesByUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.findPermissoesByUsuario", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}

	}

	/**
	 * Returns every module from the service for any resolvable caller, without clearing fields.
	 */
	@GetMapping( path = "/permissoes/all" )
	@Operation(summary = "Lista as permissões de acesso da empresa")
	public @ResponseBody ResponseEntity<List<ModuloAcesso>> findPermissoesAcesso( HttpServletRequest request ) {

		try {
			PublicUser pbUser = getUsuarioByJWT( request );
			if( pbUser == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			logger.debug( "GET findPermissoesAcesso({})...", pbUser.getLogin() );
			List<ModuloAcesso> permissoes = segurancaService.findModulos();
			return new ResponseEntity<>( permissoes, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.findPermissoesAcesso", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.findPermissoesAcesso", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Replaces or adds the permissions of a group for one module, recording the caller's id.
	 * Checking the caller's rights is left to the service.
	 */
	@PostMapping( path = "/permissoesAcesso/{idGrupoUsuario}/{modulo}" )
	@Operation( summary = "Grava as permissões do grupo de usuário e módulo" )
	public @ResponseBody ResponseEntity<List<PermissaoAcessoGrupo>> postPermissoesAcesso(
			@PathVariable( name = "idGrupoUsuario" ) Integer idGrupoUsuario,
			@PathVariable( name = "modulo" ) String modulo,
			HttpServletRequest request,
			@RequestBody List<PermissaoAcessoGrupo> permissoes ) {

		logger.debug( "API postPermissoesAcesso..." );

		try {
			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			// An empty list is refused here, so this endpoint cannot be used to send no
			// permissions for a module.
			if( permissoes == null || permissoes.isEmpty() ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Permissões de usuário não encontradas." );
			}

			PublicUser user = segurancaService.getUsuarioByLogin( usr.getLogin() );
			segurancaService.savePermissoes( idGrupoUsuario, permissoes, modulo, user.getId() );

			return new ResponseEntity<>( permissoes, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.saveGrupoUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}
	}

	/**
	 * Lists audit entries for one company by sigla within an optional date range and type. The
	 * other service filters are passed as null, and no caller is looked up.
	 */
	@GetMapping( path = "/{empresa}/auditorias" )
	@Operation(summary = "Informações de auditoria de usuário")
	public @ResponseBody ResponseEntity<List<UsuarioAuditoria>> findAuditoria(
			HttpServletRequest request,
			@PathVariable( name = "empresa" ) String empresa,
			@RequestParam( name = "dataInicial", required = false ) LocalDate dataInicial,
			@RequestParam( name = "dataFinal", required = false ) LocalDate dataFinal,
			@RequestParam( name = "tipo", required = false ) Integer tipo ) {

		logger.debug( "Executando UsuarioRestServices GET getAuditoria..." );

		try {
			Empresa emp = coreService.getEmpresaBySigla( empresa );
			if( emp == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Empresa não encontrada." );
			}

			List<UsuarioAuditoria> result = segurancaService.findAuditoria( emp.getId(), null, dataInicial, dataFinal, null, null, null, tipo );
			return new ResponseEntity<>( result, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getAuditoria", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exc.getAuditoria", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Records one audit entry taken from the body's company id, description and type, with the
	 * caller as user and the request's external IP. The body is returned unchanged, not a record
	 * read back from the service.
	 */
	@PostMapping( path = "/auditoria" )
	@Operation( summary = "Grava a auditoria do usuário" )
	public @ResponseBody ResponseEntity<UsuarioAuditoria> postAuditoria(
			HttpServletRequest request,
			@RequestBody UsuarioAuditoria auditoria ) {

		logger.debug( "API postAuditoria..." );

		try {
			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			// This test runs after the caller lookup, so a missing caller is reported first.
			if( auditoria == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Auditoria de usuário não encontrada." );
			}

			segurancaService.registraAuditoria( auditoria.getIdEmpresa(), auditoria.getDescricao(), segurancaService.getUsuarioByLogin( usr.getLogin() ).getId(), auditoria.getTipo(), getIpExterno( request ) );

			return new ResponseEntity<>( auditoria, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.saveGrupoUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}

	}

	/**
	 * Saves the posted area with the caller's id as the acting user and returns the posted object.
	 */
	@PostMapping( path = "/areas" )
	@Operation( summary = "Grava a área do usuário" )
	public @ResponseBody ResponseEntity<UsuarioArea> postAreaUsuario( HttpServletRequest request, @RequestBody UsuarioArea area ) {

		logger.debug( "API postAreasUsuario..." );

		try {
			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não encontrado." );
			}

			PublicUser usu = segurancaService.getUsuarioByLogin( usr.getLogin() );
			if( area == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Área não encontrada." );
			}

			segurancaService.saveArea( area, usu.getId() );

			return new ResponseEntity<>( area, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.saveAreaUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}
	}

	/**
	 * Deletes a user by id and returns the service's boolean. No caller is looked up.
	 */
	@DeleteMapping( path = "/{idUsuario}/deleteUsuario" )
	@Operation( summary = "Exclui usuário a partir do identificador do usuário" )
	public @ResponseBody ResponseEntity<Boolean> deleteUsuario(
			@PathVariable( name = "idUsuario" ) Integer idUsuario ) throws BusinessException {

		try {
			logger.debug( "deleteUsuario({})", idUsuario );
			return new ResponseEntity<>( segurancaService.deleteUsuario( idUsuario ), HttpStatus.OK );
		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.deleteUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}
	}

	/**
	 * Removes all area links of the given user and returns the service's boolean.
	 */
	@DeleteMapping( path = "/{idUsuario}/deleteAreas" )
	@Operation( summary = "Exclui areas a partir do identificador do usuário" )
	public @ResponseBody ResponseEntity<Boolean> deleteAreas(
			@PathVariable( name = "idUsuario" ) Integer idUsuario ) throws BusinessException {

		try {
			logger.debug( "deleteArea({})", idUsuario );
			return new ResponseEntity<>( segurancaService.deleteAreasUsuario( idUsuario ), HttpStatus.OK );
		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.deleteArea", bizExc );

			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}

	}

	/**
	 * Removes the company links of the given user. The second service argument is null, so no
	 * narrowing value is passed.
	 */
	@DeleteMapping( path = "/{idUsuario}/deleteEmpresas" )
	@Operation( summary = "Exclui todas as empresas do usuário" )
	public @ResponseBody ResponseEntity<Boolean> deleteEmpresas( @PathVariable Integer idUsuario )
			throws BusinessException {

		try {
			logger.debug( "deleteEmpresas({})", idUsuario );
			return new ResponseEntity<>( segurancaService.deleteEmpresasUsuario( idUsuario, null ), HttpStatus.OK );
		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.deleteEmpresas", bizExc );

			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}

	}

	/**
	 * Removes all group links of the given user and returns the service's boolean.
	 */
	@DeleteMapping( path = "/{idUsuario}/deleteGrupos" )
	@Operation( summary = "Exclui grupos a partir do identificador do usuário" )
	public @ResponseBody ResponseEntity<Boolean> deleteGrupos(
			@PathVariable( name = "idUsuario" ) Integer idUsuario ) throws BusinessException {

		try {
			logger.debug( "deleteGrupos({})", idUsuario );
			return new ResponseEntity<>( segurancaService.deleteGruposUsuario( idUsuario ), HttpStatus.OK );
		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.deleteGrupos", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}

	}

	/**
	 * Returns the stored user for the id as the service gives it, with no fields cleared.
	 */
	@GetMapping( path = "/{idUsuario}/usuario" )
	@Operation( summary = "Carrega o usuário pelo seu identificador" )
	public @ResponseBody ResponseEntity<Usuario> getUsuarioById( @PathVariable( name = "idUsuario" ) Integer usuario ) {

		try {
			logger.debug( "getUsuarioById({})", usuario );
			return new ResponseEntity<>( segurancaService.getUsuarioById( usuario ), HttpStatus.OK );
		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getUsuarioById", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}

	}

	/**
	 * Returns user, profile, groups and companies together, in the same UsuarioSave shape that
	 * saveUsuario accepts.
	 */
	@GetMapping( path = "/{idUsuario}/usuario/saved" )
	@Operation( summary = "Carrega o usuário pelo seu identificador, "
			+ "retornando em uma única chamada, seus grupos, empresas e perfil" )
	public @ResponseBody ResponseEntity<UsuarioSave> getUsuarioSavedById(
			@PathVariable( name = "idUsuario" ) Integer idUsuario ) {

		try {
			logger.debug( "getUsuarioSavedById({})", idUsuario );
			return new ResponseEntity<>( segurancaService.getUsuarioSavedById( idUsuario ), HttpStatus.OK );
		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getUsuarioSavedById", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
		}

	}

	/**
	 * Saves a password change, and with it the rest of the posted UsuarioSave. The {usuario} path
	 * segment is not bound to any parameter, and the user saved is the one in the body.
	 */
	@PutMapping( path = "/{usuario}/alterarSenha" )
	@Operation(summary = "Executa a alteração da senha do usuário")
	public @ResponseBody ResponseEntity<UsuarioSave> alteraSenha( HttpServletRequest request, @RequestBody UsuarioSave save ) {

		try {

			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não informado." );
			}

			PublicUser usuario = segurancaService.getUsuarioByLogin( usr.getLogin() );

			logger.debug( "API saveUsuario({}) ...", usr.getLogin() );
			// Refused unless the caller is an administrator or the save targets the caller: the
			// body user must be present with the caller's id, and the profile user id must be null
			// or the caller's. save.getPerfil() is read here, so a body without a profile fails
			// before the check completes.
			if( ( save.getUsuario() == null || !usuario.getId().equals( save.getUsuario().getId() )
					|| ( save.getPerfil().getIdUsuario() != null && !usuario.getId().equals( save.getPerfil().getIdUsuario() ) ) ) && !segurancaService.getExtensaoPerfilByUsuario( usuario.getId() ).isAdministradorFlag() ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Você não possui permissão para realizar esta ação." );
			}

			UsuarioPerfil perfil = save.getPerfil();
			// Same rule as in saveUsuario: a value of 32 or 40 hex digits is kept, and anything
			// else is hashed with MD5Utils. Here it runs after the permission check.
			if( StringUtils.hasText( perfil.getSenha() ) ) {

				String rawSenha = perfil.getSenha();
				if( !rawSenha.matches( "^[a-fA-F0-9]{32}$" ) && !rawSenha.matches( "^[a-fA-F0-9]{40}$" ) ) {
					perfil.setSenha( MD5Utils.transformToMD5( rawSenha ) );
				}
			}

			UsuarioSave userSaved = segurancaService.saveUsuario( save.getUsuario(), save.getPerfil(), save.getGrupos(), save.getEmpresas(), usuario.getId(), getIpExterno( request ) );

			return new ResponseEntity<>( userSaved, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.saveUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		}
	}

	/**
	 * Returns the caller's stored preferences of the named type. The third filter is passed as
	 * null.
	 */
	@GetMapping( path = "/preferencias/{nomePreferencia}" )
	public @ResponseBody ResponseEntity<List<UsuarioPreferencia>> findPreferenciasUsuario( HttpServletRequest request, @PathVariable( name = "nomePreferencia" ) String nomePreferencia ) {

		try {

			PublicUser usr = getUsuarioByJWT( request );
			if( usr == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Usuário não informado." );
			}

			PublicUser usuario = segurancaService.getUsuarioByLogin( usr.getLogin() );

			logger.debug( "API findPreferenciasUsuario({}) ...", usr.getLogin() );

			List<UsuarioPreferencia> userPrefs
					= coreService.findPreferenciasByTipo( usuario.getId(), nomePreferencia, null );

			return new ResponseEntity<>( userPrefs, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.findPreferenciasUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		}
	}

	/**
	 * Returns the supplier linked to the given user id. The company sigla is checked to exist but
	 * is not passed on, so the answer does not depend on which existing company is named.
	 */
	@GetMapping( path = "/{empresa}/fornecedores/{idUsuario}" )
	@Operation( summary = "Exibe o fornecedor de acordo com o usuário." )
	public @ResponseBody ResponseEntity<Fornecedor> getFornecedorByUsuario(
			HttpServletRequest request,
			@PathVariable( name = "empresa" ) String empresa,
			@PathVariable( name = "idUsuario" ) Integer idUsuario ) {

		logger.debug( "Executando getFornecedorByUsuario" );

		try {
			logger.debug( "getFornecedorByUsuario({}, {})", empresa, idUsuario );

			Empresa empresaDB = coreService.getEmpresaBySigla( empresa );
			if( empresaDB == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Empresa não encontrada." );
			}

			Fornecedor usuario = segurancaService.getFornecedorByUsuario( idUsuario );

			return new ResponseEntity<>( usuario, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.getFornecedorByUsuario", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exception.getFornecedorByUsuario", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Builds an Excel report of the users of one company, using the same query filters as the
	 * company user list, and streams it as an attachment.
	 */
	@PostMapping( path = "/{empresa}/exportacaoExcel" )
	@Operation( summary = "Efetua o download do relatório em Excel" )
	public ResponseEntity<StreamingResponseBody> exportaUsuariosExcel( @PathVariable( name = "empresa" ) String empresa, @RequestBody UsuarioEmpresaAreaVO usuario, HttpServletRequest request ) {

		logger.debug( "Exportando excel, usuarios (emp={})...", empresa );
		// A blank sigla is refused before any lookup. Unlike the list endpoint, only the path
		// company is searched and no empresas parameter is read.
		if( empresa == null || empresa.isEmpty() ) {
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Empresa não informada." );

		} else {

			Empresa emp = coreService.getEmpresaBySigla( empresa );
			if( emp == null ) {
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, "Empresa não encontrada." );
			}

			List<Integer> emps = new ArrayList<>();
			emps.add( emp.getId() );

			if( usuario == null ) {
				usuario = new UsuarioEmpresaAreaVO();
			}

			ArrayList<Integer> selectedEmp = new ArrayList<>();
			selectedEmp.add( emp.getId() );

			String search = null;
			String param = request.getParameter( "search" );
			// An empty search value counts as no search here, while the list endpoint passes an
			// empty value through as given.
			if( param != null && !param.isEmpty() ) {
				search = param;
			}

			// Profile keys are translated to group descriptions exactly as in findUsuariosEmpresa.
			String[] perfisReq = request.getParameterValues( "perfil" );
			List<String> perfis = null;
			if( perfisReq != null && perfisReq.length > 0 ) {

				perfis = new ArrayList<>();
				for( String perfil : perfisReq ) {
					if( perfil.equals( "COORDENACAO_OBRAS" ) ) {
						GrupoAcessoUsuario perfilCoord = segurancaService.getGrupoUsuarioByRefCode( emp.getId(), TipoRefCode.GERAL_PERFIL_COORDENACAO_OBRAS );
						perfis.add( perfilCoord.getDescricao() );

					} else if( perfil.equals( "SUPERVISAO_AMBIENTAL" ) ) {
						GrupoAcessoUsuario perfilSupAmb = segurancaService.getGrupoUsuarioByRefCode( emp.getId(), TipoRefCode.MEIO_AMBIENTE_PERFIL_SUPERVISAO_AMBIENTAL );
						perfis.add( perfilSupAmb.getDescricao() );

					} else if( perfil.equals( "COORDENACAO_AMBIENTAL" ) ) {
						GrupoAcessoUsuario perfilSupAmb = segurancaService.getGrupoUsuarioByRefCode( emp.getId(), TipoRefCode.MEIO_AMBIENTE_PERFIL_COORDENACAO_AMBIENTAL );
						perfis.add( perfilSupAmb.getDescricao() );

					} else {
						perfis.add( perfil );
					}
				}
			}

			String tipoUsuario = request.getParameter( "tipo" );

			String statusUsuario = request.getParameter( "status" );
			boolean inativosBool = ( ( statusUsuario != null ) && statusUsuario.equals( "I" ) );

			// Here the blocked filter comes from a parameter named bloqueados, not bloqueado as in
			// the list endpoint. Absent sends null, B sends true, and anything else sends false.
			String bloqueados = request.getParameter( "bloqueados" );
			Boolean bloqueadosBool = null;
			if( bloqueados != null ) {
				bloqueadosBool = bloqueados.equals( "B" );
			}

			LocalDateTime lastUpdate = null;
			// The last-update text is tried in the same three layouts as in the list endpoint, and
			// a value that fits none leaves the filter null.
			if( request.getParameter( "lastUpdate" ) != null ) {
				//ISO vinda do POST
				try {
					lastUpdate = LocalDateTime.parse( request.getParameter( "lastUpdate" ) );
				} catch( DateTimeParseException dteExc ) {
					lastUpdate = null;
				}
				//UI-Grid como padrão
				if( lastUpdate == null ) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern( "dd/MM/yyyy-HH:mm:ss" );
						lastUpdate = LocalDateTime.parse( request.getParameter( "lastUpdate" ), dateFmt );
					} catch( DateTimeParseException dteExc ) {
						lastUpdate = null;
					}
				}
				//BR style (dd/MM/yyyy HH:mm:ss) 
				if( lastUpdate == null ) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern( "dd/MM/yyyy HH:mm:ss" );
						lastUpdate = LocalDateTime.parse( request.getParameter( "lastUpdate" ), dateFmt );
					} catch( DateTimeParseException dteExc ) {
						lastUpdate = null;
					}
				}

				logger.debug( "Usando lastUpdate==> {}", lastUpdate );
			}

			try {
				// The query runs now, before any response is built, so a BusinessException still
				// becomes a plain 400. Other exceptions are not caught in this method.
				List<UsuarioEmpresa> user = segurancaService.findUsuariosByEmpresasAndGrupos( emps, search, perfis, tipoUsuario, inativosBool, bloqueadosBool, lastUpdate );

				// The workbook is generated inside the lambda, which Spring runs when it writes
				// the body. A failure there happens after the 200 status and headers are chosen.
				StreamingResponseBody responseBody = response -> {

					response.write(
							new RelatorioUsuariosExcel()
									.executeXLS( user ) );
				};

				// The headers turn off client and proxy caching, send the file as an attachment
				// with a fixed name, and declare the xlsx spreadsheet MIME type.
				return ResponseEntity
						.ok()
						.header( HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate" )
						.header( HttpHeaders.PRAGMA, "no-cache" )
						.header( HttpHeaders.EXPIRES, "0" )
						.header( HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"Relatório de Usuários.xlsx\"" )
						.header( HttpHeaders.CONTENT_TYPE, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" )
						.body( responseBody );

			} catch( BusinessException bizExc ) {
				logger.error( "bizExc", bizExc );
				throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );
			}
		}

	}

	/**
	 * Hands a list of SSO user records to the service for updating and returns the users it
	 * reports as processed. No caller is looked up.
	 */
	@PutMapping( path = "/informacoesSSO" )
	@Operation( summary = "Atualiza os usuários enviados na lista conforme dados encaminhados" )
	public @ResponseBody ResponseEntity<List<PublicUser>> updateInformacoesSSO( HttpServletRequest request, @RequestBody List<UserAzureVO> usuarios ) {
		logger.debug( "Executando updateInformacoesSSO" );

		try {

			List<PublicUser> processados = segurancaService.updateInformacoesSso( usuarios );
			return new ResponseEntity<>( processados, HttpStatus.OK );

		} catch( BusinessException bizExc ) {
			logger.error( "BizExc.updateInformacoesSSO", bizExc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, bizExc.getMessage() );

		} catch( Exception exc ) {
			logger.error( "Exception.updateInformacoesSSO", exc );
			throw new ResponseStatusException( HttpStatus.BAD_REQUEST, exc.getMessage() );
		}
	}

	/**
	 * Valida e normaliza o valor da UF.
	 * Aceita nome completo ou sigla (2 caracteres).
	 * Retorna a sigla da UF em maiúsculas ou null se inválida.
	 *
	 * @param uf Nome completo ou sigla da UF
	 * @return Sigla da UF (2 caracteres em maiúsculas) ou null se inválida
	 */
	private String validarUf( String uf ) {
		// Null, empty or all-space input gives null. putUsersInfo turns that into a refusal.
		if( uf == null || uf.trim().isEmpty() ) {
			return null;
		}

		// Upper-casing uses the default locale and keeps accents, so both the accented and the
		// plain spelling of a name have their own case below.
		String ufUpper = uf.trim().toUpperCase();

		// Any two-character input is only checked against the code list and never reaches the name
		// table. Example: sp gives SP, while XX gives null.
		if( ufUpper.length() == 2 ) {
			if( isUfSiglaValida( ufUpper ) ) {
				return ufUpper;
			}
			return null;
		}

		// Longer input must match a full state name after trimming, with single spaces between
		// words. Example: Rio Grande do Sul gives RS and Sao Paulo gives SP. Abbreviations, extra
		// inner spaces and unknown names fall to default and give null.
		return switch( ufUpper ) {
			case "ACRE" ->
				"AC";
			case "ALAGOAS" ->
				"AL";
			case "AMAPÁ", "AMAPA" ->
				"AP";
			case "AMAZONAS" ->
				"AM";
			case "BAHIA" ->
				"BA";
			case "CEARÁ", "CEARA" ->
				"CE";
			case "DISTRITO FEDERAL" ->
				"DF";
			case "ESPÍRITO SANTO", "ESPIRITO SANTO" ->
				"ES";
			case "GOIÁS", "GOIAS" ->
				"GO";
			case "MARANHÃO", "MARANHAO" ->
				"MA";
			case "MATO GROSSO" ->
				"MT";
			case "MATO GROSSO DO SUL" ->
				"MS";
			case "MINAS GERAIS" ->
				"MG";
			case "PARÁ", "PARA" ->
				"PA";
			case "PARAÍBA", "PARAIBA" ->
				"PB";
			case "PARANÁ", "PARANA" ->
				"PR";
			case "PERNAMBUCO" ->
				"PE";
			case "PIAUÍ", "PIAUI" ->
				"PI";
			case "RIO DE JANEIRO" ->
				"RJ";
			case "RIO GRANDE DO NORTE" ->
				"RN";
			case "RIO GRANDE DO SUL" ->
				"RS";
			case "RONDÔNIA", "RONDONIA" ->
				"RO";
			case "RORAIMA" ->
				"RR";
			case "SANTA CATARINA" ->
				"SC";
			case "SÃO PAULO", "SAO PAULO" ->
				"SP";
			case "SERGIPE" ->
				"SE";
			case "TOCANTINS" ->
				"TO";
			default ->
				null;
		};
	}

	/**
	 * Verifica se a sigla da UF é válida.
	 */
	private boolean isUfSiglaValida( String sigla ) {
		// The 27 codes, the same targets the name table maps to. The array is built again on each
		// call.
		String[] ufsValidas = {
			"AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO"
		};

		// Linear scan with exact, case-sensitive equals. validarUf upper-cases before calling, so
		// lower-case codes are only accepted through it.
		for( String uf : ufsValidas ) {
			if( uf.equals( sigla ) ) {
				return true;
			}
		}
		return false;
	}

}
