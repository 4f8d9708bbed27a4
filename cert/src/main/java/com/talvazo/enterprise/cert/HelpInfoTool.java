/*
 * Prints command-line help text to standard output. printAllCommands writes a fixed list of
 * commands, each name prefixed with "--" and followed by an indented description line.
 * printCommandParametersInfo(CommandModel) prints the model's required options and then its
 * optional options. For each option name, it looks up a description in a map of names to text.
 */
package com.talvazo.enterprise.cert;

import com.talvazo.enterprise.cert.bean.CommandModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpInfoTool {

    /**
     * The same "--" prefix marks both the command names in printAllCommands and the option names
     * printed under each heading.
     */
    private static final String PREFIX_OPTIONS_OR_COMMANDS = "--";
    private static final String INDENT = "    ";
    private static final String DOUBLE_INDENT = INDENT + INDENT;
    private static final String REQUIRED_OPTIONS_TIP = "REQUIRED OPTIONS";
    private static final String OPTIONAL_OPTIONS_TIP = "OPTIONAL OPTIONS";

    public static void printAllCommands() {
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "genkeystore");
        System.out.println(INDENT + "Generate a standard keystore to use by BES Application Server.");
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "genkeypair");
        System.out.println(INDENT + "Generate a keypair to export the certificate request or generate certificate.");
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "gencert");
        System.out.println(INDENT + "Generate a standard X509 certificate by the keypair.");
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "exportpem");
        System.out.println(INDENT + "Export pem data of the specify certificate.The default output is BES root certificate.");
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "exportcertreq");
        System.out.println(INDENT + "Export the certificate request by the keypair.");
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "exportcert");
        System.out.println(INDENT + "Export all certificates to the directory.");
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "importcert");
        System.out.println(INDENT + "Import certificates into keystore.You need to specify certchainfolder,signcertfilename,encrycertfilename.");
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "list");
        System.out.println(INDENT + "List all certificates in keystore. You can specify keystore, keystorepass and keyalias.");
        System.out.println(PREFIX_OPTIONS_OR_COMMANDS + "help");
        System.out.println(INDENT + "Print help info.");
    }

    /**
     * Both lists come from the model's annotation through getRequiredOptions and
     * getOptionalOptions, so CommandModel.init must already have run. Each section is printed
     * under its heading even when its list is empty.
     */
    public static void printCommandParametersInfo(CommandModel commandModel) {
        System.out.println(REQUIRED_OPTIONS_TIP);
        printCommandParametersInfo(commandModel.getRequiredOptions());
        System.out.println(OPTIONAL_OPTIONS_TIP);
        printCommandParametersInfo(commandModel.getOptionalOptions());
    }

    /**
     * Every name is printed, even one that has no entry in the map; such a name gets only its own
     * line and a blank line. The description map is rebuilt on each call, so the model overload
     * builds it twice.
     */
    public static void printCommandParametersInfo(List<String> parameters) {
        Map<String, String> nameAndInfoMap = initCommandParametersInfo();
        for (String parameterName : parameters) {
            System.out.println(INDENT + PREFIX_OPTIONS_OR_COMMANDS + parameterName);
            String info = nameAndInfoMap.get(parameterName);
            if (info != null) {
                // The regex matches each CRLF in the text. The replacement puts the double indent
                // after the line break so continuation lines line up with the first one. For
                // example, "A\r\nB" prints as eight spaces then A, a line break, then eight spaces
                // then B.
                System.out.println(DOUBLE_INDENT + info.replaceAll("\\r\\n", "\r\n" + DOUBLE_INDENT));
            }
            // The empty line separates one option entry from the next.
            System.out.println("");
        }
    }

    /**
     * Keys must match the option names produced by CommandModel, namely the four keystore names
     * and the annotation's parameter names, or the description is silently skipped.
     */
    private static Map<String, String> initCommandParametersInfo() {
        Map<String, String> nameAndInfoMap = new HashMap<>();
        nameAndInfoMap.put("keystore", "The path of the keystore file where you want to use/store.\r\nThe default value is \"${com.talvazo.instanceRoot}/conf/security/keystore.bks\".");
        nameAndInfoMap.put("keyalias", "The alias used for the certificate. The default value is \"bes\".");
        nameAndInfoMap.put("keystorepass", "The password is used to store the certificate. The default value is \"changeit\".");
        nameAndInfoMap.put("keypass", "The password is used to store the private key. The default value is \"changeit\".");
        nameAndInfoMap.put("validity", "The expiration time of certificate and the unit is day. The default value is \"100\".");
        nameAndInfoMap.put("dname", "The dname of certificate.");
        nameAndInfoMap.put("signcertfilename", "The file name of sign certificate in the certificate chain folder.");
        nameAndInfoMap.put("encrycertfilename", "The file name of encry certificate in the certificate chain folder.");
        nameAndInfoMap.put("infile", "When you want to import certificate chain, you should specify folder and only the \"cer\" or \"CER\" for the suffix can be loaded.\r\nWhen you want to list or export pem, you should specify a certificate.");
        nameAndInfoMap.put("outfile", "Specify the path to save the exported data.");
        nameAndInfoMap.put("certtype", "The type of certificate which you want to generate. Choose between \"encry\" and \"sign\". The default value is \"encry\".");
        nameAndInfoMap.put("help", "Print help info.");
        return nameAndInfoMap;
    }
}
