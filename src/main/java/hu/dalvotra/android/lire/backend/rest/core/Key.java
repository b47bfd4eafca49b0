/*
 * Runtime-retained field marker that DaoConverter reads to choose which public fields it maps.
 */
package hu.dalvotra.android.lire.backend.rest.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD}) 
public @interface Key {

}
