package com.sydalia.ifweb.Collection.Filters.pssFilter;

/**
 * SmtAndCorrelationData is a container of the information that should pass <br>
 * from frames to the child frames, if one of the following is true <br>
 * 1. "Single-Mode-Transaction" is active/must start <br>
 * 2. correlation is active or used<br>
 */ public class SmtAndCorrelationData
{
    /**
     * The three-argument constructor stores whatever it is given, including null; the emptiness
     * checks below treat null and "" the same.
     */
    protected String activatedBy;
    protected String activator;
    protected String pageUUID;

    public SmtAndCorrelationData()
    {
        this.activatedBy = "";
        this.activator = "";
        this.pageUUID = "";
    }

    public SmtAndCorrelationData(String activatedBy, String activator, String pageUUID)
    {
        super();
        this.activatedBy = activatedBy;
        this.activator = activator;
        this.pageUUID = pageUUID;
    }

    public String getActivatedBy()
    {
        return activatedBy;
    }

    public void setActivatedBy(String activatedBy)
    {
        this.activatedBy = activatedBy;
    }

    public String getActivator()
    {
        return activator;
    }

    public void setActivator(String activator)
    {
        this.activator = activator;
    }

    public String getPageUUID()
    {
        return pageUUID;
    }

    public void setPageUUID(String pageUUID)
    {
        this.pageUUID = pageUUID;
    }

    /**
     * pageUUID is not considered, so data holding only a page UUID still counts as empty.
     */
    public boolean isEmptySmtData() {
        return isEmptyActivatedBy() && isEmptyActivator();
    }

    public boolean isEmptyActivatedBy() {
        return activatedBy == null || "".equals(activatedBy);
    }

    public boolean isEmptyActivator() {
        return activator == null || "".equals(activator);
    }
}
