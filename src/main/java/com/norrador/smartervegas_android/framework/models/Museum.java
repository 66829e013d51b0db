/*
 * Museum category item that adds nothing beyond CategoryItem.
 */
package com.norrador.smartervegas_android.framework.models;

public class Museum extends CategoryItem {
}
