/*
 * Registers named Lucene analyzers and one normalizer with Hibernate Search, which looks them up
 * by name when indexing and querying mapped fields. Each definition chains a tokenizer, optional
 * char filters that rewrite the raw text before tokenizing, and token filters applied in the order
 * declared. Each param call configures the component added just before it.
 */
package br.com.galmetec.gesconsys.spring;

import org.apache.lucene.analysis.br.BrazilianStemFilterFactory;
import org.apache.lucene.analysis.charfilter.HTMLStripCharFilterFactory;
import org.apache.lucene.analysis.charfilter.MappingCharFilterFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.core.StopFilterFactory;
import org.apache.lucene.analysis.core.WhitespaceTokenizerFactory;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilterFactory;
import org.apache.lucene.analysis.pattern.PatternReplaceCharFilterFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;
import org.hibernate.search.backend.lucene.analysis.LuceneAnalysisConfigurationContext;
import org.hibernate.search.backend.lucene.analysis.LuceneAnalysisConfigurer;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LuceneBrazilianConfig implements LuceneAnalysisConfigurer {

	@Override
	public void configure(LuceneAnalysisConfigurationContext context) {
		// Stemming runs before the stop filter, so stoplist.txt entries are compared with stemmed
		// tokens; there is no lowercase step, and ignoreCase makes only the stop-word match
		// case-insensitive.
		context.analyzer( "ptBR" ).custom()
			.tokenizer( StandardTokenizerFactory.class )
			.charFilter( HTMLStripCharFilterFactory.class )
			.tokenFilter( BrazilianStemFilterFactory.class )
			.tokenFilter( StopFilterFactory.class )
			.param( "words","stoplist.txt" )
			.param( "ignoreCase","true" )
			.param( "format","wordset" );
		
		
		context.analyzer( "baseAnalyzer" ).custom()
				.tokenizer( StandardTokenizerFactory.class )
				.charFilter( HTMLStripCharFilterFactory.class )
				.tokenFilter( LowerCaseFilterFactory.class )
				.tokenFilter( StopFilterFactory.class )
				.param( "words","stoplist.txt" )
				.param( "ignoreCase","true" )
				.param( "format","wordset" );
		
		// The character replacements from mappings-chars.txt apply to the raw text before it is
		// split on whitespace.
		context.analyzer( "refSymbol" ).custom()
				//WhitespaceTokenizer
				.tokenizer( WhitespaceTokenizerFactory.class )
				//replace characters as listed in mappings-chars.txt
				.charFilter( MappingCharFilterFactory.class )
				.param( "mapping", "mappings-chars.txt" )
				.tokenFilter( LowerCaseFilterFactory.class );
		
		// A normalizer keeps the whole value as one token, so "São Paulo" becomes "sao paulo".
		context.normalizer( "lowercase" ).custom()
				.tokenFilter( LowerCaseFilterFactory.class )
				.tokenFilter( ASCIIFoldingFilterFactory.class );
		
		// Separators become spaces, so "123/2020" is split into the tokens "123" and "2020".
		context.analyzer( "nroCarta" ).custom()
				//WhitespaceTokenizer
				.tokenizer( WhitespaceTokenizerFactory.class )
				//replace ".", "/", "-", "_" and "+" with space
				.charFilter(PatternReplaceCharFilterFactory.class).param("pattern", "\\.|\\/|\\-|\\_|\\+").param("replacement", " ")
				.tokenFilter( BrazilianStemFilterFactory.class )
				.tokenFilter(LowerCaseFilterFactory.class);
				
		
		// Separators are deleted instead, so "123.456/2020-1" is indexed as the single token
		// "12345620201".
		context.analyzer( "nroProcesso" ).custom()
				//WhitespaceTokenizer
				.tokenizer( WhitespaceTokenizerFactory.class )
				//remove ".", "/", "-", "_" and "+"
				.charFilter(PatternReplaceCharFilterFactory.class).param("pattern", "\\.|\\/|\\-|\\_|\\+").param("replacement", "")
				.tokenFilter( BrazilianStemFilterFactory.class )
				.tokenFilter(LowerCaseFilterFactory.class);
	}

}
