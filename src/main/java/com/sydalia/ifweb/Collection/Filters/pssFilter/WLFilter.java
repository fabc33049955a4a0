/*
 * Declares an I4WebJ2eeFilter subclass that adds nothing and inherits all behavior.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

public class WLFilter extends I4WebJ2eeFilter
{
}
