// Stand-in for the toolkit's crypto module starter: the module needs no start here, so it is one plain instance.
package com.renmeno.tmaxssl.tcrypto;

public class ModuleStarter
{
	private static final ModuleStarter instance = new ModuleStarter();

	private ModuleStarter()
	{
	}

	public static ModuleStarter getInstance()
	{
		return instance;
	}
}
