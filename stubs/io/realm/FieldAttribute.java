// Stand-in for Realm's FieldAttribute: the attribute a migration passes to RealmObjectSchema.addField.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
