/*
 * Runtime-retained marker on enum constants that declares a command's required and optional option
 * names and whether it needs a keystore, with empty or false defaults.
 */
package com.talvazo.enterprise.cert;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface CommandParameterAnnotation {

	public String[] requireParameters() default {};

	public String[] optionParameters() default {};

	public boolean needKeyStore() default false;
}
