// Stand-in for the Firebase client's Jackson mapping: Java values and beans to tree nodes and back, honouring @JsonIgnore.
package com.firebase.client;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Json {

    /** A written value as a tree node: integral numbers become Long, lists maps keyed "0".., beans maps of their properties. */
    static Object toNode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (v instanceof Double || v instanceof Float) return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
            return ((Number) v).longValue();
        }
        if (v instanceof Character || v instanceof Enum) return v.toString();
        Map<String, Object> m = new TreeMap<>(Repo.KEYS);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof Collection || v.getClass().isArray()) {
            List<?> list = v instanceof Collection ? new ArrayList<>((Collection<?>) v) : arrayList(v);
            for (int i = 0; i < list.size(); i++) m.put(String.valueOf(i), list.get(i));
        } else {
            String cn = v.getClass().getName();
            // Library types other than collections and maps are written as their toString() here;
            // Jackson would serialize many of them differently, for example a java.util.Date as
            // epoch milliseconds.
            if (cn.startsWith("java.") || cn.startsWith("javax.") || cn.startsWith("android.") || cn.startsWith("org.json.")) return v.toString();
            Set<String> ignored = ignored(v.getClass());
            for (Method g : v.getClass().getMethods()) {
                String name = getterName(g);
                if (name == null || ignored.contains(name)) continue;
                try {
                    m.put(name, g.invoke(v));
                } catch (Exception e) {
                    throw new FirebaseException("Failed to bounce to type: " + e);
                }
            }
            for (Field f : v.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || ignored.contains(f.getName())) continue;
                try {
                    m.put(f.getName(), f.get(v));
                } catch (IllegalAccessException e) {
                    throw new FirebaseException("Failed to bounce to type: " + e);
                }
            }
        }
        for (Map.Entry<String, Object> e : m.entrySet()) e.setValue(toNode(e.getValue()));
        m.values().removeIf(x -> x == null);
        return m.isEmpty() ? null : m;
    }

    private static List<Object> arrayList(Object array) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) out.add(Array.get(array, i));
        return out;
    }

    /** A tree node as plain Java: HashMap, or ArrayList where the keys are 0..n (gaps as null). */
    static Object export(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        int max = -1;
        for (Object k : m.keySet()) {
            String s = (String) k;
            if (!s.matches("0|[1-9]\\d{0,8}")) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, Integer.parseInt(s));
        }
        if (max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(export(m.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), export(e.getValue()));
        return out;
    }

    /** Converts an exported value to the given type: numbers, strings, booleans, maps, lists, enums and beans. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Type type) {
        Class<?> c = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (v == null) {
            if (c.isPrimitive()) throw new FirebaseException("Failed to bounce to type: null for " + c);
            return null;
        }
        if (c == Object.class) return v;
        if (c == String.class) return v instanceof String ? v : String.valueOf(v);
        if (c == Boolean.class || c == boolean.class) return v instanceof Boolean ? v : Boolean.valueOf(String.valueOf(v));
        if (Number.class.isAssignableFrom(c) || (c.isPrimitive() && c != char.class)) {
            // A string that is no number throws a plain NumberFormatException here, not the
            // FirebaseException the real client reports for a failed conversion.
            Number n = v instanceof Number ? (Number) v : Double.valueOf(String.valueOf(v));
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Short.class || c == short.class) return n.shortValue();
            if (c == Byte.class || c == byte.class) return n.byteValue();
            return n;
        }
        // An unknown constant name throws a plain IllegalArgumentException here, not the
        // FirebaseException the real client reports for a failed conversion.
        if (c.isEnum()) return Enum.valueOf((Class<Enum>) c, String.valueOf(v));
        if (Map.class.isAssignableFrom(c)) {
            if (!(v instanceof Map)) throw new FirebaseException("Failed to bounce to type: " + v + " to " + c);
            Map<String, Object> out = c.isInterface() || c.isInstance(v) ? new HashMap<>() : (Map<String, Object>) make(c);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                out.put(e.getKey(), args == null ? e.getValue() : convert(e.getValue(), args[1]));
            return out;
        }
        if (Collection.class.isAssignableFrom(c)) {
            Collection<?> in = v instanceof Map ? ((Map<?, ?>) v).values() : (Collection<?>) v;
            Collection<Object> out = c.isInterface() || c.isInstance(v) ? (Set.class.isAssignableFrom(c) ? new HashSet<>() : new ArrayList<>()) : (Collection<Object>) make(c);
            for (Object o : in) out.add(args == null ? o : convert(o, args[0]));
            return out;
        }
        if (!(v instanceof Map)) throw new FirebaseException("Failed to bounce to type: " + v + " to " + c);
        Object bean = make(c);
        Set<String> ignored = ignored(c);
        Map<String, Method> setters = new HashMap<>();
        for (Method m : c.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 1 && m.getName().startsWith("set") && m.getName().length() > 3)
                setters.put(mangle(m.getName().substring(3)), m);
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            if (ignored.contains(e.getKey())) continue;
            try {
                Method s = setters.get(e.getKey());
                if (s != null) {
                    s.invoke(bean, convert(e.getValue(), s.getGenericParameterTypes()[0]));
                    continue;
                }
                // A property with neither a setter nor a public field is skipped here; the real
                // client's Jackson mapping fails on it with a FirebaseException ("Failed to bounce
                // to type") unless the class ignores unknown properties.
                Field f = c.getField(e.getKey());
                if (!Modifier.isStatic(f.getModifiers())) f.set(bean, convert(e.getValue(), f.getGenericType()));
            } catch (NoSuchFieldException unknown) {
                // properties the class does not have are skipped
            } catch (ReflectiveOperationException ex) {
                throw new FirebaseException("Failed to bounce to type: " + ex);
            }
        }
        return bean;
    }

    private static Object make(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new FirebaseException("Failed to bounce to type: no default constructor for " + c.getName());
        }
    }

    /** The property a public getter reads (getX / isX), or null if the method is no getter. */
    private static String getterName(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length > 0 || m.getReturnType() == void.class) return null;
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3 && !n.equals("getClass")) return mangle(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) return mangle(n.substring(2));
        return null;
    }

    /** Jackson's naming: the leading upper-case letters go lower case ("VodKey" -> "vodKey", "URL" -> "url"). */
    private static String mangle(String s) {
        char[] ch = s.toCharArray();
        for (int i = 0; i < ch.length && Character.isUpperCase(ch[i]); i++) ch[i] = Character.toLowerCase(ch[i]);
        return new String(ch);
    }

    private static final Map<Class<?>, Set<String>> IGNORED = new HashMap<>();

    /** Properties marked @JsonIgnore on any of their fields, getters or setters, in the class or its supers. */
    private static synchronized Set<String> ignored(Class<?> c) {
        Set<String> out = IGNORED.get(c);
        if (out != null) return out;
        out = new HashSet<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) if (marked(f)) out.add(f.getName());
            for (Method m : k.getDeclaredMethods()) {
                if (!marked(m)) continue;
                String n = getterName(m);
                if (n == null && m.getName().startsWith("set") && m.getName().length() > 3) n = mangle(m.getName().substring(3));
                if (n != null) out.add(n);
            }
        }
        IGNORED.put(c, out);
        return out;
    }

    private static boolean marked(AccessibleObject o) {
        JsonIgnore j = o.getAnnotation(JsonIgnore.class);
        return j != null && j.value();
    }
}
