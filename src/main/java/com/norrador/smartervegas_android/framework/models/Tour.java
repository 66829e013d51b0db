/*
 * Declares a CategoryItem subclass that adds no fields or methods of its own.
 */
package com.norrador.smartervegas_android.framework.models;

public class Tour extends CategoryItem {}
