/*
 * Lists the tool's commands, mapping each "--name" on the command line to a constant whose
 * annotation declares its required and optional options and whether it uses a keystore.
 * getInstance matches names without regard to case and returns null for unknown names, which the
 * caller turns into an error.
 */
package com.talvazo.enterprise.cert;

public enum CommandModelEnum {

	/**
	 * For example, "--genkeystore" selects this constant, and validity and dname are the required
	 * options that receive defaults.
	 */
	@CommandParameterAnnotation(needKeyStore = true, requireParameters = {"validity", "dname"})
	GEN_KEYSTORE("genkeystore"),

	@CommandParameterAnnotation(needKeyStore = true)
	GEN_KEYPAIR("genkeypair"),

	@CommandParameterAnnotation(needKeyStore = true, requireParameters = {"outfile", "certtype", "validity", "dname"})
	GEN_CERT("gencert"),

	@CommandParameterAnnotation(requireParameters = {"infile", "signcertfilename", "encrycertfilename"}, needKeyStore = true)
	IMPORT_CERT("importcert"),

	@CommandParameterAnnotation(requireParameters = {"keystore", "keyalias", "keystorepass"}, optionParameters = "infile")
	LIST("list"),

	/**
	 * Declares no option lists.
	 */
	@CommandParameterAnnotation
	HELP("help"),

	@CommandParameterAnnotation(optionParameters = {"infile", "outfile"})
	EXPORT_PEM("exportpem"),

	@CommandParameterAnnotation(requireParameters = {"outfile", "keystore", "keyalias", "keystorepass"})
	EXPORT_CERS("exportcert"),

	@CommandParameterAnnotation(requireParameters = {"dname"}, optionParameters = {"outfile"}, needKeyStore = true)
	EXPORT_CERT_REQ("exportcertreq");

	private String commandName;

	private CommandModelEnum(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandName() {
		return this.commandName;
	}

	public static CommandModelEnum getInstance(String commandName) {
		for (CommandModelEnum model : values()) {
			if (model.getCommandName().equalsIgnoreCase(commandName)) {
				return model;
			}
		}
		return null;
	}

}
