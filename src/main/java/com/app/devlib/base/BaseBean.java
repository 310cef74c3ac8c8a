/*
 * Empty Serializable base for row data beans; it is the data type that BaseViewHolder.refreshUi
 * takes.
 */
package com.app.devlib.base;

import java.io.Serializable;

public class BaseBean implements Serializable {
}
