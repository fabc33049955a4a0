/*
 * Wraps each JavaScript function body in a try/catch/finally that times the call and passes a
 * label, the start and end times and an exception flag to reportElapsedTimei3. Function headers
 * are found with JS_FUNC_PATTERN and their bodies are bounded by counting braces; SKIP_PATTERNS
 * marks comments, quoted strings and regular-expression literals so matches inside them are
 * ignored.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSInstrumentation extends JSInstrumentationBase {

	private static final Pattern[] SKIP_PATTERNS = {
		Pattern.compile(	"//.*$",													Pattern.MULTILINE ),
		Pattern.compile(	"/\\*.*?\\*/" ,										Pattern.DOTALL),
		Pattern.compile(	"\"(?:[^\\r\\n\"\\\\]*+(?:\\\\.)*+)*\""),
		Pattern.compile(	"'(?:[^\\r\\n'\\\\]*+(?:\\\\.)*+)*'"),
		Pattern.compile(	"[\\[(=:]\\s*/(?:[^\\r\\n/\\\\]*+(?:\\\\.)*+)*/"),
	};
	
	
	// function name, or function declaration followed by opening bracket
	private static final Pattern JS_FUNC_PATTERN = Pattern.compile( 
			"\\bfunction(?:\\s+(\\w+))?\\s*\\([\\w\\s,]*\\)\\s*\\{" );

	/**
	 * Matches either brace; doInstrument reuses it to find where each function body ends.
	 */
	private static final Pattern BLOCK_PATTERN = Pattern.compile( "[{}]" );
	
	private String scriptName;

	public JSInstrumentation( String scriptName ) {
		int index = scriptName.lastIndexOf( '/' );
		if ( index >= 0 ) {
			scriptName = scriptName.substring( index + 1 );
		}
		this.scriptName = scriptName;
	}

	@Override
	protected String doInstrument( String script ) {
		
		
		Matcher blockMatcher = BLOCK_PATTERN.matcher( script );
		String funcNamePrefix = "(" + scriptName + ":";
		
		
		Matcher funcMatcher = JS_FUNC_PATTERN.matcher( script );
		StringBuffer sb = new StringBuffer();
		int index = 0;
		// Scanning resumes after each whole function, so functions nested inside an instrumented
		// body are copied unchanged.
		while ( funcMatcher.find( index ) ) {
			if ( shouldIgnore( funcMatcher.start() ) ) {
				// Add ignored portions as is
				sb.append( script.substring( index, funcMatcher.end() ) );
				index = funcMatcher.end();
				continue;
			}
			
			String funcname = funcMatcher.group(1);
			if ( funcname == null ) {
				funcname = "";
			}
			// Labels look like '(main.js:12) foo', or '(main.js:12) ' for an anonymous function,
			// using the line of the function keyword.
			funcname = funcNamePrefix + getLineNo( funcMatcher.start() ) + ") " + funcname;
			
			sb.append( script.substring( index, funcMatcher.end() ) ).
				append("try {  var startTimei3 = new Date().getTime(); var wasExceptioni3 = false; ");
			
			// Scan forwards for the next { or }
			//  when finding { - count++ , when finding } count--
			// repeat until count reaches 0
			int count = 1, startIndex = funcMatcher.end(); 
			// Depth starts at 1, just after the header's opening brace; when the loop ends, index
			// is one past the matching '}'. For 'function f(){a();}' the first '}' drops the count
			// to 0.
			index = startIndex;
			while ( count != 0 ) {
				if ( ! blockMatcher.find( index ) ) {
					// Unbalanced braces - leave the script as is
					return script;
				}
				index = blockMatcher.start();
				
				if ( ! shouldIgnore( index ) ) {		// Note: We should verify that the block starts with any of the following: ['({=:]
					if ( script.charAt( index ) == '{' ) {
						count ++;
					} else {
						count --;
					}
				}
				
				index ++;
			}
			
			// The copied body ends with the matching '}', which now closes the inserted try block;
			// the final '}' appended next closes the function.
			sb.append( script.substring( funcMatcher.end(), index ) );
		
			// now add the catch/finally
			sb.append( " catch(e) { wasExceptioni3 = true; throw(e);  } finally {  var endTimei3 = new Date().getTime(); reportElapsedTimei3(\"")
				.append( funcname ).append( "\", startTimei3, endTimei3, wasExceptioni3)}}");
		}
		
		sb.append( script.substring( index, script.length() ) );
		return sb.toString();
	}

	@Override
	protected Pattern[] getSkipPatterns() {
		return SKIP_PATTERNS;
	}

}
