/*
 * Persists the app's account, server, purchase and display state in one private SharedPreferences
 * file named PREFS_PRIVATE. Every setter stages its value on a single Editor created in the
 * constructor, and nothing reaches storage until save() commits that editor, so callers set
 * several values and then call save() once. Getters read from the preferences object, copy the
 * result into the matching field and return it, using that field's current value as the default
 * for an absent key. Several setters take Base64 text, decode it as UTF-8 and store the result of
 * Encryption.EncryptOrDecrypt with Application.getInstance().ssps as the key. getConfigURL runs
 * its stored value through that same call on the way out.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cyrilia.Application;

/**
 * Each instance holds its own editor, so values staged on one instance are not written by calling
 * save() on another. The fields below act as read caches and defaults; the preferences file holds
 * the actual values.
 */
public class UserDefaults {
    /**
     * Assigned once in the constructor. The null checks in every accessor fall back to an empty
     * string, zero or false when it is missing.
     */
    private SharedPreferences _prefs    = null;
    /**
     * Shared by all setters for the life of this object and collects pending changes until save()
     * commits them.
     */
    private SharedPreferences.Editor _editor = null;

    private String server = "";
    private String forgotUrl = "";
    private String storeUser = "";
    private String storePass = "";
    private String userName = "";
    private String password = "";
    private String udid = "";
    private String anyConnectServer = "";
    private String openvpnServer = "";
    private String remainingDays = "";
    private String configURL_v3 = "";
    private String signUpURL = "";
    private String paymentURL = "";
    private String serverList = "";
    /**
     * Starts at "1", so getUserType returns "1" when no userType key has been saved, for example
     * on first run. After setUserType("2") and save(), it returns "2".
     */
    private String userType = "1";
    private String userStatus = "";
    private String skuIDs = "";
    private int selectedServerPosition = 0;
    private int selectedDataPosition = 0;
    private boolean enableSignUpInUAE = false;
    private boolean shouldshowPurchaseAlert = false;
    private boolean newSignUp = false;
    private String nextAdTime = "";
    private String pricing = "";
    private String pricingOnline = "";
    private boolean tos = false;
    /**
     * Stored with putLong and read with getLong, so values beyond the int range keep all 64 bits.
     */
    private long nextRefreshTime = 0;
    private boolean PurchasePending = false;
    private String transaction_id = "";
    private String price = "";
    private String usernameForPurchase = "";
    private boolean loggedIn = false;
    private int network = 0;
    private String etiserverList = "";
    private String duserverList = "";
    private String reseturl = "";
    private int remember = 0;
    private int position = 0;
    private String validity = "";
    private String dataValue = "";
    private String sni = "";
    private boolean usefromFirebase = false;
    private String encServer = "127.0.0.1";
    private boolean alarm = false;
    private boolean shouldAutoLogout = false;
    public UserDefaults(Context context) {
        // MODE_PRIVATE limits the file to this app. Any other code reading these keys must open
        // the same file name.
        _prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
        _editor = _prefs.edit();
    }

    public void setAlarm(boolean value) {
        // The key "aLarm" is case-sensitive and must match the one isAlarm reads.
        if(_editor == null) return;
        _editor.putBoolean("aLarm", value);
    }

    public void setAnyConnectServer(String anyConnectServer) {
        if(_editor == null) return;
        _editor.putString("anyConnectServer", anyConnectServer);
    }

