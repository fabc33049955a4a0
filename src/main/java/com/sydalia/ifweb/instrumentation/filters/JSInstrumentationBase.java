package com.sydalia.ifweb.instrumentation.filters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply skip patterns and doInstrument(). instrument() builds the sorted skip ranges
 * and resets the line cursor first, so shouldIgnore() and getLineNo() are ready when
 * doInstrument() runs.
 */
public abstract class JSInstrumentationBase {
	
	private static final Pattern ENDL_PATTERN = Pattern.compile("$",8); // $ - Multiline (8)
	
	private static class Range implements Comparable{
		int start;
		int end;
		
		public Range(int start, int end) {
			this.start = start;
			this.end = end;
		}
	
		public int compareTo(Object o) {
			Range r = (Range)o;
			
			return this.start - r.start;
		}
		
		private boolean containsOrOverlaps(Range range) {
			return range.start<this.end;
		}
		
	}
	
	private static class MatcherRange implements Comparable {
		Matcher m;
		Range r;
		
		public MatcherRange(Matcher m) {
			this.m = m;
		}

		public int compareTo(Object o) {
			MatcherRange mr = (MatcherRange)o;
			return r.start - mr.r.start;
		}
		
	}
	
	
	private Matcher endlMatcher; // inited at the instrument() method.
	private List rangeList;
	private int lastLineNum = 1; // the first line is line no. 1
	private int lastLineEnd; // inited at the instrument() method
	
	protected abstract Pattern[] getSkipPatterns();
	
	/**
	 * Merges the matches of all skip patterns into rangeList, sorted by start with no overlaps. A
	 * match that starts before the end of the range just accepted is dropped, and its pattern is
	 * searched again from that end. For example, [5,20) and [10,30) keep only [5,20).
	 */
	final void prepareRangeList(String script) {
		Pattern[] skipPatterns = getSkipPatterns();
		List matcherRangeList = new ArrayList(skipPatterns.length);
		for (int i=0; i<skipPatterns.length; i++) {
			Matcher m = skipPatterns[i].matcher(script);
			matcherRangeList.add(new MatcherRange(m));
		}
		
		rangeList = new ArrayList();
		
		// from the matcher add the ranges in the correct order
		int index=0;
		Iterator iter;
		for (;;) {
			// move each matcher after index
			iter = matcherRangeList.iterator();
			while (iter.hasNext()) {
				MatcherRange matcherRange = (MatcherRange)iter.next();
				if (matcherRange.r == null) {
					// no value so move on
					Matcher m = matcherRange.m;
					if (m.find(index)) {
						matcherRange.r = new Range(m.start(), m.end());	
					}
					else {
						iter.remove();
					}
				}
			}

			if (matcherRangeList.size() == 0)
				break; // we finished with all the ranges.
					
			// now sort and add to the range list
			MatcherRange minMatcherRange = (MatcherRange)Collections.min(matcherRangeList);
			Range minRange = minMatcherRange.r;
			rangeList.add(minRange);
			// Later searches start here, so no accepted range begins inside an earlier one.
			index = minRange.end;
			
			// now invalidate all matcherRange that 'contain' this range
			iter = matcherRangeList.iterator();
			while (iter.hasNext()) {
				MatcherRange matcherRange = (MatcherRange)iter.next();
				if (minRange.containsOrOverlaps(matcherRange.r)) {
					matcherRange.r = null;
				}
			}
		}
	
	}
	
	/**
	 * Only moves forward, because endlMatcher keeps its position between calls. Callers must pass
	 * charIndex in non-decreasing order. A smaller index returns the current line unchanged.
	 */
	final int getLineNo(int charIndex) {
		Matcher m = endlMatcher; int tempLastLineEnd = lastLineEnd;
		while (charIndex > tempLastLineEnd && m.find()) {
			tempLastLineEnd = m.start(); lastLineNum++;
		}
		
		lastLineEnd = tempLastLineEnd;
		return lastLineNum;
	}
	
	final void setCurrentLine(int lineNum) {
		lastLineNum = lineNum;
	}
	
	/**
	 * True when n falls inside a skip range, with the end excluded. For example, with [5,20), n=19
	 * gives true and n=20 gives false. The search compares starts only.
	 */
	final boolean shouldIgnore(int n) {
		Range keyRange = new Range(n,0);
		// index of the last range starting before n (from the insertion point)
		int found = Collections.binarySearch(rangeList, keyRange);
		int index = found >= 0 ? found : - found - 1 -1;
		if (index<0) return false;
		Range r = (Range)rangeList.get(index);
		return r.end > n;
	}
	
	public String instrument(String text) {
		prepareRangeList(text);
		endlMatcher = ENDL_PATTERN.matcher(text);
		lastLineEnd = endlMatcher.find()? endlMatcher.start(): text.length();
		return doInstrument(text);
	}
	
	protected abstract String doInstrument(String text);
	
}
