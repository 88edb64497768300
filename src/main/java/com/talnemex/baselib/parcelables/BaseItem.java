package com.talnemex.baselib.parcelables;

/**
 * Base of the small parcelable value items, such as images, genres and named items. Each subclass
 * writes its own fields.
 */
public abstract class BaseItem extends BaseParcelable {

}
