/*
 * Loads a company's linked-correspondence groups for one JSF view and keeps them in view scope.
 * initView must run first: it fills the group list, the displayed copy, the summary counters, the
 * entity-name list and a graph JSON string of nodes and edges. filtrar and limpar only rebuild the
 * displayed list from the loaded groups. The graph JSON embeds HTML tooltips and edit-page links,
 * so text is HTML-escaped before it is JSON-escaped.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.GrupoVinculosVO;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;

import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("gruposVinculosMBean")
@ViewScoped
public class GruposVinculosMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Logger logger = LoggerFactory.getLogger(GruposVinculosMBean.class);

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	/**
	 * grupos holds the full load and is only replaced by initView, while gruposExibidos is the
	 * filtered subset the view shows.
	 */
	private List<GrupoVinculosVO> grupos;
	private List<GrupoVinculosVO> gruposExibidos;
	private String filtro;
	private String grafoJson;

	/**
	 * These counters are set only in initView and are not recomputed by filtrar.
	 */
	private int totalGrupos;
	private int totalVinculadas;
	private int maiorGrupo;
	private int totalVinculos;

	private List<String> entidadesDisponiveis;

	/**
	 * Any exception is logged and shown as a faces message, and fields assigned before the failing
	 * step keep their new values.
	 */
	public void initView() {
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
			grupos = correspondenciaService.findGruposVinculos(idEmpresa);
			// The copy keeps later rebuilds of the displayed list from changing grupos.
			gruposExibidos = new ArrayList<>(grupos);

			String ctx = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
			// Each edge is a pair of correspondence ids, used as from and to in the graph.
			List<int[]> edges = correspondenciaService.findEdgesCRP(idEmpresa);
			grafoJson = buildGrafoJson(grupos, edges, ctx, idEmpresa);

			totalGrupos = grupos.size();
			// With group sizes 3 and 2, totalVinculadas is 5 and maiorGrupo is 3, and with no
			// groups orElse gives 0.
			totalVinculadas = grupos.stream().mapToInt(GrupoVinculosVO::getSize).sum();
			maiorGrupo = grupos.stream().mapToInt(GrupoVinculosVO::getSize).max().orElse(0);
			totalVinculos = edges.size();

			// A correspondence with no entity maps to an empty string, which the blank filter then
			// drops, so the list holds distinct sorted non-blank names.
			entidadesDisponiveis = grupos.stream()
					.flatMap(g -> g.getCorrespondencias().stream())
					.map(c -> c.getEntidade() != null ? c.getEntidade().getNome() : "")
					.filter(s -> s != null && !s.isBlank())
					.distinct()
					.sorted()
					.collect(Collectors.toList());
		} catch (Exception e) {
			logger.error("Erro ao carregar grupos de vínculos", e);
			addErrorMessage("msg", "Erro", "Não foi possível carregar os grupos de vínculos.");
		}
	}

	public void filtrar() {
		// Returns without changes when initView has not loaded groups or failed before assigning
		// them.
		if (grupos == null) return;
		gruposExibidos = new ArrayList<>();
		for (GrupoVinculosVO grupo : grupos) {
			if (grupo.contemFiltro(filtro)) {
				gruposExibidos.add(grupo);
			}
		}
	}

	public void limpar() {
		filtro = null;
		if (grupos != null) {
			gruposExibidos = new ArrayList<>(grupos);
		}
	}

	/**
	 * Builds one node per correspondence across all groups, tagged with its group number, then one
	 * edge per id pair.
	 */
	private String buildGrafoJson(List<GrupoVinculosVO> grupos, List<int[]> edges, String ctx, Integer idEmpresa) {
		StringBuilder sb = new StringBuilder("{\"nodes\":[");
		boolean firstNode = true;
		for (GrupoVinculosVO grupo : grupos) {
			for (Correspondencia c : grupo.getCorrespondencias()) {
				// A comma is written before every node except the first, which keeps the array
				// valid.
				if (!firstNode) sb.append(",");
				firstNode = false;
				// Without a document number the label falls back to the id, such as "#42".
				String label = c.getNroDocumento() != null ? c.getNroDocumento() : "#" + c.getId().getIdCorrespondencia();
				// These parts go into HTML, so they are HTML-escaped here, and the finished
				// tooltip is JSON-escaped later.
				String assunto   = c.getAssunto()    != null ? escHtml(c.getAssunto())    : "";
				String processo  = c.getNroProcesso() != null ? escHtml(c.getNroProcesso()) : "";
				String statusDesc = c.getStatusDesc() != null ? escHtml(c.getStatusDesc())  : "";
				String severity  = c.getStatusSeverity() != null ? c.getStatusSeverity() : "default";
				String entNome   = (c.getEntidade() != null && c.getEntidade().getNome() != null) ? c.getEntidade().getNome() : "";
				String tooltip = "<b>" + escHtml(label) + "</b>"
					+ "<br>" + assunto
					+ (processo.isEmpty() ? "" : "<br><span style='color:#6b7280'>Processo: " + processo + "</span>")
					+ (entNome.isEmpty()  ? "" : "<br><span style='color:#6b7280'>Entidade: "  + escHtml(entNome) + "</span>")
					+ "<br><span style='color:#6b7280'>" + statusDesc + "</span>";
				String url = ctx + "/pages/correspondencias/correspondenciaEdit.faces"
						+ "?faces-redirect=true&idEmpresa=" + idEmpresa
						+ "&idCorrespondencia=" + c.getId().getIdCorrespondencia();
				// The id and group number are written as bare JSON numbers, so they need no
				// escaping.
				sb.append("{\"id\":").append(c.getId().getIdCorrespondencia())
				  .append(",\"label\":\"").append(escJson(label)).append("\"")
				  .append(",\"title\":\"").append(escJson(tooltip)).append("\"")
				  .append(",\"severity\":\"").append(severity).append("\"")
				  .append(",\"entidade\":\"").append(escJson(entNome)).append("\"")
				  .append(",\"group\":").append(grupo.getNumero())
				  .append(",\"url\":\"").append(escJson(url)).append("\"")
				  .append("}");
			}
		}
		sb.append("],\"edges\":[");
		boolean firstEdge = true;
		for (int[] e : edges) {
			if (!firstEdge) sb.append(",");
			firstEdge = false;
			sb.append("{\"from\":").append(e[0]).append(",\"to\":").append(e[1]).append("}");
		}
		sb.append("]}");
		return sb.toString();
	}

	private String escJson(String s) {
		if (s == null) return "";
		// Backslashes are escaped first so that the backslashes added before quotes are not
		// doubled. Backslash, quote and LF are escaped, CR is removed, and any other control
		// character is written as a \\u escape.
		String r = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
		StringBuilder out = new StringBuilder(r.length());
		for (char ch : r.toCharArray()) {
			if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
			else out.append(ch);
		}
		return out.toString();
	}

	private String escHtml(String s) {
		if (s == null) return "";
		// Ampersands are replaced first, so "<" becomes "&lt;" and not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;")
		        .replace(">", "&gt;").replace("\"", "&quot;");
	}

	// --- Getters ---
	public List<GrupoVinculosVO> getGrupos()          { return grupos; }
	public List<GrupoVinculosVO> getGruposExibidos()  { return gruposExibidos; }
	public String getFiltro()                         { return filtro; }
	public void setFiltro(String filtro)              { this.filtro = filtro; }
	public String getGrafoJson()                      { return grafoJson; }
	public int getTotalGrupos()                       { return totalGrupos; }
	public int getTotalVinculadas()                   { return totalVinculadas; }
	public int getMaiorGrupo()                        { return maiorGrupo; }
	public int getTotalVinculos()                     { return totalVinculos; }
	public List<String> getEntidadesDisponiveis()     { return entidadesDisponiveis; }
}
