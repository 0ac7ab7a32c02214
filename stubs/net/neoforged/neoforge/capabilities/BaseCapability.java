// Stand-in for NeoForge 21.1.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/** Gives what was registered for the holder's class, else null. */
public class BaseCapability<T, C> {
    private final Map<Class<?>, BiFunction<Object, C, T>> providers = new HashMap<>();

    public void register(Class<?> holderType, BiFunction<Object, C, T> provider) { providers.put(holderType, provider); }

    public T get(Object holder, C context) {
        // Exact class only; NeoForge keys on types.
        BiFunction<Object, C, T> provider = holder == null ? null : providers.get(holder.getClass());
        return provider == null ? null : provider.apply(holder, context);
    }
}
