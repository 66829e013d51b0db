/*
 * Holds a user's identity data and turns the app's stored credentials into the JSON body used to
 * identify that user. Instances keep a primary identity, an identity type, optional secondary
 * identities, a value and a puid, and answer permission questions by prefix-matching the primary
 * identity first and then each secondary one. The static dataForAccessToken reads the stored
 * Token2 from UserManager2 plus live tokens from UserManager2, the Facebook SDK's AccessToken and
 * GoogleManager, picks one main credential, and attaches every available provider token as
 * secondaries. It can also remove the stored Token2 as a side effect.
 */
package com.norrador.smartervegas_android.framework.models;

import com.norrador.smartervegas_android.framework.managers.GoogleManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.facebook.AccessToken;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Token2 {
    /**
     * Primary identity string; every permission and lookup method calls startsWith on it, so it
     * must be non-null before any of them run.
     */
    private String identity;
    /**
     * Compared with equals against anonymous, facebook, phone, email and google in
     * dataForAccessToken; any other value yields no main credential there.
     */
    private String identityType; 
    /**
     * May be null; each scan checks for null first and then walks the list in order.
     */
    private ArrayList<String> secondaryIdentities;
    private String value;
    private String puid;

    public void setValue(String value) { this.value = value; }
    public String getValue() { return value; }

    public String getIdentity() { return identity; }
    public void setIdentity(String identity) { this.identity = identity; }

    public String getIdentityType() { return identityType; }
    public void setIdentityType(String identityType) { this.identityType = identityType; }
    public ArrayList<String> getSecondaryIdentities() { return secondaryIdentities; }
    public void setSecondaryIdentities(ArrayList<String> secondaryIdentities) { this.secondaryIdentities = secondaryIdentities; }

    public String getPuid() { return puid; }
    public void setPuid(String puid) { this.puid = puid; }

    /**
     * True when the primary identity or any secondary identity starts with facebook; the primary
     * is checked first and the scan stops at the first match. Matching is a plain prefix test, so
     * any string beginning with those letters counts.
     */
    public Boolean hasFacebookPermission() {
        if (identity.startsWith("facebook")) {
            return true;
        }
        if (secondaryIdentities != null) {
            for(String secondaryIdentity
                    : secondaryIdentities) {
                if (secondaryIdentity.startsWith("facebook")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same prefix scan as hasFacebookPermission, using google as the prefix.
     */
    public Boolean hasGooglePermission() {
        if (identity.startsWith("google")) {
            return true;
        }
        if (secondaryIdentities != null) {
            for(String secondaryIdentity
                    : secondaryIdentities) {
                if (secondaryIdentity.startsWith("google")) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Same prefix scan as hasFacebookPermission, using phone as the prefix.
     */
    public Boolean hasPhonePermission() {
        if (identity.startsWith("phone")) {
            return true;
        }
        if (secondaryIdentities != null) {
            for(String secondaryIdentity
                    : secondaryIdentities) {
                if (secondaryIdentity.startsWith("phone")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same prefix scan as hasFacebookPermission, using email as the prefix.
     */
    public Boolean hasEmailPermission() {
        if (identity.startsWith("email")) {
            return true;
        }
        if (secondaryIdentities != null) {
            for(String secondaryIdentity
                    : secondaryIdentities) {
                if (secondaryIdentity.startsWith("email")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any of the four provider prefixes matches; the checks short-circuit left to right.
     * Identities that start with none of facebook, google, phone or email, such as an anonymous
     * entry alone, give false.
     */
    public Boolean isLoggedIn() {
        if (hasFacebookPermission() || hasGooglePermission() || hasPhonePermission() || hasEmailPermission()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first identity whose prefix is identityType, checking the primary before the
     * secondaries in list order, or null if none matches. For example, with an email primary and
     * two secondaries that both start with phone, asking for phone returns the first of those two.
     */
    public String getIdentityForType(String identityType) {
        if (identity.startsWith(identityType)) {
            return identity;
        }
        if (secondaryIdentities != null) {
            for(String secondaryIdentity
                    : secondaryIdentities) {
                if (secondaryIdentity.startsWith(identityType)) {
                    return secondaryIdentity;
                }
            }
        }
        return null;
    }

    /**
     * Builds the identification payload, or returns null when no credential applies. The result
     * holds type and token for the main credential, a secondaryTokens object when any phone,
     * email, Facebook or Google token exists, and anonymousIdentity when one is stored.
     */
    public static JsonObject dataForAccessToken() {
        JsonObject parameters = null;

        // Give precedence to identity in the access token
        Token2 token = UserManager2.getAccessToken2();
        // A stored Token2 fixes the main type by its identity type, with no fallback to other
        // providers; an unrecognised type leaves parameters null.
        if (token != null) {
            if (token.getIdentityType().equals("anonymous")) {
                parameters = new JsonObject();
                parameters.addProperty("type", "anonymous");
                parameters.addProperty("token", UserManager2.getAnonymousToken());
            } else if (token.getIdentityType().equals("facebook")) {
                // A stored Facebook identity is only usable while the Facebook SDK holds a current
                // token; otherwise the stored Token2 is removed and parameters stays null, so the
                // method returns null without anonymousIdentity.
                if (AccessToken.getCurrentAccessToken() == null) {
                    // No current facebook token, so drop the stored access token
                    UserManager2.removeAccessToken2();
                } else {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "facebook");
                    parameters.addProperty("token", AccessToken.getCurrentAccessToken().getToken());
                }
            } else if (token.getIdentityType().equals("phone")) {
                parameters = new JsonObject();
                parameters.addProperty("type", "phone");
                parameters.addProperty("token", UserManager2.getPhoneToken());
            } else if (token.getIdentityType().equals("email")) {
                parameters = new JsonObject();
                parameters.addProperty("type", "email");
                parameters.addProperty("token", UserManager2.getEmailToken());
            } else if (token.getIdentityType().equals("google")) {
                parameters = new JsonObject();
                parameters.addProperty("type", "google");
                parameters.addProperty("token", GoogleManager.getInstance().getCurrentIdToken());
            }

            // Handle secondary identities
            if (parameters != null) {
                // Every available provider token is listed here, including the one already chosen
                // as main, so a phone main credential also appears under secondaryTokens as phone.
                JsonObject secondaries = new JsonObject();
                if (UserManager2.getPhoneToken() != null) {
                    secondaries.addProperty("phone", UserManager2.getPhoneToken());
                }

                if (UserManager2.getEmailToken() != null) {
                    secondaries.addProperty("email", UserManager2.getEmailToken());
                }

                if (AccessToken.getCurrentAccessToken() != null) {
                    secondaries.addProperty("facebook", AccessToken.getCurrentAccessToken().getToken());
                }
                if (GoogleManager.getInstance().getCurrentIdToken() != null) {
                    secondaries.addProperty("google", GoogleManager.getInstance().getCurrentIdToken());
                }

                // Only a non-empty secondaries object is attached, so the key is absent when no
                // provider token exists, as with an anonymous main credential and nothing else.
                if (secondaries.size() > 0) {
                    parameters.add("secondaryTokens", secondaries);
                }
            }
        } else {
            // No identity in the access token so revert to the preference
            // If a main identity doesn't exist, then it will fall to the next preference
            if (UserManager2.getPreferredMainIdentityType().equals("anonymous")) {
                // Preference anonymous still favours real credentials: phone, then email,
                // Facebook, Google, and the anonymous token only last.
                // getPreferredMainIdentityType must not return null, since equals is called on its
                // result.
                if (UserManager2.getPhoneToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "phone");
                    parameters.addProperty("token", UserManager2.getPhoneToken());
                } else if (UserManager2.getEmailToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "email");
                    parameters.addProperty("token", UserManager2.getEmailToken());
                } else if (AccessToken.getCurrentAccessToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "facebook");
                    parameters.addProperty("token", AccessToken.getCurrentAccessToken().getToken());
                } else if (GoogleManager.getInstance().getCurrentIdToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "google");
                    parameters.addProperty("token", GoogleManager.getInstance().getCurrentIdToken());
                } else if (UserManager2.getAnonymousToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "anonymous");
                    parameters.addProperty("token", UserManager2.getAnonymousToken());
                }
            } else if (UserManager2.getPreferredMainIdentityType().equals("phone")) {
                // Preference phone uses the same order as anonymous: phone, email, Facebook,
                // Google, anonymous.
                if (UserManager2.getPhoneToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "phone");
                    parameters.addProperty("token", UserManager2.getPhoneToken());
                } else if (UserManager2.getEmailToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "email");
                    parameters.addProperty("token", UserManager2.getEmailToken());
                } else if (AccessToken.getCurrentAccessToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "facebook");
                    parameters.addProperty("token", AccessToken.getCurrentAccessToken().getToken());
                } else if (GoogleManager.getInstance().getCurrentIdToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "google");
                    parameters.addProperty("token", GoogleManager.getInstance().getCurrentIdToken());
                } else if (UserManager2.getAnonymousToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "anonymous");
                    parameters.addProperty("token", UserManager2.getAnonymousToken());
                }
            } else if (UserManager2.getPreferredMainIdentityType().equals("email")) {
                // Preference email swaps the first two: email, phone, Facebook, Google, anonymous.
                // For example, with no email token but a phone token present, type becomes phone.
                if (UserManager2.getEmailToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "email");
                    parameters.addProperty("token", UserManager2.getEmailToken());
                } else if (UserManager2.getPhoneToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "phone");
                    parameters.addProperty("token", UserManager2.getPhoneToken());
                } else if (AccessToken.getCurrentAccessToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "facebook");
                    parameters.addProperty("token", AccessToken.getCurrentAccessToken().getToken());
                } else if (GoogleManager.getInstance().getCurrentIdToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "google");
                    parameters.addProperty("token", GoogleManager.getInstance().getCurrentIdToken());
                } else if (UserManager2.getAnonymousToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "anonymous");
                    parameters.addProperty("token", UserManager2.getAnonymousToken());
                }
            } else if (UserManager2.getPreferredMainIdentityType().equals("google")) {
                // Preference google moves Google first and Facebook after phone: Google, email,
                // phone, Facebook, anonymous.
                if (GoogleManager.getInstance().getCurrentIdToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "google");
                    parameters.addProperty("token", GoogleManager.getInstance().getCurrentIdToken());
                } else if (UserManager2.getEmailToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "email");
                    parameters.addProperty("token", UserManager2.getEmailToken());
                } else if (UserManager2.getPhoneToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "phone");
                    parameters.addProperty("token", UserManager2.getPhoneToken());
                } else if (AccessToken.getCurrentAccessToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "facebook");
                    parameters.addProperty("token", AccessToken.getCurrentAccessToken().getToken());
                } else if (UserManager2.getAnonymousToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "anonymous");
                    parameters.addProperty("token", UserManager2.getAnonymousToken());
                }
            }else {
                // Any other preference, facebook included, tries Facebook, Google, phone, email,
                // then anonymous; if every source is null, parameters stays null and the method
                // returns null.
                if (AccessToken.getCurrentAccessToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "facebook");
                    parameters.addProperty("token", AccessToken.getCurrentAccessToken().getToken());
                } else if (GoogleManager.getInstance().getCurrentIdToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "google");
                    parameters.addProperty("token", GoogleManager.getInstance().getCurrentIdToken());
                } else if (UserManager2.getPhoneToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "phone");
                    parameters.addProperty("token", UserManager2.getPhoneToken());
                } else if (UserManager2.getEmailToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "email");
                    parameters.addProperty("token", UserManager2.getEmailToken());
                } else if (UserManager2.getAnonymousToken() != null) {
                    parameters = new JsonObject();
                    parameters.addProperty("type", "anonymous");
                    parameters.addProperty("token", UserManager2.getAnonymousToken());
                }
            }

            // Handle secondary identities
            if (parameters != null) {
                // Same secondary-token step as in the stored-identity branch, applied to whichever
                // credential the preference chain picked. Worked case: preference email, no email
                // token, a phone token and a Facebook token present gives type phone, and
                // secondaryTokens holding phone and facebook.
                JsonObject secondaries = new JsonObject();
                if (UserManager2.getPhoneToken() != null) {
                    secondaries.addProperty("phone", UserManager2.getPhoneToken());
                }

                if (UserManager2.getEmailToken() != null) {
                    secondaries.addProperty("email", UserManager2.getEmailToken());
                }

                if (AccessToken.getCurrentAccessToken() != null) {
                    secondaries.addProperty("facebook", AccessToken.getCurrentAccessToken().getToken());
                }
                if (GoogleManager.getInstance().getCurrentIdToken() != null) {
                    secondaries.addProperty("google", GoogleManager.getInstance().getCurrentIdToken());
                }

                if (secondaries.size() > 0) {
                    parameters.add("secondaryTokens", secondaries);
                }
            }

        }

        // If an anonymous identity exists, add it to it.
        if (parameters != null && UserManager2.getAnonymousIdentity() != null) {
            // Added after either branch, so both stored and preference-based payloads carry it; a
            // null payload stays null rather than being built just for this field.
            parameters.addProperty("anonymousIdentity", UserManager2.getAnonymousIdentity());
        }

        // Callers must handle null, which means no credential was found or a stored Facebook
        // identity without a current SDK token was just dropped.
        return parameters;
    }

}
