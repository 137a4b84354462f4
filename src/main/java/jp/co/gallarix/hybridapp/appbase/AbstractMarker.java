/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package jp.co.gallarix.hybridapp.appbase;

public abstract class AbstractMarker {
}
