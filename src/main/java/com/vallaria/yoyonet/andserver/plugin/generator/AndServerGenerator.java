/*
 * Declares a final class that has no fields, constructors or methods.
 */
package com.vallaria.yoyonet.andserver.plugin.generator;

public final class AndServerGenerator {
}
