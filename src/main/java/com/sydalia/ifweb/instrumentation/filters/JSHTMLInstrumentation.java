/*
 * Instruments the JavaScript embedded in an HTML page: each script element body that passes a few
 * checks is rewritten by one JSInstrumentation created for the page, and everything else is copied
 * unchanged. SKIP_PATTERNS, handed to the base class through getSkipPatterns, marks HTML comments
 * and textarea content so script tags found there are left alone.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSHTMLInstrumentation extends JSInstrumentationBase {


	private static final Pattern[] SKIP_PATTERNS = { 

		Pattern.compile(	"<!--.*?-->",			Pattern.DOTALL ),
		Pattern.compile(	"<textarea>.*?</textarea>",			Pattern.DOTALL | Pattern.CASE_INSENSITIVE ),
	};
	
	private static final Pattern SCRIPT_START_PATTERN = Pattern.compile( "<script\\b.*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
	
	private static final Pattern SCRIPT_END_PATTERN = Pattern.compile( "</script>", Pattern.CASE_INSENSITIVE );
	
	private static final Pattern SCRIPT_UNSUPPORTED_PATTERN = Pattern.compile( "\\bvbscript\\b", Pattern.CASE_INSENSITIVE );
	
	private String scriptName;
	
	
	/**
	 * Keeps only the part after the last '/', so 'js/app/page.html' becomes 'page.html';
	 * JSInstrumentation uses this name in the function labels it emits.
	 */
	public JSHTMLInstrumentation( String scriptName ) {
		int index = scriptName.lastIndexOf( '/' );
		if ( index >= 0 ) {
			scriptName = scriptName.substring( index + 1 );
		}
		this.scriptName = scriptName;		
	}


	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.instrumentation.filters.JSInstrumentationBase#doInstrument(java.lang.String)
	 */
	@Override
	protected String doInstrument(String script) {
		Matcher startMatcher = SCRIPT_START_PATTERN.matcher( script );
		Matcher endMatcher = SCRIPT_END_PATTERN.matcher( script );
		
		// One instrumenter is reused for every script block in the page.
		JSInstrumentation jsInstrumenter = new JSInstrumentation( scriptName );
		
		StringBuffer sb = new StringBuffer();
		int index = 0;
		
		while ( startMatcher.find( index ) ) {
			// A script tag inside a skipped region is copied up to its end and scanning resumes
			// after it.
			if ( shouldIgnore( startMatcher.start() ) ) {
				// Add ignored portions as is
				sb.append( script.substring( index, startMatcher.end() ) );
				index = startMatcher.end();
				continue;
			}
			
			// A start tag with no closing tag after it makes the whole page come back unchanged,
			// including blocks already rewritten.
			if ( ! endMatcher.find( startMatcher.end() ) ) {
				return script;
			}
				
			String js = script.substring( startMatcher.end(), endMatcher.start() );
			
			// Bodies of 15 characters or fewer, bodies without the text 'function', and tags that
			// mention vbscript are copied unchanged.
			if ( (js.length() > 15) && (js.indexOf( "function" ) >= 0) && 
					! SCRIPT_UNSUPPORTED_PATTERN.matcher( startMatcher.group() ).find() ) {
				// Gives the inner instrumenter the HTML line number where the body starts.
				jsInstrumenter.setCurrentLine( getLineNo( startMatcher.end() ) );
				
				js = jsInstrumenter.instrument( js );
			}
			
			sb.append( script.substring( index, startMatcher.end() ) ).append( js ).append (script.substring( endMatcher.start(), endMatcher.end() ) );
			
			index = endMatcher.end();
		}
		
		sb.append( script.substring( index, script.length() ) );
		return sb.toString();		
	}


	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.instrumentation.filters.JSInstrumentationBase#getSkipPatterns()
	 */
	@Override
	protected Pattern[] getSkipPatterns() {
		return SKIP_PATTERNS;
	}
	
	
	

	/**
	 * Test driver: reads a fixed local HTML file into a 500000-character buffer, so any content
	 * past that is cut off, then instruments it and writes the result to another file.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		
		FileReader reader = new FileReader( "c:\\temp\\google.html" );
		char[] buf = new char[500000];
		
		int charsRead = 0;
		for ( int n; ( n = reader.read( buf, charsRead, buf.length - charsRead ) ) > 0; )
			charsRead += n;
		reader.close();
		
		String content = new String( buf, 0, charsRead ); 

		JSHTMLInstrumentation js = new JSHTMLInstrumentation( "aaa" );
		
		String script = js.instrument( content );
		FileWriter writer = new FileWriter( "c:\\temp\\output.html" );
		try {
			writer.write( script );
		} finally {
			writer.close();
		}
		
	}
}
