/*
 * Deprecated meta-annotation that may be placed only on annotation types; it is kept in class
 * files but not at runtime. Its level picks WARNING or ERROR and defaults to ERROR.
 */
package optin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.Deprecated;
import kotlin.ReplaceWith;
import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;

@Deprecated(
	message = "This annotation has been replaced by `@RequiresOptIn`",
	replaceWith = @ReplaceWith(
		expression = "RequiresOptIn",
		imports = "androidx.annotation.RequiresOptIn"
	)
)
@kotlin.annotation.Retention(AnnotationRetention.BINARY)
@kotlin.annotation.Target(allowedTargets = {AnnotationTarget.ANNOTATION_CLASS})
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
public @interface OptInRequirement {
	Level level() default  Level.ERROR;

	enum Level {
		WARNING,// 0
		ERROR,// 1
	}
}
