/*
 * Declares an empty model class with no fields or methods.
 */
package com.norrador.smartervegas_android.framework.models;

public class Token {
}
