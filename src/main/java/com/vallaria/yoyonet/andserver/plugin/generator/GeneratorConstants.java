/*
 * Declares a final, memberless class, so it cannot be subclassed or hold state.
 */
package com.vallaria.yoyonet.andserver.plugin.generator;

public final class GeneratorConstants {}
