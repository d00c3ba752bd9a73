// A plain stand-in for the BranoBex server's class of this name, not the server's own:
// the host's object store, kept in memory.
package branobex.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The host's object store.
 */
public class BranoBexContext {

    private final Map<Class<?>, Map<String, Object>> objects = new HashMap<>();

    /**
     * @param cls The object's class.
     * @param name Its name.
     * @return The stored object, or null.
     */
    public <T> T getObject(Class<T> cls, String name) {
        Map<String, Object> named = objects.get(cls);
        return named == null ? null : cls.cast(named.get(name));
    }

    /**
     * @param cls The object's class.
     * @param name Its name.
     * @return The stored object, or null.
     */
    public <T> T getObjectByName(Class<T> cls, String name) {
        return getObject(cls, name);
    }

    /**
     * Store an object in place of any of its class with the same name.
     *
     * @param name Its name.
     * @param object The object.
     */
    public void saveObject(String name, Object object) {
        objects.computeIfAbsent(object.getClass(), c -> new TreeMap<>()).put(name, object);
    }

    /**
     * @param cls The object's class.
     * @param name Its name.
     */
    public void removeObject(Class<?> cls, String name) {
        Map<String, Object> named = objects.get(cls);
        if (named != null) {
            named.remove(name);
        }
    }

    /**
     * @param cls The class.
     * @return The stored objects of that class, by name.
     */
    public <T> List<T> getObjects(Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (Object o : objects.getOrDefault(cls, Map.of()).values()) {
            list.add(cls.cast(o));
        }
        return list;
    }
}
