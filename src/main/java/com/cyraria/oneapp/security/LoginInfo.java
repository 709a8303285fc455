/*
 * Holds one user's login: credentials, member id, login mode, CSRF token and a free map for extra
 * data. Rights are loaded lazily from the user database on the first request and kept until
 * clearRightsCache, so after that hasAnyRight and hasAllRights check the cached list.
 */
package com.cyraria.oneapp.security;

import com.cyraria.oneapp.RedRoseApp;
import com.cyraria.oneapp.db.SQLiteUserDatabaseWrapper;
import com.cyraria.oneapp.db.repository.user.UserRepository;
import com.cyraria.oneapp.entities.Right;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginInfo implements Serializable {

    public enum LoginMode{
        undefined, offline, online, p2p
    }

    private String username;    // User's username
    private String rawPassword;
    private HashMap<String, Serializable> additionalContextData;
    private String memberId;
    private LoginMode loginMode;
    private String csrfToken;
    private ArrayList<Right> rights = null;

    public LoginInfo(String username, String rawPassword, String memberId, LoginMode loginMode, String csrfToken)
    {
        this.loginMode = LoginMode.undefined;
        this.username = username;
        this.rawPassword = rawPassword;
        this.memberId = memberId;
        this.loginMode = loginMode;
        this.csrfToken = csrfToken;
        // The context map starts empty and is never replaced, so callers can put entries into it
        // right away.
        this.additionalContextData = new HashMap<>();
    }

    /**
     * Storage where callbacks and
     * callback handlers can keep
     * some additional login data
     */
    public HashMap<String, Serializable> getAdditionalContextData() {
        return additionalContextData;
    }

    public String getUsername() {
        return username;
    }

    public String getRawPassword() {
        return rawPassword;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public ArrayList<Right> getRights(RedRoseApp app){
        // The lookup runs only while rights is null; with no user database an empty list is
        // cached, so later calls stay empty until clearRightsCache is called.
        if(rights == null) {
            SQLiteUserDatabaseWrapper dbUser = app.getDatabaseHelper().getUserDb();
            if(dbUser != null)
                rights = UserRepository.findRights(dbUser, getMemberId());
            else
                rights = new ArrayList<>();
        }

        return rights;
    }

    /**
     * Makes the next getRights call query the user database again.
     */
    public void clearRightsCache(){
        rights = null;
    }

    public boolean hasAnyRight(RedRoseApp app, Right... rights){
        ArrayList<Right> actualRights = getRights(app);
        if(actualRights == null)
            return false;

        // Returns true on the first match; with no rights passed, it returns false.
        for(Right right : rights){
            if(actualRights.contains(right))
                return true;
        }

        return false;
    }

    public boolean hasAllRights(RedRoseApp app, Right... rights){
        ArrayList<Right> actualRights = getRights(app);
        if(actualRights == null)
            return false;

        // Returns false on the first missing right; with no rights passed, it returns true.
        for(Right right : rights){
            if(!actualRights.contains(right))
                return false;
        }

        return true;
    }

    public LoginMode getLoginMode() {
        return loginMode;
    }
}
