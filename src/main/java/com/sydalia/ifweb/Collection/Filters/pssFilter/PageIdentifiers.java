package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.util.StringTokenizer;

/**
 * this class provides parsing of pageIdentifiers value.
 */
class PageIdentifiers
{
    /**
     * Every field starts as "" and parsing only assigns substrings, so the getters never return
     * null.
     */
    String pageTitle = "";
    String pageURL = "";

    String pageConType = "";
    String pageIID = "";
    String PSPage = "";
    String AppUser = "";

    String Technology = "";
    String TacSessionID = "";

    //Technology
    final String PEOPLESOFT = "5";

    /**
     * default constructor
     */
    public PageIdentifiers()
    {
        return;
    }

    /**
     * appends parameters from pageIdentifiers
     * @param iden - pageIdentifiers string value
     * &T=PageTitle&U=PageURL&C=PageconType&A=TechNum&W=PagePsName&I=IID&Z=AppUser&J=TacSessionID
     */
    public PageIdentifiers(String iden)
    {
        // Tokens are split on '&' and empty ones are skipped. Each value starts at the third
        // character, which assumes a one-letter key followed by '='. Keys are case-sensitive,
        // unknown letters are ignored, and a repeated key keeps its last value. A value cannot
        // contain '&'.
        StringTokenizer tokenizer = new StringTokenizer(iden, "&");
        while (tokenizer.hasMoreTokens())
        {
            String tmp = tokenizer.nextToken();

            // A token of exactly one character makes substring(2) throw.
            switch (tmp.charAt(0))
            {
                case 'T':
                    pageTitle = tmp.substring(2);
                    break;
                case 'U':
                    pageURL = tmp.substring(2);
                    break;
                case 'I':
                    pageIID = tmp.substring(2);
                    break;
                case 'C':
                    pageConType = tmp.substring(2);
                    break;
                case 'W':
                    PSPage = tmp.substring(2);
                    break;
                case 'A':
                    Technology = tmp.substring(2);
                    break;
                case 'Z':
                    AppUser = tmp.substring(2);
                    break;
                case 'J': //this field is provided also for PS pages
                    TacSessionID = tmp.substring(2);
                    break;
            }
        }
    }

    /**
     * returns current page title
     * @return page title
     */
    public String getPageTitle()
    {
        return pageTitle;
    }

    /**
     * returns current page URL
     * @return page URL
     */
    public String getPageURL()
    {
        return pageURL;
    }

    /**
     * returns current page mime-type
     * @return page mime-type
     */
    public String getPageConType()
    {
        return pageConType;
    }

    /**
     * returns current page instance Id
     * --- for peoplesoft only ---
     * @return page instance Id
     */
    public String getPageIID()
    {
        return pageIID;
    }

    /**
     * returns current page peoplesoft page name
     * --- for peoplesoft only ---
     * @return page peoplesoft page name
     */
    public String getPSPage()
    {
        return PSPage;
    }

    /**
     * returns current page application user name
     * --- for peoplesoft only ---
     * @return application user name
     */
    public String getAppUser()
    {
        return AppUser;
    }

    /**
     * returns current page TacSessionID
     * @return current page TacSessionID
     */
    public String getTacSessionID()
    {
        return TacSessionID;
    }

    /**
     * checks if pageUDI contains PeopleSoft 's identifier, that is "A=5"
     * @return boolean
     */
    public boolean isPeopleSoft()
    {
        // True only when the A value is exactly "5".
        return Technology.equalsIgnoreCase(PEOPLESOFT);
    }
}
