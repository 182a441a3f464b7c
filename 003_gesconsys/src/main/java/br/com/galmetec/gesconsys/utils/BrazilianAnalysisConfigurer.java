/*
 * Registers Lucene's stock BrazilianAnalyzer, with its default Portuguese stop words and stemming,
 * under the analyzer name "standard" for Hibernate Search field mappings.
 */
package br.com.galmetec.gesconsys.utils;

import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.hibernate.search.backend.lucene.analysis.LuceneAnalysisConfigurationContext;
import org.hibernate.search.backend.lucene.analysis.LuceneAnalysisConfigurer;

public class BrazilianAnalysisConfigurer implements LuceneAnalysisConfigurer {

	@Override
	public void configure(LuceneAnalysisConfigurationContext context) {
		context.analyzer( "standard" ).instance( new BrazilianAnalyzer() );
	}

}
