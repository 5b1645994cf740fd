// Stand-in for Integration Server's IDataFactory.
package com.wm.data;

public class IDataFactory {
	public static IData create() {
		return new IData();
	}
}
