/*
 * Common parent that makes every model extending it a Realm model.
 */
package com.briverix.theglorioussons.data.model.collection.base

import io.realm.RealmModel

abstract class BaseModel : RealmModel
