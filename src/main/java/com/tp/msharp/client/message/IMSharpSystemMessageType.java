/*
 * Three system message kinds; SystemMessage offers Get and Set as shortcuts.
 */
package com.tp.msharp.client.message;

public enum IMSharpSystemMessageType {
  Get, Set, Result
}
