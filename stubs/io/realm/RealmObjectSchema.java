// Stand-in for Realm's RealmObjectSchema: the record of one class's fields (name, nullability, primary key).
package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    private final String className;
    /** Field name to whether it may hold null; lists and primitive fields may not. */
    private final Map<String, Boolean> fields = new LinkedHashMap<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        add(fieldName, !fieldType.isPrimitive());
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) {
            primaryKey = fieldName;
        }
        return this;
    }

    /**
     * This stub ignores the element schema and records only the name, unlike Realm, whose schema
     * keeps the list's element class.
     */
    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, false);
    }

    /**
     * This stub ignores the element type as well and records only a non-nullable field name.
     */
    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return add(fieldName, false);
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        isNullable(fieldName);
        fields.put(fieldName, nullable);
        return this;
    }

    public String getClassName() {
        return className;
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public boolean isNullable(String fieldName) {
        Boolean nullable = fields.get(fieldName);
        if (nullable == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return nullable;
    }

    /** The primary key field's name, or null when the class has none. */
    public String getPrimaryKey() {
        return primaryKey;
    }

    private RealmObjectSchema add(String fieldName, boolean nullable) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, nullable);
        return this;
    }
}
