package com.lge.ia.place.type;

/**
 * A place category, as handed to CategoryResultListener. Nothing in the library reads its members.
 */
public class Category {
}
