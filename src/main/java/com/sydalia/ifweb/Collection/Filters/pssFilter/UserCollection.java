/*
 * Determines the user name for a request according to the configured collection mode. The possible
 * sources are a SiteMinder header, cookie or URL parameter; a client-set cookie of the form
 * user:method; the container principal or remote user; or a custom field. In auto mode, the first
 * match in a fixed order is used. A found name is translated and cleaned, then stored in the I4WU
 * cookie on the response when it differs from the request's copy. When nothing is found, the name
 * from that I4WU cookie is returned instead.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Shared.servlet.ServletUtils;

import java.security.Principal;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserCollection
{
    
    /**
     * Server-side cookie holding the last collected user; extractUser reads it as a fallback and
     * rewrites it when the user changes.
     */
    private static final String USER_COLLECTION_COOKIE = "I4WU";
    
    /**
     * Client-written cookie holding user:method, where the part after the last colon names the
     * method.
     */
    private static final String USER_COLLECTION_CLIENT_COOKIE = "I4W_AUN";
    
    private static final String SITE_MINDER_USER = "SM_USER";

    public UserCollection()
    {
        
    }
    
    /**
     * Trims the name and replaces spaces and semicolons with underscores, because the result is
     * stored as a cookie value and a semicolon separates cookie attributes.
     */
    private static String escape(String user)
    {
        user = user.trim();
        user = user.replace(' ', '_');
        user = user.replace(';', '_');
        return user;
    }
    
    
    private static String clientMethodUser(HttpServletRequest req, I4WebFilterConfiguration cfg, Cookie[] cookiesArr)
    {
        String user = Utils.getI4WCookie(cookiesArr, USER_COLLECTION_CLIENT_COOKIE);
        if (user.equals("")) user = null;
        return user;
    }
    
    private static String userDefinedUser(HttpServletRequest req, I4WebFilterConfiguration i4wCfg, String uriParams)
    {
        int collectionType = i4wCfg.customCollectedUserType;
        String collectionKey = i4wCfg.customCollectedUserKey;
        return ServletUtils.getCustomField(req, collectionType, collectionKey, uriParams);
    }

    /**
     * Tries the SM_USER header first, then a cookie of that name, then a URL parameter of that
     * name. The parameter is consulted only when the cookie is empty, and a header that is present
     * but empty is returned as the empty string.
     */
    private static String siteMinderUser(HttpServletRequest req, I4WebFilterConfiguration i4wCfg, String uriParams, Cookie[] cookiesArr)
    {
        String user = req.getHeader(SITE_MINDER_USER);
        if (user == null)
        {
            user = Utils.getI4WCookie(cookiesArr, SITE_MINDER_USER);
            if (user.equals(""))
            {
                user = ServletUtils.getParameterFromUrl(uriParams, SITE_MINDER_USER);
            }
        }
        return user;
    }
    
    private static String remoteMethodUser(HttpServletRequest req, I4WebFilterConfiguration i4wCfg)
    {
        return req.getRemoteUser();
    }
    
    
    private static String j2EEMethodUser(HttpServletRequest req, I4WebFilterConfiguration i4wCfg)
    {
        Principal userPrincipal = req.getUserPrincipal();
        return (userPrincipal == null) ? null : userPrincipal.getName();
    }
    
    private static void logMethod(String method)
    {
        if (Utils.bDebug)
        {
            Utils.logger.fine("Automatic user collection method: " + method);
        }
    }
    
    /**
     * Order in auto mode: SiteMinder, then the client cookie unless its method is forms, then the
     * J2EE principal, then the remote user, and finally the client cookie user whatever its
     * method.
     */
    private static String autoMethodUser(HttpServletRequest req, I4WebFilterConfiguration i4wCfg, String uriParams, Cookie[] cookiesArr)
    {
        String user = null;
        
        if ((user = siteMinderUser(req, i4wCfg, uriParams, cookiesArr)) != null)
        {
            logMethod(I4WebConst.USER_COLLECTION_MODE_SITEMINDER_STR);
            return user;
        }
        
        String clientUser = clientMethodUser(req, i4wCfg, cookiesArr);
        if (clientUser != null)
        {
            // Splitting at the last colon means a:b:m gives user a:b and method m; a value without
            // a colon is kept only for the final fallback.
            int i = clientUser.lastIndexOf(':');
            if (i != -1)
            {
                String method = clientUser.substring(i + 1);
                clientUser = clientUser.substring(0, i);
                if (!I4WebConst.USER_COLLECTION_MODE_FORMS_STR.equals(method))
                {
                    logMethod(method);
                    return clientUser;
                }
            }
        }
        
        if ((user = j2EEMethodUser(req, i4wCfg)) != null)
        {
            logMethod(I4WebConst.USER_COLLECTION_MODE_J2EE_STR);
            return user;
        }

        if ((user = remoteMethodUser(req, i4wCfg)) != null)
        {
            logMethod(I4WebConst.USER_COLLECTION_MODE_REMOTE_USER_STR);
            return user;
        }

        if (clientUser != null)
        {
            logMethod(I4WebConst.USER_COLLECTION_MODE_FORMS_STR);
        }

        // Null when every source came up empty, which makes extractUser fall back to the I4WU
        // cookie.
        return clientUser;
    }
    
    public static String extractUser(HttpServletRequest req, HttpServletResponse res, I4WebFilterConfiguration i4wCfg, String uriParams, Cookie[] cookiesArr)
    {
        String user = null;

        // A mode matching none of the cases leaves user null, which leads to the cookie fallback.
        switch (i4wCfg.userCollectionMode)
        {
        case I4WebConst.USER_COLLECTION_MODE_AUTO:
            user = autoMethodUser(req, i4wCfg, uriParams, cookiesArr);
            break;

        case I4WebConst.USER_COLLECTION_MODE_J2EE:
            user = j2EEMethodUser(req, i4wCfg);
            break;

        case I4WebConst.USER_COLLECTION_MODE_SITEMINDER:
            user = siteMinderUser(req, i4wCfg, uriParams, cookiesArr);
            break;

        case I4WebConst.USER_COLLECTION_MODE_REMOTE_USER:
            user = remoteMethodUser(req, i4wCfg);
            break;
            
            case I4WebConst.USER_COLLECTION_MODE_USER_DEFINED:
            user = userDefinedUser(req, i4wCfg, uriParams);
            break;
            
        case I4WebConst.USER_COLLECTION_MODE_FORMS:
        case I4WebConst.USER_COLLECTION_MODE_USER_DEFINED_CLIENT:
        case I4WebConst.USER_COLLECTION_MODE_SIEBEL:
        case I4WebConst.USER_COLLECTION_MODE_ORACLE_APPS:
        case I4WebConst.USER_COLLECTION_MODE_PEOPLESOFT:
        case I4WebConst.USER_COLLECTION_MODE_SAP:
            // For client-side modes, the cookie value is used with its :method suffix removed; a
            // value without a colon is used whole.
            user = clientMethodUser(req, i4wCfg, cookiesArr);
            if (user != null)
            {
                int i = user.lastIndexOf(':');
                if (i != -1)
                {
                    user = user.substring(0, i);
                }
            }
            break;
        }
        
        if (Utils.bDebug)
        {
            if (user != null)
            {
                Utils.logger.fine("User collection: collected user: " + user + ", method: " + I4WebFilterConfiguration.convertUserCollectionNumToStr(i4wCfg.userCollectionMode));
            }
            else
            {
                Utils.logger.fine("User collection: could not find user using method: " + I4WebFilterConfiguration.convertUserCollectionNumToStr(i4wCfg.userCollectionMode));
            }
        }
        
        // The stored value is returned as is, without translation or escaping, and no cookie is
        // written.
        if (user == null)
        {
            String userCookie = Utils.getI4WCookie(cookiesArr, USER_COLLECTION_COOKIE);
            if ("".equals(userCookie))
            {
                userCookie = null;
            }
            if (Utils.bDebug && userCookie != null)
            {
                Utils.logger.fine("User collection: using user from server side cookie: " + userCookie);
            }
            return userCookie;
        }

        // Escaping after translation means the returned and stored name holds no spaces or
        // semicolons, whatever translateString produces.
        user = Utils.translateString(i4wCfg, user);
        user = escape(user);
        
        String userCookie = Utils.getI4WCookie(cookiesArr, USER_COLLECTION_COOKIE);
        
        // The cookie is set only when the value changed, which avoids a new cookie on every
        // request; path / makes it sent for the whole site.
        if (!userCookie.equals(user))
        {
            Cookie cookie = new Cookie(USER_COLLECTION_COOKIE, user);
            cookie.setPath("/");
            res.addCookie(cookie);
        }

        return user;
    }
}
