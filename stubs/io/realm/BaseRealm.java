// Stand-in for Realm's BaseRealm: an open instance of an in-memory store (one store per configuration path
// for the whole process), with write transactions, schema, version and close.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseRealm {

    /** Directory of the stores, given by Realm.init. */
    static File filesDir;
    private static final Map<String, Store> STORES = new HashMap<>();
    /** The open Realm of each store path on each thread; getInstance hands it out again and counts it. */
    static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);

    /** A store: schema version, schema record and rows (class simple name, primary key, field name to value). */
    static final class Store {
        long version;
        final RealmSchema schema = new RealmSchema();
        Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();
    }

    final RealmConfiguration configuration;
    final Store store;
    int references = 1;
    /** This instance's copy of the tables while a write transaction is open; commit makes it the store's. */
    private Map<String, Map<Object, Map<String, Object>>> transaction;

    BaseRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = store(configuration);
    }

    /** The configuration's store, created at the configuration's schema version when new. */
    static synchronized Store store(RealmConfiguration configuration) {
        return STORES.computeIfAbsent(configuration.path, path -> {
            Store store = new Store();
            store.version = configuration.schemaVersion;
            return store;
        });
    }

    public void beginTransaction() {
        checkOpen();
        if (transaction != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        transaction = new HashMap<>();
        store.tables.forEach((name, rows) -> transaction.put(name, new LinkedHashMap<>(rows)));
    }

    public void commitTransaction() {
        checkInTransaction();
        store.tables = transaction;
        transaction = null;
    }

    public void cancelTransaction() {
        checkInTransaction();
        transaction = null;
    }

    public boolean isInTransaction() {
        return transaction != null;
    }

    public RealmSchema getSchema() {
        checkOpen();
        return store.schema;
    }

    public long getVersion() {
        checkOpen();
        return store.version;
    }

    /** Counts one holder out; the last one closes the instance and drops an open transaction. */
    public void close() {
        if (references > 0 && --references == 0) {
            transaction = null;
            OPEN.get().remove(configuration.path, this);
        }
    }

    void checkOpen() {
        if (references == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (transaction == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** The rows of a class as this instance sees them: its open transaction's, else the committed ones. */
    Map<Object, Map<String, Object>> rows(Class<?> clazz) {
        checkOpen();
        Map<String, Map<Object, Map<String, Object>>> tables = transaction != null ? transaction : store.tables;
        return tables.computeIfAbsent(clazz.getSimpleName(), name -> new LinkedHashMap<>());
    }

    /** The stored fields of a model class: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist on '" + clazz.getSimpleName() + "'.");
    }

    static Object value(Object object, String name) {
        return value(field(object.getClass(), name), object);
    }

    static Object value(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object primaryKey(Object object) {
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return value(field, object);
            }
        }
        throw new IllegalArgumentException("'" + object.getClass().getSimpleName() + "' has no @PrimaryKey.");
    }
}
