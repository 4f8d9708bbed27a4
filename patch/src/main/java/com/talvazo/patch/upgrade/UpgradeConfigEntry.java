package com.talvazo.patch.upgrade;

import java.util.HashMap;
import java.util.Map;

/**
 * Each UpgradeConfigEntry instance represents an item in the upgradeConfig.xml.
 * <p>
 * The upgradeConfig.xml is as following:
 * <p>
 * <pre>{@code
 * <i18n-patch>
 * 		<patch-entry source="a.json" dest="xxx/xxx/xxx/xxx.txt" type="ADD" env-type="DMS" />
 * </i18n-patch>
 * }</pre>
 * 
 */
class UpgradeConfigEntry {
	/**
	 * Type of operation to be executed
	 */
	public enum OperationType {
		/**
		 * The XML values differ from these names: ADD_TO_JAR is written "ADDTOJAR" and
		 * DELETE_FROM_JAR is written "DELETEFROMJAR". The types map translates between them.
		 */
		ADD_TO_JAR,
		DELETE_FROM_JAR,
		DELETE,
		ADD,
		MOVE
	}

	/**
	 * Type of environment
	 */
	public enum EnvType {
		INSTANCE,
		DMS,
		NODE
	}

	public UpgradeConfigEntry() {
	}

	// The file under the upgrade assets dir, or for MOVE the file under the installation dir.
	private String source;
	// The target file to operate on. Used for ADDTOJAR/DELETE/DELETEFROMJAR operation.
	private String target;

	// Used by ADDTOJAR/ADD operation. The destination in the jar or under the product installation dir.
	private String directory;

	// Used by destination of jar entry or installation dir
	private String dest;

	// Type of operation to be executed.
	private OperationType operationType;
	// The environment this entry applies to. Default is INSTANCE.
	private EnvType envType = EnvType.INSTANCE;
	// Whether a failure of this entry is logged and ignored.
	private boolean force = false;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public String getDest() {
		return dest;
	}
	
	public void setDest(String dest) {
		this.dest = dest;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}

	/**
	 * Lookup is exact and case-sensitive, so "add" or a null value throws
	 * IllegalArgumentException.
	 */
	public void setOperationType(String typeInString) {
		OperationType type = types.get(typeInString);
		if (type == null) {
			throw new IllegalArgumentException(String.format("%s is not a correct OperationType", typeInString));
		}

		operationType = type;
	}

	public EnvType getEnvType() {
		return envType;
	}

	/**
	 * Same exact match as the type. An entry without env-type keeps INSTANCE.
	 */
	public void setEnvType(String typeInString) {
		EnvType type = envTypes.get(typeInString);
		if (type == null) {
			throw new IllegalArgumentException(String.format("%s is not a correct EnvType", typeInString));
		}

		envType = type;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Renders the entry in its XML form for log messages; an unset type prints "Unknown".
		sb.append(String.format("<patch-entry type=\"%s\" ", operationTypeToString(this.operationType)));
		sb.append(envType == null ? "" : String.format("env-type=\"%s\" ", envTypeToString(this.envType)));
		sb.append(source == null ? "" : String.format("source=\"%s\" ", this.source));
		sb.append(target == null ? "" : String.format("target=\"%s\" ", this.target));
		sb.append(directory == null ? "" : String.format("directory=\"%s\" ", this.directory));
		sb.append(dest == null ? "" : String.format("dest=\"%s\" ", this.dest));
		sb.append(!force ? "" : "force=\"true\" ");
		sb.append("/>");

		return sb.toString();
	}

	private static String operationTypeToString(OperationType operationType) {
		for (Map.Entry<String, OperationType> typeEntry : types.entrySet()) {
			if (typeEntry.getValue().equals(operationType)) {
				return typeEntry.getKey();
			}
		}

		return "Unknown";
	}

	/**
	 * Reverse lookup over envTypes. Null or an unmapped value gives "INSTANCE", the same text the
	 * default type produces.
	 */
	public static String envTypeToString(EnvType instanceType) {
		for (Map.Entry<String, EnvType> typeEntry : envTypes.entrySet()) {
			if (typeEntry.getValue().equals(instanceType)) {
				return typeEntry.getKey();
			}
		}

		return "INSTANCE";
	}

	/**
	 * These maps must be declared above the static blocks that fill them, because static
	 * initialisation runs in textual order.
	 */
	private static final Map<String, OperationType> types = new HashMap<String, OperationType>();
	private static final Map<String, EnvType> envTypes = new HashMap<>();

	private static final String ADDTOJAR = "ADDTOJAR";
	private static final String DELETEFROMJAR = "DELETEFROMJAR";
	private static final String DELETE = "DELETE";
	private static final String ADD = "ADD";
	private static final String MOVE = "MOVE";
	private static final String INSTANCE = "INSTANCE";
	private static final String DMS = "DMS";
	private static final String NODE = "NODE";

	static {
		types.put(ADDTOJAR, OperationType.ADD_TO_JAR);
		types.put(DELETEFROMJAR, OperationType.DELETE_FROM_JAR);
		types.put(DELETE, OperationType.DELETE);
		types.put(ADD, OperationType.ADD);
		types.put(MOVE, OperationType.MOVE);
	}

	static {
		envTypes.put(INSTANCE, EnvType.INSTANCE);
		envTypes.put(DMS, EnvType.DMS);
		envTypes.put(NODE, EnvType.NODE);
	}
}
