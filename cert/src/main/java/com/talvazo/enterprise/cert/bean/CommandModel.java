/*
 * Wraps one CommandModelEnum constant and, in init, reads the CommandParameterAnnotation placed on
 * that constant through reflection. The command's option lists are derived from that annotation,
 * so init must be called before isNeedKeyStore, getRequiredOptions or getOptionalOptions. Each
 * list getter builds a fresh list on every call.
 */
package com.talvazo.enterprise.cert.bean;

import com.talvazo.enterprise.cert.CommandModelEnum;
import com.talvazo.enterprise.cert.CommandParameterAnnotation;
import com.talvazo.enterprise.cert.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CommandModel {

    //The enum of the command
    private CommandModelEnum commandModelEnum;

    //The annotation of the command
    private CommandParameterAnnotation commandParameters;

    public CommandModelEnum getCommandModelEnum() {
        return commandModelEnum;
    }

    public void setCommandModelEnum(CommandModelEnum commandModelEnum) {
        this.commandModelEnum = commandModelEnum;
    }

    public boolean isNeedKeyStore() {
        return commandParameters.needKeyStore();
    }

    /**
     * Keystore options come first. For example, needKeyStore true with requireParameters {"dname"}
     * gives keystore, keyalias, keystorepass, keypass, dname.
     */
    public List<String> getRequiredOptions() {
        List<String> requiredOptions = new LinkedList<String>();
        if (commandParameters.needKeyStore()) {
            requiredOptions.addAll(Arrays.asList(Constants.SIMPLE_KEYSTORE_PARAMETERS));
        }
        requiredOptions.addAll(Arrays.asList(commandParameters.requireParameters()));
        return requiredOptions;
    }

    /**
     * The annotation's own optional names come first and "help" is always appended last.
     */
    public List<String> getOptionalOptions() {
        List<String> optionalOptionList = new LinkedList<String>(Arrays.asList(commandParameters.optionParameters()));
        optionalOptionList.addAll(getCommonOptionalOptions());
        return optionalOptionList;
    }

    public List<String> getCommonOptionalOptions() {
        List<String> commonOptionList = new ArrayList<String>();
        commonOptionList.add("help");
        return commonOptionList;
    }

    public CommandModel(CommandModelEnum commandModelEnum) {
        this.commandModelEnum = commandModelEnum;
    }

    /**
     * Enum constants are fields of their enum class under their name(), so the lookup targets the
     * field of this model's constant. getAnnotation returns null if that constant carries no
     * CommandParameterAnnotation.
     */
    public void init() {
        Field field = null;
        try {
            field = CommandModelEnum.class.getDeclaredField(commandModelEnum.name());
        } catch (Exception e) {

        }
        commandParameters = field.getAnnotation(CommandParameterAnnotation.class);
    }


}
