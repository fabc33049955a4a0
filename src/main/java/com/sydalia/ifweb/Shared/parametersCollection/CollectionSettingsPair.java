/*
 * Holds one CollectionSettingProcessor for the URI part of a URL and one for its params part, and
 * sends exception rules and re-initialization to the right one. DEFAULT_PAIR keeps the URI whole
 * (domain rule 3 with no rules, so processPart returns it unchanged) and keeps only parameter
 * names, so "a=1&b=2" becomes "a=&b=". cleanDomain is a standalone string helper that uses neither
 * processor.
 */
package com.sydalia.ifweb.Shared.parametersCollection;

import java.util.Collections;
import java.util.List;

/**
 * Implements the CollectionSettings entity
 *
 */

public class CollectionSettingsPair {

    // static fields
    public final static CollectionSettingsPair DEFAULT_PAIR = new CollectionSettingsPair(
            new CollectionSettingProcessor(Collections.EMPTY_LIST,
                                           3,
                                           '/',
                                           '='),
                                           new CollectionSettingProcessor(Collections.EMPTY_LIST,
                                                                          2,
                                                                          '&',
                                                                          '='));
    // fields
    public CollectionSettingProcessor uriProcessor;
    public CollectionSettingProcessor paramsProcessor;

    /**
     * Leaves both processors null, so an init method or setter must run for each before
     * addExceptionRule or equals is called.
     */
    public CollectionSettingsPair() {
    }

    /**
     * Constructor
     * @param uriProcessor
     * @param paramsProcessor
     */
    public CollectionSettingsPair(CollectionSettingProcessor uriProcessor,
                                  CollectionSettingProcessor paramsProcessor) {
        super();
        this.uriProcessor = uriProcessor;
        this.paramsProcessor = paramsProcessor;
    }

    // = = = = = = = = = = = methods = = = = = = = = = = = =

    /**
     * Method Name: addExceptionRule
     * @param nURLPart 1 for the URI part, anything else for the params part
     * @param ruleType
     * @param keyWord
     */
    public void addExceptionRule(int nURLPart,
                                 int ruleType,
                                 String keyWord) {

        // A new Rule is added on every call with no duplicate check; findRule returns the first
        // rule that matches, so for a given key the earliest added rule wins.
        Rule rule = new Rule(ruleType, keyWord);

        // Only the value 1 selects the URI processor; 0, 2 or any other value goes to the params
        // processor.
        if (nURLPart == 1) {
            uriProcessor.addRule(rule);
        } else {
            paramsProcessor.addRule(rule);
        }
    }

    /**
     * Replaces the URI processor with a new one holding an empty list, so any rules added earlier
     * are discarded.
     */
    public void initUriProcessor(int domainRule,
                                 char delimChar,
                                 char assignmentChar) {

        this.uriProcessor = new CollectionSettingProcessor(domainRule,
                                                           delimChar,
                                                           assignmentChar);
    }

    public void initUriProcessor(List rules,
                                 int domainRule,
                                 char delimChar,
                                 char assignmentChar) {
        // The given list becomes the processor's own rule list, so later addExceptionRule calls
        // add to it; with an unmodifiable list such as Collections.EMPTY_LIST, as in DEFAULT_PAIR,
        // the add throws UnsupportedOperationException.
        this.uriProcessor = new CollectionSettingProcessor(rules,
                                                           domainRule,
                                                           delimChar,
                                                           assignmentChar);
    }

    public void initParamsProcessor(int domainRule,
                                    char delimChar,
                                    char assignmentChar) {
        // Works like initUriProcessor but for the params part, discarding its earlier rules.
        this.paramsProcessor = new CollectionSettingProcessor(domainRule,
                                                              delimChar,
                                                              assignmentChar);
    }

    public void initParamsProcessor(List rules,
                                    int domainRule,
                                    char delimChar,
                                    char assignmentChar) {
        this.paramsProcessor = new CollectionSettingProcessor(rules,
                                                              domainRule,
                                                              delimChar,
                                                              assignmentChar);
    }


    /**
     * cleans a domain string: trims it and strips leading and trailing '%' and '*' characters.
     * @param domain
     */
    public static String cleanDomain(String domain){
        // Example: "  *%shop%* " trims to "*%shop%*", the first replace gives "shop%*", and the
        // second gives "shop"; a '%' or '*' inside the string stays.
        domain = domain.trim();
        domain = domain.replaceFirst("^[%*]+","");
        domain = domain.replaceFirst("[%*]+$","");

        return domain;
    }

    // = = = = = = begin getters and setters = = = = = =
    public CollectionSettingProcessor getUriProcessor() {
        return uriProcessor;
    }

    public void setUriProcessor(CollectionSettingProcessor uriProcessor) {
        this.uriProcessor = uriProcessor;
    }

    public CollectionSettingProcessor getParamsProcessor() {
        return paramsProcessor;
    }

    public void setParamsProcessor(CollectionSettingProcessor paramsProcessor) {
        this.paramsProcessor = paramsProcessor;
    }

    public boolean equals(Object o) {
        CollectionSettingsPair other = (CollectionSettingsPair)o;
        // Delegates to each processor's equals, which sorts copies of the rule lists, so pairs
        // whose rules were added in different orders still compare equal.
        return uriProcessor.equals(other.uriProcessor) && paramsProcessor.equals(other.paramsProcessor);
    }

}
