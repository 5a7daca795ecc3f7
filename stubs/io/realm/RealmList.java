// Stand-in for Realm's RealmList: a plain list; the in-memory store keeps linked objects by primary key.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
