package hydraulic.kotlin.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type: {@code new TypeHolder<List<String>, Type>() {}.getType()} is
 * {@code List<? extends String>} as Kotlin declares it. Written in Java so that Kotlin callers can
 * use both {@code type} and {@code getType()}.
 *
 * @param <T> the captured type.
 * @param <R> the kind of result, always {@link Type}.
 */
public abstract class TypeHolder<T, R> {
    public Type getType() {
        // This works only for a direct subclass with type arguments; a raw subclass makes the cast
        // throw ClassCastException.
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
