package br.com.galmetec.gesconsys.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper que trata leitura e normalização de estacas (localização ao longo da rodovia), 
 * validando suas entradas e realizando a conversão das mesmas em valor numérico.
 * 
 *
 */

public class EstacaParserHelper {

	private static final String KM_PATTERN = "(\\d{1,4})(\\+\\d{3})?(,\\d{0,2})?";
	private static final String KM_PATTERN_NUMBER = "(\\d{1,})?(,\\d{0,2})?";
	
	private static Logger logger = LoggerFactory.getLogger(EstacaParserHelper.class);
	
	public Double parseEstaca(String estacaContent) {
		
		String kilomt = null;
		String metros = null;
		String centmt = null;
		Pattern kmPattern = Pattern.compile(KM_PATTERN);
		
		Matcher matcher = kmPattern.matcher(estacaContent);
		if(!matcher.matches()) {
			//trata como km inteiro
			matcher = Pattern.compile(KM_PATTERN_NUMBER).matcher(estacaContent);
			if(!matcher.matches()) {
				return null;
			}
			
			kilomt = matcher.group(1);
			
			if(matcher.groupCount() > 1) {
				centmt = matcher.group(2);
			}
		} 
		else {
			kilomt = matcher.group(1);
			if(matcher.groupCount() > 1) {
				metros = matcher.group(2);
			}
			if(matcher.groupCount() > 2) {
				centmt = matcher.group(3);
			}
		}
		
		if(metros != null) {
			metros = metros.replaceAll("\\D", "");
		}
		if(centmt != null) {
			centmt = centmt.replaceAll("\\D", "");
		}
		
		logger.trace("km={}", kilomt);
		logger.trace("mt={}", metros);
		logger.trace("cm={}", centmt);
		try {
			StringBuilder outputNbr = new StringBuilder();
			outputNbr.append(kilomt);
			if(metros != null && metros.length() > 0) {
				outputNbr.append(metros);
			}
			else if(matcher.pattern().pattern().equals(KM_PATTERN)) {
				outputNbr.append("000"); // metros zerados
			}
			if(centmt != null && !centmt.equals("")) {
				outputNbr.append(".").append(centmt);
			}
			return Double.parseDouble(outputNbr.toString());
		}
		catch(NumberFormatException nmfExc) {
			return null;
		}
	}
	
	public Boolean validate(String estaca) {
		Pattern kmPattern = Pattern.compile(KM_PATTERN);
		
		Matcher matcher = kmPattern.matcher(estaca);
		if(!matcher.matches()) {
			matcher = Pattern.compile(KM_PATTERN_NUMBER).matcher(estaca);
		}
		
		return matcher.matches();
	}
	
	/**
	 * Compara o valor da estaca inicial com a estaca final.
	 * 
	 * @param estacaInicial A estaca inicial
	 * @param estacaFinal A estaca final
	 * @return 0 se o primeiro argumento é igual ao segundo; um valor menor que 0 se o primeiro é menor que o segundo; e um valor maior que 0 se o primeiro é maior que o segundo.
	 * 
	 */
	public int compareTo(String estacaInicial, String estacaFinal) {
		Double estaca1 = parseEstaca(estacaInicial);
		Double estaca2 = parseEstaca(estacaFinal);
		if(estaca1 != null && estaca2 != null)
			return estaca1.compareTo(estaca2);
		else 
			return -1;
	}
	
	/**
	 * Analisa e indica se o intervalo de estacas para a 1a. seção está contida no intervalo de estacas para a 2a seção
	 * 
	 * @param primeiraEstacaInicial
	 * @param primeiraEstacaFinal
	 * @param segundaEstacaInicial
	 * @param segundaEstacaFinal
	 * @return Retornará true se os valores estiverem contidos, caso contrário falso.
	 * @throws RuntimeException Será lançada exceção se algum dos argumentos passados não for válidos.
	 */
	public Boolean between(String primeiraEstacaInicial, String primeiraEstacaFinal, 
			String segundaEstacaInicial, String segundaEstacaFinal) throws RuntimeException {
		
		Double priEstacaIni = parseEstaca(primeiraEstacaInicial);
		Double priEstacaFim = parseEstaca(primeiraEstacaFinal);
		
		Double segEstacaIni = parseEstaca(segundaEstacaInicial);
		Double segEstacaFim = parseEstaca(segundaEstacaFinal);
		
		if(priEstacaIni == null || priEstacaFim == null || segEstacaIni == null || segEstacaFim == null) {
			throw new RuntimeException("Intervalo de estacas (inicial/final) inv\u00c3\u00a1lidas.");
		}
		
		return priEstacaIni.compareTo(segEstacaIni) >= 0 && priEstacaFim.compareTo(segEstacaFim) <= 0;
	}
	
	/**
	 * Dada um determinado valor numérico (representando o km+m), realiza a conversão para estaca.
	 * 
	 * @param kmValue
	 * @return Retorna a estaca no padrão km+m com duas casas decimais.
	 */
	public String format(Double kmValue) {
		
		StringBuilder output = new StringBuilder();
		
		Double kmBase = (kmValue / 1000);
		Integer kmPri = kmBase.intValue();
		output.append(kmPri).append("+");
		
		output.append( String.format("%06.2f", kmValue - (1000 * kmPri)) );
		
		return output.toString();
	}
}
