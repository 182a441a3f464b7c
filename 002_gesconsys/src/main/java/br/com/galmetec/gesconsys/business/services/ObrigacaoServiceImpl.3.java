package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoPK;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoPlanoAcaoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class ObrigacaoServiceImpl implements ObrigacaoService {
	@Autowired
	private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;

	@Autowired
	private ObrigacaoPlanoAcaoDAO obrigacaoPlanoAcaoDAO;

	public List<ObrigacaoLancamento> internalCalculaPeriodicidade(final ObrigacaoContratual obrigacao, final List<ObrigacaoLancamento> lctosBase,
			final LocalDate datTerminoContrato, final List<Calendario> calendario, final Boolean diaUtilCalculo,
			final Boolean diaUtilPosterior, final Integer idUsuario, final List<Integer> mesesAtivos) {
		/***** DEFINICOES *****/
		final String ULTIMO_DIA_UTIL = "UDM";							// Ultimo dia util do mes
		final String ULTIMA_SEXTA_MES = "USF";							// Ultima sexta-feira do mes
		final String PENULTIMA_SEXTA_MES = "PSF";						// Penultima sexta-feira do mes

		LocalDate dataInicio = obrigacao.getDatInicioObrigacao();		// Data de Inicio
		LocalDate dataFim = LocalDate.from(dataInicio);					// Data Fim
		LocalDate dataUtil;												// Dia util

		int seqLcto;													// Sequencia do lancamento.

		TemporalUnit freqField = null;									// Tipo de incremento

		int diaMes = 0;													// Necessario para Periodicidade Mensal

		// An unknown periodicity is rejected here, before any existing entry is deleted. 'E' sets
		// no unit because it never reaches the calculation.
		switch (obrigacao.getPeriodicidade()) {
			case 'D':												    // Diaria
			case 'U':												    // Fixa
				freqField = ChronoUnit.DAYS;
				break;
			case 'S':														// Semanal
				freqField = ChronoUnit.WEEKS;

				break;
			case 'T':														// Trimestral
			case 'R':														// Semestral
			case 'M':														// Mensal
				freqField = ChronoUnit.MONTHS;

				break;
			case 'A':														// Anual
				freqField = ChronoUnit.YEARS;
				break;
			case 'E':														// Evento
				break;
			default:
				throw new BusinessException("Periodicidade desconhecida: " + obrigacao.getPeriodicidade());
		}

		/***** TERMINO *****/

		LocalDate dataCalc = LocalDate.from(dataInicio);						// Controle do calculo
		// This is the earlier of the obligation's final date and the contract end. It is null only
		// when both are null, and then no integrated entry is deleted by date.
		LocalDate effectiveDataFim;

		if (datTerminoContrato == null)
			effectiveDataFim = obrigacao.getDatFinalObrigacao();
		else if(obrigacao.getDatFinalObrigacao()!=null && !obrigacao.getDatFinalObrigacao().isAfter(datTerminoContrato) )
			effectiveDataFim = obrigacao.getDatFinalObrigacao();
		else
			effectiveDataFim = datTerminoContrato;
		
		/***************************** Tratamento para geração de Lançamentos já existentes *****************************/
		
		if (lctosBase != null) {

			// The iterator removes from the caller's list, so the sequence and duplicate-date
			// checks below see only surviving entries.
			ArrayList<ObrigacaoLancamento> lctosDel = new ArrayList<>();
			Iterator<ObrigacaoLancamento> it = lctosBase.iterator();

			while( it.hasNext() ){
				ObrigacaoLancamento lcto = it.next();

				// Lancamentos PENDENTES (nao vinculados a correspondencias) -> deletar
				boolean isPendente = lcto.getDatExecucao() == null
						&& lcto.getIdCorrespondencia() == null;

				// Lancamentos INTEGRADOS (vinculados a correspondencias nao cumpridas) cuja
				// data de obrigacao cai APOS a nova data de termino -> deletar junto com o
				// plano de acao.
				// Correspondencias CUMPRIDAS (datExecucao != null) sao sempre mantidas.
				boolean isIntegradoAposDataFim = lcto.getDatExecucao() == null
						&& lcto.getIdCorrespondencia() != null
						&& effectiveDataFim != null
						&& lcto.getDatObrigacao().isAfter(effectiveDataFim);

				if (isPendente || isIntegradoAposDataFim) {
					lctosDel.add(lcto);
					it.remove();
				}
			}

			if (lctosDel.size() > 0 ){
				for (ObrigacaoLancamento lcto : lctosDel) {
					// Action plans are deleted before their entry, looked up by company,
					// obligation and sequence.
					List<ObrigacaoPlanoAcao> planosAcao = obrigacaoPlanoAcaoDAO.findPlanos(lcto.getId().getIdEmpresa(),
							lcto.getId().getIdObrigacao(), lcto.getId().getSequencia() );

					obrigacaoPlanoAcaoDAO.deleteAll( planosAcao );
				}

				obrigacaoLancamentoDAO.deleteAll(lctosDel);
			}

			// Single and event obligations with surviving entries get those entries back without
			// any recalculation.
			if (lctosBase.size() > 0) {
				// Sem necessidade de recalcular.
				if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode()))
					return lctosBase;
				else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.EVENTUAL.getCode()))
					return lctosBase;
			}
		}

		// Event obligations never generate entries. The result is lctosBase as given, possibly
		// null or empty.
		if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.EVENTUAL.getCode()))
			return lctosBase;


		/***** PREPARACOES E CONTROLES *****/

		if ( obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode()) ) {
			// This guarantees mesesAtivos is non-empty for monthly obligations, which is the only
			// case that reads it below.
			if( mesesAtivos==null || mesesAtivos.isEmpty())
				throw new BusinessException("Meses da obrigação devem ser selecionados.");
		} else if (mesesAtivos!=null && !mesesAtivos.isEmpty() ) {
			throw new BusinessException("Meses de exceção só podem ser utilizados em periodicidade mensal.");
		}

		if (datTerminoContrato == null)
			dataFim = obrigacao.getDatFinalObrigacao();
		else {
			LocalDate terminoCtr = datTerminoContrato;

			if (obrigacao.getDatFinalObrigacao() == null || obrigacao.getDatFinalObrigacao().isAfter(terminoCtr))
				dataFim = terminoCtr;
			else if (obrigacao.getDatFinalObrigacao() != null || obrigacao.getDatFinalObrigacao().isBefore(terminoCtr))
				dataFim = obrigacao.getDatFinalObrigacao();

			// A single obligation ending before its start gets a one-day window. Any other
			// periodicity returns null.
			if (dataFim.isBefore(dataCalc)) {
				if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode()))
					dataFim = dataCalc;
				else
					return null;
			}
		}

		// The loops below stop after the same dataCalc repeats more than 5 times in a row. This
		// ends a loop whose date never advances, for example with frequencia 0.
		LocalDate dataWatch = null;
		int watchDog = 0;

		/***** CALCULO *****/

		List<ObrigacaoLancamento> lctos = new ArrayList<>();

		if (calendario != null && !calendario.isEmpty()) {

			// Calcula periodicidade Semanal
			if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMANAL.getCode())) {
				diaMes = 0;

				while (dataCalc.compareTo(dataFim) <= 0) {

					if (dataWatch == null) {
						dataWatch = dataCalc;
						watchDog = 0;
					} else if (dataWatch.equals(dataCalc)) {
						watchDog++;

						if (watchDog > 5)
							break;
					} else
						dataWatch = dataCalc;

					ObrigacaoLancamento lcto = new ObrigacaoLancamento();

					lcto.setDatObrigacao(dataCalc);

					if (obrigacao.getIdResponsavelEntrega() != null)
						lcto.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());

					// diaMes only marks the first pass here. The start is moved to diaSemana
					// (getValue: 1 = Monday to 7 = Sunday). Example: start Thursday (4), diaSemana
					// 2, frequencia 1 goes back 2 days to Tuesday and then forward 7, giving the
					// following Tuesday.
					if (diaMes++ == 0) {
						if (dataCalc.getDayOfWeek().getValue() > obrigacao.getDiaSemana()) {
							dataCalc=dataCalc.minusDays(dataCalc.getDayOfWeek().getValue() - obrigacao.getDiaSemana());
							dataCalc=dataCalc.plusDays(obrigacao.getFrequencia() * 7L);
						} else if (dataCalc.getDayOfWeek().getValue() < obrigacao.getDiaSemana())
							dataCalc=dataCalc.plusDays(obrigacao.getDiaSemana() - dataCalc.getDayOfWeek().getValue());
					} else {
						dataCalc=dataCalc.plusDays(obrigacao.getFrequencia() * 7L);
					}

					LocalDate datObrigacao = dataCalc;

					// Verifica se a data de vencimento caiu em um feriado.
					LocalDate datSemanalCheck = dataCalc;
					// Only dates flagged as holidays in calendario are moved in the weekly series.
					if( calendario.stream().anyMatch(c -> c.getId().getData().equals(datSemanalCheck) && c.isFeriadoFlag()) ) {
						datObrigacao = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario, datObrigacao,
								diaUtilPosterior);
					}

					lcto.setDatObrigacao(datObrigacao);

					// The end test uses the adjusted date, so a holiday pushed past dataFim ends
					// the series.
					if (datObrigacao.isAfter(dataFim))
						break;
					else
						addLancamento(obrigacao, lcto, lctos, lctosBase);

				}
			}
			else if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.DIARIO.getCode())) {
				// Calcula periodicidade Diaria

				Integer frequencia = obrigacao.getFrequencia();

				if (frequencia == null )
					frequencia = 1;

				while (dataCalc.compareTo(dataFim) <= 0) {

					if (dataWatch == null) {
						dataWatch = dataCalc;
						watchDog = 0;
					} else if (dataWatch.equals(dataCalc)) {
						watchDog++;

						if (watchDog > 5)
							break;
					} else
						dataWatch = dataCalc;

					ObrigacaoLancamento lcto = new ObrigacaoLancamento();

					LocalDate datObrigacao = dataCalc;

					if (!diaUtilCalculo) {
						// Se nao for dia util
						while (datObrigacao.getDayOfWeek().equals(DayOfWeek.SATURDAY)
								|| (datObrigacao.getDayOfWeek().equals(DayOfWeek.SUNDAY))) {

							if (diaUtilPosterior)
								// Se cair em um sabado ou domingo adianta para segunda
								datObrigacao = datObrigacao.plusDays(1);
							else
								// Se cair em um sabado ou domingo antecipa para sexta
								datObrigacao = datObrigacao.minusDays(1);
						}
					} else {
						// Dia util
						if (diaUtilPosterior)
							datObrigacao = calculaDiaUtilPosterior(1, datObrigacao, calendario, datObrigacao);
						else
							datObrigacao = calculaDiaUtilPrevio(1, datObrigacao, calendario, datObrigacao);
					}

					datObrigacao = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario, datObrigacao,
							diaUtilPosterior);

					lcto.setDatObrigacao(datObrigacao);

					if (obrigacao.getIdResponsavelEntrega() != null)
						lcto.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());

					if (datObrigacao.isAfter(dataFim))
						break;

					addLancamento(obrigacao, lcto, lctos, lctosBase);

					// The next date counts from the adjusted date, not from dataCalc. With
					// frequencia 2 and a Saturday moved forward to Monday, the next entry is
					// Wednesday.
					dataCalc = datObrigacao.plusDays(frequencia * 1L);
				}
			} else {
				if (obrigacao.getDiaFixo() != null) {

					while (dataCalc.compareTo(dataFim) <= 0) {

						if (dataWatch == null) {
							dataWatch = dataCalc;
							watchDog = 0;
						} else if (dataWatch.equals(dataCalc)) {
							watchDog++;

							if (watchDog > 5)
								break;
						} else
							dataWatch = dataCalc;

						ObrigacaoLancamento lcto = new ObrigacaoLancamento();

						lcto.setDatObrigacao(dataCalc);

						if (obrigacao.getIdResponsavelEntrega() != null)
							lcto.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());

						Integer diaFixo = obrigacao.getDiaFixo();

						if (diaMes == 0) {
							diaMes = dataInicio.getDayOfMonth();

							// For the first period only, the date moves to diaFixo in the start
							// month, or in the next month when that day has already passed. Start
							// 20/03 with diaFixo 10 gives 10/04. A diaFixo beyond the month's
							// length rolls into the next month.
							if (diaFixo >= diaMes)
								dataInicio = dataInicio.plusDays(diaFixo - diaMes);
							else
								dataInicio = dataInicio.with(TemporalAdjusters.firstDayOfMonth()).plusMonths(1)
										.plusDays(diaFixo - 1);

							LocalDate datObrigacao = LocalDate.from(dataInicio);

							if (!diaUtilCalculo) {
								// Se nao for dia util
								while (datObrigacao.getDayOfWeek().equals(DayOfWeek.SATURDAY)
										|| (datObrigacao.getDayOfWeek().equals(DayOfWeek.SUNDAY))) {

									if (diaUtilPosterior)
										// Se cair em um sabado ou domingo adianta para segunda
										datObrigacao = datObrigacao.plusDays(1);
									else
										// Se cair em um sabado ou domingo antecipa para sexta
										datObrigacao = datObrigacao.minusDays(1);
								}
							} else {
								// Dia util
								if (diaUtilPosterior)
									datObrigacao = calculaDiaUtilPosterior(1, datObrigacao, calendario, datObrigacao);
								else
									datObrigacao = calculaDiaUtilPrevio(1, datObrigacao, calendario, datObrigacao);
							}

							datObrigacao = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario,
									datObrigacao, diaUtilPosterior);

							lcto.setDatObrigacao(datObrigacao);
						} else {
							// delta turns frequencia into months: 3 per step for quarterly, 6 for
							// semiannual.
							int delta = 1;

							if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMESTRAL.getCode())) {
								delta = 6;
							}

							if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.TRIMESTRAL.getCode())) {
								delta = 3;
							}

							if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.ANUAL.getCode())) {
								try {
									dataInicio = LocalDate.of(
													dataInicio.getYear() + obrigacao.getFrequencia().intValue(),
													dataInicio.getMonthValue(),
													dataInicio.getDayOfMonth());
								} catch (DateTimeException dtmExc) {
									//Preciso fazer isso para, caso do ano atual, não estourar uma exception por data invalida.
									dataInicio = LocalDate.of(
											dataInicio.getYear() + obrigacao.getFrequencia().intValue(),
											dataInicio.getMonthValue(),
											dataInicio.getDayOfMonth()-1);
								}
							} else if ( obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode()) ){

								// plusMonths clamps to the month's length and the next check
								// restores diaFixo. With diaFixo 31: 31 Jan plus 1 gives 28 Feb,
								// which becomes last day 28 Feb. The next step gives 28 Mar, and
								// since 31 >= 31 it becomes 31 Mar.
								dataInicio = dataInicio.plusMonths(obrigacao.getFrequencia());

								if (obrigacao.getDiaFixo() >= dataInicio.lengthOfMonth())
									//Ultimo dia do mes... semelhante ao Calendar.DATE - 1
									dataInicio = dataInicio.with(TemporalAdjusters.lastDayOfMonth());
								else
									dataInicio = LocalDate.of(dataInicio.getYear(), dataInicio.getMonthValue(), obrigacao.getDiaFixo());

								//Ignoramos a flag de diaUtilCalculo e posterior pois isso atrapalharia o controle de fluxo, ex.: posso aumentar o
								//mes ja que o scc caiu num mes desabilitado.
								if (!mesesAtivos.contains(dataInicio.getMonthValue())) {
									// Se o mes estiver desativado pula para o proximo periodo sem gerar lancamento
									diaMes = dataInicio.getDayOfMonth();
									dataCalc = dataInicio;
									continue;
								}
							} else if ( obrigacao.getPeriodicidade().equals(TipoPeriodicidade.SEMESTRAL.getCode()) ){
								dataInicio = dataInicio.plusMonths(obrigacao.getFrequencia() * delta);

								if (obrigacao.getDiaFixo() >= dataInicio.lengthOfMonth())
									//Ultimo dia do mes... semelhante ao Calendar.DATE - 1
									dataInicio = dataInicio.with(TemporalAdjusters.lastDayOfMonth());
								else
									dataInicio = LocalDate.of(dataInicio.getYear(), dataInicio.getMonthValue(), obrigacao.getDiaFixo());
							} else {
								// Soma numero de meses ou semanas conforme a perioiocidade informada
								// na obrigacao
								dataInicio = dataInicio.plus(obrigacao.getFrequencia() * delta, freqField);
							}

							// This keeps the unshifted period date. Restoring dataInicio from it
							// below means weekend or holiday shifts never carry into the next
							// period.
							LocalDate datAux = LocalDate.from(dataInicio);

							diaMes = dataInicio.getDayOfMonth();

							LocalDate datObrigacao = LocalDate.from(dataInicio);

							if (!diaUtilCalculo) {
								// Se nao for dia util
								while (datObrigacao.getDayOfWeek().equals(DayOfWeek.SATURDAY)
										|| (datObrigacao.getDayOfWeek().equals(DayOfWeek.SUNDAY))) {

									if (diaUtilPosterior)
										// Se cair em um sabado ou domingo adianta para segunda
										datObrigacao = datObrigacao.plusDays(1);
									else
										// Se cair em um sabado ou domingo antecipa para sexta
										datObrigacao = datObrigacao.minusDays(1);
								}
							} else {
								// Dia util
								if (diaUtilPosterior) {
									datObrigacao = calculaDiaUtilPosterior(1, datObrigacao, calendario, datObrigacao);
									dataFim = calculaDiaUtilPosterior(1, dataFim, calendario, dataFim);
								} else {
									datObrigacao = calculaDiaUtilPrevio(1, datObrigacao, calendario, datObrigacao);
									dataFim = calculaDiaUtilPosterior(1, dataFim, calendario, dataFim);
								}
							}

							if (datObrigacao.isAfter(dataFim))
								break;

							datObrigacao = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario,
									datObrigacao, diaUtilPosterior);

							lcto.setDatObrigacao(datObrigacao);

							dataInicio = datAux;
						}

						dataCalc = LocalDate.from(dataInicio);

						addLancamento(obrigacao, lcto, lctos, lctosBase);
						// A single ('U') obligation produces one entry at most.
						if (obrigacao.getPeriodicidade().equals('U'))
							break;
					}
				} else {
					if (obrigacao.getDiaUtil() != null) {

						final String diaUtil = obrigacao.getDiaUtil();

						//Controle - primeira iteracao
						boolean primeiraIteracaoDiaUtil = true;

						while (dataCalc.compareTo(dataFim) <= 0) {

							if (dataWatch == null) {
								dataWatch = dataCalc;
								watchDog = 0;
							} else if (dataWatch.equals(dataCalc)) {
								watchDog++;

								if (watchDog > 5)
									break;
							} else
								dataWatch = dataCalc;

							dataUtil = null;

							if (diaUtil.equals(ULTIMO_DIA_UTIL)) {
								dataCalc = dataCalc.with(TemporalAdjusters.lastDayOfMonth());
								dataUtil = calculaDiaUtilPrevio(1, dataCalc, calendario, dataCalc);

							} else if (diaUtil.equals(ULTIMA_SEXTA_MES)) {
								dataCalc = dataCalc.with(TemporalAdjusters.lastDayOfMonth());
								// final do mes / ultimo diautil!

								int loopCtl = 0;
								// The loop runs at most 120 passes and stops once idxFriday
								// exceeds 1. Business days that are not Fridays are stepped back
								// one more day.
								int idxFriday = 0;

								do {

									// Retrocede um dia util de cada vez ateh encontrar uma sexta-feira
									dataCalc = calculaDiaUtilPrevio(1, dataCalc, calendario, dataCalc);

									if (dataCalc.getDayOfWeek().compareTo(DayOfWeek.FRIDAY) == 0)
										idxFriday++;
									else
										dataCalc = dataCalc.minusDays(1);

								} while (++loopCtl <= 120 && idxFriday <= 1);
								dataUtil = dataCalc;

							} else if (diaUtil.equals(PENULTIMA_SEXTA_MES)) {
								dataUtil = calculaPenultimaSextaMes(dataCalc, calendario);
							} else {
								// Any code other than UDM, USF or PSF must be numeric; otherwise
								// Integer.valueOf throws NumberFormatException.
								Integer diaUtilInt = Integer.valueOf(diaUtil);
								//Controle
								LocalDate dataInicioPeriodo = dataCalc;
								// Muda dataCalc para o primeiro dia do mes
								dataCalc = dataCalc.with(TemporalAdjusters.firstDayOfMonth());

								dataUtil = calculaDiaUtilPosterior(diaUtilInt, dataCalc, calendario, null);

								//Esta verificacao se faz necessaria pois as opcoes anteriores ja tiram esse problema no ato da obtencao do dia util,
								//mas no caso desta opcao (XX dia util do mes) o dia util pode cair antes do inicio do periodo.
								if(primeiraIteracaoDiaUtil && dataUtil.isBefore(dataInicioPeriodo) ) {
									//Adicionamos 1 mes a data de calculo mantendo o dia 1.
									dataCalc = dataCalc.plusMonths(1);
									//Recalculamos o dia util no mes seguinte.
									dataUtil = calculaDiaUtilPosterior(diaUtilInt, dataCalc, calendario, null);
								}

								primeiraIteracaoDiaUtil = false;
							}

							if (dataUtil == null) {
								throw new BusinessException(String.format(
										"Data '%s': Não há calendário disponível para cálculo, operação cancelada.",
										dataCalc.toString()));
							}

							ObrigacaoLancamento lcto = new ObrigacaoLancamento();

							// Contrabalanca o fim de mes.
							dataUtil = ajustarDataParaDiaUtil(obrigacao.getId().getIdEmpresa(), calendario, dataUtil,
									true);

							lcto.setDatObrigacao(dataUtil);

							// For a single ('U') obligation, a date past the end is an error, not
							// an empty result.
							if (dataUtil.isAfter(dataFim)) {
								if (obrigacao.getPeriodicidade().equals('U'))
									throw new BusinessException(String.format(
											"Obrigação (%s): Não foi possível gerar o lançamento. A data informada em 'Início Validade' não coincide com o Dia Útil selecionado na configuração.",
											obrigacao.getNome()));
								else
									break;
							}

							if (obrigacao.getIdResponsavelEntrega() != null)
								lcto.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());

							// The month tested is dataCalc's, the month the business day was
							// computed from. Skipped months advance by exactly one month,
							// regardless of frequencia.
							if ( obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())
									&& !mesesAtivos.contains(dataCalc.getMonthValue()) ){
								//Verifica se o mes esta habilitado. Se nao estiver vamos para o proximo
								//para continuar o lop.
								dataCalc = dataUtil.plusMonths(1);
								continue;
							}

							dataCalc=getProximaData(dataUtil, obrigacao.getFrequencia(), freqField, obrigacao.getPeriodicidade());

							addLancamento(obrigacao, lcto, lctos, lctosBase);
							if (obrigacao.getPeriodicidade().equals('U'))
								break;
						}
					}
				}
			}

			// New sequences continue after the highest surviving one. With 1, 2 and 5 kept, new
			// entries get 6, 7 and so on.
			seqLcto = 0;

			if (lctosBase.size() > 0) {
				// Parte para verificar qual foi a ultima sequencia existente.
				for (ObrigacaoLancamento lctoBase : lctosBase) {
					if (seqLcto < lctoBase.getId().getSequencia())
						seqLcto = lctoBase.getId().getSequencia();
				}
			}

			// Verifica se a data de obrigacao jah existia.
			for (int idx = 0; idx < lctos.size(); idx++) {
				ObrigacaoLancamento lcto = lctos.get(idx);

				for (ObrigacaoLancamento item : lctosBase) {
					if (item.getDatObrigacao().equals(lcto.getDatObrigacao())) {
						// Removing from the list being scanned shifts every later index down.
						// Resetting to -1 rescans from index 0, so each generated entry is tested
						// again against every surviving date.
						lctos.remove(idx);
						// Recomeca do inicio (o incremento do laco leva a 0)
						idx = -1;

						break;
					}
				}
			}

			// Atualiza codigo da sequencia e status do lancamento.
			for (ObrigacaoLancamento lcto : lctos) {
				// Keys are assigned only after duplicates are dropped, so new sequences have no
				// gaps.
				lcto.getId().setIdObrigacao(obrigacao.getId().getIdObrigacao());
				lcto.getId().setIdEmpresa(obrigacao.getId().getIdEmpresa());
				ObrigacaoLancamentoPK id = lcto.getId();
				seqLcto++;
				id.setSequencia(seqLcto);

				lcto.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
			}

			// This fails only when nothing was generated and nothing survived.
			if( lctos==null || lctos.isEmpty() ) {
				if (lctosBase.isEmpty()) {
					throw new BusinessException(String.format(
							"Obrigação (%s): Lançamentos não foram gerados, verifique.",
							obrigacao.getNome()));
				}
			}

			// Atualiza o campo ResponsavelEntrega dos lancamentos pendentes ou integrados a partir de hoje.
			if( !lctosBase.isEmpty() ) {
				LocalDate hoje = LocalDate.now();

				for (ObrigacaoLancamento lctoBase : lctosBase) {
					if ((lctoBase.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()) ||
							lctoBase.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode()))
							&& !lctoBase.getDatObrigacao().isBefore(hoje)) {

						// Unlike new entries, surviving entries take the obligation's current
						// responsible even when it is null, and are saved at once.
						lctoBase.setIdResponsavelEntrega(obrigacao.getIdResponsavelEntrega());
						obrigacaoLancamentoDAO.saveLancamento(lctoBase);
					}
				}
			}

			return lctos;

		} else {
			// This is reached when calendario is null or empty. The message prints " - " when
			// there is no final date.
			final DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			throw new BusinessException(
				String.format("Calendário não disponível para o intervalo ('%s à %s').",
					dateFmt.format(obrigacao.getDatInicioObrigacao()),
					obrigacao.getDatFinalObrigacao() != null ? dateFmt.format(obrigacao.getDatFinalObrigacao()) : " - "));
		}

	}
}
