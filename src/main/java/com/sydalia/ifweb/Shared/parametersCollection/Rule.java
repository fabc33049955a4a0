/*
 * Pairs a rule type with a keyword and tests whether a key matches that keyword through a Like
 * built from it; rules are ordered and compared by type, then keyword.
 */
package com.sydalia.ifweb.Shared.parametersCollection;

import java.io.Serializable;

public class Rule implements Comparable, Serializable {

    private static final long serialVersionUID = 5501773696450140862L;

    // fields
    private int nRuleType;
    private String sKeyword;

    private Like like;

    /**
     * Constructor
     * @param ruleType
     * @param keyword
     */
    public Rule(int ruleType, String keyword) {
        super();
        this.nRuleType = ruleType;
        this.sKeyword = keyword;
        this.like = new Like(keyword, Like.DEFAULT_ESCAPE_CHAR, false);
    }

    // = = = = = = = = = = getters and setters = = = = = = = = = =
    public int getRuleType() {
        return nRuleType;
    }

    public String getKeyword() {
        return sKeyword;
    }

    public boolean isLike(String key) {
        return like.compare(key);
    }

    public boolean equals(Object o) {
        return compareTo(o) == 0;
    }

    /**
     * Orders by rule type first, then by keyword in String order, so (2,"id") comes before
     * (3,"a"); equals reuses this, so type and keyword must both match.
     */
    public int compareTo(Object o) {
        Rule other = (Rule)o;
        if (this.nRuleType < other.nRuleType) {
            return -1;
        }
        if (this.nRuleType > other.nRuleType) {
            return 1;
        }

        return sKeyword.compareTo(other.sKeyword);
    }

}
