/*
 * A final class with no fields or methods, so it carries no behaviour.
 */
package com.vallaria.yoyonet.andserver.plugin.generator;

public final class EmptyGenerator {}
