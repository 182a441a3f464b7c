package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.novidade.NovidadesUsuarioVO;
import br.com.galmetec.gesconsys.beans.core.novidade.ReleaseNote;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.ReleaseNotesService;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class NovidadesServiceImpl implements NovidadesService {

	private static Logger logger = LoggerFactory.getLogger(NovidadesServiceImpl.class);

	@Autowired
	private ReleaseNotesService releaseNotesService;

	@Autowired
	private UsuarioDAO usuarioDAO;

	@Override
	@Transactional
	public NovidadesUsuarioVO apuraNovidadesPendentes(Usuario usuario) {
		NovidadesUsuarioVO novidades = new NovidadesUsuarioVO();
		LocalDate dataMaisRecente = releaseNotesService.getDataMaisRecente();
		// A null user or an empty release history yields a result with no reference date and no
		// notes, and nothing is written.
		if (usuario == null || dataMaisRecente == null) {
			return novidades;
		}

		// novidade mais recente disponível no release notes
		novidades.setDataReferencia(dataMaisRecente);

		// primeiro login: marca a novidade mais recente como vista sem exibir nada
		if (usuario.getDatHorUltimoLogin() == null) {
			gravaMarcador(usuario, dataMaisRecente);
			return novidades;
		}

		novidades.setNotas(apuraPendentes(usuario));

		// nada novo desde a última visualização
		if (novidades.isVazio()) {
			return novidades;
		}

		// aviso apenas se houver item relevante
		for (ReleaseNote nota : novidades.getNotas()) {
			if (nota.isRelevante()) {
				novidades.setExibirAviso(true);
				break;
			}
		}

		// sem novidades relevantes: avança o marcador, para não reaparecer nos próximos logins
		if (!novidades.isExibirAviso()) {
			// When any relevant note is pending the marker is left as is, so the notice reappears
			// on every login until registraVisualizacao advances it.
			gravaMarcador(usuario, dataMaisRecente);
		}

		return novidades;
	}

	private List<ReleaseNote> apuraPendentes(Usuario usuario) {
		// usuário sem marcador: considera as mais recentes como pendentes
		if (usuario.getDatUltimaNovidadeVista() == null) {
			// A user who has logged in before but has no marker yet gets the latest notes as
			// pending.
			return releaseNotesService.findMaisRecentes();
		}
		return releaseNotesService.findPosterioresA(usuario.getDatUltimaNovidadeVista());
	}

	@Override
	@Transactional
	public void registraVisualizacao(Usuario usuario) {
		LocalDate dataMaisRecente = releaseNotesService.getDataMaisRecente();
		if (usuario == null || dataMaisRecente == null) {
			return;
		}
		gravaMarcador(usuario, dataMaisRecente);
	}

	private void gravaMarcador(Usuario usuario, LocalDate dataVista) {
		// grava o marcador de forma isolada: uma falha aqui é apenas registrada em log
		try {
			usuarioDAO.registraNovidadeVista(usuario.getId(), dataVista);
			// The user object takes the new date only after the DAO call returns, so a failed
			// write leaves it unchanged.
			usuario.setDatUltimaNovidadeVista(dataVista);
		} catch (RuntimeException runExc) {
			logger.error(String.format("Falha ao gravar novidades vistas do usuário '%s'.", usuario.getId()),
					runExc);
		}
	}

	@Override
	public List<ReleaseNote> findHistorico() {
		return releaseNotesService.findAll();
	}

}
