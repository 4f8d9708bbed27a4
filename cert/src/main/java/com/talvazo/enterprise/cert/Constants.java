package com.talvazo.enterprise.cert;

/**
 * Shared defaults for the certificate commands. KEYSTORE_PATH is built once at class load from the
 * com.talvazo.installRoot system property; if that property is unset, the path starts with the text
 * "null".
 */
public class Constants {

    //the file name of root certificate
    public static final String ROOT_FILE_NAME = "root.bks";
    //the password of root certificate
    public static final String ROOT_PASS = "changeit";
    //the alias of root certificate
    public static final String ROOT_ALIAS = "rootcas";

    //the path of the keystore file where you want to use/store.
    public static final String KEYSTORE_PATH = System.getProperty("com.talvazo.installRoot")+ "/conf/security/keystore.bks";
    //the password is used to store the certificate
    public static final String KEYSTORE_PASS = "changeit";
    //the password is used to store the private key
    public static final String KEYSTORE_KEYPASS = "changeit";
    public static final String KEYSTORE_TYPE = "whole";
    //the alias used for the certificate
    public static final String KEYSTORE_ALIAS = "bes";
    //the dname of certificate
    public static final String KEYSTORE_DNAME = "CN=localhost,OU=BES,O=bessystem,L=Haidian,ST=Beijing,C=CN";
    //the expiration time of certificate and the unit is day.
    public static final String KEYSTORE_VALIDITY = "100";

    //algorithm for signing certificate
    public static final String GM_SIGNATURE_ALGORITHM = "SM3WITHSM2";

    /**
     * Option names that CommandModel puts ahead of a command's own required options when the
     * command needs a keystore. Each name needs a matching key in HelpInfoTool to get a
     * description.
     */
    public static final String[] SIMPLE_KEYSTORE_PARAMETERS = {"keystore", "keyalias", "keystorepass", "keypass"};

    //type of certificate，'encry' or 'sign'
    public static final String CERT_TYPE = "encry";


}
