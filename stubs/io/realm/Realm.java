// Stand-in for Realm's Realm: typed access to the in-memory store. Writes copy an object's fields into a row
// under its @PrimaryKey (linked objects and RealmLists of them become rows of their own, kept by key); reads
// build new objects from the rows, which stay tied to this Realm for deleteFromRealm. Changing an object read
// from here does not change the store: write it again. executeTransactionAsync runs the transaction at once
// and posts OnSuccess to the main looper.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm extends BaseRealm {

    private static RealmConfiguration defaultConfiguration;

    private Realm(RealmConfiguration configuration) {
        super(configuration);
    }

    /** Stores live in the context's files directory; each Robolectric test has its own. */
    public static void init(Context context) {
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(defaultConfiguration);
    }

    /**
     * This thread's open Realm of the configuration's store (counted once more for close), after migrating
     * a store whose version is below the configuration's.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        Store store = store(configuration);
        if (store.version < configuration.schemaVersion) {
            if (configuration.migration != null) {
                DynamicRealm dynamicRealm = new DynamicRealm(configuration);
                configuration.migration.migrate(dynamicRealm, store.version, configuration.schemaVersion);
                dynamicRealm.close();
            }
            store.version = configuration.schemaVersion;
        }
        Realm realm = OPEN.get().get(configuration.path);
        if (realm == null) {
            realm = new Realm(configuration);
            OPEN.get().put(configuration.path, realm);
        } else {
            realm.references++;
        }
        return realm;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkInTransaction();
        for (RealmModel object : objects) {
            upsert(object);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return (E) get(object.getClass(), upsert(object), true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    /** A copy of an object read from this Realm, not tied to it. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        if (!(object instanceof RealmObject) || ((RealmObject) object).realm != this) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) get(object.getClass(), primaryKey(object), false);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    /** Runs the transaction in a write transaction; if it throws, nothing of it is kept. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransaction(transaction);
        new Handler(Looper.getMainLooper()).post(onSuccess::onSuccess);
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    <E extends RealmModel> RealmResults<E> find(Class<E> clazz, Map<String, Object> conditions) {
        RealmResults<E> results = new RealmResults<>();
        for (Map<String, Object> row : rows(clazz).values()) {
            if (conditions.entrySet().stream().allMatch(c -> Objects.equals(row.get(c.getKey()), c.getValue()))) {
                results.add(read(clazz, row, true));
            }
        }
        return results;
    }

    void remove(RealmObject object) {
        checkInTransaction();
        rows(object.getClass()).remove(primaryKey(object));
    }

    /** Writes the object's row (and its linked objects' rows first) and returns its primary key. */
    private Object upsert(RealmModel object) {
        Object key = primaryKey(object);
        Map<String, Object> row = new HashMap<>();
        for (Field field : fields(object.getClass())) {
            Object value = value(field, object);
            if (value instanceof RealmModel) {
                value = upsert((RealmModel) value);
            } else if (value instanceof RealmList) {
                List<Object> items = new ArrayList<>();
                for (Object item : (RealmList<?>) value) {
                    items.add(item instanceof RealmModel ? upsert((RealmModel) item) : item);
                }
                value = items;
            }
            row.put(field.getName(), value);
        }
        rows(object.getClass()).put(key, row);
        return key;
    }

    private <E> E get(Class<E> clazz, Object key, boolean managed) {
        Map<String, Object> row = rows(clazz).get(key);
        return row == null ? null : read(clazz, row, managed);
    }

    /** A new object from a row; links to deleted rows read as null or are left out of lists, as in Realm. */
    private <E> E read(Class<E> clazz, Map<String, Object> row, boolean managed) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            for (Field field : fields(clazz)) {
                Object value = row.get(field.getName());
                if (value != null && RealmModel.class.isAssignableFrom(field.getType())) {
                    value = get(field.getType(), value, managed);
                } else if (field.getType() == RealmList.class) {
                    Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    boolean links = RealmModel.class.isAssignableFrom(itemType);
                    RealmList<Object> items = new RealmList<>();
                    for (Object item : value == null ? Collections.emptyList() : (List<?>) value) {
                        Object read = links ? get(itemType, item, managed) : item;
                        if (read != null || !links) {
                            items.add(read);
                        }
                    }
                    value = items;
                }
                field.set(object, value);
            }
            if (managed && object instanceof RealmObject) {
                ((RealmObject) object).realm = this;
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