    public void setConfigURL(String configURL) {
        if(_editor == null) return;
        // The raw value is kept unless decoding and encrypting it succeeds
         _editor.putString("configURL_v3", configURL);
        // The putString inside this try replaces the raw value staged just above, because an
        // editor keeps the last value put for a key. If Base64.decode throws on malformed input,
        // the raw text is what save() writes.
        try {
            byte[] data = Base64.decode(configURL, Base64.DEFAULT);
            // Naming the charset as a string brings in the checked UnsupportedEncodingException,
            // which the catch below also absorbs.
            String text = new String(data, "UTF-8");

            // This uses the same call and key that getConfigURL applies when reading, so the two
            // must be changed together.
            String enc_url = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);
            _editor.putString("configURL_v3", enc_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDataValue(String dataValue) {
        if(_editor == null) return;
        // Unlike setConfigURL, nothing is staged before the try. Malformed Base64 therefore leaves
        // the previously saved dataValue untouched.
        try {
            byte[] data = Base64.decode(dataValue, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String enc_data = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);
            _editor.putString("dataValue",  enc_data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void setDuServer(String duServer) {
        if(_editor == null) return;
        // Written under the key "du_server", which is not the "duserverList" key used by
        // setDuServerList and getDUServerList.
        _editor.putString("du_server", duServer);
    }

    public void setDuServerList(String duServerList) {
        if(_editor == null) return;
        _editor.putString("duserverList", duServerList);
    }
    public void setEnableSignUpInUAE(boolean enableSignUpInUAE) {
        if(_editor == null) return;
        _editor.putBoolean("enableSignUpInUAE", enableSignUpInUAE);
    }



    public void setEncServer(String encServer) {
        // Changes only this object's field and stages nothing, so save() does not persist it.
        this.encServer = encServer;
    }
    public void setEtisalatServerList(String server) {
        if(_editor == null) return;
        _editor.putString("etiserverList", server);
    }

    public void setForgotUrl(String forgotURL) {
        if(_editor == null) return;
        _editor.putString("forgotUrl", forgotURL);
    }

    public void setLoggedIn(boolean loggedIn) {
        if(_editor == null) return;
        _editor.putBoolean("loggedIn", loggedIn);
    }

    public void setNetwork(int network) {
        if(_editor == null) return;
        _editor.putInt("network", network);
    }

    public void setNewSignUp(boolean newSignUp) {
        if(_editor == null) return;
        _editor.putBoolean("newSignUp", newSignUp);
    }

    public void setNextAdTime(String nextAdTime) {
        if(_editor == null) return;
        _editor.putString("nextAdTime", nextAdTime);
    }

    public void setNextRefreshTime(long nextRefreshTime) {
        if(_editor == null) return;
        _editor.putLong("nextRefreshTime", nextRefreshTime);
    }

    public void setOpenvpnServer(String openvpnServer) {
        if(_editor == null) return;
        _editor.putString("openvpnServer", openvpnServer);
    }

    public void setPassword(String password) {
        if(_editor == null) return;
        _editor.putString("password", password);
    }

    public void setPaymentURL(String paymentURL) {
        // Same decode-then-encrypt path as setDataValue. If it fails, the earlier stored
        // paymentURL stays in place.
        if(_editor == null) return;
        try {
            byte[] data = Base64.decode(paymentURL, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String enc_url = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);
            _editor.putString("paymentURL", enc_url);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void setPrice(String price) {
        if(_editor == null) return;
        _editor.putString("price", price);
    }

    public void setPricing(String pricing) {
        if(_editor == null) return;
        _editor.putString("pricing", pricing);
    }

    public void setPricingOnline(String pricingOnline) {
        if(_editor == null) return;
        _editor.putString("pricingOnline", pricingOnline);
    }
    public void setPurchasePending(boolean purchasePending) {
        if(_editor == null) return;
        _editor.putBoolean("PurchasePending", purchasePending);
    }

    public void setRemainingDays(String remainingDays) {
        if(_editor == null) return;
        _editor.putString("remainingDays", remainingDays);
    }

    public void setRemember(int remember) {
        if(_editor == null) return;
        _editor.putInt("remember", remember);
    }

    public void setReseturl(String url) {
        if(_editor == null) return;
        _editor.putString("reseturl", url);
    }

    public void setSelectedDataPosition(int selectedDataPosition) {
        if(_editor == null) return;
        _editor.putInt("selectedDataPosition", selectedDataPosition);
    }

    /**
     * Writes the key "position", which is a separate value from the "selectedServerPosition" key
     * written by setSelectedServerPosition. Readers must use the matching getter.
     */
    public void setSelectedServerPos(int position) {
        if(_editor == null) return;
        _editor.putInt("position", position);
    }

    public void setSelectedServerPosition(int selectedServerPosition) {
        if(_editor == null) return;
        _editor.putInt("selectedServerPosition", selectedServerPosition);
    }

    public void setServer(String server) {
        if(_editor == null) return;
        _editor.putString("server", server);
    }

    public void setServerList(String serverList) {
        if(_editor == null) return;
        _editor.putString("serverList", serverList);
    }

    public void setShouldAutoLogout(boolean shouldAutoLogout) {
        if(_editor == null) return;
        _editor.putBoolean("shouldAutoLogout", shouldAutoLogout);
    }

    public void setShouldshowPurchaseAlert(boolean shouldshowPurchaseAlert) {
        if(_editor == null) return;
        _editor.putBoolean("shouldshowPurchaseAlert", shouldshowPurchaseAlert);
    }

    public void setSignUpURL(String signUpURL) {
        if(_editor == null) return;
        // Stored in encrypted form. getSignUpURL returns this stored text without running it
        // through Encryption, unlike getConfigURL.
        try {
            byte[] data = Base64.decode(signUpURL, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String enc_url = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);
            _editor.putString("signUpURL", enc_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSkuIDs(String skuIDs) {
        if(_editor == null) return;
        _editor.putString("skuIDs", skuIDs);
    }

    public void setSni(String sni) {
        if(_editor == null) return;
        // Same path as the other encrypting setters. getSni later returns the stored, encrypted
        // text as is.
        try {
            byte[] data = Base64.decode(sni, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String enc_sni = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);
            _editor.putString("sni", enc_sni);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setStorePass(String storePass) {
        if(_editor == null) return;
        // A decode failure stages nothing, so the last saved storePass survives. getStorePass
        // returns the stored form without calling Encryption.
        try {
            byte[] data = Base64.decode(storePass, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String enc_pass = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);
            _editor.putString("storePass", enc_pass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStoreUser(String user) {
        if(_editor == null) return;
        // Follows the same decode-then-encrypt steps and failure handling as setStorePass, writing
        // to the key "storeUser".
        try {
            byte[] data = Base64.decode(user, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            String enc_user = Encryption.EncryptOrDecrypt(text, Application.getInstance().ssps);
            _editor.putString("storeUser", enc_user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTos(boolean tos) {
        if(_editor == null) return;
        _editor.putBoolean("tos", tos);
    }

    public void setTransaction_id(String transaction_id) {
        if(_editor == null) return;
        _editor.putString("transaction_id", transaction_id);
    }

    public void setUdid(String udid) {
        if(_editor == null) return;
        _editor.putString("udid", udid);
    }

    public void setUsefromFirebase(boolean usefromFirebase) {
        if(_editor == null) return;
        _editor.putBoolean("usefromFirebase", usefromFirebase);
    }

    public void setUserName(String userName) {
        if(_editor == null) return;
        _editor.putString("userName", userName);
    }

    public void setUserStatus(String userStatus) {
        if(_editor == null) return;
        _editor.putString("userStatus", userStatus);
    }

    public void setUserType(String userType) {
        if(_editor == null) return;
        _editor.putString("userType", userType);
    }


    public void setUsernameForPurchase(String usernameForPurchase) {
        if(_editor == null) return;
        _editor.putString("usernameForPurchase", usernameForPurchase);
    }

    public void setValidity(String validity) {
        if(_editor == null) return;
        _editor.putString("validity", validity);
    }
// Getters


    public boolean isAlarm() {
        // Reads committed state only. A value passed to setAlarm is not visible here until save()
        // has run.
        if(_prefs == null) return false;
        alarm = _prefs.getBoolean("aLarm", false);
        return alarm;
    }

    public String getAnyConnectServer() {
        if(_prefs == null) return "";
        // The field serves as both default and cache. With no saved key this returns "" from the
        // field's initializer; otherwise it returns the saved string and keeps it in the field.
        anyConnectServer = _prefs.getString("anyConnectServer", anyConnectServer);
        return anyConnectServer;
    }

    public String getConfigURL() {
        if(_prefs == null) return "";
        // The stored text goes through EncryptOrDecrypt with the same ssps key used in
        // setConfigURL. If that setter kept the raw text after a decode failure, the raw text goes
        // through this call as well.
        configURL_v3 = _prefs.getString("configURL_v3", configURL_v3);
        return Encryption.EncryptOrDecrypt(configURL_v3, Application.getInstance().ssps);
    }

    public String getDUServerList() {
        if(_prefs == null) return "";
        duserverList = _prefs.getString("duserverList", duserverList);
        return duserverList;
    }

    public String getDataValue() {
        if(_prefs == null) return "";
        // Returns the value exactly as setDataValue stored it, without passing it through
        // Encryption.
        dataValue = _prefs.getString("dataValue", dataValue);
        return dataValue;
    }

    public String getEncServer() {

        // There is no _prefs check here, since this value never comes from storage.
        return encServer;
    }
    public String getEtisalatServerList() {
        if(_prefs == null) return "";
        etiserverList = _prefs.getString("etiserverList", etiserverList);
        return etiserverList;
    }

    public String getForgotUrl() {
        if(_prefs == null) return "";
        forgotUrl = _prefs.getString("forgotUrl", forgotUrl);
        return forgotUrl;
    }

    public int getNetwork() {
        if(_prefs == null) return 0;
        // The int default is the field, which starts at 0 and, after a read, holds the last value
        // seen.
        network = _prefs.getInt("network", network);
        return network;
    }

    public String getNextAdTime() {
        if(_prefs == null) return "";
        nextAdTime = _prefs.getString("nextAdTime", nextAdTime);
        return nextAdTime;
    }

    public long getNextRefreshTime() {
        if(_prefs == null) return 0;
        // Returns 0 both when the key was never saved and when _prefs is missing.
        nextRefreshTime = _prefs.getLong("nextRefreshTime", nextRefreshTime);
        return nextRefreshTime;
    }

    public String getOpenvpnServer() {
        if(_prefs == null) return "";
        openvpnServer = _prefs.getString("openvpnServer", openvpnServer);
        return openvpnServer;
    }

    public String getPassword() {
        if(_prefs == null) return "";
        password = _prefs.getString("password", password);
        // Returns exactly the string given to setPassword. No decode or Encryption step is applied
        // on either side.
        return password;
    }

    public String getPaymentURL() {
        if(_prefs == null) return "";
        paymentURL = _prefs.getString("paymentURL", paymentURL);
        return paymentURL;
    }

    public String getPrice() {
        if(_prefs == null) return "";
        price = _prefs.getString("price", price);
        return price;
    }

    public String getPricing() {
        if(_prefs == null) return "";
        pricing = _prefs.getString("pricing", pricing);
        return pricing;
    }

    public String getPricingOnline() {
        if(_prefs == null) return "";
        pricingOnline = _prefs.getString("pricingOnline", pricingOnline);
        return pricingOnline;
    }
    public boolean isPurchasePending() {
        if(_prefs == null) return false;
        // Boolean getters pass a literal false as the default rather than the field, so a true
        // left in the field by an earlier read never stands in for a missing key.
        PurchasePending = _prefs.getBoolean("PurchasePending", false);
        return PurchasePending;
    }

    public String getRemainingDays() {
        if(_prefs == null) return "";
        remainingDays = _prefs.getString("remainingDays", remainingDays);
        return remainingDays;
    }

    public int getRemember() {
        if(_prefs == null) return 0;
        remember = _prefs.getInt("remember", remember);
        return remember;
    }

    public String getReseturl() {
        if(_prefs == null) return "";
        reseturl = _prefs.getString("reseturl", reseturl);
        return reseturl;
    }

    public int getSelectedDataPosition() {
        if(_prefs == null) return 0;
        selectedDataPosition = _prefs.getInt("selectedDataPosition", selectedDataPosition);
        return selectedDataPosition;
    }

    public int getSelectedServerPos() {
        if(_prefs == null) return 0;
        // Reads the key "position"; see setSelectedServerPos for how it differs from
        // getSelectedServerPosition.
        position = _prefs.getInt("position", position);
        return position;
    }

    public int getSelectedServerPosition() {
        if(_prefs == null) return 0;
        selectedServerPosition = _prefs.getInt("selectedServerPosition", selectedServerPosition);
        return selectedServerPosition;
    }

    public String getServer() {
        if(_prefs == null) return "";
        server = _prefs.getString("server", server);
        return server;
    }

    public String getServerList() {
        if(_prefs == null) return "";

        serverList = _prefs.getString("serverList", serverList);
        return serverList;
    }

    public String getSignUpURL() {
        if(_prefs == null) return "";
        // Returns the encrypted text that setSignUpURL stored, with no call to Encryption.
        signUpURL = _prefs.getString("signUpURL", signUpURL);
        return signUpURL;
    }

    public String getSkuIDs() {
        if(_prefs == null) return "";

        skuIDs = _prefs.getString("skuIDs", skuIDs);
        return skuIDs;
    }

    public String getSni() {
        if(_prefs == null) return "";
        // Returns the stored, encrypted form written by setSni.
        sni = _prefs.getString("sni", sni);
        return sni;
    }

    public String getStorePass() {
        if(_prefs == null) return "";
        // Returns the encrypted form written by setStorePass, or "" if nothing was saved.
        storePass = _prefs.getString("storePass", storePass);
        return storePass;
    }

    public String getStoreUser() {
        if(_prefs == null) return "";
        // Returns the encrypted form written by setStoreUser, or "" if nothing was saved.
        storeUser = _prefs.getString("storeUser", storeUser);
        return storeUser;
    }

    public String getTransaction_id() {
        if(_prefs == null) return "";
        transaction_id = _prefs.getString("transaction_id", transaction_id);
        return transaction_id;
    }

    public String getUdid() {
        if(_prefs == null) return "";

        udid = _prefs.getString("udid", udid);
        return udid;
    }

    public String getUserName() {
        if(_prefs == null) return "";

        userName = _prefs.getString("userName", userName);
        return userName;
    }

    public String getUserStatus() {
        if(_prefs == null) return "";

        userStatus = _prefs.getString("userStatus",userStatus);
        return userStatus;
    }

    public String getUserType() {
        if(_prefs == null) return "";
        // Defaults to the field, so a fresh install yields "1" here, while a missing _prefs yields
        // "" from the guard above.
        userType = _prefs.getString("userType", userType);
        return userType;
    }

    public String getUsernameForPurchase() {
        if(_prefs == null) return "";
        usernameForPurchase = _prefs.getString("usernameForPurchase", usernameForPurchase);
        return usernameForPurchase;
    }

    public String getValidity() {
        if(_prefs == null) return "";
        validity = _prefs.getString("validity", validity);
        return validity;
    }

    public boolean isEnableSignUpInUAE() {
        if(_prefs == null) return false;
        enableSignUpInUAE = _prefs.getBoolean("enableSignUpInUAE", false);
        return enableSignUpInUAE;
    }

    public boolean isLoggedIn() {
        if(_prefs == null) return false;
        // Reads the committed flag. After setLoggedIn(true) without save(), this still returns the
        // old value.
        loggedIn = _prefs.getBoolean("loggedIn", false);
        return loggedIn;
    }

    public boolean isNewSignUp() {
        if(_prefs == null) return false;
        newSignUp = _prefs.getBoolean("newSignUp", false);
        return newSignUp;
    }

    public boolean isTos() {
        if(_prefs == null) return false;
        // Returns false until a true value has been both set and saved.
        tos = _prefs.getBoolean("tos", false);
        return tos;
    }

    public boolean isUsefromFirebase() {
        if(_prefs == null) return false;
        usefromFirebase = _prefs.getBoolean("usefromFirebase", false);
        return usefromFirebase;
    }

    public boolean shouldShowPurchaseAlert() {
        if(_prefs == null) return false;
        shouldshowPurchaseAlert = _prefs.getBoolean("shouldshowPurchaseAlert", false);
        return shouldshowPurchaseAlert;
    }

    public boolean shouldAutoLogout() {
        if(_prefs == null) return false;
        shouldAutoLogout = _prefs.getBoolean("shouldAutoLogout", false);
        return shouldAutoLogout;
    }



    public void save() {
        if(_editor == null) return;
        // commit writes every change staged since the last save in one synchronous write on the
        // calling thread, so a call on the main thread waits for the file to be written. Changes
        // staged afterwards on this editor wait for the next save.
        _editor.commit();
    }

}
