/*
 * Deprecated annotation naming the marker annotations that a class, method, constructor, parameter
 * or local variable opts into; it is kept in class files but not at runtime. The Kotlin targets
 * also allow properties, accessors, files and type aliases.
 */
package optin;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.Deprecated;
import kotlin.ReplaceWith;
import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;

@Deprecated(
	message = "This annotation has been replaced by `@OptIn`",
	replaceWith = @ReplaceWith(
		expression = "OptIn",
		imports = "androidx.annotation.OptIn"
	)
)
@kotlin.annotation.Retention(AnnotationRetention.BINARY)
@kotlin.annotation.Target(allowedTargets = {AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FILE, AnnotationTarget.TYPEALIAS})
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE})
public @interface OptInUse {
	// Has no default, so every use must supply it; each entry is an annotation type.
	Class<? extends Annotation>[] markerClass();
}
