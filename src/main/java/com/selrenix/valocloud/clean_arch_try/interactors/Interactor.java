/*
 * Single-method contract for a use case that starts its work when execute is called.
 */
package com.selrenix.valocloud.clean_arch_try.interactors;

public interface Interactor {
    void execute();
}
