package com.lge.ia.place.type;

/**
 * A trait of the user, as handed to TraitResultListener. Nothing in the library reads its members.
 */
public class Trait {
}
