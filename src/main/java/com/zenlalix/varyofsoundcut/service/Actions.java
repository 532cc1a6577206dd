/*
 * Defines REFRESH, a shared integer status code with the value 9.
 */
package com.zenlalix.varyofsoundcut.service;

/**
 * 接收到广播后的处理动作
 */
public class Actions
{
	public static int REFRESH = 9;
}
