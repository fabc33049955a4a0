package com.sydalia.ifweb.Shared.parametersCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * the class encapsulate URI or params CollectionSettings meaning:
 * list of exception rules,
 * flows on all domain and delimiter/assignment chars
 */

public class CollectionSettingProcessor {

    // fields
    private List /* <Rule> */ rules;
    /**
     * Only 2 and 3 have an effect in appendMatchForRuleType. A segment whose rule type is anything
     * else is dropped from the output.
     */
    private int domainRule;
    private char delimChar;
    private char assignmentChar;

    /**
     * Constructor
     * @param domainRule
     * @param delimChar
     * @param assignmentChar
     */
    public CollectionSettingProcessor(int domainRule, char delimChar, char assignmentChar) {
        super();
        this.domainRule = domainRule;
        this.delimChar = delimChar;
        this.assignmentChar = assignmentChar;
        this.rules = new ArrayList();
    }

    /**
     * Constructor
     * @param rules
     * @param domainRule
     * @param delimChar
     * @param assignmentChar
     */
    public CollectionSettingProcessor(List rules, int domainRule, char delimChar, char assignmentChar) {
        super();
        this.rules = rules;
        this.domainRule = domainRule;
        this.delimChar = delimChar;
        this.assignmentChar = assignmentChar;
    }


    // = = = = = = = = = = = = = methods = = = = = = = = = = = = =

    /**
     * appendMatchForRuleType
     * rule type 2 keeps only the key, rule type 3 keeps the whole key/value pair
     * @param ruleType
     * @param result
     * @param key
     * @param keyVal
     */
    private void appendMatchForRuleType(int ruleType, StringBuffer result, String key, String keyVal) {
        // Type 2 writes "key=" with the value removed. A segment with no assignment char has a
        // null key, so type 2 drops it entirely.
        if (ruleType == 2) {
            if (key != null) {
                result
                .append(delimChar).append(key).append(assignmentChar);
            }
        } else if (ruleType == 3) {
            result
            .append(delimChar).append(keyVal);
        }
    }

    /**
     * Method Name: processPart
     * @param part - The part of the URI (before ? mark) or PARAMS (after ? mark) string to be processes
     * @return String - clear by exception rules and domain value from part
     */
    public String processPart(String part) {
        if (part != null && part.length() != 0) {

            // no exceptions and the whole domain keeps key/value pairs
            if (rules.isEmpty() && domainRule == 3)
                return part;

            // Each segment is read only up to the next delimiter, so the appended delimiter lets
            // the last segment be seen. Example: "a=1&b=2" becomes "a=1&b=2&".
            part = this.endWithDelim(part);

            int start = 0;
            int end;

            StringBuffer result = new StringBuffer();
            Rule rule;

            int ruleType = -1;
            // Empty segments from doubled delimiters are skipped. Example: with domain rule 2, '&'
            // and '=', the input "a=1&&b=2" gives "a=&b=".
            while ((end = part.indexOf(delimChar, start)) != -1) {

                String keyVal = part.substring(start, end);

                if (keyVal.length() > 0) {
                    String key = this.getKey(keyVal);

                    // A segment without the assignment char has a null key, so no rule matches and
                    // the domain rule decides. Domain rule 2 drops it and domain rule 3 keeps it
                    // whole.
                    rule = this.findRule(key);

                    if (rule != null) {
                        ruleType = rule.getRuleType();
                        appendMatchForRuleType(ruleType, result, key, keyVal);
                    } else {
                        ruleType = domainRule;
                        appendMatchForRuleType(ruleType, result, key, keyVal);
                    }
                }

                start = end + 1;
            }

            // Every appended piece starts with the delimiter, so the first char is cut off. A null
            // or empty part is returned unchanged.
            if (result.length() > 0)
                return result.substring(1);
            else
                return "";
        }
        return part;
    }

    /**
     * Complementary method
     * @param line
     * @return new string
     */
    private String endWithDelim(String line) {
        // Precondition: line is non-empty, otherwise charAt throws. processPart checks the length
        // before calling.
        if (line.charAt(line.length() - 1) != delimChar) {
            return new StringBuffer().append(line).append(delimChar).toString();
        }
        return line;
    }

    /**
     * Find the rule correspond to such a key
     * @param key
     * @return <Rule> if exists, otherwise null
     */
    private Rule findRule(String key) {
        if (key == null)
            return null;
        // The first rule in list order whose pattern matches wins, so order matters when keywords
        // overlap.
        Iterator iter = rules.iterator();

        while (iter.hasNext()) {
            Rule rule = (Rule)iter.next();
            if (rule.isLike(key)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Method Name: getKey
     * @param keyVal
     * @return The key from key/value String
     */
    private String getKey(String keyVal) {
        // Only the first assignment char splits, so "a=b=c" has the key "a".
        int i = keyVal.indexOf(assignmentChar);

        return (i < 0) ? null : keyVal.substring(0, i);
    }

    // = = = = = = = = = = getters and setters = = = = = = = = = =
    public void addRule(Rule rule) {
        // The list passed to the second constructor is used as is. Adding needs a modifiable list,
        // and Collections.EMPTY_LIST throws UnsupportedOperationException.
        rules.add(rule);
    }

    public List getRules() {
        return rules;
    }

    public int getDomainRule() {
        return domainRule;
    }

    public char getDelimChar() {
        return delimChar;
    }

    public char getAssignmentChar() {
        return assignmentChar;
    }

    public boolean equals(Object o) {
        CollectionSettingProcessor other = (CollectionSettingProcessor)o;
        // Sorted copies are compared, so the same rules in a different order count as equal. The
        // stored lists are not reordered.
        ArrayList rulesSorted = new ArrayList(rules);
        ArrayList otherRulesSorted = new ArrayList(other.rules);
        Collections.sort(rulesSorted);
        Collections.sort(otherRulesSorted);
        return rulesSorted.equals(otherRulesSorted) &&
                domainRule == other.domainRule &&
                delimChar == other.delimChar &&
                assignmentChar == other.assignmentChar;
    }
}
