// Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document of the in-memory store
// as it was when read (no data when it did not exist). toObject fills a model through its setters
// ("set" + field name) or public fields, converting numbers, dates (Date or millis) and the
// elements of lists and maps to the declared types.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    private final HashMap<String, Object> data;

    DocumentSnapshot(DocumentReference reference, HashMap<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Object get(String field) {
        // A dotted name is looked up as one top-level key in this stub, whereas Firestore's get
        // reads a nested field by its dotted path.
        return data == null ? null : FirebaseFirestore.copy(data.get(field));
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Double getDouble(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : toBean(data, valueType);
    }

    private static <T> T toBean(Map<?, ?> fields, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : fields.entrySet()) {
                String name = String.valueOf(entry.getKey());
                Method setter = null;
                for (Method method : type.getMethods()) {
                    // The key is appended as it stands, so a key "title" matches only a method
                    // named settitle, not setTitle; Firestore's mapper pairs setTitle with the
                    // property "title".
                    if (method.getName().equals("set" + name) && method.getParameterTypes().length == 1)
                        setter = method;
                }
                Field field = null;
                for (Field f : type.getFields()) {
                    if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                        field = f;
                }
                // fields the model does not have are left out
                Type target = setter != null ? setter.getGenericParameterTypes()[0] : field != null ? field.getGenericType() : null;
                if (target == null)
                    continue;
                Object value = convert(entry.getValue(), target);
                if (value == null && target instanceof Class && ((Class<?>) target).isPrimitive())
                    continue;
                if (setter != null)
                    setter.invoke(bean, value);
                else
                    field.set(bean, value);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Type type) {
        if (value == null)
            return null;
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (raw == int.class || raw == Integer.class)
            return ((Number) value).intValue();
        if (raw == long.class || raw == Long.class)
            return ((Number) value).longValue();
        if (raw == double.class || raw == Double.class)
            return ((Number) value).doubleValue();
        if (raw == float.class || raw == Float.class)
            return ((Number) value).floatValue();
        if (raw == short.class || raw == Short.class)
            return ((Number) value).shortValue();
        if (raw == byte.class || raw == Byte.class)
            return ((Number) value).byteValue();
        if (raw == boolean.class || raw == Boolean.class)
            return (Boolean) value;
        if (raw == String.class)
            return (String) value;
        // In this stub a stored number is taken as epoch millis for a Date property; Firestore's
        // mapper fills a Date only from a Date or Timestamp and fails on a number.
        if (raw == Date.class)
            return value instanceof Date ? new Date(((Date) value).getTime()) : new Date(((Number) value).longValue());
        if (Collection.class.isAssignableFrom(raw) && value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value)
                list.add(convert(element, typeArgument(type, 0)));
            return list;
        }
        if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(entry.getKey()), convert(entry.getValue(), typeArgument(type, 1)));
            return map;
        }
        if (raw.isInstance(value))
            return FirebaseFirestore.copy(value);
        if (value instanceof Map)
            return toBean((Map<?, ?>) value, raw);
        throw new RuntimeException("Could not convert a " + value.getClass().getName() + " to " + raw.getName());
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }
}
