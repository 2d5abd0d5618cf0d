/*
 * Empty marker interface with no methods, so implementing it requires nothing.
 */
package org.ixveria.engine.interfaces;

public interface MaestroStepInterface
{
}
