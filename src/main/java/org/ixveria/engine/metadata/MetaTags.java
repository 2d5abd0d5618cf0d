/*
 * Lists the kinds of metadata tag, including NONE.
 */
package org.ixveria.engine.metadata;

public enum MetaTags {DISTRIBUTE,SORT,KEY,IDENTITY,SECURE,PSEUDO,NONE}
