/*
 * An empty final class in the plugin generator package; it declares no members.
 */
package com.vallaria.yoyonet.andserver.plugin.generator;

public final class Nbtbjfjjke {

}
