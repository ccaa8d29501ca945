// Stand-in for the debug server's Java API: the description of a register.
package com.ti.debug.engine;

import java.math.BigInteger;

public interface IRegister extends IDspRegister
{
	int getPage();

	int getBitLength();

	BigInteger getAddress2();
}
