/*
 * Empty class marked deprecated, with no members or behaviour.
 */
package com.selrenix.valocloud.phoenix;

@Deprecated
public class PhoenixController {
}
